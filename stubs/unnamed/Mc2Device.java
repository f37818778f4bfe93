// Stand-in for the handheld device SDK's device helper. The handheld is recognised by
// android.os.Build.MODEL equal to MODEL, a neutral constant taken from the app's own short name for
// the device ("mc2"); in tests set it with ShadowBuild.setModel(Mc2Device.MODEL). The LEDs are only
// logged (tag "Mc2Device"): "LED <n> on|off" and "LED <n> blink <on>/<off> ms".
package unnamed;

import android.os.Build;
import android.util.Log;

public class Mc2Device {

    public static final String MODEL = "MC2";

    private static final String TAG = "Mc2Device";

    private Mc2Device() {
    }

    public static boolean isMc2() {
        return MODEL.equals(Build.MODEL);
    }

    public static void setLed(int led, boolean on) {
        Log.i(TAG, "LED " + led + (on ? " on" : " off"));
    }

    public static void blinkLed(int led, int onMillis, int offMillis) {
        Log.i(TAG, "LED " + led + " blink " + onMillis + "/" + offMillis + " ms");
    }
}
