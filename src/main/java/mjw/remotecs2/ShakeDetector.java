/*
 * Reports a shake to its listener when three sudden changes in the summed sensor axes arrive close
 * together, each within 200 ms of the previous counted one and all within 400 ms of the first.
 * setListener must be called before such events arrive.
 */
package mjw.remotecs2;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {

        void onShake();


    }

    private ShakeListener listener;

    private long shakeStart = 0;
    private long windowStart;
    private int shakeCount = 0;

    private float lastX=0, lastY=0, lastZ=0;

    private void resetShake() {
        shakeStart = 0;
        shakeCount = 0 ;
        windowStart = 0 ;
        lastX = 0 ;
        lastY = 0;
        lastZ = 0 ;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0] ;
        float y = event.values[1] ;
        float z = event.values[2] ;

        float total = x+y+z ;
        // A jerk is a change of more than 10 in x+y+z against the last counted sample; that
        // baseline moves only when a jerk is counted and returns to 0 on reset.
        if (Math.abs(total - lastX - lastY - lastZ) > 10) {

            long now = System.currentTimeMillis();
            if (shakeStart == 0) {
                shakeStart = now;
                windowStart = now;
            }

            // window timeout is 200ms, total shakes timeout is 400ms
            if (now - windowStart < 200) {
                windowStart = now;
                ++shakeCount;
                lastX = x ;
                lastY = y ;
                lastZ = z;

                // 3 shakes must come within 400ms
                if (shakeCount >= 3 && (now - shakeStart< 400)) {
                    listener.onShake() ;
                    resetShake();
                }
            } else {
                resetShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
     // unused
    }

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }
}
