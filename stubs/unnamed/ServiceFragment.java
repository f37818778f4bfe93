// Stand-in for the handheld device SDK's base fragment: while started it binds the service named by
// createServiceIntent(), registers its own Messenger there (message 1 with replyTo; 2 unregisters)
// and hands every message the service sends to handleServiceMessage on the main thread.
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.fragment.app.Fragment;

public abstract class ServiceFragment extends Fragment {

    private final Messenger messenger = new Messenger(new IncomingHandler());
    private Messenger service = null;
    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            Message msg = Message.obtain(null, 1);
            msg.replyTo = messenger;
            try {
                service.send(msg);
            } catch (RemoteException e) {
                service = null;
                return;
            }
            ServiceFragment.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    protected abstract Intent createServiceIntent();

    protected abstract void handleServiceMessage(Message msg);

    /** Called once the service is bound and this fragment is registered with it. */
    protected void onServiceConnected() {
    }

    protected boolean isServiceConnected() {
        return service != null;
    }

    protected void sendServiceMessage(Message msg) {
        if (service == null) return;
        try {
            service.send(msg);
        } catch (RemoteException e) {
            Log.w("ServiceFragment", "service gone", e);
            service = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        bound = requireContext().bindService(createServiceIntent(), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        if (service != null) {
            Message msg = Message.obtain(null, 2);
            msg.replyTo = messenger;
            sendServiceMessage(msg);
            service = null;
        }
        if (bound) {
            requireContext().unbindService(connection);
            bound = false;
        }
        super.onStop();
    }

    class IncomingHandler extends Handler {
        IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            handleServiceMessage(msg);
        }
    }
}
