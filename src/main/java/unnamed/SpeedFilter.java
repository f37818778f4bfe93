package unnamed;

import android.os.SystemClock;

/**
 * Thins out the positions sent to the handheld's throttle knob while the speed bar moves: a new
 * value is passed on when it differs from the last passed value by at least minChange, when
 * minInterval ms have passed since then, or when it is 0 (stop); otherwise the last passed value
 * is returned again.
 */
public class SpeedFilter {
    private final int minChange;
    private final long minInterval;
    /**
     * -1 means nothing has been passed yet, so the first value always goes through.
     */
    private int lastValue = -1;
    private long lastTime = 0;

    public SpeedFilter(int minChange, long minInterval) {
        this.minChange = minChange;
        this.minInterval = minInterval;
    }

    public int filter(int value) {
        long now = SystemClock.uptimeMillis();
        // uptimeMillis doesn't jump when the wall clock changes. With minChange 5 and last value
        // 40, a 43 within the interval returns 40.
        if (lastValue < 0 || value == 0 || Math.abs(value - lastValue) >= minChange || now - lastTime >= minInterval) {
            lastValue = value;
            lastTime = now;
        }
        return lastValue;
    }
}
