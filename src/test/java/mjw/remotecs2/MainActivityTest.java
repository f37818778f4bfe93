/*
 * Drives MainActivity under Robolectric through its start-up paths: tab order and pager sync, the
 * tablet layout, sync from the demo files or from a Station that serves its files, the model clock
 * in the action bar, and the double-back exit. Most tests build an Application with Start.host,
 * bind CanListenerService and only then set up the activity, in that order inside start. Tests
 * that need the live link start a Station on a loopback address before the app. MainActivity keeps
 * its data in static maps, lists and flags, so tearDown destroys what the test created and then
 * empties that state through reset, which MenuAndDrawerTest also calls.
 */
package mjw.remotecs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import station.Station;

/** The main screen as the app starts it: phone and tablet screen, sync, model clock, exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Loopback address the Station binds to and the app is pointed at through Start.host; tests
     * that need no station pass "Demo" instead.
     */
    static final String ADDRESS = "127.0.0.11";
    /**
     * Demo data folder, used as the station's data root in most station tests and as the source
     * saveDemoFile copies from.
     */
    static final File DEMO = new File("src/main/assets/demo");

    /**
     * A fresh folder per test; the HTTP sync test copies DEMO into it so it can append a loco
     * without changing the shared demo files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by start and startStation; each stays null when a test does not use it, which tearDown
     * checks before shutting it down.
     */
    ActivityController<MainActivity> controller;
    CanListenerService service;
    Station station;

    @Before
    public void storeOwnsNothing() {
        // Billing is reset before each test so no grant from an earlier test makes the app pro; J1
        // relies on this when it expects proVersion false and a visible ad bar.
        BillingClient.resetForTest();
    }

    @After
    public void tearDown() {
        // The activity goes down first, while the service it is bound to still exists, then the
        // service and the station.
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.onDestroy();
        if (station != null) station.stop();
        reset();
    }

    /** Clears the static state MainActivity keeps between starts in one process. */
    static void reset() {
        // Every map and list MainActivity fills from the saved or synced files; left filled, a
        // later test would start with an earlier test's locos, accessories, routes and track
        // elements.
        Stream.of(MainActivity.locosById, MainActivity.locosByAddress, MainActivity.locoAddressById,
                MainActivity.magnetArticlesByIndex, MainActivity.magnetIndexByName, MainActivity.routesById,
                MainActivity.trackElementsById, MainActivity.trackElementPage, MainActivity.s88ElementsByAddress)
                .forEach(java.util.Map::clear);
        Stream.of(MainActivity.lastUsedLocNames, MainActivity.s88ElementIds, MainActivity.routeElementIds)
                .forEach(List::clear);
        // Flags and the model clock go back to fixed start values, so a stop, a pending command or
        // an open purchase dialog from one test cannot carry into the next.
        MainActivity.tabletLayout = false;
        MainActivity.backPressedOnce = false;
        MainActivity.connectedToCs2 = false;
        MainActivity.systemStopped = false;
        MainActivity.commandPending = false;
        MainActivity.purchaseDialogShowing = false;
        MainActivity.modelFactor = -1;
        MainActivity.modelHour = MainActivity.modelMinute = MainActivity.modelSecond = 0;
    }

    /**
     * Polls the condition, calling Start.run(50) between checks, until it holds or ten seconds
     * pass; the final assert names what was awaited, so a timeout fails the test instead of
     * returning false as LiveLinkTest.await does.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is on the real clock, so time spent inside Start.run counts toward it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Start.run(50);
        assertTrue(what, condition.getAsBoolean());
    }

    static SharedPreferences prefs(Application app) {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Stands in for a file an earlier sync saved; Files.copy throws if the target already exists,
     * so each name can be saved only once per test.
     */
    static void saveDemoFile(Application app, String name) throws IOException {
        Files.copy(new File(DEMO, name).toPath(), new File(app.getFilesDir(), name).toPath());
    }

    /**
     * The service is bound before setup runs the activity's create, start and resume; the
     * controller and service are kept for tearDown.
     */
    MainActivity start(Application app) {
        service = Start.bindService(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Only the bind address is set here, unlike LiveLinkTest, which also sets the announce address
     * to its own host.
     */
    Station startStation(File dataDir) throws IOException {
        station = new Station(dataDir);
        station.bindAddress = InetAddress.getByName(ADDRESS);
        station.start(80, 15731, 15730);
        return station;
    }

    /** The tags of the tabs in their order; the pager shows one page per tab. */
    static List<String> tabTags(MainActivity activity, ViewPager pager) {
        // Selecting each tab in turn and reading its tag gives the order; with four pages the loop
        // selects tabs 0 to 3 and leaves tab 3 selected, so a test that checks the current tab
        // afterwards must select one first.
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.setCurrentTab(i);
            tags.add(tabs.getCurrentTabTag());
        }
        return tags;
    }

    @Test // J1
    public void startShowsTabsInSavedOrderLoadsSavedDataConnectsServiceAndShowsAdWhenUnpaid() throws Exception {
        // The station runs before the app starts, so the service can connect during start-up.
        startStation(DEMO);
        Application app = Start.host(ADDRESS);
        // The saved order decides the tabs: as the expected tags show, Layout becomes "layout",
        // Control "control1", Keyboard "keyboard" and Memory "memory".
        prefs(app).edit().putString("reorder_controls", "Layout;Control;Keyboard;Memory")
                .putString("lastUsedLocNameList", "ICE;BR 89").commit();
        // Only lokomotive.cs2 is saved, which is enough for the V 200 lookup below.
        saveDemoFile(app, "lokomotive.cs2");
        MainActivity activity = start(app);

        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.navDrawer.isAdded());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(Arrays.asList("layout", "control1", "keyboard", "memory"), tabTags(activity, activity.viewPager));
        // Pager and tab host are checked in both directions: moving one must move the other.
        activity.viewPager.setCurrentItem(2);
        assertEquals("the tabs follow the pager", "keyboard", activity.tabHost.getCurrentTabTag());
        activity.tabHost.setCurrentTab(3);
        assertEquals("the pager follows the tabs", 3, activity.viewPager.getCurrentItem());
        // The address comes from the saved file as eight hex digits, here 0000c003.
        assertEquals("0000c003", MainActivity.locoAddressById.get("V 200"));
        assertEquals("most recent first, as saved", Arrays.asList("ICE", "BR 89"), MainActivity.lastUsedLocNames);

        waitFor("service connected to the station", () -> MainActivity.connectedToCs2);
        assertTrue(service.clients.contains(activity.replyMessenger));
        assertTrue(CanListenerService.isConnected());

        // With billing reset the app is not pro, so the ad bar is visible and its AdView's first
        // child is a TextView reading "Ad".
        assertFalse(MainActivity.proVersion);
        LinearLayout adBar = activity.findViewById(R.id.TableLayoutAd);
        assertEquals(View.VISIBLE, adBar.getVisibility());
        AdView ad = (AdView) adBar.getChildAt(0);
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    }

    @Test // J1 recreated from a state that holds no tab
    public void recreatedWithoutSavedTabShowsTheFirstTab() {
        // The empty Bundle stands for a recreated state that holds no saved tab; the activity must
        // still land on control1.
        service = Start.bindService(Start.host("Demo"));
        controller = Robolectric.buildActivity(MainActivity.class).setup(new Bundle());
        assertEquals("control1", controller.get().tabHost.getCurrentTabTag());
    }

    /**
     * The qualifiers give a wide landscape screen, which brings in the tablet layout: two throttle
     * fragments in their own frames and a second pager that holds only the memory, keyboard and
     * layout tabs.
     */
    @Test // J2
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletShowsTwoThrottlesBesideThePagerAndPicksLocosOnTheGrid() throws Exception {
        Application app = Start.host("Demo");
        saveDemoFile(app, "lokomotive.cs2");
        MainActivity activity = start(app);

        FragmentManager fm = activity.getSupportFragmentManager();
        SpeedControlFragment right = (SpeedControlFragment) fm.findFragmentById(R.id.frameLayoutControlRight);
        SpeedFragment left = (SpeedFragment) fm.findFragmentById(R.id.frameLayoutControlLeft);
        assertTrue(right.getView().isShown());
        assertTrue(left.getView().isShown());
        // Widths above zero show both throttles were measured and laid out, not only attached.
        assertTrue(left.getView().getWidth() > 0 && right.getView().getWidth() > 0);
        assertEquals(Arrays.asList("memory", "keyboard", "layout"), tabTags(activity, activity.tabletPager));

        // On the tablet layout picking a loco opens SelectLocTabletActivityEx.
        activity.selectLocomotive(1);
        assertEquals(SelectLocTabletActivityEx.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test // J4
    public void syncInDemoModeParsesTheDemoFilesAndRebuildsTheScreen() {
        // A demo host with no saved files, so the maps start empty and everything below must come
        // from the sync.
        MainActivity activity = start(Start.host("Demo"));
        assertTrue(MainActivity.locosById.isEmpty());

        activity.syncFromCs2(false);
        // The sync ends by starting MainActivity anew and finishing this one, so isFinishing marks
        // its end; the last assert checks that new start.
        waitFor("screen rebuilt after the sync", activity::isFinishing);

        assertEquals(new HashSet<>(Arrays.asList("BR 89", "V 200", "BR 218", "ICE", "Doppeltraktion")),
                MainActivity.locosById.keySet());
        // BR 218's uid 0x4006 appears as the key 00004006, and Doppeltraktion's traction lists
        // that same key.
        assertEquals("BR 218", MainActivity.locosByAddress.get("00004006").getLabel());
        assertTrue(MainActivity.locosById.get("Doppeltraktion").getTraction().contains("00004006"));
        // magnetIndexByName is keyed by accessory address: address 1 gives W1, and address 225
        // must be present too.
        assertEquals("W1", MainActivity.magnetArticlesByIndex.get(String.valueOf(MainActivity.magnetIndexByName.get(1))).getDisplayName());
        assertTrue(MainActivity.magnetIndexByName.containsKey(225));
        assertEquals("Einfahrt Gleis 1", MainActivity.routesById.get("1").getText());
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), MainActivity.routesById.keySet());
        // Page index 0 is Bahnhof and 1 is Strecke; s88 contact "1" maps to the single element
        // 0x302.
        assertEquals("Bahnhof", MainActivity.trackElementPage.get(0));
        assertEquals("Strecke", MainActivity.trackElementPage.get(1));
        assertTrue(MainActivity.trackElementsById.containsKey("0x10102"));
        assertTrue(MainActivity.routeElementIds.contains("0x101"));
        assertEquals(Arrays.asList("0x302"), MainActivity.s88ElementsByAddress.get("1"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test // J4 from the station: the files come over HTTP
    public void syncFromTheStationFetchesItsFilesOverHttp() throws Exception {
        File dir = tmp.newFolder("station");
        // Files.walk yields each directory before its contents, so a directory is created before
        // its files are copied; the root is skipped because tmp already made it.
        try (Stream<Path> files = Files.walk(DEMO.toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (!p.equals(DEMO.toPath())) Files.copy(p, dir.toPath().resolve(DEMO.toPath().relativize(p)));
            }
        }
        // The writer appends, adding a loco with uid 0x4020 that exists only in the station's
        // copy; finding it after the sync shows the files came from the station, not from the
        // app's demo assets.
        try (FileWriter w = new FileWriter(new File(dir, "lokomotive.cs2"), true)) {
            w.write("lokomotive\n .name=Nur im Netz\n .uid=0x4020\n .typ=mfx\n");
        }
        startStation(dir);
        MainActivity activity = start(Start.host(ADDRESS));

        activity.syncFromCs2(true);
        waitFor("screen rebuilt after the sync", activity::isFinishing);

        // Uid 0x4020 is keyed as 00004020, padded to eight hex digits.
        assertEquals("Nur im Netz", MainActivity.locosByAddress.get("00004020").getLabel());
        assertTrue(MainActivity.locosById.containsKey("ICE"));
        assertTrue(MainActivity.magnetIndexByName.containsKey(225));
        assertEquals(3, MainActivity.routesById.size());
        assertTrue("page fetched from /config/gleisbilder/", MainActivity.trackElementsById.containsKey("0x10102"));
    }

    @Test // J16
    public void modelTimeFromTheStationShowsInTheTitleAndTheTickerAdvancesIt() throws Exception {
        // The station runs first and show_model_time is on, so the title can carry the model clock
        // once connected.
        startStation(DEMO);
        Application app = Start.host(ADDRESS);
        prefs(app).edit().putBoolean("show_model_time", true).commit();
        MainActivity activity = start(app);
        ActionBar bar = activity.getSupportActionBar();
        waitFor("connected", () -> MainActivity.connectedToCs2);

        // The third argument is the factor; at 1 the waits below expect the title to go from 08:30
        // to 08:31 within ten seconds.
        station.setModelTime(8, 30, 1);
        waitFor("station time in the title", () -> bar.getTitle().toString().trim().equals("08:30"));
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
        waitFor("one model minute per second at factor 1", () -> bar.getTitle().toString().trim().equals("08:31"));
    }

    @Test // J17
    public void backOnceShowsTheNoticeAnotherKeyResetsItBackTwiceEndsTheApp() {
        Application app = Start.host("Demo");
        MainActivity activity = start(app);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back is consumed and shows the click-twice notice.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(activity.getString(R.string.text_clicktwicetoclose), ShadowToast.getTextOfLatestToast());
        // A different key clears the pending back, so after the toast reset the next back is a
        // first again and shows one new toast.
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        ShadowToast.reset();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("another key in between starts over", 1, ShadowToast.shownToastCount());

        // This back follows the previous one directly, so it ends the app; exitStatusOf catches
        // the System.exit call and returns its status.
        assertEquals("process exits with status 0", 0, exitStatusOf(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        // After the exit is stopped the app gets time to unbind; it must have removed its
        // messenger from the service and stopped the service.
        Start.run(100);
        assertFalse("unregistered from the service", service.clients.contains(activity.replyMessenger));
        assertEquals(CanListenerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Runs the code and returns the status it passed to System.exit (-1 if none), keeping this JVM
     * alive. The exit is stopped by a SecurityManager (surefire allows one: java.security.manager=allow).
     */
    static int exitStatusOf(Runnable code) {
        // A one-element array so the anonymous manager can write the status; it stays -1 when the
        // code never calls exit.
        int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows every permission so the code runs as usual; only checkExit
        // differs.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int s) {
                status[0] = s;
                // Throwing here stops System.exit before the JVM halts; the exception unwinds out
                // of code.run and is caught below.
                throw new SecurityException("exit " + s);
            }
        });
        try {
            code.run();
        } catch (SecurityException e) {
            // the exit was stopped
        } finally {
            // Restored in finally, so later tests run under the previous manager even if the code
            // throws something other than the stopped exit.
            System.setSecurityManager(previous);
        }
        return status[0];
    }
}
