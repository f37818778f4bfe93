package mjw.remotecs2;

import static mjw.remotecs2.KeyboardTest.touch;
import static mjw.remotecs2.KeyboardTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.ToggleButton;
import java.io.IOException;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J10: the track diagram. */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

    final KeyboardTest.Rig rig = new KeyboardTest.Rig();
    LayoutFragment layout;
    LayoutView view;

    private void start(boolean pro) throws IOException {
        layout = rig.start(pro, "layout").layoutFragment;
        view = layout.layoutView;
    }

    @After
    public void tearDown() throws IOException {
        rig.stop();
    }

    private static TrackPiece piece(String code) {
        // Pieces are keyed by their code as written in the diagram, such as "0x303".
        return MainActivity.trackElementsById.get(code);
    }

    /** The icon the view draws in the piece's cell. */
    private int drawnIcon(String code) {
        TrackPiece p = piece(code);
        for (Object d : view.drawables) {
            // Matches a drawable by the top-left of the piece's cell in unscaled cell units.
            // Returns 0 when no drawable sits there.
            if (((Drawable) d).getBounds().left == p.getCol() * view.cellSize && ((Drawable) d).getBounds().top == p.getRow() * view.cellSize) {
                return shadowOf((Drawable) d).getCreatedFromResId();
            }
        }
        return 0;
    }

    /** A finger on the centre of the piece's cell, as the view shows it. */
    private void finger(String code, int action) {
        TrackPiece p = piece(code);
        // Cell centre to screen point: scale first, then add the view's offset, as the view maps
        // touches.
        float x = (p.getCol() + 0.5f) * view.cellSize * MainActivity.defaultScale + MainActivity.offsetX;
        float y = (p.getRow() + 0.5f) * view.cellSize * MainActivity.defaultScale + MainActivity.offsetY;
        touch(view, action, x, y);
        Start.run(100);
    }

    private void tap(String code) {
        finger(code, MotionEvent.ACTION_DOWN);
        finger(code, MotionEvent.ACTION_UP);
    }

    /** The purchase note about zooming is showing; it is closed again. */
    private void shownNote() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(view.getContext().getString(R.string.inapp_note_zoom), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
    }

    // J10
    @Test
    public void pagesListPiecesShowStateAndTapsSwitchSetRouteAndFollowArrow() throws IOException {
        start(false);
        Spinner pages = layout.layoutSpinner;
        assertEquals(Arrays.asList("Bahnhof", "Strecke"), Arrays.asList(pages.getAdapter().getItem(0), pages.getAdapter().getItem(1)));
        assertEquals("Bahnhof", pages.getSelectedItem());
        assertEquals(20, view.drawables.size());
        // A null attribute set is how a view made from XML without attributes is built. It must
        // load the same positions for page 0.
        LayoutView inflated = new LayoutView(view.getContext(), null); // as an XML layout makes it
        inflated.loadItems(0);
        assertEquals(view.positionMap.keySet(), inflated.positionMap.keySet());

        // W1 (right turnout, address 1) stands straight; a tap switches it to its branch.
        assertEquals(R.drawable.gb_weiche_rechts_gerade, drawnIcon("0x303"));
        tap("0x303");
        // For W1 the station's value 0 is the branch.
        waitFor("W1 branch", () -> rig.station.getAccessory(0x2fff + 1) == 0);
        waitFor("branch icon", () -> drawnIcon("0x303") == R.drawable.gb_weiche_rechts_gebogen);
        // Without this wait, the resend could reach the station after the route and undo it.
        Start.run(500); // W1's resend with power off goes out before the route is set

        // Route 1 sets W1 straight again: the station's answer redraws it.
        tap("0x101");
        waitFor("route 1", () -> rig.station.getRoute(1) == 1);
        waitFor("straight icon", () -> drawnIcon("0x303") == R.drawable.gb_weiche_rechts_gerade);

        tap("0x30a"); // the arrow to "Strecke"
        waitFor("page Strecke", () -> "Strecke".equals(pages.getSelectedItem()) && layout.layoutPage == 1);
        assertEquals(10, view.drawables.size());
    }

    // J10: uncoupler held while pressed; zoom, fit, lock and s88 occupancy are pro
    @Test
    public void withoutProUncouplerIsHeldWhilePressedAndZoomFitLockAndS88AreWithheld() throws IOException {
        start(false);
        int uncoupler = 0x2fff + 13;
        ToggleButton e1 = (ToggleButton) rig.controller.get().keyboardFragment.buttonsByAddress.get(13);
        assertTrue(e1.isChecked());
        // The contact is reported before any answers, so the test can check it is still not drawn
        // without pro.
        rig.station.reportS88(1, 1);
        finger("0x407", MotionEvent.ACTION_DOWN);
        // "1/1" is position 1 with power on, and it stays that way while the finger is down.
        waitFor("coil on", () -> rig.accessoryAnswers(uncoupler).equals(Arrays.asList("1/1")));
        Start.run(500);
        assertEquals("still held", Arrays.asList("1/1"), rig.accessoryAnswers(uncoupler));
        finger("0x407", MotionEvent.ACTION_UP);
        waitFor("coil off", () -> rig.accessoryAnswers(uncoupler).equals(Arrays.asList("1/1", "1/0")));
        // The contact report came before the answers (which the keyboard shows), yet without pro it is not shown.
        waitFor("answer shown", () -> !e1.isChecked());
        finger("0x407", MotionEvent.ACTION_DOWN);
        // A cancel must release the coil just as a lift does, or it would stay powered.
        finger("0x407", MotionEvent.ACTION_CANCEL); // the pager takes the gesture over
        waitFor("coil off after a cancel", () -> rig.accessoryAnswers(uncoupler).equals(Arrays.asList("1/1", "1/0", "1/1", "1/0")));
        assertEquals(R.drawable.gerade_s88_off, drawnIcon("0x302"));

        layout.rootView.findViewById(R.id.buttonZoom11).performClick();
        shownNote();
        layout.rootView.findViewById(R.id.buttonFit).performClick();
        shownNote();
        ToggleButton lock = layout.rootView.findViewById(R.id.buttonZoomLock);
        lock.performClick();
        shownNote();
        assertFalse(lock.isChecked());
        assertFalse(view.isLayoutLocked());
        // Without pro, the scale stays at its default of 0.75.
        assertEquals(0.75f, MainActivity.defaultScale, 0f);
    }

    // J10: with pro
    @Test
    public void withProZoomFitLockWorkAndS88ContactShowsOccupancy() throws IOException {
        start(true);
        layout.rootView.findViewById(R.id.buttonZoom11).performClick();
        assertEquals(1.0f, MainActivity.defaultScale, 0f);
        layout.rootView.findViewById(R.id.buttonFit).performClick();
        float fit = MainActivity.defaultScale; // "Bahnhof" up to its column 10 fills the view's width
        // Columns 0 to 10 are 11 cells. At the fitted scale they take more than 80% of the width
        // and never more than all of it.
        assertTrue(fit < 1 && 11 * view.cellSize * fit <= view.getWidth() && 11 * view.cellSize * fit > view.getWidth() * 0.8f);
        ToggleButton lock = layout.rootView.findViewById(R.id.buttonZoomLock);
        lock.performClick();
        assertTrue(lock.isChecked());
        assertTrue(view.isLayoutLocked());
        // With pro, the lock shows no purchase note.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());

        assertEquals(R.drawable.gerade_s88_off, drawnIcon("0x302"));
        rig.station.reportS88(1, 1);
        waitFor("occupied", () -> drawnIcon("0x302") == R.drawable.gerade_s88_on);
        rig.station.reportS88(1, 0);
        waitFor("free", () -> drawnIcon("0x302") == R.drawable.gerade_s88_off);
    }
}
