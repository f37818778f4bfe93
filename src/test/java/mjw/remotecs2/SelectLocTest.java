/*
 * Checks both loco pickers, the list activity and the tablet grid activity, against four locos put
 * straight into MainActivity's static maps. demoLocos clears those maps through tearDown and fills
 * them again, so no test sees locos or last-used names left by another. Each test adds names to
 * lastUsedLocNames, starts one picker and taps a row or cell. assertReturned then checks that the
 * picker finishes with RESULT_OK, the loco's name and uid, and the reordered last-used list.
 */
package mjw.remotecs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import androidx.appcompat.widget.SearchView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import unnamed.ScreenUtils;

@RunWith(RobolectricTestRunner.class)
public class SelectLocTest {

    /**
     * The one picker a test starts; tearDown destroys it only if set.
     */
    private ActivityController<?> controller;

    /** Enters a loco the way MainActivity.loadLocomotives does: keyed by label and by uid. */
    private static void loco(String name, String uid, String protocol, String icon, int speed) {
        // The uid hex string becomes the decoder's data bytes. The address key is bytesToString of
        // those bytes, which for "18" the list test expects as "00000018".
        Decoder loco = new Decoder(ScreenUtils.hexToBytes(uid), name, "");
        loco.setProtocol(protocol);
        loco.setImageName(icon);
        loco.setSpeed(speed);
        MainActivity.locosById.put(name, loco);
        // Both the address map and the name-to-address map use that same string, so assertReturned
        // can find a returned uid in locosByAddress.
        MainActivity.locosByAddress.put(ScreenUtils.bytesToString(loco.getData()), loco);
        MainActivity.locoAddressById.put(name, ScreenUtils.bytesToString(loco.getData()));
    }

    @Before
    public void demoLocos() {
        // Clearing first removes locos or names another test left in the static maps.
        tearDown();
        loco("BR 89", "18", "mm2_prg", "br89", 0);
        loco("V 200", "c003", "dcc", "v200", 0);
        // BR 218 is the only loco given a nonzero speed, and it is the only one under the active
        // section in both tests.
        loco("BR 218", "4006", "mfx", "br218", 40);
        loco("ICE", "4007", "mfx", "ice", 0);
        // ICE is the last-used name both tests start from; each adds more before starting its
        // picker.
        MainActivity.lastUsedLocNames.add("ICE");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        MainActivity.locosById.clear();
        MainActivity.locosByAddress.clear();
        MainActivity.locoAddressById.clear();
        MainActivity.lastUsedLocNames.clear();
    }

    private static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        // Every adapter item as a string, section headers included, in adapter order.
        for (int i = 0; i < adapter.getCount(); i++) rows.add((String) adapter.getItem(i));
        return rows;
    }

    private static List<String> names(AdapterView<?> grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The grids hold LocItem objects, and only their names are compared.
            names.add(((SelectLocTabletActivityEx.LocItem) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: returns the view itself if it matches, else the first match among its
        // children in order, or null.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the row at position as a user would: the row view the adapter shows. */
    private static void tap(AdapterView<?> list, int position) {
        // performItemClick takes a row view, built here by the adapter as for a real tap. The
        // position is passed as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void assertReturned(Activity activity, String name, String uid) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("SelectLoc", result.getStringExtra("DoJob"));
        assertEquals(name, result.getStringExtra("SelectedLocName"));
        assertEquals(uid, result.getStringExtra("SelectedLocMfxUid"));
        // The returned uid must also be a key of locosByAddress, which loco() fills by address.
        assertTrue(MainActivity.locosByAddress.containsKey(uid));
    }

    // J6
    @Test
    public void listShowsSectionsSearchNarrowsItAndThePickIsReturnedAndKeptAsLastUsed() {
        MainActivity.lastUsedLocNames.add("Gone"); // no longer among the locos: no row
        controller = Robolectric.buildActivity(SelectLocActivityEx.class).setup();
        SelectLocActivityEx activity = (SelectLocActivityEx) controller.get();
        String active = activity.getString(R.string.select_loc_section_active_used);
        String last = activity.getString(R.string.select_loc_section_last_used);
        String all = activity.getString(R.string.select_loc_section_all);
        // Active holds BR 218, the loco with a speed. Last used holds ICE but not "Gone". All
        // lists the four by name, where "BR 218" sorts before "BR 89" since '2' precedes '8'.
        assertEquals(Arrays.asList(active, "BR 218", last, "ICE", all, "BR 218", "BR 89", "ICE", "V 200"),
                rows(activity.getListView().getAdapter()));

        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        // The query "br" keeps BR 218 and BR 89 regardless of case, and the section headers drop
        // out, so position 1 below is BR 89.
        search.setQuery("br", false);
        assertEquals(Arrays.asList("BR 218", "BR 89"), rows(activity.getListView().getAdapter()));

        tap(activity.getListView(), 1);
        assertReturned(activity, "BR 89", "00000018");
        // The pick goes to the front of last used; "Gone" stays in the list though it had no row.
        assertEquals(Arrays.asList("BR 89", "ICE", "Gone"), MainActivity.lastUsedLocNames);
    }

    // J6 on tablets
    @Test
    public void tabletGridReturnsThePickAndMovesItToTheFrontOfLastUsed() {
        MainActivity.lastUsedLocNames.add("Gone"); // no longer among the locos
        MainActivity.lastUsedLocNames.add("V 200");
        controller = Robolectric.buildActivity(SelectLocTabletActivityEx.class).setup();
        Activity activity = (Activity) controller.get();
        AdapterView<?> grid = activity.findViewById(R.id.gridView);
        // The main grid holds all four locos by name, so position 3 below is V 200.
        assertEquals(4, grid.getAdapter().getCount());
        // "Gone" gets no cell, though it is still in lastUsedLocNames.
        assertEquals(Arrays.asList("ICE", "V 200"), names(activity.findViewById(R.id.gridViewLastUsed)));
        assertEquals(Arrays.asList("BR 218"), names(activity.findViewById(R.id.gridViewActiveLocos)));

        tap(grid, 3);
        assertReturned(activity, "V 200", "0000c003");
        // V 200 moves from the end to the front, and the other two keep their order.
        assertEquals(Arrays.asList("V 200", "ICE", "Gone"), MainActivity.lastUsedLocNames);
    }
}
