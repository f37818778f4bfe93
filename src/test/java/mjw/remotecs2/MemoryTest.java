/*
 * Opens the memory tab through KeyboardTest.Rig, which also runs a Station, and checks the route
 * grid: three routes with white icons, and a tap on the first that sets route 1 on the station and
 * turns only that icon green.
 */
package mjw.remotecs2;

import static mjw.remotecs2.KeyboardTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: the route grid. */
@RunWith(RobolectricTestRunner.class)
public class MemoryTest {

    final KeyboardTest.Rig rig = new KeyboardTest.Rig();
    GridView grid;

    @Before
    public void setUp() throws IOException {
        // The grid is looked up once in the memory fragment's root view and reused by every check.
        grid = rig.start(false, "memory").memoryFragment.rootView.findViewById(R.id.gridviewmem);
    }

    @After
    public void tearDown() throws IOException {
        rig.stop();
    }

    private ViewGroup item(int position) {
        return (ViewGroup) grid.getChildAt(position);
    }

    /**
     * Child 0 of a grid cell is the icon and child 1 the label; the shadow gives the resource id
     * the drawable was built from, so it can be compared with R.drawable values.
     */
    private int icon(int position) {
        return shadowOf(((ImageView) item(position).getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    // J9
    @Test
    public void gridShowsTheRoutesAndATapSetsTheRouteWhoseAnswerTurnsItsIconGreen() {
        assertEquals(3, grid.getChildCount());
        assertEquals("Einfahrt Gleis 1", ((TextView) item(0).getChildAt(1)).getText().toString());
        assertEquals("Ausfahrt", ((TextView) item(2).getChildAt(1)).getText().toString());
        assertEquals(R.drawable.memory_white_icon, icon(0));

        // The icon turns green only after the station's answer comes back, so the route and the
        // icon are awaited in turn, and the second cell must still be white.
        grid.performItemClick(item(0), 0, grid.getItemIdAtPosition(0));
        waitFor("route set", () -> rig.station.getRoute(1) == 1);
        waitFor("green icon", () -> icon(0) == R.drawable.memory_green_icon);
        assertEquals(R.drawable.memory_white_icon, icon(1));
    }
}
