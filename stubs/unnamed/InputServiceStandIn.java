// Stand-in for the handheld's input service that ThrottleFragment and StopButtonFragment bind to.
// Clients register with message 1 (replyTo) and unregister with 2; 3 sets the knob position and 4
// its zero, both kept here. To the clients it sends 5 (knob position in arg1), 6 (knob started),
// 7 (knob stopped), 8 (stop button pressed) and 9 (stop button released). There is no hardware:
// a test or the launcher calls the public methods below to turn the knob or press the stop button.
// Bind it in tests with shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(intent)).
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public class InputServiceStandIn extends Service {

    static final int MSG_REGISTER = 1, MSG_UNREGISTER = 2, MSG_SET_POSITION = 3, MSG_SET_ZERO = 4;
    static final int MSG_POSITION = 5, MSG_STARTED = 6, MSG_STOPPED = 7;
    static final int MSG_STOP_PRESSED = 8, MSG_STOP_RELEASED = 9;

    final ArrayList<Messenger> clients = new ArrayList<>();
    final Messenger messenger = new Messenger(new ClientMessageHandler());

    private int position;
    private int zeroPosition;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /** Knob touched: sends "started". */
    public void startKnob() {
        broadcast(MSG_STARTED, 0);
    }

    /** Knob turned to position (0-255): keeps it and sends it. */
    public void turnKnob(int position) {
        this.position = position;
        broadcast(MSG_POSITION, position);
    }

    /** Knob let go: sends "stopped". */
    public void stopKnob() {
        broadcast(MSG_STOPPED, 0);
    }

    public void pressStop() {
        broadcast(MSG_STOP_PRESSED, 0);
    }

    public void releaseStop() {
        broadcast(MSG_STOP_RELEASED, 0);
    }

    /** The knob position last set by a client or turned. */
    public int getPosition() {
        return position;
    }

    /** The zero position last set by a client. */
    public int getZeroPosition() {
        return zeroPosition;
    }

    private void broadcast(int what, int arg1) {
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                clients.get(i).send(Message.obtain(null, what, arg1, 0));
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list.
                clients.remove(i);
            }
        }
    }

    class ClientMessageHandler extends Handler {
        ClientMessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER:
                    clients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER:
                    clients.remove(msg.replyTo);
                    break;
                case MSG_SET_POSITION:
                    position = msg.arg1;
                    break;
                case MSG_SET_ZERO:
                    zeroPosition = msg.arg1;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
