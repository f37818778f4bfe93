package mjw.remotecs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.android.billingclient.api.BillingClient;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import station.Station;

/** J8: the accessory keyboard. Also holds the rig the Memory and Layout tests share. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    /** The station stand-in on this helper's loopback address, and the app synced from it and linked to it. */
    static class Rig {
        static final String HOST = "127.0.0.15";
        Station station;
        CanListenerService service;
        ActivityController<MainActivity> controller;
        Socket listener;
        /**
         * Filled by the listener thread and read by the test thread, so every access locks it.
         */
        final List<byte[]> heard = new ArrayList<>();

        /** Starts the station and the app, syncs the app from the station and shows the given tab once the status files are in. */
        MainActivity start(boolean pro, String tab) throws IOException {
            // Static app and billing state from earlier tests is cleared before each start.
            MainActivityTest.reset();
            BillingClient.resetForTest();
            if (pro) BillingClient.grantForTest("remotecs2_ads_free_1");
            station = new Station(new File("src/main/assets/demo"));
            station.bindAddress = InetAddress.getByName(HOST);
            station.start(80, 15731, 15730);
            // Connected before the app starts, so the answers to the app's very first requests are
            // counted too.
            listen();
            Application app = Start.host(HOST);
            service = Start.bindService(app);
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            // On connecting the app asks for the status files in turn; sync once they are in.
            waitFor("status files", () -> statusChains() == 1 && !MainActivity.commandPending);
            controller.get().syncFromCs2(false);
            waitFor("sync", () -> controller.get().isFinishing());
            // Taken before the old screen is destroyed. It is the intent the sync started to
            // restart the app.
            Intent restart = shadowOf(app).getNextStartedActivity();
            // The finished screen stops the service; the restarted one starts and binds a new one.
            controller.pause().stop().destroy();
            service.onDestroy();
            service = Start.bindService(app);
            controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
            // Two, because heard still holds the answer from before the restart.
            waitFor("status files again", () -> statusChains() == 2 && !MainActivity.commandPending);
            ((TabHost) controller.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
            Start.run(200);
            return controller.get();
        }

        /** Sends a frame to the station as another controller on the network would. */
        void sendToStation(int command, int uid, int... data) throws IOException {
            // 13 bytes in network order: a zero byte, command, 0x4b28, length, uid, then the data.
            // Data bytes not given stay zero.
            ByteBuffer frame = ByteBuffer.allocate(13).put((byte) 0).put((byte) command).putShort((short) 0x4b28)
                    .put((byte) data.length).putInt(uid);
            for (int d : data) frame.put((byte) d);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(frame.array(), 13, InetAddress.getByName(HOST), 15731));
            }
        }

        /** Keeps every frame the station sends to its TCP clients (its answers to what the app sends). */
        void listen() throws IOException {
            listener = new Socket(HOST, 15731);
            DataInputStream in = new DataInputStream(listener.getInputStream());
            new Thread(() -> {
                try {
                    while (true) {
                        byte[] f = new byte[13];
                        // Blocks for a whole 13-byte frame. Closing the socket ends the loop with
                        // an IOException.
                        in.readFully(f);
                        synchronized (heard) { heard.add(f); }
                    }
                } catch (IOException e) {
                    // closed in stop()
                }
            }).start();
        }

        /** How often the station answered the request for the last status file (lokstat). */
        int statusChains() {
            int n = 0;
            synchronized (heard) {
                // Command 0x41 answers a status file request. Byte 5 is the first letter of the
                // file name held in the uid.
                for (byte[] f : heard) if (f[1] == 0x41 && f[5] == 'l') n++;
            }
            return n;
        }

        /** Answers heard for an accessory decoder id, as "position/power" strings. */
        List<String> accessoryAnswers(int decoderId) {
            List<String> answers = new ArrayList<>();
            synchronized (heard) {
                for (byte[] f : heard) {
                    // Bytes 5-8 hold the uid. Byte 9 is the position and byte 10 the power, both
                    // printed as signed bytes.
                    if (f[1] == 0x17 && ByteBuffer.wrap(f, 5, 4).getInt() == decoderId) answers.add(f[9] + "/" + f[10]);
                }
            }
            return answers;
        }

        void stop() throws IOException {
            // The screen and the service go before the listener and the station, and billing is
            // reset last.
            if (controller != null) controller.pause().stop().destroy();
            if (service != null) service.onDestroy();
            if (listener != null) listener.close();
            if (station != null) station.stop();
            BillingClient.resetForTest();
        }
    }

    /** Runs the app until the condition holds, for at most 8 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock limit. Each round advances the app by 100 ms so queued work can run.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Start.run(100);
        }
    }

    /** A finger down and up on the view, as the touch screen delivers it, and the click that follows. */
    static void press(View v) {
        // Point (1,1) lies inside the view, so the up completes a click.
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
        Start.run(100);
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    final Rig rig = new Rig();
    MainActivity activity;
    KeyboardFragment keyboard;

    @Before
    public void setUp() throws IOException {
        activity = rig.start(false, "keyboard");
        keyboard = activity.keyboardFragment;
    }

    @After
    public void tearDown() throws IOException {
        rig.stop();
    }

    private int accessory(int address) {
        // The station keeps Motorola accessories at 0x2fff + address: address 1 is 0x3000.
        return rig.station.getAccessory(0x2fff + address);
    }

    // J8
    @Test
    public void threeWayTurnoutCyclesItsTwoAddressesAndAnswersUpdateTheButtons() throws IOException {
        ToggleButton w3 = (ToggleButton) keyboard.buttonsByAddress.get(3);
        Accessory a = (Accessory) w3.getTag();
        TextView label = (TextView) ((ViewGroup) w3.getParent()).getChildAt(0);
        assertEquals("W3 (" + activity.getString(R.string.keyboard_typ_dreiwegweiche) + ")", label.getText().toString());
        // The station's status file (position 0) shows it on its left leg.
        assertEquals(1, a.getOutputs());

        press(w3); // left -> right: address 3 on, then address 4 off
        waitFor("right", () -> accessory(3) == 1 && accessory(4) == 0 && a.getOutputs() == 2);
        // Lets the delayed second command of the pair go out before the next press.
        Start.run(300);
        press(w3); // right -> straight: both on
        waitFor("straight", () -> accessory(3) == 1 && accessory(4) == 1 && a.getOutputs() == 0);
        Start.run(300);
        press(w3); // straight -> left: address 4 on, then address 3 off
        waitFor("left", () -> accessory(4) == 1 && accessory(3) == 0 && a.getOutputs() == 1);

        // Another controller sets W1 (right turnout, reported straight) to its branch: the button follows.
        ToggleButton w1 = (ToggleButton) keyboard.buttonsByAddress.get(1);
        Accessory w1a = (Accessory) w1.getTag();
        assertEquals(1, w1a.getOutputs());
        assertFalse(w1.isChecked());
        // Command 0x16 with position 0 and power 1, from outside the app.
        rig.sendToStation(0x16, 0x2fff + 1, 0, 1);
        waitFor("answer", () -> w1.isChecked());
        assertEquals(0, w1a.getOutputs());
        // The background must switch to the branch picture, not only the checked state.
        assertEquals(R.drawable.rechtsweiche_gebogen, shadowOf(w1.getBackground()).getCreatedFromResId());
    }

    // J8: a signal with shunting aspect sends its own sequence; a pair's second command follows a left screen
    @Test
    public void shuntingSignalSendsItsOwnSequenceAndPairEndsAfterLeavingTheScreen() {
        ToggleButton s2 = (ToggleButton) keyboard.buttonsByAddress.get(8);
        Accessory a = (Accessory) s2.getTag();
        a.applyType("formsignal_HP012_SH01");
        a.setOutputs(1);
        // Starting from output 1, the shunting signal's sequence also touches address 9, which a
        // plain signal does not.
        press(s2); // address 8 off, address 9 off, address 8 on
        waitFor("address 9 switched", () -> !rig.accessoryAnswers(0x2fff + 9).isEmpty());

        ToggleButton w3 = (ToggleButton) keyboard.buttonsByAddress.get(3);
        assertEquals(1, ((Accessory) w3.getTag()).getOutputs());
        press(w3); // left -> right: address 3 on now, address 4 off 1100 ms later
        // The delayed command for address 4 must still be sent after the fragment is gone.
        activity.getSupportFragmentManager().beginTransaction().remove(keyboard).commitNow();
        waitFor("right", () -> accessory(3) == 1 && accessory(4) == 0);
    }

    // J8: turntable and transfer table panels
    @Test
    public void turntableGoesToTheChosenTrackAndTransferTableMoves() throws IOException {
        TextView turntable = keyboard.rootView.findViewById(R.id.textViewDigitalTurnTable);
        assertEquals("Drehscheibe (" + activity.getString(R.string.keyboard_typ_digitaldrehscheibe) + ")", turntable.getText().toString());
        SeekBar track = keyboard.rootView.findViewById(R.id.seekBarTrackNr);
        ToggleButton go = keyboard.rootView.findViewById(R.id.Ggo);
        track.setProgress(5);
        assertEquals("Track\n6", go.getText().toString());
        press(go); // track 6: third address after the four control ones, second output
        // Base 225 plus 4 control addresses is 229, and tracks follow two per address. Track 6
        // (progress 5) is on the third, 225 + 4 + 2 = 231.
        waitFor("track 6", () -> accessory(225 + 4 + 2) == 1);
        press(keyboard.rootView.findViewById(R.id.Gturn)); // turn: second address, second output
        // Turn is the second control address, 225 + 1 = 226.
        waitFor("turn", () -> accessory(225 + 1) == 1);

        TextView table = keyboard.rootView.findViewById(R.id.textViewTransferTable);
        assertEquals("Schiebebuehne (" + activity.getString(R.string.keyboard_typ_schiebebuehne) + ")", table.getText().toString());
        ToggleButton direction = keyboard.rootView.findViewById(R.id.directionButton);
        press(direction);
        waitFor("down", () -> accessory(200) == 1);
        press(direction);
        waitFor("up", () -> accessory(200) == 0);
        // Another controller sends the table down: the button follows the station's answer.
        rig.sendToStation(0x16, 0x2fff + 200, 1, 1);
        waitFor("answer", () -> direction.isChecked());
    }
}
