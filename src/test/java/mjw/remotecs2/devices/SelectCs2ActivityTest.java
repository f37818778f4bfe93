/*
 * Robolectric tests of the station picker, run against a real Station that serves the demo assets
 * on 127.0.0.14. A test first opens the picker with a saved address and serial, and may then start
 * the station; which port the station announces on decides whether discovery hears it. waitFor
 * pumps Start.run between checks until rows, errors or finishing appear. Tests click rows
 * directly, or type an address into the manual-entry dialog, then check the result intent and
 * "cs2_ip". tearDown ends the activity, then wakes its blocked discovery socket so UDP 15730 is
 * free for the next test.
 */
package mjw.remotecs2.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import mjw.remotecs2.R;
import mjw.remotecs2.Start;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import station.Station;
import unnamed.DeviceItem;

@RunWith(RobolectricTestRunner.class)
public class SelectCs2ActivityTest {

    private static final String HOST = "127.0.0.14";
    private Station station;
    private ActivityController<SelectCs2Activity> controller;

    /**
     * commit() rather than apply() makes the serial be written before setup() runs onCreate. A
     * saved address, as in the unreachable test, is expected to show as a row.
     */
    private SelectCs2Activity open(String savedIp, String savedSerial) {
        PreferenceManager.getDefaultSharedPreferences(Start.host(savedIp)).edit().putString("cs2_sn", savedSerial).commit();
        controller = Robolectric.buildActivity(SelectCs2Activity.class).setup();
        return controller.get();
    }

    /**
     * The TCP ports stay fixed while the announce port varies: 15730 is heard by discovery, and
     * another port is not.
     */
    private void station(int announcePort) throws Exception {
        station = new Station(new File("src/main/assets/demo"));
        station.bindAddress = InetAddress.getByName(HOST);
        station.announceMillis = 500;
        station.start(80, 15731, announcePort);
    }

    /**
     * Checks at most 200 times with Start.run(100) in between. It returns the last check, so the
     * caller's assert reports a timeout as false.
     */
    private static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Start.run(100);
        return condition.getAsBoolean();
    }

    /** The shown row whose address is the given one, or null. */
    private static View row(SelectCs2Activity activity, String address) {
        // Each row view comes from the adapter itself rather than from the list's children, so a
        // row counts whether or not the list has laid it out.
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (address.equals(((TextView) row.findViewById(R.id.textCS2IP)).getText().toString())) return row;
        }
        return null;
    }

    private static void click(SelectCs2Activity activity, View row) {
        ListView list = activity.findViewById(R.id.listView);
        // Position and id are always 0, so the activity can only tell which row was picked from
        // the clicked view.
        list.performItemClick(row, 0, 0);
    }

    private static String error(SelectCs2Activity activity) {
        // The description line doubles as the error line that the tests wait on.
        return ((TextView) activity.findViewById(R.id.textViewDesc)).getText().toString();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            SelectCs2Activity activity = controller.get();
            // Pausing first is what the discovery thread checks once its receive returns.
            controller.pause().stop().destroy();
            // wakes the discovery thread waiting in receive, so it sees the pause, ends and frees UDP 15730
            try (DatagramSocket wake = new DatagramSocket(0, InetAddress.getByName(HOST))) {
                // Any datagram ends the blocking receive; this one is sent from a throwaway port
                // on HOST to loopback 15730.
                wake.send(new DatagramPacket(new byte[13], 13, InetAddress.getLoopbackAddress(), 15730));
            }
            // Waits at most 200 × 50 ms = 10 s for the activity's socket to close, so the next
            // test can bind the same port.
            for (int i = 0; i < 200 && activity.socket != null && !activity.socket.isClosed(); i++) Thread.sleep(50);
        }
        if (station != null) station.stop();
    }

    // J3
    @Test
    public void announcedStationIsListedWithItsSerialAndPickingItReturnsItsAddress() throws Exception {
        // The picker opens before the station starts, so discovery is already listening for its
        // first announcement.
        SelectCs2Activity activity = open("", "");
        station(15730);
        assertTrue("station row", waitFor(() -> row(activity, HOST) != null));
        View found = row(activity, HOST);
        assertEquals("4242", ((TextView) found.findViewById(R.id.textCS2SN)).getText().toString());
        // The Demo row is listed alongside any discovered station.
        assertTrue("Demo row", row(activity, "Demo") != null);

        click(activity, found);
        assertTrue(waitFor(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("SelectCS2", result.getStringExtra("DoJob"));
        assertEquals(HOST, result.getStringExtra("textCS2IP"));
        assertEquals("4242", result.getStringExtra("textCS2SN"));
        // The picked address is kept for the next start under "cs2_ip".
        assertEquals(HOST, PreferenceManager.getDefaultSharedPreferences(activity).getString("cs2_ip", null));
    }

    // J3: after a pause (screen off and on) discovery runs again, with one manual-entry row
    @Test
    public void discoveryRunsAgainAfterPauseAndResume() throws Exception {
        SelectCs2Activity activity = open("", "");
        // Lets discovery start before the pause. The station only starts after resume, so its row
        // can only come from the restarted discovery.
        Start.run(200);
        controller.pause().resume();
        station(15730);
        assertTrue("station row", waitFor(() -> row(activity, HOST) != null));
        // A resume that added the manual-entry row again would make this count 2.
        assertEquals("manual-entry rows", 1, activity.devices.stream().filter(d -> ((DeviceItem) d).addNew).count());
    }

    // J3
    @Test
    public void demoRowReturnsDemo() {
        SelectCs2Activity activity = open("", "");
        click(activity, row(activity, "Demo"));
        // Demo needs no network, so one short round is enough before the picker finishes.
        Start.run(100);
        assertTrue(activity.isFinishing());
        assertEquals("Demo", shadowOf(activity).getResultIntent().getStringExtra("textCS2IP"));
        assertEquals("Demo", PreferenceManager.getDefaultSharedPreferences(activity).getString("cs2_ip", null));
    }

    private static void enterAddress(SelectCs2Activity activity, String address) {
        // The manual-entry row is found by its shown text of three spaces.
        click(activity, row(activity, "   "));
        Start.run(100);
        // The dialog's custom view is the EditText that takes the address.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    // J3: the address typed in is checked for IPv4 form; a valid one is asked for its serial
    @Test
    public void manualAddressIsCheckedAndAValidOneIsListedWithItsSerial() throws Exception {
        SelectCs2Activity activity = open("", "");
        // The station still answers the typed address on TCP 15731 even though discovery cannot
        // hear it.
        station(15739); // announces elsewhere, so only the typed address finds it
        String invalid = activity.getString(R.string.text_add_new_cs2_ip_not_valid);
        // 256 is outside the octet range 0..255, so the address must be rejected.
        enterAddress(activity, "127.0.0.256");
        assertTrue(waitFor(() -> error(activity).equals(invalid)));

        enterAddress(activity, HOST);
        assertTrue(waitFor(() -> row(activity, HOST) != null));
        assertEquals("4242", ((TextView) row(activity, HOST).findViewById(R.id.textCS2SN)).getText().toString());
    }

    // J3: picking a station that does not answer on TCP 15731 keeps the picker open with the error
    @Test
    public void unreachableStationShowsNoConnectionError() {
        SelectCs2Activity activity = open("127.0.0.99", "1234");
        click(activity, row(activity, "127.0.0.99"));
        String unreachable = activity.getString(R.string.text_timeout_with_wifi_0_single);
        assertTrue(waitFor(() -> error(activity).startsWith(unreachable)));
        assertFalse(activity.isFinishing());
        // The failed address stays saved even though the picker did not finish.
        assertEquals("127.0.0.99", PreferenceManager.getDefaultSharedPreferences(activity).getString("cs2_ip", null));
    }
}
