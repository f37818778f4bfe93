/*
 * Feeds ShakeDetector hand-built sensor events whose only nonzero value is the x reading, and
 * counts the shakes its listener reports. The one test checks that a quick run of readings reports
 * one shake, and that a pause restarts the count.
 */
package mjw.remotecs2;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;

/** J15: shake to stop. */
@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    /**
     * A one-element array so the listener lambda can change the count.
     */
    private final int[] shakes = {0};
    private final ShakeDetector detector = new ShakeDetector();

    private void jump(float x) {
        // Shadow.newInstanceOf supplies the Sensor, which has no public constructor.
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(Shadow.newInstanceOf(Sensor.class))
                .setValues(new float[] {x, 0, 0}).build();
        detector.onSensorChanged(event);
    }

    @Test
    public void threeQuickJumpsReportOneShakeAndAPauseStartsOver() throws InterruptedException {
        detector.setListener(() -> shakes[0]++);
        // Readings 20, 0, 20 in quick succession give the first shake.
        jump(20);
        jump(0);
        jump(20);
        assertEquals(1, shakes[0]);

        jump(20);
        jump(0);
        // The 250 ms sleep is longer than the 200 ms gap named below, so the readings before it do
        // not count toward the next shake.
        Thread.sleep(250);
        jump(20);
        jump(20);
        jump(0);
        assertEquals("a gap of 200 ms starts over", 1, shakes[0]);
        // The second shake comes only with the fourth reading after the pause.
        jump(20);
        assertEquals(2, shakes[0]);
    }
}
