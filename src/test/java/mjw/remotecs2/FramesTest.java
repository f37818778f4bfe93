/*
 * Checks the frames between the app and a station played by this test's own sockets. A UDP socket
 * catches what RemoteSender sends, and a TCP server accepts the app's link so the test can write
 * frames for CanListenerService to read. Tests that need the running app call startApp first;
 * sent() then drains and formats the outgoing frames, and static MainActivity state shows what the
 * service applied.
 */
package mjw.remotecs2;

import static mjw.remotecs2.LiveLinkTest.accessory;
import static mjw.remotecs2.LiveLinkTest.await;
import static mjw.remotecs2.LiveLinkTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import unnamed.ScreenUtils;

/**
 * The frames' rules: what RemoteSender sends and what CanListenerService takes or drops. This
 * test's own sockets on the station's address and port stand where the station would.
 */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {

    /**
     * Bound where the station's UDP port would be; its 300 ms timeout is what ends sent() once the
     * app goes quiet.
     */
    DatagramSocket udp;
    ServerSocket tcp;
    Socket link;
    /**
     * These three stay null in tests that never call startApp, so tearDown checks each before
     * closing it.
     */
    CanListenerService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The flag is static and outlives a test, so it is reset before each one.
        MainActivity.commandPending = false;
        InetAddress host = InetAddress.getByName(LiveLinkTest.HOST);
        udp = new DatagramSocket(new InetSocketAddress(host, 15731));
        udp.setSoTimeout(300);
        tcp = new ServerSocket(15731, 5, host);
        // The 10 s accept timeout makes startApp fail instead of hanging when the app never
        // connects.
        tcp.setSoTimeout(10000);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.onDestroy();
        if (link != null) link.close();
        tcp.close();
        udp.close();
    }

    void startApp() throws Exception {
        Application app = Start.host(LiveLinkTest.HOST);
        // The tests below look up BR 218 and accessories in what this saves before the app starts.
        LiveLinkTest.saveSyncedData(app);
        service = Start.bindService(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        link = tcp.accept();
        assertTrue(await(() -> MainActivity.connectedToCs2));
    }

    /** The frames the app sends until it is quiet for 300 ms: "command length uid data" in hex. */
    List<String> sent() throws Exception {
        List<String> frames = new ArrayList<>();
        byte[] f = new byte[13];
        try {
            while (true) {
                udp.receive(new DatagramPacket(f, 13));
                String hex = ScreenUtils.bytesToString(f);
                // With two hex digits per byte, the slices pick byte 1 (command), byte 4 (length),
                // bytes 5 to 8 (uid) and bytes 9 to 12; bytes 0, 2 and 3 are left out.
                frames.add(hex.substring(2, 4) + " " + hex.substring(8, 10) + " " + hex.substring(10, 18) + " " + hex.substring(18));
            }
        } catch (SocketTimeoutException e) {
            return frames;
        }
    }

    @Test
    public void sentFramesCarryCommandLengthUidAndData() throws Exception {   // J5, J7
        // RemoteSender is used here without startApp, so the station's address is set by hand.
        MainActivity.cs2Host = LiveLinkTest.HOST;
        RemoteSender sender = new RemoteSender();
        Decoder br218 = new Decoder(new byte[] {0x40, 0x06}, "BR 218", "");
        br218.setHasControl(true);
        sender.sendCommand(br218, (byte) 8, (byte) 0x01, (byte) 0xf4);
        // 500 is 0x01f4 in the first two data bytes; the length 6 counts the four uid bytes and
        // these two.
        assertEquals("speed 500", List.of("08 06 00004006 01f40000"), sent());
        sender.sendCommand(br218, (byte) 10, (byte) 2, (byte) -1);
        assertEquals("backward", List.of("0a 05 00004006 02000000"), sent());
        sender.sendCommand(br218, (byte) 12, (byte) 3, (byte) 1);
        assertEquals("F3 on", List.of("0c 06 00004006 03010000"), sent());
        sender.sendRequest(ScreenUtils.parseBytes(0x3000), (byte) 1, (byte) 1);
        assertEquals("accessory 1", List.of("16 06 00003000 01010000"), sent());
        sender.sendStatus(ScreenUtils.parseBytes(2));
        assertEquals("route 2", List.of("60 06 00000002 00000000"), sent());
        sender.sendRaw((byte) 3, (byte) 0, (byte) -1);
        sender.sendRaw((byte) 3, (byte) 1, (byte) -1);
        // Compared as a set, so the order in which the two frames arrive is not checked.
        assertEquals("stop, go", Set.of("00 05 00000000 00000000", "00 05 00000000 01000000"), new HashSet<>(sent()));
        // The delayed resend repeats its own request, not the frame built meanwhile.
        sender.sendDelayed(ScreenUtils.parseBytes(0x3000), (byte) 1, (byte) 1, 100);
        sender.sendStatus(ScreenUtils.parseBytes(2));
        // Lets 200 ms of the app run, past the 100 ms delay, so the resend is among the frames
        // read next.
        Start.run(200);
        List<String> frames = sent();
        // Sorted because only which frames went out is checked; the resend is the one whose second
        // data byte is 0.
        Collections.sort(frames);
        assertEquals("switch, route, resend", List.of("16 06 00003000 01000000", "16 06 00003000 01010000", "60 06 00000002 00000000"), frames);

        // No frame for a loco nobody picked (the throttle's stand-in loco).
        assertFalse(sender.sendCommand(new Decoder(null, "", ""), (byte) 8, (byte) 0, (byte) 10));
        // Status files are asked for one at a time: the next waits for the answer to the last.
        sender.requestAccessoryStatus();
        sender.requestTrackStatus();
        // No link is open in this test, so the accessory status answer never arrives and the track
        // status request stays held back.
        assertEquals("magstat only", List.of("40 08 6d616773 74617400"), sent());
    }

    @Test
    public void directionChangeHaltsTheLocoFirstOnlyWhenSet() throws Exception {   // J7
        startApp();
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("DoJob", "SelectLoc")
                .putExtra("SelectedLocName", "BR 218").putExtra("SelectedLocMfxUid", "00004006"));
        // The wait and the drain clear the frames sent for picking the loco, so the click's frames
        // are read alone.
        Start.run(300);
        sent();
        View screen = activity.rightControlFragment.getView();
        screen.findViewById(R.id.RadioButtonBackward).performClick();
        // A set, so whether the halt frame comes first is not checked; the other frame turns the
        // loco backward.
        assertEquals(Set.of("00 05 00004006 03000000", "0a 05 00004006 02000000"), new HashSet<>(sent()));

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("halt_on_direction", false).commit();
        // Returning with code 3 makes the activity read the changed preference before the next
        // click.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent());   // back from the settings
        screen.findViewById(R.id.RadioButtonForward).performClick();
        assertEquals(List.of("0a 05 00004006 01000000"), sent());
    }

    @Test
    public void unknownLocoAndTooShortTransferAreDroppedAndTheLinkGoesOn() throws Exception {   // J5
        startApp();
        // Drains the startup frames so the last assertion sees only those sent after this point.
        sent();
        OutputStream out = link.getOutputStream();
        out.write(frame(0x09, 0x4099, 0x01, 0x2c));        // speed 300 for a loco the app does not know
        out.write(frame(0x42, 2, 0, 0));                    // a config transfer of 2 bytes, shorter than its length field
        out.write(frame(0x42, 0, 0, 0, 0, 0));

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] text = "[magnetartikel]\nartikel\n .id=2\n .stellung=1\n".getBytes(StandardCharsets.ISO_8859_1);
        // The transfer holds the unpacked length in four bytes, followed by the zlib stream of the
        // text; setting only the low byte needs the text to be under 256 bytes.
        data.write(new byte[] {0, 0, 0, (byte) text.length});
        try (DeflaterOutputStream z = new DeflaterOutputStream(data)) {
            z.write(text);
        }
        byte[] all = data.toByteArray();
        out.write(frame(0x42, all.length, 0, 0));
        // Each 8-byte slice goes into the data bytes of its own frame from index 5 on; the last
        // one is padded with zeros.
        for (int i = 0; i < all.length; i += 8) {
            byte[] f = frame(0x42, 0, 0, 0, 0, 0);
            System.arraycopy(all, i, f, 5, Math.min(8, all.length - i));
            out.write(f);
        }
        out.write(frame(0x09, 0x4006, 0x01, 0x2c));         // speed 300 for BR 218

        // BR 218 reaching speed 300 shows the link was still read after the dropped frames.
        assertTrue(await(() -> MainActivity.locosById.get("BR 218").getSpeed() == 300));
        assertEquals("magstat after the dropped transfer", 1, accessory(2).getOutputs());
        assertFalse(MainActivity.locosByAddress.containsKey("00004099"));
        assertTrue("then gbsstat is asked for", sent().contains("40 08 67627373 74617400"));
    }

    @Test
    public void accessoryAnswersOnTheFollowingAddress() throws Exception {   // J5
        startApp();
        OutputStream out = link.getOutputStream();
        out.write(frame(0x17, 0x2fff + 4, 0, 1));   // address 4: second drive of the three-way turnout W3
        assertTrue(await(() -> accessory(3).getOutputs() == 2));

        out.write(frame(0x17, 0x37ff + 20, 1, 1));  // W20 (dcc) to 1
        out.write(frame(0x17, 0x37ff + 21, 0, 1));  // address 21: a plain turnout has no second output
        out.write(frame(0x17, 0x2fff + 9, 1, 1));   // address 9: second output of the HP012 signal S2
        assertTrue(await(() -> accessory(8).getOutputs() == 1));
        // W20 is checked without its own wait, after the await on S2, whose frame was written
        // later.
        assertEquals(1, accessory(20).getOutputs());
        out.write(frame(0x17, 0x2fff + 8, 1, 1));   // S2's own address
        assertTrue(await(() -> accessory(8).getOutputs() == 2));
        accessory(8).applyType("formsignal_HP012_SH01");   // the same signal with a shunting aspect
        out.write(frame(0x17, 0x2fff + 9, 0, 1));   // address 9 to 0: the shunting aspect
        assertTrue(await(() -> accessory(8).getOutputs() == 3));
    }

    @Test
    public void framesSplitOnTheLinkAreJoinedAndAClosedLinkEndsTheConnection() throws Exception {   // J5
        startApp();
        byte[] speed = frame(0x09, 0x4006, 0x01, 0x2c);     // speed 300 for BR 218, in two parts
        link.getOutputStream().write(speed, 0, 5);
        // The pause lets the first five bytes arrive on their own, so the reader gets a partial
        // frame first.
        Thread.sleep(300);
        link.getOutputStream().write(speed, 5, 8);
        assertTrue(await(() -> MainActivity.locosById.get("BR 218").getSpeed() == 300));

        // Connecting again while connected closes the old link and reads the new one.
        service.messenger.send(Message.obtain(null, 5));
        Start.run(100);
        Socket old = link;
        link = tcp.accept();
        // The timeout keeps the read from blocking forever; -1 means the app closed its end of the
        // old link.
        old.setSoTimeout(5000);
        assertEquals(-1, old.getInputStream().read());
        old.close();
        link.getOutputStream().write(frame(0x09, 0x4006, 0x00, 0x64));
        assertTrue(await(() -> MainActivity.locosById.get("BR 218").getSpeed() == 100));

        link.close();
        // Closing this end lets the app's reader see the link end and drop the connection.
        assertTrue(await(() -> !CanListenerService.isConnected()));
    }
}
