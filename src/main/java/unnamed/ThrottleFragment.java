/*
 * Fragment that binds to an external throttle input service and passes its messages on to a
 * listener. Incoming messages 5, 6 and 7 become changed, started and stopped callbacks, but only
 * while a listener is set. Outgoing message 3 sets the throttle and message 4 sets the zero
 * position, both limited to 0 to 255. The zero position can come from the fragment arguments and
 * is sent again whenever the service connects.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
@SuppressWarnings("WeakerAccess")
public class ThrottleFragment extends ServiceFragment {

    private ThrottleListener listener;

    private int zeroPosition;

    private int currentPosition;

    @Override
    protected Intent createServiceIntent() {
        // The explicit package is needed because newer Android versions reject implicit intents
        // for binding services.
        Intent intent = new Intent("eu.esu.mobilecontrol2.input.THROTTLE_SERVICE");
        intent.setPackage("eu.esu.mobilecontrol2.input");
        return intent;
    }

    @Override
    protected void handleServiceMessage(Message msg) {
        // Messages that arrive with no listener are dropped, so position updates do not change
        // currentPosition then.
        if (listener != null) {
            switch (msg.what) {
                case 5:
                    notifyPositionChanged(msg.arg1);
                    break;
                case 6:
                    notifyStarted();
                    break;
                case 7:
                    notifyStopped();
                    break;
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        // if connected, send the zero value to the service
        setZeroPosition(zeroPosition);
    }

    public void setListener(ThrottleListener listener) {
        this.listener = listener;
    }

    public interface ThrottleListener {

        void onThrottleStarted();
        void onThrottleChanged(int position);
        void onThrottleStopped();
    }

    private void notifyStarted() {
        if (listener != null) {
            listener.onThrottleStarted();
        }
    }

    private void notifyStopped() {
        if (listener != null) {
            listener.onThrottleStopped();
        }
    }

    private void notifyPositionChanged(int position) {
        if (listener != null) {
            currentPosition = position;
            listener.onThrottleChanged(position);
        }
    }

    public void setThrottle(int throttle) {
        if (isServiceConnected()) {
            // An out-of-range value throws IllegalArgumentException before anything is sent. When
            // the service is not connected, the call does nothing and currentPosition keeps its
            // old value.
            sendServiceMessage(Message.obtain(null, 3, validatePosition(throttle), 0));
            this.currentPosition = throttle;
        }
    }

    public void setZeroPosition(int zeroPosition) {
        // Stored even when the service is disconnected so onServiceConnected can send it later; an
        // out-of-range value throws before anything is stored.
        this.zeroPosition = validatePosition(zeroPosition);
        if (isServiceConnected()) {
            sendServiceMessage(Message.obtain(null, 4, zeroPosition, 0));
        }
    }

    private static int validatePosition(int position) {
        // For example, -1 and 256 throw, while 0 and 255 pass.
        if (!(0 <= position && position <= 255)) throw new IllegalArgumentException("position must be >= 0 and <= 255");
        return position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key reads as 0. The value is not checked here, so an out-of-range value
            // throws later, when the service connects.
            zeroPosition = getArguments().getInt("zeroPosition");
        }
    }
}
