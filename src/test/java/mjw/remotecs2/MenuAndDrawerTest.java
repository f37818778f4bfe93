/*
 * Tests the main screen's drawer rows and options menu, including the stop/go button against a
 * live Station. Each test first creates the application and binds the service with host, then
 * starts activities with start, which records each controller so tearDown can destroy them newest
 * first. startSynced runs the demo sync, waits for that screen to finish, destroys it and starts
 * the activity the sync launched, so the drawer shows the synced locos and layout pages.
 * MainActivity's static state is emptied before each test through MainActivityTest.reset.
 */
package mjw.remotecs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.view.menu.ActionMenuItemView;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import mjw.remotecs2.devices.SelectCs2Activity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import station.Station;

/** J13 the drawer and J14 the options menu of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndDrawerTest {

    /**
     * Every activity start registers its controller here so tearDown can destroy it.
     */
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();
    private Application app;
    private CanListenerService service;
    private Station station;

    @Before
    public void freshProcess() {
        MainActivityTest.reset();
    }

    @After
    public void tearDown() {
        // Reversed so the newest activity is destroyed first, before the service and the station.
        Collections.reverse(controllers);
        for (ActivityController<MainActivity> c : controllers) {
            c.pause().stop().destroy();
        }
        if (service != null) service.onDestroy();
        if (station != null) station.stop();
    }

    private void host(String address) {
        app = Start.host(address);
        service = Start.bindService(app);
    }

    private MainActivity start(Intent intent) {
        // The intent is null for a plain start; Start.run(200) then lets start-up work run before
        // the activity is returned.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controllers.add(c);
        Start.run(200);
        return c.get();
    }

    /** The main screen after the app's own sync (which ends by restarting the screen). */
    private MainActivity startSynced() {
        MainActivity first = start(null);
        first.syncFromCs2(false);
        waitFor(first::isFinishing);
        // The finished first screen is destroyed and removed from the list, so tearDown does not
        // destroy it twice; the second starts from the exact intent the sync sent.
        controllers.remove(controllers.size() - 1).pause().stop().destroy();
        return start(shadowOf(first).getNextStartedActivity());
    }

    /**
     * Up to 100 rounds of Start.run(100), then asserts; unlike MainActivityTest.waitFor it counts
     * rounds rather than clock time.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Start.run(100);
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the drawer row showing the text. */
    private static void tapRow(MainActivity main, String text) {
        ListView list = main.findViewById(R.id.drawerList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter instead of read from the list's children, so a
            // row is found whether or not the list has laid it out.
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(R.id.textNavName)).getText().toString())) {
                list.performItemClick(row, i, i);
                Start.run(200);
                return;
            }
        }
        // Reached only when no row's text matches.
        fail("no drawer row " + text);
    }

    private static Class<?> nextStarted(MainActivity main) throws ClassNotFoundException {
        return Class.forName(shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** The drawable the action bar's stop/go button shows. */
    private static int stopGoIcon(MainActivity main) {
        // The menu item behind the action bar view is read, and its icon's shadow gives the
        // resource it was built from.
        MenuItem item = ((ActionMenuItemView) main.findViewById(R.id.itemDoStop)).getItemData();
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test // J13
    public void drawerRowsSelectTheirLocoTabOrPageAndOpenTheirScreens() throws Exception {
        host("Demo");
        // BR 89 is saved as a recent loco so the drawer shows a row for it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastUsedLocNameList", "BR 89").commit();
        MainActivity main = startSynced();

        // A loco row loads that loco into the right throttle, a tab row switches tab, and a layout
        // page row switches to the layout tab and selects that page in the spinner.
        tapRow(main, "BR 89");
        assertEquals("BR 89", ((TextView) main.rightControlFragment.getView().findViewById(R.id.CurrentLocName)).getText().toString());
        tapRow(main, "Keyboard");
        assertEquals("keyboard", main.tabHost.getCurrentTabTag());
        tapRow(main, "Strecke");
        assertEquals("layout", main.tabHost.getCurrentTabTag());
        assertEquals("Strecke", ((Spinner) main.layoutFragment.getView().findViewById(R.id.spinnerLayouts)).getSelectedItem());

        main.findViewById(R.id.drawerButtonSelectLoc).performClick();
        assertEquals(SelectLocActivityEx.class, nextStarted(main));
        tapRow(main, main.getString(R.string.drawer_select_cs2));
        assertEquals(SelectCs2Activity.class, nextStarted(main));
        tapRow(main, main.getString(R.string.drawer_settings));
        assertEquals(MainSettingsActivity.class, nextStarted(main));
    }

    @Test // J14
    public void stopGoStopsTheStationAtOnceButGoesOnlyAfterConfirmationAndTheIconFollows() throws Exception {
        station = new Station(new File("src/main/assets/demo"));
        station.bindAddress = InetAddress.getByName("127.0.0.12");
        station.start(80, 15731, 15730);
        host("127.0.0.12");
        MainActivity main = start(null);
        waitFor(() -> MainActivity.connectedToCs2);
        // While running, the button shows stop.
        assertEquals(R.drawable.stop, stopGoIcon(main));

        // Stop needs no confirmation: one click stops the station and the icon changes to go.
        main.findViewById(R.id.itemDoStop).performClick();
        waitFor(station::isStopped);
        waitFor(() -> stopGoIcon(main) == R.drawable.go);

        // Go asks first: the confirmation dialog shows, and after Start.run(300) the station must
        // still be stopped until the positive button is clicked.
        main.findViewById(R.id.itemDoStop).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.text_title_nothalt), title(confirm));
        Start.run(300);
        assertTrue("no go before the confirmation", station.isStopped());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !station.isStopped());
        waitFor(() -> stopGoIcon(main) == R.drawable.stop);
    }

    @Test // J14
    public void menuShowsMailHelpAndProDialogsTabsAndTheStationPicker() throws Exception {
        host("Demo");
        MainActivity main = start(null);

        // With no app handling mailto, support shows the no-mail dialog; once an activity with a
        // matching filter is registered, the same item starts a chooser wrapping a mailto intent
        // whose subject ends in Feedback.
        shadowOf(main).clickMenuItem(R.id.itemSupport);
        assertEquals("no mail app installed", main.getString(R.string.menu_nomailclient), title(ShadowAlertDialog.getLatestAlertDialog()));
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mail);
        shadowOf(main).clickMenuItem(R.id.itemSupport);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent feedback = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", feedback.getData().getScheme());
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Feedback"));

        shadowOf(main).clickMenuItem(R.id.itemHelp);
        // The help dialog's view is a WebView loading the bundled raw page.
        WebView help = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("file:///android_res/raw/remotecs2.html", shadowOf(help).getLastLoadedUrl());

        shadowOf(main).clickMenuItem(R.id.itemShowLayout);
        assertEquals("layout", main.tabHost.getCurrentTabTag());
        shadowOf(main).clickMenuItem(R.id.itemShowControl);
        assertEquals("control1", main.tabHost.getCurrentTabTag());
        shadowOf(main).clickMenuItem(R.id.itemSwitchCS2);
        assertEquals(SelectCs2Activity.class, nextStarted(main));

        // No assertion follows the last click; the test only needs it to run through.
        shadowOf(main).clickMenuItem(R.id.itemRemoveAds);
        AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.inapp_title), title(pro));
        pro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
