// Stand-in for the handheld device SDK's stop button fragment: binds the handheld's input service
// (here InputServiceStandIn) and reports the stop button's press and release to its listener.
package unnamed;

import android.content.Intent;
import android.os.Message;

public class StopButtonFragment extends ServiceFragment {

    private Listener listener;

    public static StopButtonFragment newInstance() {
        return new StopButtonFragment();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onStopPressed();
        void onStopReleased();
    }

    @Override
    protected Intent createServiceIntent() {
        return new Intent(getContext(), InputServiceStandIn.class);
    }

    @Override
    protected void handleServiceMessage(Message msg) {
        if (listener == null) return;
        if (msg.what == InputServiceStandIn.MSG_STOP_PRESSED) {
            listener.onStopPressed();
        } else if (msg.what == InputServiceStandIn.MSG_STOP_RELEASED) {
            listener.onStopReleased();
        }
    }
}
