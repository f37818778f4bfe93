/*
 * Checks how the pro purchase changes MainActivity under Robolectric: the ad banner, the purchase
 * note, and, on the handheld model, its LEDs, stop button, keys and knob. Each test starts from
 * MainActivityTest.reset and points the app at the demo host or at a local Station. It may grant a
 * product through BillingClient, then starts activities whose controllers are kept in a list for
 * teardown. handheld() reads app, so it must run after host() or station(). Conditions that take
 * time are checked through waitFor, which keeps calling Start.run until they hold.
 */
package mjw.remotecs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.android.billingclient.api.BillingClient;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import station.Station;
import unnamed.InputServiceStandIn;
import unnamed.Mc2Device;
import unnamed.ThrottleFragment;

/** J12 the pro purchase and J18 the handheld mode whose keys and knob are pro. */
@RunWith(RobolectricTestRunner.class)
public class ProVersionTest {

    /**
     * Product ids granted through BillingClient.grantForTest. Per
     * onlyTheProProductOfTheDeviceKindUnlocksPro, the first unlocks pro only on a phone and the
     * second only on the handheld model.
     */
    private static final String PHONE_PRO = "remotecs2_ads_free_1";
    private static final String HANDHELD_PRO = "remotecs2_pro_mc2_ads_free_2";
    /**
     * Id under which station.getSpeed is read for the BR 89 favourite after the knob turns.
     */
    private static final int BR89 = 0x18;

    /**
     * Every activity started by start(), in start order. end() removes the newest and tearDown
     * destroys the rest, newest first.
     */
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();
    private Application app;
    private CanListenerService service;
    private Station station;
    private InputServiceStandIn input;

    /**
     * Static app state survives between tests in one process, so each test begins from
     * MainActivityTest.reset.
     */
    @Before
    public void freshProcess() {
        MainActivityTest.reset();
    }

    @After
    public void tearDown() {
        // Reversing destroys the newest activity first, the opposite of start order.
        Collections.reverse(controllers);
        for (ActivityController<MainActivity> c : controllers) {
            c.pause().stop().destroy();
        }
        // The service is destroyed only after every activity that may use it, and the station is
        // stopped after that. Resetting BillingClient drops any grant so the next test starts
        // unpaid.
        if (service != null) service.onDestroy();
        if (station != null) station.stop();
        BillingClient.resetForTest();
    }

    /**
     * Sets app from Start.host for the address, either "Demo" or the station's IP, and binds the
     * service there. handheld() and the preference reads use this app.
     */
    private void host(String address) {
        app = Start.host(address);
        service = Start.bindService(app);
    }

    private void station() throws Exception {
        station = new Station(new File("src/main/assets/demo"));
        station.bindAddress = InetAddress.getByName("127.0.0.12");
        station.start(80, 15731, 15730);
        host("127.0.0.12");
    }

    /** The handheld: its model name and its input service, bound for the stop button and the knob. */
    private void handheld() throws Exception {
        // Reporting this model name puts the app on its handheld path, where HANDHELD_PRO is the
        // product the purchase check counts.
        ShadowBuild.setModel(Mc2Device.MODEL);
        input = Robolectric.setupService(InputServiceStandIn.class);
        IBinder binder = input.onBind(null);
        ComponentName component = new ComponentName(app, InputServiceStandIn.class);
        // The explicit intent here and the knob's intent below both resolve to the one binder, so
        // the stop button and the knob reach the same input service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, InputServiceStandIn.class), component, binder);
        // the knob's service intent, as ThrottleFragment builds it
        Method knobIntent = ThrottleFragment.class.getDeclaredMethod("createServiceIntent");
        // setAccessible is needed because getDeclaredMethod can return a non-public method.
        // Invoking it on a SpeedControlFragment works only because that object is a
        // ThrottleFragment.
        knobIntent.setAccessible(true);
        Intent intent = (Intent) knobIntent.invoke(new SpeedControlFragment());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
    }

    private MainActivity start(Intent intent) {
        // The controller is kept so end() or tearDown can destroy it.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controllers.add(c);
        Start.run(200);
        return c.get();
    }

    private void end(MainActivity main) {
        // Removes only the newest controller, so it must be called for the most recently started
        // activity; the main argument is not read.
        controllers.remove(controllers.size() - 1).pause().stop().destroy();
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 100 rounds of Start.run(100), stopping as soon as the condition holds. The final
        // assert fails the test if it never did.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Start.run(100);
        assertTrue(condition.getAsBoolean());
    }

    private static int banner(MainActivity main) {
        // VISIBLE while unpaid, GONE once the purchase check finds the pro product.
        return ((LinearLayout) main.findViewById(R.id.TableLayoutAd)).getVisibility();
    }

    private static AlertDialog note(MainActivity main, int title) {
        // Fails unless the latest dialog is showing and has the given title. It is returned so a
        // test can click its buttons.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /** What the handheld's LED was last told. */
    private static String led(int n) {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mc2Device")) {
            // The trailing space keeps "LED 1" from matching lines for LED 10 and up. Later lines
            // overwrite earlier ones, so the result is the newest matching message, or null if
            // none was logged.
            if (item.msg.startsWith("LED " + n + " ")) last = item.msg;
        }
        return last;
    }

    private static void press(MainActivity main, int keyCode) {
        // Sends a full key press, down then up, before letting the app work.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Start.run(200);
    }

    @Test // J12
    public void proNoteLeadsToTheStoreWhichLeavesTheAppUnpaid() {
        // After the positive button leads to the store, nothing has been bought. So proVersion
        // stays false, the banner stays visible and no "key" preference is written.
        host("Demo");
        MainActivity main = start(null);
        main.showProVersionDialog();
        note(main, R.string.inapp_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.run(200);
        assertFalse(MainActivity.proVersion);
        assertEquals(View.VISIBLE, banner(main));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("key"));
        main.showProVersionDialog();
        assertTrue("the note can be opened again", ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test // J12
    public void purchaseCheckShowsTheAdBannerUntilTheStoreOwnsTheProProduct() {
        host("Demo");
        MainActivity unpaid = start(null);
        assertFalse(MainActivity.proVersion);
        assertEquals(View.VISIBLE, banner(unpaid));
        LinearLayout ad = unpaid.findViewById(R.id.TableLayoutAd);
        // While unpaid, the banner's first child is an AdView; the child's toString is the failure
        // message if it is not.
        assertTrue(ad.getChildAt(0).toString(), ad.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        // The unpaid activity is ended before the grant so the next start runs the purchase check
        // again, this time with the product owned.
        end(unpaid);

        BillingClient.grantForTest(PHONE_PRO);
        MainActivity paid = start(null);
        assertTrue(MainActivity.proVersion);
        assertEquals(View.GONE, banner(paid));
    }

    @Test // the purchase check's rule: the product of this kind of device counts, no other
    public void onlyTheProProductOfTheDeviceKindUnlocksPro() throws Exception {
        host("Demo");
        // On a phone the handheld product does not unlock pro.
        BillingClient.grantForTest(HANDHELD_PRO);
        MainActivity phone = start(null);
        assertFalse(MainActivity.proVersion);
        assertEquals(View.VISIBLE, banner(phone));
        end(phone);

        // Grants are cleared first so only PHONE_PRO is owned when the handheld model starts.
        BillingClient.resetForTest();
        BillingClient.grantForTest(PHONE_PRO);
        // handheld() comes after host() because it uses app.
        handheld();
        MainActivity handheld = start(null);
        assertFalse(MainActivity.proVersion);
        assertEquals(View.VISIBLE, banner(handheld));
    }

    @Test // J18
    public void handheldLedsShowTheLinkItsStopButtonStopsAndUnpaidKeysAndKnobOpenTheNote() throws Exception {
        // The station and the handheld bindings are set up before start so the app can link and
        // bind input while starting.
        station();
        handheld();
        MainActivity main = start(null);
        // Any logged line counts here, not only the newest, since LED 1 changes again once linked.
        assertTrue("LED 1 while not linked", ShadowLog.getLogsForTag("Mc2Device").stream().anyMatch(i -> i.msg.equals("LED 1 on")));
        waitFor(() -> MainActivity.connectedToCs2);
        // Once linked, LED 2 comes on and LED 1 goes off.
        waitFor(() -> "LED 2 on".equals(led(2)) && "LED 1 off".equals(led(1)));

        // A press and release of the handheld stop button must stop the station, after which LED 1
        // blinks.
        input.pressStop();
        input.releaseStop();
        waitFor(station::isStopped);
        waitFor(() -> "LED 1 blink 250/250 ms".equals(led(1)));

        // Without pro, volume up opens the handheld purchase note. Its positive button is clicked,
        // and the knob turn below must then show the note again.
        press(main, KeyEvent.KEYCODE_VOLUME_UP);
        note(main, R.string.inapp_mc2_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        input.startKnob();
        input.turnKnob(125);
        Start.run(200);
        note(main, R.string.inapp_mc2_title);
    }

    @Test // J18
    public void withProTheKnobDrivesTheLocoAndAKeyRunsItsSetting() throws Exception {
        station();
        handheld();
        BillingClient.grantForTest(HANDHELD_PRO);
        // Stores BR 89 as a last-used favourite and togglestopgo for function_key1 before the
        // first start reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lastUsedLocNameList", "BR 89").putString("function_key1", "togglestopgo").commit();
        MainActivity first = start(null);
        waitFor(() -> MainActivity.connectedToCs2);
        first.syncFromCs2(false);    // the locos, from the station
        // The sync finishes the first activity. The second is started from the intent the first
        // launched, so the station's locos are loaded when BR 89 is picked.
        waitFor(first::isFinishing);
        end(first);
        MainActivity main = start(shadowOf(first).getNextStartedActivity());
        assertTrue(MainActivity.proVersion);
        // Picks BR 89 from the drawer, making it the loco the knob drives.
        pickFavourite(main, "BR 89");

        // With pro, a turn of 125 between start and stop must end as speed 500 at the station for
        // BR89.
        input.startKnob();
        input.turnKnob(125);
        input.stopKnob();
        waitFor(() -> station.getSpeed(BR89) == 500);

        // With pro, volume up no longer opens the note. The station stopping is the sign that the
        // stored togglestopgo setting ran.
        press(main, KeyEvent.KEYCODE_VOLUME_UP);
        waitFor(station::isStopped);
    }

    private static void pickFavourite(MainActivity main, String name) {
        // Builds each row view from the drawer's adapter and compares its textNavName text with
        // the name. It clicks the first match, runs and returns, and fails the test if no row
        // matches.
        ListView list = main.findViewById(R.id.drawerList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.textNavName)).getText().toString())) {
                list.performItemClick(row, i, i);
                Start.run(200);
                return;
            }
        }
        fail("no favourite " + name);
    }
}
