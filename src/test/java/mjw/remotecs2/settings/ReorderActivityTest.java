/*
 * Robolectric tests of the settings screen, driven by hand from the main screen. start() builds,
 * records and pumps each activity. end() destroys one as Android would after finish().
 * leaveSettings hands the settings result back to the main screen through receiveResult with the
 * intent that opened it. The tests check the saved "reorder_controls" value, the tab order of the
 * main screen rebuilt afterwards, and that clear cache empties preferences and downloaded files
 * before confirming.
 */
package mjw.remotecs2.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import mjw.remotecs2.CanListenerService;
import mjw.remotecs2.MainActivity;
import mjw.remotecs2.MainSettingsActivity;
import mjw.remotecs2.R;
import mjw.remotecs2.Start;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J11: the settings screen, its tab reorder and clear cache, applied by the main screen on return. */
@RunWith(RobolectricTestRunner.class)
public class ReorderActivityTest {

    /**
     * Kept in start order, so the list can be walked backwards at teardown.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private Application app;
    private CanListenerService service;
    private Intent toSettings;

    @Before
    public void setUp() {
        // The static field outlives a test in the same JVM, so each test resets it.
        MainActivity.tabletLayout = false;    // static: a fresh process on a phone
        app = Start.host("Demo");
        // Bound once per test and destroyed last in tearDown, after every activity.
        service = Start.bindService(app);
    }

    @After
    public void tearDown() {
        // Newest first, so reorder and settings end before the main screen under them.
        Collections.reverse(controllers);
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
        service.onDestroy();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start and resume; Start.run then lets posted work finish before the
        // test reads views.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        Start.run(100);
        return c.get();
    }

    /** Ends an activity as Android does after finish(). */
    private void end(Activity activity) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == activity) {
                c.pause().stop().destroy();
                // Returning right after remove keeps the for-each loop from going on over a
                // changed list.
                controllers.remove(c);
                return;
            }
        }
    }

    /** Taps the preference's row in the settings list. */
    private static void tap(MainSettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Compared by identity with the Preference object. The click passes no view, so the
            // list resolves the preference by position.
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // A hidden or missing preference fails the test here instead of tapping nothing.
        throw new AssertionError("settings list shows no " + key);
    }

    /** The tab tags in the order the tabs (and their pages) stand. */
    private static List<String> tabs(MainActivity main) {
        TabHost host = main.findViewById(android.R.id.tabhost);
        ViewPager pager = main.findViewById(R.id.pager);
        List<String> tags = new ArrayList<>();
        // The count comes from the pager, and each tab is selected to read its tag, so the last
        // tab is left selected.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            host.setCurrentTab(i);
            tags.add(host.getCurrentTabTag());
        }
        return tags;
    }

    /** Opens settings from the main screen's menu. */
    private MainSettingsActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.itemSettings);
        // Kept so leaveSettings can return the result against the same intent that started
        // settings.
        toSettings = shadowOf(main).getNextStartedActivityForResult().intent;
        return start(MainSettingsActivity.class, toSettings);
    }

    /** Leaves settings and hands its result to the main screen. */
    private void leaveSettings(MainActivity main, MainSettingsActivity settings) {
        // Finishing first fixes the result code and intent before they are handed on.
        settings.finish();
        shadowOf(main).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        end(settings);
    }

    @Test // J11
    public void aTabMovedDownIsSavedAndTheMainScreenShowsTheNewOrderOnReturn() {
        MainActivity main = start(MainActivity.class, null);
        assertEquals(Arrays.asList("control1", "memory", "keyboard", "layout"), tabs(main));
        MainSettingsActivity settings = openSettings(main);
        tap(settings, "reorder_controls");
        ReorderActivity reorder = start(ReorderActivity.class, shadowOf(settings).getNextStartedActivity());

        ListView rows = reorder.getListView();
        ViewGroup first = (ViewGroup) rows.getAdapter().getView(0, null, rows);
        assertEquals("Control", ((TextView) first.getChildAt(0)).getText().toString());
        // In each row, child 0 is the label and child 2 is the down button.
        first.getChildAt(2).performClick();    // down
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The order is saved at the click, before reorder finishes: names are joined by
        // semicolons, and the first two are swapped.
        assertEquals("Memory;Control;Keyboard;Layout", prefs.getString("reorder_controls", null));
        reorder.finish();
        end(reorder);

        leaveSettings(main, settings);
        // The main screen finishes and starts itself again. The test runs that started intent to
        // see the rebuilt tabs.
        assertTrue("the main screen rebuilds itself", main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        end(main);
        MainActivity again = start(MainActivity.class, restart);
        // "Memory;Control;…" shows as the tags memory, control1, keyboard and layout.
        assertEquals(Arrays.asList("memory", "control1", "keyboard", "layout"), tabs(again));
    }

    @Test // J11
    public void clearCacheWipesSettingsAndDownloadsAndConfirmsBeforeTheAppExits() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A custom order and a downloaded file are seeded so the wipe can be seen.
        prefs.edit().putString("reorder_controls", "Layout;Control 1").commit();
        File download = new File(app.getFilesDir(), "lokomotive.cs2");
        assertTrue(download.createNewFile());
        MainActivity main = start(MainActivity.class, null);
        MainSettingsActivity settings = openSettings(main);
        tap(settings, "clear_cache");
        // Tapping clear cache closes settings at once; the main screen asks for confirmation.
        assertTrue(settings.isFinishing());

        leaveSettings(main, settings);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals(main.getString(R.string.settings_clearcache), shadowOf(confirm).getTitle().toString());
        // Everything is already wiped while the confirmation is still showing.
        assertFalse(prefs.contains("reorder_controls"));
        assertFalse(prefs.contains("cs2_ip"));
        assertFalse(download.exists());
        // Its OK button ends the process (System.exit), which a test cannot survive.
    }
}
