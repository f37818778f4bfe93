package mjw.remotecs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import com.android.billingclient.api.BillingClient;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import station.Station;
import unnamed.ScreenUtils;

/** J5: the live link to the station through CanListenerService. */
@RunWith(RobolectricTestRunner.class)
public class LiveLinkTest {

    /**
     * Each test class binds its station to its own loopback address (.11, .12, .13), so stations
     * in one JVM never share ports 80, 15731 and 15730.
     */
    static final String HOST = "127.0.0.13";
    static final File DEMO = new File("src/main/assets/demo");

    Station station;
    CanListenerService service;
    ActivityController<MainActivity> controller;

    /** The files an earlier sync left in the app's folder (J4 writes them the same way). */
    static void saveSyncedData(Context app) throws Exception {
        // Files.copy without REPLACE_EXISTING throws if the file is already there, so this expects
        // an empty files folder.
        for (String name : new String[] {"lokomotive.cs2", "magnetartikel.cs2", "fahrstrassen.cs2", "gleisbild.cs2"})
            Files.copy(new File(DEMO, name).toPath(), new File(app.getFilesDir(), name).toPath());
        // The backslash is part of the file name. Each page becomes a single file directly in the
        // files folder, not a file in a subfolder. listFiles returns null if the gleisbilder
        // folder is missing.
        for (File page : new File(DEMO, "gleisbilder").listFiles())
            Files.copy(page.toPath(), new File(app.getFilesDir(), "gs\\" + page.getName()).toPath());
    }

    /** The stand-in on this test's own address; its announcements stay there too. */
    static Station startStation() throws Exception {
        Station station = new Station(DEMO);
        station.bindAddress = station.announceAddress = InetAddress.getByName(HOST);
        // 15731 is the UDP port that sendToStation sends to.
        station.start(80, 15731, 15730);
        return station;
    }

    /** A 13-byte frame: command, a hash, the length (uid plus data), the uid and the data bytes. */
    static byte[] frame(int command, int uid, int... data) {
        // The buffer is big-endian, so frame(0x08, 0x18, 0x01, 0x90) gives 00 08 47 11 06 00 00 00
        // 18 01 90 00 00. Here 0x0190 is speed 400. Unused data bytes stay zero. More than four
        // data bytes overflow the 13 bytes.
        ByteBuffer b = ByteBuffer.allocate(13).put((byte) 0).put((byte) command).putShort((short) 0x4711)
                .put((byte) (4 + data.length)).putInt(uid);
        for (int d : data) b.put((byte) d);
        return b.array();
    }

    /** Sends one frame to the station's UDP port as another controller would. */
    static void sendToStation(int command, int uid, int... data) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(frame(command, uid, data), 13, InetAddress.getByName(HOST), 15731));
        }
    }

    /** Lets the app run until the condition holds, at most ten seconds. */
    static boolean await(BooleanSupplier condition) {
        // The condition is checked before each step, so this returns as soon as it holds. The
        // final check on the next line decides the result.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Start.run(100);
        return condition.getAsBoolean();
    }

    static Accessory accessory(int address) {
        // The index map is keyed by the index as text, so the number from magnetIndexByName is
        // turned into a String first.
        return MainActivity.magnetArticlesByIndex.get(String.valueOf(MainActivity.magnetIndexByName.get(address)));
    }

    @Before
    public void setUp() throws Exception {
        // These flags are static and would otherwise carry over from an earlier test in the same
        // JVM.
        MainActivity.commandPending = false;
        MainActivity.systemStopped = false;
        station = startStation();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.onDestroy();
        station.stop();
        // Drops the grant made in the test, so later tests start without the pro purchase.
        BillingClient.resetForTest();
    }

    @Test
    public void stationStateAndAnswersReachTheAppOverTheLiveLink() throws Exception {
        // The station's state changes before the app connects: it must arrive in the status files.
        sendToStation(0x08, 0x18, 0x01, 0x90);        // BR 89 at speed 400
        sendToStation(0x16, 0x3001, 1, 1);            // W2 to position 1
        sendToStation(0x60, 3);                       // route 3 set
        station.reportS88(1, 1);                      // contact 1 occupied
        station.reportS88(3, 1);                      // contact 3 occupied: the last element in gbsstat
        // Waits until the station has applied the frames. Otherwise the app could fetch the status
        // files before they show the new state.
        assertTrue(await(() -> station.getSpeed(0x18) == 400 && station.getRoute(3) == 1));

        BillingClient.grantForTest("remotecs2_ads_free_1");   // s88 states are pro
        Application app = Start.host(HOST);
        // commit, not apply, so the value is written before the activity reads it at start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_model_time", true).commit();
        // The synced files must be in place before the service and screen start, because the lists
        // are loaded from them at start.
        saveSyncedData(app);
        service = Start.bindService(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // magstat, gbsstat and lokstat are asked for in turn; lokstat is the last of them.
        Decoder br89 = MainActivity.locosById.get("BR 89");
        // Waiting for lokstat alone is enough: the earlier answers arrive first, so the checks
        // below read them without waiting.
        assertTrue("lokstat", await(() -> br89.getSpeed() == 400));
        assertTrue(CanListenerService.isConnected());
        assertEquals("magstat", 1, accessory(2).getOutputs());
        // 0x302 is the element of s88 contact 1 in the demo layout.
        assertEquals("gbsstat s88", R.drawable.gerade_s88_on, MainActivity.trackElementsById.get("0x302").getIcon());
        assertEquals("gbsstat last s88", R.drawable.gerade_s88_on, MainActivity.trackElementsById.get("0x10203").getIcon());
        assertEquals("gbsstat route", 1, MainActivity.routesById.get("3").getState());
        assertFalse(MainActivity.commandPending);

        // Live answers: speed, direction, function of a loco.
        Decoder br218 = MainActivity.locosById.get("BR 218");
        // BR 218 has uid 0x4006 in the demo files, so the station side is checked under that uid.
        // (byte) 250 is -6 as a signed byte and must be read unsigned to give 250.
        activity.connection.sendCommand(br218, (byte) 8, (byte) 0x00, (byte) 250);
        assertTrue("speed", await(() -> br218.getSpeed() == 250 && station.getSpeed(0x4006) == 250));
        activity.connection.sendCommand(br218, (byte) 10, (byte) 2, (byte) -1);
        assertTrue("direction", await(() -> br218.getDirection() == 2 && station.getDirection(0x4006) == 2));
        activity.connection.sendCommand(br218, (byte) 12, (byte) 3, (byte) 1);
        assertTrue("function", await(() -> br218.isFunctionOn(3) && station.getFunction(0x4006, 3) == 1));

        // Accessory W1 (file and magstat: 1) switched to 0; route 2 set.
        activity.connection.sendRequest(ScreenUtils.parseBytes(accessory(1).getDecoderId()), (byte) 0, (byte) 1);
        // W1 has uid 0x3000 at the station.
        assertTrue("accessory", await(() -> accessory(1).getOutputs() == 0 && station.getAccessory(0x3000) == 0));
        activity.connection.sendStatus(ScreenUtils.parseBytes(2));
        assertTrue("route", await(() -> MainActivity.routesById.get("2").getState() == 1 && station.getRoute(2) == 1));

        // s88 change while connected.
        station.reportS88(3, 0);
        assertTrue("s88", await(() -> MainActivity.trackElementsById.get("0x10203").getIcon() == R.drawable.gerade_s88_off));

        // Stop and go, with the red background while stopped.
        activity.connection.sendRaw((byte) 3, (byte) 0, (byte) -1);
        // Both the app's flag and the station must change, proving the command went out and the
        // answer came back.
        assertTrue("stop", await(() -> MainActivity.systemStopped && station.isStopped()));
        assertEquals(Color.RED, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        activity.connection.sendRaw((byte) 3, (byte) 1, (byte) -1);
        assertTrue("go", await(() -> !MainActivity.systemStopped && !station.isStopped()));
        assertTrue(((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor() != Color.RED);

        // Model time.
        station.setModelTime(7, 30, 0);
        assertTrue("model time", await(() -> MainActivity.modelHour == 7 && MainActivity.modelMinute == 30));
    }
}
