package mjw.remotecs2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, doing only the host's part: a wifi network, the station address
 * (-Dcs2=address, Demo when none), the bound CanListenerService. With -Dsync=true it syncs as the
 * drawer's sync row does. Runs -Dseconds (default 20), picks the loco -Dloco=name if given, then
 * prints what the screen shows and saves target/screen.png. Run: see README. Tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Reports a connected wifi network and sets the station address. */
    public static Application host(String cs2Address) {
        // The same Application the activity and service under test get.
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the active network and the wifi slot are set, so getActiveNetworkInfo and
        // getNetworkInfo(TYPE_WIFI) both report wifi.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // commit writes synchronously, so the address is saved before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cs2_ip", cs2Address).commit();
        return app;
    }

    /** The station service, created and bindable as Android would do it. */
    public static CanListenerService bindService(Application app) {
        CanListenerService service = Robolectric.setupService(CanListenerService.class);
        // Binding to this component hands out this service's binder instead of creating another
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CanListenerService.class), service.onBind(null));
        return service;
    }

    /** Lets the main looper and the app's threads run for the given time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Idling advances the looper's clock, while the sleep gives real background threads
            // time. The loop runs on wall time.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early.
                return;
            }
        }
    }

    /** Does what Android does when the main screen finishes and starts itself again (after a sync). */
    public static ActivityController<MainActivity> follow(Application app, ActivityController<MainActivity> controller) {
        Intent next = shadowOf(app).peekNextStartedActivity();
        // Only a finished main screen that started MainActivity again is followed; other intents
        // are left alone.
        if (controller.get().isFinishing() && next != null
                && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            // Taking the intent off the queue keeps the next call from following it again.
            shadowOf(app).getNextStartedActivity();
            controller.pause().stop().destroy();
            // The new screen gets the intent with its extras.
            controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        }
        return controller;
    }

    @Test
    public void start() throws Exception {
        // Robolectric's native graphics look up their JNI classes on the first file decode; done
        // here on the main thread, as the app's loader threads doing it at once abort or hang.
        BitmapFactory.decodeFile("pom.xml"); // any file will do
        Application app = host(System.getProperty("cs2", "Demo"));
        bindService(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (Boolean.getBoolean("sync")) {
            // Lets the first start settle before the sync.
            run(2000);
            controller.get().syncFromCs2(false); // as the drawer's sync row does
        }
        for (int second = Integer.getInteger("seconds", 20); second > 0; second--) {
            run(1000);
            // A sync restarts the main screen, so the restart is followed every second.
            controller = follow(app, controller);
        }
        MainActivity activity = controller.get();
        String loco = System.getProperty("loco");
        if (loco != null) { // as the loco picker hands it back
            // MainActivity.locoAddressById gives null for an unknown name.
            activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("DoJob", "SelectLoc")
                    .putExtra("SelectedLocName", loco).putExtra("SelectedLocMfxUid", MainActivity.locoAddressById.get(loco)));
            run(2000);
        }
        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        // Robolectric keeps tabs as specs, not views: the app's own tab list and the current tab.
        System.out.println("tabs: " + String.join(", ", activity.navItemNames) + " (showing " + activity.tabHost.getCurrentTabTag() + ")");
        // The names are sorted so the output is the same each run.
        System.out.println("locos: " + String.join(", ", new java.util.TreeSet<>(MainActivity.locosById.keySet())));
        System.out.println("accessories: " + MainActivity.magnetArticlesByIndex.size() + ", routes: "
                + MainActivity.routesById.size() + ", track pages: " + MainActivity.trackElementPage.values());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + (dialog.isShowing() ? " (showing)" : ""));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // The target folder must already exist, or FileNotFoundException is thrown.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
