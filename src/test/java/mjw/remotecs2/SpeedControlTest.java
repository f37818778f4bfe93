/*
 * Runs MainActivity against a Station started through LiveLinkTest. It checks that the throttle
 * controls send speed, direction, functions and stop to it, and that the controls follow speed
 * frames the station sends back. setUp clears two static flags and starts the station. Each test
 * then calls startApp, which stores preferences and synced data before binding the service and
 * building the activity, and waits for the link. pickLoco hands the activity the result the loco
 * picker returns, and every station or view change is awaited with await.
 */
package mjw.remotecs2;

import static mjw.remotecs2.LiveLinkTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import station.Station;

/** J7: driving a loco from the Control tab (SpeedControlFragment; SpeedFragment on tablets) against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpeedControlTest {

    Station station;
    CanListenerService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * View of the right throttle fragment, set by startApp.
     */
    View screen;

    @Before
    public void setUp() throws Exception {
        // These flags are static and outlive a test, so a stop left by one test would carry into
        // the next.
        MainActivity.commandPending = false;
        MainActivity.systemStopped = false;
        station = LiveLinkTest.startStation();
    }

    void startApp(boolean redBackgroundOnStop) throws Exception {
        Application app = Start.host(LiveLinkTest.HOST);
        // Written before the activity is built, so the stop tests can choose whether the screen
        // turns red.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("redbackground_on_stop", redBackgroundOnStop).commit();
        LiveLinkTest.saveSyncedData(app);
        service = Start.bindService(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The test fails here if the app never links to the station.
        assertTrue(await(() -> MainActivity.connectedToCs2));
        screen = activity.rightControlFragment.getView();
    }

    /** What the loco picker hands back to the main screen (request 1: right throttle, 2: the tablet's left one). */
    void pickLoco(String name) {
        pickLoco(1, name);
    }

    void pickLoco(int throttle, String name) {
        // The extras are the ones SelectLocTest's assertReturned expects from the picker, with the
        // uid looked up by name in locoAddressById.
        activity.onActivityResult(throttle, Activity.RESULT_OK, new Intent().putExtra("DoJob", "SelectLoc")
                .putExtra("SelectedLocName", name).putExtra("SelectedLocMfxUid", MainActivity.locoAddressById.get(name)));
        Start.run(200);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state. The event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    int backgroundColor() {
        Drawable background = activity.getWindow().getDecorView().getBackground();
        // Returns 0 when the window background is not a plain colour, which never equals
        // Color.RED.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.onDestroy();
        station.stop();
        // tabletLayout is static, so it is put back to false for the next test.
        MainActivity.tabletLayout = false;
    }

    @Test
    public void dragOnSpeedBarDrivesTheLocoBarFollowsTheStationAndPictureTapStops() throws Exception {
        startApp(true);
        pickLoco("BR 218");
        SeekBar bar = screen.findViewById(R.id.SeekBarSpeed);
        assertTrue("controls enabled after the pick", bar.isEnabled());

        // A horizontal drag at mid-height from 10% to 50% of the width must leave the progress
        // between 300 and 700. The station's speed must then equal exactly that progress.
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.1f, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.5f, y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.5f, y);
        int dragged = bar.getProgress();
        assertTrue(dragged > 300 && dragged < 700);
        assertTrue("speed frame", await(() -> station.getSpeed(0x4006) == dragged));

        // Another controller sets 700: the station's answer moves the bar once the drag is over.
        assertTrue(await(() -> !activity.rightControlFragment.isDragging()));
        // As high and low byte, 0x02 and 0xbc give 0x02bc = 700, the progress the bar must reach.
        LiveLinkTest.sendToStation(0x08, 0x4006, 0x02, 0xbc);
        assertTrue("bar shows the answer", await(() -> bar.getProgress() == 700));

        View picture = screen.findViewById(R.id.LocImageView);
        // A tap on the loco picture sets both the station's speed and the bar to 0.
        touch(picture, MotionEvent.ACTION_DOWN, 5, 5);
        touch(picture, MotionEvent.ACTION_UP, 5, 5);
        assertTrue("tap on the picture stops", await(() -> station.getSpeed(0x4006) == 0 && bar.getProgress() == 0));
    }

    @Test
    public void directionAndToggleMomentaryAndTimedFunctions() throws Exception {
        startApp(true);
        pickLoco("BR 218");
        RadioButton backward = screen.findViewById(R.id.RadioButtonBackward);
        // Choosing backward must show as direction 2 at the station.
        backward.performClick();
        assertTrue("direction", await(() -> station.getDirection(0x4006) == 2));

        GridView grid = screen.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);     // F0 toggles
        assertTrue("toggle on", await(() -> station.getFunction(0x4006, 0) == 1));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue("toggle off", await(() -> station.getFunction(0x4006, 0) == 0));

        View f2 = grid.getChildAt(2);                         // F2 is momentary (type 138)
        float x = f2.getLeft() + f2.getWidth() / 2f, y = f2.getTop() + f2.getHeight() / 2f;
        // The touches go to the grid at the centre of the F2 cell, so the grid routes them to that
        // cell.
        touch(grid, MotionEvent.ACTION_DOWN, x, y);
        assertTrue("held", await(() -> station.getFunction(0x4006, 2) == 1));
        touch(grid, MotionEvent.ACTION_UP, x, y);
        assertTrue("released", await(() -> station.getFunction(0x4006, 2) == 0));
        touch(grid, MotionEvent.ACTION_DOWN, x, y);           // a swipe to the next tab cancels the touch
        assertTrue(await(() -> station.getFunction(0x4006, 2) == 1));
        touch(grid, MotionEvent.ACTION_CANCEL, x, y);
        assertTrue("released on cancel", await(() -> station.getFunction(0x4006, 2) == 0));

        activity.onFavoriteSelected(0, "ICE");                // ICE F4 runs for 2 s
        Start.run(200);
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        assertTrue("timed on", await(() -> station.getFunction(0x4007, 4) == 1));
        long on = System.currentTimeMillis();
        activity.onFavoriteSelected(0, "BR 218");             // the off still goes to the ICE
        assertTrue("timed off", await(() -> station.getFunction(0x4007, 4) == 0));
        // The off arrives more than 1000 ms after the on, so it comes from the timer and not from
        // the switch of loco.
        assertTrue(System.currentTimeMillis() - on > 1000);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    public void tabletLeftThrottleDragDrivesItsLocoAndFollowsTheStation() throws Exception {
        startApp(true);
        pickLoco(2, "ICE");
        SeekBar bar = activity.leftControlFragment.getView().findViewById(R.id.SeekBarSpeed);
        // On this tablet layout the bar is vertical: the drag runs at mid-width from 90% of the
        // height up to 50%.
        float x = bar.getWidth() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() * 0.9f);
        touch(bar, MotionEvent.ACTION_MOVE, x, bar.getHeight() * 0.5f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() * 0.5f);
        int dragged = bar.getProgress();
        assertTrue(dragged > 300 && dragged < 700);
        assertTrue("speed frame", await(() -> station.getSpeed(0x4007) == dragged));

        // As on the phone, the station's answer is sent only once the seek is no longer active.
        assertTrue(await(() -> !activity.leftControlFragment.isSeekActive()));
        LiveLinkTest.sendToStation(0x08, 0x4007, 0x02, 0xbc);
        assertTrue("bar shows the answer", await(() -> bar.getProgress() == 700));

        // Step buttons switched on in the settings: a tap below the thumb at 50 steps down to 0.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("use_step_buttons", true).commit();
        // An OK result for request 3 with an empty intent is how the test gets the activity to
        // apply the new setting.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent());
        // 0x00 and 0x32 give 50.
        LiveLinkTest.sendToStation(0x08, 0x4007, 0x00, 0x32);
        assertTrue(await(() -> bar.getProgress() == 50));
        // The bottom edge of the bar lies below the thumb at 50.
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() - 1f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() - 1f);
        assertTrue("stepped to 0", await(() -> station.getSpeed(0x4007) == 0 && bar.getProgress() == 0));

        GridView grid = activity.leftControlFragment.getView().findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(4), 4, 4);     // ICE F4 runs for 2 s
        assertTrue("timed on", await(() -> station.getFunction(0x4007, 4) == 1));
        pickLoco(2, "BR 218");                                // the off still goes to the ICE
        assertTrue("timed off", await(() -> station.getFunction(0x4007, 4) == 0));
    }

    @Test
    public void volumeKeysStepTheSpeed() throws Exception {
        startApp(true);
        pickLoco("BR 218");
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // From 0, up, up, down must end at 100: each step moves 100, so the steps are 100, 200,
        // 100.
        for (KeyEvent key : new KeyEvent[] {up, up, down}) {
            assertTrue(activity.onKeyDown(key.getKeyCode(), key));
            activity.onKeyUp(key.getKeyCode(), key);
            Start.run(200);
        }
        assertTrue(await(() -> station.getSpeed(0x4006) == 100));
        SeekBar bar = screen.findViewById(R.id.SeekBarSpeed);
        assertEquals(100, bar.getProgress());

        // From 155 one step up gives 255, whose low byte 0xff is a data byte like any other.
        LiveLinkTest.sendToStation(0x08, 0x4006, 0x00, 0x9b);
        assertTrue(await(() -> bar.getProgress() == 155));
        activity.onKeyDown(up.getKeyCode(), up);
        activity.onKeyUp(up.getKeyCode(), up);
        assertTrue("speed 255", await(() -> station.getSpeed(0x4006) == 255));
    }

    @Test
    public void stopNeedsNoConfirmationGoDoesAndStopTurnsTheScreenRed() throws Exception {
        startApp(true);
        ToggleButton stop = screen.findViewById(R.id.ToggleButtonStop);
        // Stop acts at once, without a dialog, and with the red setting on it turns the window
        // background red.
        stop.performClick();
        assertTrue("stop", await(() -> station.isStopped() && MainActivity.systemStopped));
        assertEquals(Color.RED, backgroundColor());

        stop.performClick();
        // After 500 ms the station must still be stopped, because go waits for the dialog's
        // positive button.
        Start.run(500);
        assertTrue("go waits for the confirmation", station.isStopped());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("go", await(() -> !station.isStopped() && !MainActivity.systemStopped));
        assertNotEquals(Color.RED, backgroundColor());
    }

    @Test
    public void stopLeavesTheBackgroundWhenRedBackgroundIsOff() throws Exception {
        // With the red setting off, stop still sets systemStopped but leaves the background as it
        // was.
        startApp(false);
        ((ToggleButton) screen.findViewById(R.id.ToggleButtonStop)).performClick();
        assertTrue(await(() -> MainActivity.systemStopped));
        assertNotEquals(Color.RED, backgroundColor());
    }
}
