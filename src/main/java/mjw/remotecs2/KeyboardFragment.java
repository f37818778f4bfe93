/*
 * Builds the keyboard screen: one row per accessory in MainActivity's magnetArticlesByIndex,
 * sorted by numeric key, and turns touches on those rows into commands sent through MainActivity's
 * connection as a 4-byte address, a direction byte and a final flag byte. Most accessories get a
 * label and one ToggleButton. Touching that button runs onSwitchPressed, which moves the accessory
 * to its next output state, sends the matching commands and stores the new state;
 * updateButtonImage then picks the picture from that state. The types "schiebebuehne",
 * "drehscheibe_alt" and "digitaldrehscheibe" get inflated multi-button layouts with their own
 * listeners instead. Three maps filled while the rows are built let the activity reach views by id
 * or address later, through simulateClickByAddress, updateDirectionButtons and refreshSwitch.
 * onCreateView must have set rootView before onActivityCreated reads it.
 */
package mjw.remotecs2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import unnamed.ScreenUtils;

/**
 * A fragment whose rows are built once per onActivityCreated call and appended to the
 * KeyBoardSwitches container; it registers itself in the activity as keyboardFragment so outside
 * code can push state changes back into its views.
 */
public class KeyboardFragment extends Fragment {
    /**
     * Set by onCreateView to either the sync_first or the activity_keyboard layout;
     * onActivityCreated decides what to build by looking inside it, so it must not be null by
     * then.
     */
    View                rootView = null;
    /**
     * Button view id (the accessory name parsed as an int) mapped to the generic ToggleButton for
     * that accessory; updateButtonImage and refreshSwitch find buttons here, and ids that were
     * never registered are simply ignored.
     */
    HashMap             buttonsById = new HashMap();
    /**
     * Accessory address mapped to its generic ToggleButton, read by simulateClickByAddress; table
     * types are not stored here, so a simulated click on their address does nothing.
     */
    HashMap             buttonsByAddress = new HashMap();
    /**
     * Accessory address mapped to the inflated row of a "schiebebuehne" or "drehscheibe_alt"; each
     * such row is stored twice, under its address and the next one, so a report for either output
     * finds the same layout.
     */
    HashMap             layoutsByAddress = new HashMap();

    /**
     * Fragments need a public no-argument constructor for the framework to re-create them; the
     * view is only set later in onCreateView.
     */
    public KeyboardFragment() {
        rootView = null;
    }

    // Button onTouchListener for turn table
    public View.OnTouchListener turnTableTouchListener = new View.OnTouchListener() {
        // Handles every button of a "digitaldrehscheibe" row: it unchecks all nine buttons on any
        // event, and because it returns false the touched button's own click handling still runs
        // after ACTION_UP and checks it, so only the last button tapped stays highlighted. The
        // command is built and sent on ACTION_UP.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Stays 0 when the touched button's id matches none of the branches below, in which
            // case the plain decoder id is sent with direction 0.
            byte direction = 0;
            int address = 0;
            ToggleButton cb = (ToggleButton)v;
            // A cast of a null reference yields null, so this check only catches a null view, not
            // one of a different type.
            if (cb==null) return false;
            // Each turn-table button carries its row layout as tag, and the row carries the
            // Accessory, both set in onActivityCreated; a button wired without them is ignored.
            RelativeLayout rl = (RelativeLayout)cb.getTag();
            if (rl==null) return false;
            Accessory a = (Accessory)rl.getTag();
            if (a==null) return false;
            // Reset all buttons.
            ((ToggleButton)(rl.findViewById(R.id.Gclear))).setChecked(false);
            ((ToggleButton)(rl.findViewById(R.id.Gend))).setChecked(false);
            ((ToggleButton)(rl.findViewById(R.id.Ggo))).setChecked(false);
            ((ToggleButton)(rl.findViewById(R.id.Ginput))).setChecked(false);
            ((ToggleButton)(rl.findViewById(R.id.Gleft))).setChecked(false);
            ((ToggleButton)(rl.findViewById(R.id.Gright))).setChecked(false);
            ((ToggleButton)(rl.findViewById(R.id.Gstepleft))).setChecked(false);
            ((ToggleButton)(rl.findViewById(R.id.Gstepright))).setChecked(false);
            ((ToggleButton)(rl.findViewById(R.id.Gturn))).setChecked(false);
            // Retrieve track number
            SeekBar sb = ((SeekBar)(rl.findViewById(R.id.seekBarTrackNr)));
            // Nothing is sent on ACTION_DOWN, so a press only counts when the finger is lifted.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // On button down
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // On button up
                address = a.getDecoderId();
                // Each button maps to an address offset and a direction
                if (cb.getId() == R.id.Gend) {
                    // The first eight buttons use four consecutive addresses starting at the
                    // decoder id, two commands per address told apart by direction. With decoder
                    // id 100, Gend sends 100/0, Ginput 100/1, Gturn 101/1 and Gleft 103/1.
                    address += 0;
                    direction = 0;
                } else if (cb.getId() == R.id.Ginput) {
                    address += 0;
                    direction = 1;
                } else if (cb.getId() == R.id.Gclear) {
                    address += 1;
                    direction = 0;
                } else if (cb.getId() == R.id.Gturn) {
                    // 180 degrees turn on position
                    address += 1;
                    direction = 1;
                } else if (cb.getId() == R.id.Gstepright) {
                    // Step to next position right
                    address += 2;
                    direction = 0;
                } else if (cb.getId() == R.id.Gstepleft) {
                    // Step to next position left
                    address += 2;
                    direction = 1;
                } else if (cb.getId() == R.id.Gright) {
                    address += 3;
                    direction = 0;
                } else if (cb.getId() == R.id.Gleft) {
                    address += 3;
                    direction = 1;
                } else if (cb.getId() == R.id.Ggo) {
                    // Exit to track...
                    address += 4 + sb.getProgress() / 2;
                    if ((sb.getProgress() % 2) != 0)
                        direction = 1;
                    else
                        direction = 0;
                }
                // ByteBuffer writes big-endian by default, so the most significant byte comes
                // first; address 258 becomes {0, 0, 1, 2}.
                byte[] addr = ByteBuffer.allocate(4).putInt(address).array();
                // getActivity is null once the fragment is detached; the command is then dropped
                // without notice.
                if (getActivity() != null)
                    ((MainActivity) getActivity()).connection.sendRequest(addr, direction, (byte)1);
            }
            // Returning false leaves the touch to the ToggleButton itself, which is what checks
            // the tapped button after all were cleared above.
            return false;
        }
    };

    // Button onTouchListener for large direction button
    public View.OnTouchListener turnDirectionTouchListener = new View.OnTouchListener() {
        // Toggles the direction button of a "drehscheibe_alt" row; the tag must be the Integer
        // decoder id set in onActivityCreated, and unboxing it fails if the button was wired
        // without one.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ToggleButton tb = (ToggleButton)v;
            if (tb==null) return false;
            int address =  (int)(tb.getTag());
            final byte[] addr = ByteBuffer.allocate(4).putInt(address).array();
            // The command is sent on ACTION_DOWN, and the button toggles there too, not on click:
            // the station's answer (updateDirectionButtons) may come before the finger is lifted.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // On button down; checked stands for 1, as in updateDirectionButtons
                if(!tb.isChecked()) {
                    // Unchecked turns into checked with pfeil_rechts and direction 1, checked
                    // turns into unchecked with pfeil_links and direction 0, so the picture,
                    // checked state and last command stay paired for the next press.
                    tb.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_rechts));
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).connection.sendRequest(addr, (byte)1, (byte)1);
                } else {
                    tb.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_links));
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).connection.sendRequest(addr, (byte)0, (byte)1);
                }
                // The toggle is done by hand; returning true for ACTION_DOWN keeps the view's own
                // handler from ever entering the pressed state, so it does not toggle a second
                // time when the finger is lifted.
                tb.toggle();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // On button up
            }
            return false;
        }
    };

    // Button onTouchListener for large direction button
    public View.OnTouchListener slideDirectionTouchListener = new View.OnTouchListener() {
        // Same pattern for the direction button of a "schiebebuehne" row, with the pairing
        // reversed: checked turns into unchecked with pfeil_hoch and direction 0, unchecked turns
        // into checked with pfeil_runter and direction 1, matching what updateDirectionButtons
        // draws for that type.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ToggleButton tb = (ToggleButton)v;
            if (tb==null) return false;
            int address =  (int)(tb.getTag());
            final byte[] addr = ByteBuffer.allocate(4).putInt(address).array();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // On button down
                if(tb.isChecked()) {
                    tb.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_hoch));
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).connection.sendRequest(addr, (byte)0, (byte)1);
                } else {
                    tb.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_runter));
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).connection.sendRequest(addr, (byte)1, (byte)1);
                }
                // Manual toggle plus a consumed ACTION_DOWN, as in turnDirectionTouchListener, so
                // one touch flips the state exactly once.
                tb.toggle();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // On button up
            }
            return false;
        }
    };

    // Button onTouchListener for stop/go button
    public View.OnTouchListener stopGoTouchListener = new View.OnTouchListener() {
        // Stop/go button of both table types, tagged with decoder id + 1. A press while checked
        // shows stop and sends direction 1 followed by direction 0 after 1100 ms; a press while
        // unchecked shows go and sends direction 1 alone. Either way the button then flips.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ToggleButton tb = (ToggleButton)v;
            if (tb==null) return false;
            int address =  (int)(tb.getTag());
            final byte[] addr = ByteBuffer.allocate(4).putInt(address).array();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // On button down
                if(tb.isChecked()) {
                    tb.setBackgroundDrawable(getResources().getDrawable(R.drawable.stop));
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).connection.sendRequest(addr, (byte)1, (byte)1);
                    // The handler is created on the thread that delivers touches, so the delayed
                    // command runs there too; the runnable checks the activity again because the
                    // fragment can be detached during the 1100 ms wait.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).connection.sendRequest(addr, (byte) 0, (byte) 1);
                        }
                    }, 1100);
                } else {
                    tb.setBackgroundDrawable(getResources().getDrawable(R.drawable.go));
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).connection.sendRequest(addr, (byte)1, (byte)1);
                }
                // Flipping by hand and returning true for ACTION_DOWN keeps the button from
                // toggling again on lift, as in the direction listeners.
                tb.toggle();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // On button up
            }
            return false;
        }
    };

    /**
     * Listener of every generic accessory button: ACTION_DOWN runs onSwitchPressed and ACTION_UP
     * runs onSwitchReleased. It returns false, so the ToggleButton's own click handling still runs
     * after the lift and flips its checked state; only the background is driven by
     * onSwitchPressed.
     */
    public View.OnTouchListener switchTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ToggleButton cb = (ToggleButton)v;
            if (cb==null) return false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // On button down
                onSwitchPressed(cb);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // On button up
                onSwitchReleased(cb);
            }
            return false;
        }
    };

    /**
     * Reads the accessory's current output state, sends the command or commands that lead to the
     * next state, stores that state on the accessory's entry in magnetArticlesByIndex, redraws the
     * button and refreshes the layout view. Types are tested with startsWith in a fixed order, so
     * a longer name must be tested before any prefix of it; "urc_lichtsignal_HP012_SH01" comes
     * before "urc_lichtsignal_HP012" for that reason.
     */
    private void onSwitchPressed(ToggleButton cb) {
        if(getActivity() == null) return;
        // The delayed second commands go through this activity, as the fragment may be detached
        // by then.
        final MainActivity activity = (MainActivity) getActivity();
        if (cb == null) return;
        // The generic button's tag is its Accessory, set in onActivityCreated; buttons without one
        // are ignored.
        Accessory a = (Accessory)cb.getTag();
        if (a==null) return;
        int address = a.getDecoderId();
        final byte[] addr = ByteBuffer.allocate(4).putInt(address).array();
        // Parsed for every type, but only byte 3 is used, by the single-command types below and
        // again in onSwitchReleased.
        byte[] position = ScreenUtils.parseBytes(a.getPosition());
        int parsedDelay = 200;
        // The description field doubles as the last argument for sendDelayed; any parse failure,
        // including a null or non-numeric description, keeps 200, so "350" gives 350 and "fast"
        // gives 200.
        try { parsedDelay = Integer.parseInt(a.getDescription()); } catch (Exception e) {}
        // Copied into a final local so the delayed runnables below can capture it.
        final int delay = parsedDelay;
        // Support for standard output 1&2 and 3
        if (a.getType().startsWith("dreiwegweiche")) {
            // Two-coil types drive a second output at decoder id + 1; this array addresses it.
            byte[] addr2 = ByteBuffer.allocate(4).putInt(address+1).array();
            // Cycle 0 → 1 → 2 → 0, which updateButtonImage draws as dww_gerade, dww_links and
            // dww_rechts; any state other than 0 or 1 is treated as the last one and leads back to
            // 0.
            if (a.getOutputs()==0) {
                // First option
                ((MainActivity) getActivity()).connection.sendDelayed(addr2, (byte) 1, (byte) 1, delay);
                // The second command of each pair waits a fixed 1100 ms after the first.
                new Handler().postDelayed(new Runnable() {
                    // The runnable goes through the activity captured at the top, so the second
                    // command is still sent when the fragment has been detached in the meantime.
                    public void run() {
                        activity.connection.sendDelayed(addr, (byte) 0, (byte) 1, delay);
                    }
                }, 1100);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(1);
            }
            else if (a.getOutputs()==1) {
                // Middle option
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 1, (byte) 1, delay);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        activity.connection.sendDelayed(addr2, (byte) 0, (byte) 1, delay);
                    }
                }, 1100);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(2);
            }
            else {
                // Last option
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 1, (byte) 1, delay);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        activity.connection.sendDelayed(addr2, (byte) 1, (byte) 1, delay);
                    }
                }, 1100);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(0);
            }
        }
        // Support for dual output
        else if (a.getType().startsWith("k84_doppelausgang")) {
            // Same three-state cycle as above (0 → 1 → 2 → 0), but with a different pair of
            // commands per step: state 0 sends addr2/0 then addr/0, state 1 sends addr2/0 then
            // addr/1, anything else sends addr/0 then addr2/1.
            byte[] addr2 = ByteBuffer.allocate(4).putInt(address + 1).array();
            if (a.getOutputs() == 0) {
                // First option
                ((MainActivity) getActivity()).connection.sendDelayed(addr2, (byte) 0, (byte) 1, delay);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        activity.connection.sendDelayed(addr, (byte) 0, (byte) 1, delay);
                    }
                }, 1100);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(1);
            } else if (a.getOutputs() == 1) {
                // Middle option
                ((MainActivity) getActivity()).connection.sendDelayed(addr2, (byte) 0, (byte) 1, delay);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        activity.connection.sendDelayed(addr, (byte) 1, (byte) 1, delay);
                    }
                }, 1100);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(2);
            } else {
                // Last option
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 0, (byte) 1, delay);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        activity.connection.sendDelayed(addr2, (byte) 1, (byte) 1, delay);
                    }
                }, 1100);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(0);
            }
        }
        // Light signal with 4 states (HP012 with SH01)
        else if (a.getType().startsWith("urc_lichtsignal_HP012_SH01")) {
            byte[] addr2 = ByteBuffer.allocate(4).putInt(address + 1).array();
            // Four states with one command each and no 1100 ms pause: 0 sends addr/1, 1 sends
            // addr2/1, 2 sends addr2/0 and any other value sends addr/0 and wraps to 0.
            if (a.getOutputs() == 0) {
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 1, (byte) 1, delay);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(1);
            } else if (a.getOutputs() == 1) {
                ((MainActivity) getActivity()).connection.sendDelayed(addr2, (byte) 1, (byte) 1, delay);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(2);
            } else if (a.getOutputs() == 2) {
                ((MainActivity) getActivity()).connection.sendDelayed(addr2, (byte) 0, (byte) 1, delay);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(3);
            } else {
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 0, (byte) 1, delay);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(0);
            }
        }
        // Light signal with 3 states
        else if (a.getType().startsWith("urc_lichtsignal_HP012")) {
            byte[] addr2 = ByteBuffer.allocate(4).putInt(address+1).array();
            // Three states with one command each: 0 sends addr/1, 1 sends addr2/1, and any other
            // value sends addr/0 and wraps to 0.
            if (a.getOutputs() == 0) {
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 1, (byte) 1, delay);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(1);
            } else if (a.getOutputs() == 1) {
                ((MainActivity) getActivity()).connection.sendDelayed(addr2, (byte) 1, (byte) 1, delay);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(2);
            } else {
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 0, (byte) 1, delay);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(0);
            }
        }
        // Light and form signals HP012 (those with SH01 take the branch after this one)
        else if (!a.getType().endsWith("_SH01") && (a.getType().startsWith("lichtsignal_HP012") || a.getType().startsWith("formsignal_HP012") || a.getType().startsWith("profi_formsignal_HP012"))) {
            // Only the step from state 0 needs two commands, addr/0 and, 1100 ms later, addr2/1;
            // state 1 sends addr/1 and any other value sends addr/0, giving the cycle 0 → 1 → 2 →
            // 0.
            byte[] addr2 = ByteBuffer.allocate(4).putInt(address+1).array();
            if (a.getOutputs()==0) {
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 0, (byte) 1, delay);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        activity.connection.sendDelayed(addr2, (byte) 1, (byte) 1, delay);
                    }
                }, 1100);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(1);
            }
            else if (a.getOutputs()==1) {
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 1, (byte) 1, delay);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(2);
            }
            else {
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 0, (byte) 1, delay);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(0);
            }
        }
        // Light and form signals HP012 with SH01
        else if (a.getType().startsWith("lichtsignal_HP012_SH01") || a.getType().startsWith("formsignal_HP012_SH01") || a.getType().startsWith("profi_formsignal_HP012_SH01")) {
            // Three commands are queued back to back here without a handler pause; whatever
            // spacing they get comes from sendDelayed and its delay argument.
            byte[] addr2 = ByteBuffer.allocate(4).putInt(address+1).array();
            if (a.getOutputs()==0) {
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 0, (byte) 1, delay);
                ((MainActivity) getActivity()).connection.sendDelayed(addr2, (byte) 0, (byte) 1, delay);
                ((MainActivity) getActivity()).connection.sendDelayed(addr2, (byte) 1, (byte) 1, delay);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(1);
            }
            else if (a.getOutputs()==1) {
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 0, (byte) 1, delay);
                ((MainActivity) getActivity()).connection.sendDelayed(addr2, (byte) 0, (byte) 1, delay);
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 1, (byte) 1, delay);
                ((MainActivity)getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(2);
            }
            else {
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 0, (byte) 1, delay);
                ((MainActivity)getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(0);
            }
        }
        else if (a.getType().startsWith("dkw_2antriebe")) {
            // Four states, each step a pair of commands 1100 ms apart: 0 sends addr2/0 then
            // addr/0, 1 sends addr/1 then addr2/0, 2 sends addr2/1 then addr/1, and any other
            // value sends addr/0 then addr2/1 and wraps to 0.
            byte[] addr2 = ByteBuffer.allocate(4).putInt(address+1).array();
            if (a.getOutputs()==0) {
                ((MainActivity) getActivity()).connection.sendDelayed(addr2, (byte) 0, (byte) 1, delay);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        activity.connection.sendDelayed(addr, (byte) 0, (byte) 1, delay);
                    }
                }, 1100);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(1);
            }
            else if (a.getOutputs()==1) {
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 1, (byte) 1, delay);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        activity.connection.sendDelayed(addr2, (byte) 0, (byte) 1, delay);
                    }
                }, 1100);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(2);
            }
            else if (a.getOutputs()==2) {
                ((MainActivity) getActivity()).connection.sendDelayed(addr2, (byte) 1, (byte) 1, delay);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        activity.connection.sendDelayed(addr, (byte) 1, (byte) 1, delay);
                    }
                }, 1100);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(3);
            }
            else {
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 0, (byte) 1, delay);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        activity.connection.sendDelayed(addr2, (byte) 1, (byte) 1, delay);
                    }
                }, 1100);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(0);
            }
        }
        else if ((a.getType().compareTo("entkupplungsgleis")==0) || (a.getType().compareTo("std_rot")==0) || (a.getType().compareTo("std_gruen")==0)) {
            // Use position value to determine which direction to send.
            ((MainActivity) getActivity()).connection.sendRequest(addr, position[3], (byte)1);
        }
        // Support for signals working on single output
        else {
            // Fallback for every other type: a plain two-state toggle where state 1 sends
            // direction 0 and goes to 0, and any other value, 0 included, sends direction 1 and
            // goes to 1.
            if (a.getOutputs()==1) {
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 0, (byte) 1, delay);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(0);
            }
            else {
                ((MainActivity) getActivity()).connection.sendDelayed(addr, (byte) 1, (byte) 1, delay);
                ((MainActivity) getActivity()).magnetArticlesByIndex.get(a.getName()).setOutputs(1);
            }
        }

        // dirty is false, so only the background follows the new state; the checked state is left
        // to the ToggleButton's own click handling.
        this.updateButtonImage(cb.getId(), a.getName(), false);
        // The layout fragment, when present, redraws too, so both views show the state just
        // stored.
        if(getActivity()!=null)
            if(((MainActivity) getActivity()).layoutFragment!=null)
                ((MainActivity) getActivity()).layoutFragment.refreshLayout();
        ((MainActivity) getActivity()).showNoConnectionToast();
    }

    /**
     * Sends byte 3 of the parsed position to the decoder id with a final flag of 0, but only for
     * accessories that report hasSignal; no state is changed here.
     */
    private void onSwitchReleased(ToggleButton cb) {
        if (cb == null) return;
        Accessory a = (Accessory)cb.getTag();
        if (a==null) return;
        byte direction;
        int address = a.getDecoderId();
        final byte[] addr = ByteBuffer.allocate(4).putInt(address).array();
        // Use position value to determine which direction to send.
        byte[] position = ScreenUtils.parseBytes(a.getPosition());
        direction = position[3];
        if(a.hasSignal()) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).connection.sendRequest(addr, direction, (byte)0);
        }
        if (getActivity() != null)
            ((MainActivity) getActivity()).showNoConnectionToast();
    }

    /**
     * Redraws one generic button: buttonId finds the view in buttonsById and switchId finds the
     * accessory in magnetArticlesByIndex, and either lookup failing leaves the view untouched.
     * With dirty set, the checked state is first taken from the output value; then the background
     * is chosen from the type and the output.
     */
    private void updateButtonImage(int buttonId, String switchId, boolean dirty) {
        if(getActivity()==null) return;
        if(buttonsById.get(buttonId)!=null) {
            Accessory a = ((MainActivity) getActivity()).magnetArticlesByIndex.get(switchId);
            if (a != null) {
                ToggleButton cb = (ToggleButton)buttonsById.get(buttonId);
                if (dirty) {
                    // Only the values 0, 1, 10 and 11 change the checked state, 0 and 11 checking
                    // it and 1 and 10 clearing it; any other value keeps whatever state the button
                    // had.
                    if (a.getOutputs()==0)
                        cb.setChecked(true);
                    else if (a.getOutputs()==1)
                        cb.setChecked(false);
                    else if (a.getOutputs()==10)
                        cb.setChecked(false);
                    else if (a.getOutputs()==11)
                        cb.setChecked(true);
                }

                // Exact type names are matched first, then suffix, substring and prefix tests; a
                // type that matches nothing keeps its current background, and so does an output
                // value not listed for its type.
                if (a.getType().compareTo("rechtsweiche") == 0) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.rechtsweiche_gebogen));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.rechtsweiche_gerade));
                    }
                } else if (a.getType().compareTo("linksweiche") == 0) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.linksweiche_gebogen));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.linksweiche_gerade));
                    }
                } else if (a.getType().compareTo("linksweiche") == 0) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.linksweiche_gebogen));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.linksweiche_gerade));
                    }
                } else if (a.getType().compareTo("y_weiche") == 0) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.y_rechts));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.y_links));
                    }
                } else if (a.getType().compareTo("andreas") == 0) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.andreaskreuz_rot));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.andreaskreuz_weiss));
                    }
                } else if (a.getType().compareTo("schranke") == 0) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.schranke_auf));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.schranke_zu));
                    }
                } else if (a.getType().compareTo("entkupplungsgleis") == 0) {
                    cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.entkupplung_on));
                } else if (a.getType().compareTo("std_rot") == 0) {
                    cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.std_rot));
                } else if (a.getType().compareTo("std_gruen") == 0) {
                    cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.std_gruen));
                }
                // SH01 shunting signals
                else if (a.getType().endsWith("lichtsignal_SH01")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.sperrsignal_rot));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.sperrsignal_weiss));
                    }
                } else if (a.getType().endsWith("formsignal_SH01")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_sh01_stop));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_sh01_go));
                    }
                }
                // HP01 signals
                else if (a.getType().endsWith("lichtsignal_HP01")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp01_rot));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp01_gruen));
                    }
                } else if (a.getType().endsWith("formsignal_HP01")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h01_rot));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h01_gruen));
                    }
                }
                // HP02 signals
                else if (a.getType().endsWith("lichtsignal_HP02")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_rot));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_gruen_gelb));
                    }
                }
                else if (a.getType().endsWith("formsignal_HP02")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_rot));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_gelb_gruen));
                    }
                }
                // HP012 light signal with SH01
                else if (a.getType().endsWith("urc_lichtsignal_HP012_SH01")) {
                    // Must stay ahead of the contains("lichtsignal_HP012") test below, which would
                    // also match this type and offers only three pictures.
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_sh01_2x_rot));
                    } else if (a.getOutputs() == 1) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_sh01_gruen));
                    } else if (a.getOutputs() == 2) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_sh01_gruen_gelb));
                    } else if (a.getOutputs() == 3) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_sh01_rot));
                    }
                }
                // HP012 light signals
                else if (a.getType().contains("lichtsignal_HP012")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_rot));
                    } else if (a.getOutputs() == 1) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_gruen));
                    } else if (a.getOutputs() == 2) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_gruen_gelb));
                    }
                }
                // Profi type form signal
                else if (a.getType().contains("profi_formsignal_HP012")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_rot));
                    } else if (a.getOutputs() == 2) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_gruen));
                    } else if (a.getOutputs() == 1) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_gelb_gruen));
                    }
                }
                // Normal types
                else if (a.getType().contains("formsignal_HP012")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_rot));
                    } else if (a.getOutputs() == 1) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_gruen));
                    } else if (a.getOutputs() == 2) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_gelb_gruen));
                    }
                } else if (a.getType().startsWith("std_rot_gruen")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.std_rot));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.std_gruen));
                    }
                } else if (a.getType().startsWith("k84_ausgang")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.k84_open));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.k84));
                    }
                } else if (a.getType().startsWith("k84_doppelausgang")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.k84_doppel_links));
                    } else if (a.getOutputs() == 1) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.k84_doppel_off));
                    } else if (a.getOutputs() == 2) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.k84_doppel_rechts));
                    }
                } else if (a.getType().startsWith("licht_")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.licht_off));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.licht_on));
                    }
                } else if (a.getType().startsWith("dkw_1antrieb")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.kreuz_gebogen));
                    } else {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.kreuz_gekreuzt));
                    }
                } else if (a.getType().startsWith("dkw_2antriebe")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.kreuz_2_gebogen_links));
                    } else if (a.getOutputs() == 1) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.kreuz_2_rechts));
                    } else if (a.getOutputs() == 2) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.kreuz_2_gebogen_rechts));
                    } else if (a.getOutputs() == 3) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.kreuz_2_links));
                    }
                } else if (a.getType().startsWith("dreiwegweiche")) {
                    if (a.getOutputs() == 0) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.dww_gerade));
                    } else if (a.getOutputs() == 1) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.dww_links));
                    } else if (a.getOutputs() == 2) {
                        cb.setBackgroundDrawable(getResources().getDrawable(R.drawable.dww_rechts));
                    }
                }
            }
        }
    }

    /**
     * Replays a press and, 100 ms later, a release for the button registered under accessory
     * address acc, through the same methods a touch uses; the button's checked state is not
     * flipped, since no click happens on the view.
     */
    public void simulateClickByAddress(int acc) {
        if(buttonsByAddress.containsKey(acc)) {
            final ToggleButton cb = (ToggleButton)buttonsByAddress.get(acc);
            if (cb!=null) {
                // The runnable captures the final cb, so the release goes to the same button even
                // if the maps change in between.
                this.onSwitchPressed(cb);
                // Release the button after 100ms.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        onSwitchReleased(cb);
                    }
                }, 100);
            }
        }
    }

    /**
     * Sends a direction byte straight to an accessory chosen by number: acc must be a key of
     * magnetIndexByName, whose value, turned into a decimal string, is the magnetArticlesByIndex
     * key. An accessory whose entry is missing sends nothing.
     */
    public void sendPosition(int acc, byte position) {
        String	stringTag = String.valueOf(((MainActivity)getActivity()).magnetIndexByName.get(acc).intValue());
        Accessory a = ((MainActivity)getActivity()).magnetArticlesByIndex.get(stringTag);
        if (a!=null) {
            int decoderId = a.getDecoderId();
            byte[] addr = ByteBuffer.allocate(4).putInt(decoderId).array();
            if (getActivity() != null)
                ((MainActivity)getActivity()).connection.sendRequest(addr, position, (byte)1);
        }
    }

    /**
     * Same lookup as sendPosition; the only difference is a final sendRequest byte of 0 instead of
     * 1.
     */
    public void sendPositionNoAck(int acc, byte position) {
        String	stringTag = String.valueOf(((MainActivity)getActivity()).magnetIndexByName.get(acc).intValue());
        Accessory a = ((MainActivity)getActivity()).magnetArticlesByIndex.get(stringTag);
        if (a!=null) {
            int decoderId = a.getDecoderId();
            byte[] addr = ByteBuffer.allocate(4).putInt(decoderId).array();
            if (getActivity() != null)
                ((MainActivity)getActivity()).connection.sendRequest(addr, position, (byte)0);
        }
    }

    // Update here the up and down buttons..
    public void updateDirectionButtons(String addressText, int direction) {
        // Applies a reported direction to the buttons of a "schiebebuehne" or "drehscheibe_alt"
        // row. A null text is ignored, and an address that is not in layoutsByAddress changes
        // nothing, which covers every "digitaldrehscheibe" since those rows are never stored
        // there.
        if (addressText==null) return;
        // addressText must be a decimal integer string; anything else throws NumberFormatException.
        int address = Integer.parseInt(addressText);
        // Update buttons when the address exists in the layoutsByAddress map..
        // The layout may not be visible, but is in memory.
        if (layoutsByAddress.containsKey(address)) {
            View rl = (RelativeLayout)(layoutsByAddress.get(address));
            if (rl!=null) {
                Accessory a = (Accessory) rl.getTag();
                if (a != null) {
                    // The buttons are tagged with decoder ids.
                    int decoderId = a.getDecoderId() - a.getAddress() + address;
                    if (a.getType().compareTo("schiebebuehne") == 0) {
                        // Transfer table
                        ToggleButton b = (ToggleButton) rl.findViewById(R.id.directionButton);
                        // Only the button whose tag equals the mapped id is changed, so one report
                        // updates either the direction button or the stop/go button, never both.
                        if (b != null && (int)(b.getTag())==decoderId) {
                            // Direction 1 means checked with pfeil_runter for this type, the same
                            // pairing slideDirectionTouchListener produces, so a later touch
                            // continues from the reported state.
                            if (direction == 1) {
                                b.setChecked(true);
                                b.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_runter));
                            } else {
                                b.setChecked(false);
                                b.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_hoch));
                            }
                        }
                        ToggleButton c = (ToggleButton) rl.findViewById(R.id.StopGoButton);
                        if (c != null && (int)(c.getTag())==decoderId) {
                            // Any direction other than 1 is drawn as stopped and unchecked, the
                            // pairing stopGoTouchListener also expects.
                            if (direction == 1) {
                                c.setChecked(true);
                                c.setBackgroundDrawable(getResources().getDrawable(R.drawable.go));
                            } else {
                                c.setChecked(false);
                                c.setBackgroundDrawable(getResources().getDrawable(R.drawable.stop));
                            }
                        }
                    } else if (a.getType().compareTo("drehscheibe_alt") == 0) {
                        ToggleButton b = (ToggleButton) rl.findViewById(R.id.directionButton);
                        if (b != null && (int)(b.getTag())==decoderId) {
                            // For this type direction 1 is checked with pfeil_rechts, matching
                            // turnDirectionTouchListener.
                            if (direction == 1) {
                                b.setChecked(true);
                                b.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_rechts));
                            } else {
                                b.setChecked(false);
                                b.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_links));
                            }
                        }
                        ToggleButton c = (ToggleButton) rl.findViewById(R.id.StopGoButton);
                        if (c != null && (int)(c.getTag())==decoderId) {
                            if (direction == 1) {
                                c.setChecked(true);
                                c.setBackgroundDrawable(getResources().getDrawable(R.drawable.go));
                            } else {
                                c.setChecked(false);
                                c.setBackgroundDrawable(getResources().getDrawable(R.drawable.stop));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the fragment with the activity, then either builds one row per accessory into
     * KeyBoardSwitches or, when the inflated layout contains buttonSync, only wires that button.
     * Rows are appended, and the three maps are added to and never cleared here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(this.getActivity()==null) return;
        ((MainActivity)this.getActivity()).keyboardFragment = this;

        // The choice rests on which layout onCreateView inflated; rows are built only when no
        // buttonSync view is found.
        if( this.rootView.findViewById(R.id.buttonSync) == null ) {
            ArrayList<Integer> arr = new ArrayList<Integer>();

            // Id counter for the label views of generic rows; it advances once per accessory in
            // every branch, so the first label gets 10001.
            int btnLayouts = 10000;
            // btnPairId keeps the id of the last switch button created. Table rows do not reset
            // it, so the final image update skips them.
            int btnPairId = -1;

            // keyboard_show_solenoid_type decides whether the translated type name is shown in
            // brackets after each display name; it defaults to true.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean show_solenoid_type = prefs.getBoolean("keyboard_show_solenoid_type", true);

            // Sort available accessories before presenting them.
            for (String key : ((MainActivity) (getActivity())).magnetArticlesByIndex.keySet()) {
                // Keys must be decimal integers, or parseInt throws. Sorting them as numbers puts
                // "9" before "10", which sorting the strings would not.
                int accId = Integer.parseInt(key); // key is numeric, convert to integer, so it can be sorted.
                arr.add(accId);
            }

            // Rows appear in ascending numeric key order, and the same order decides which button
            // btnPairId names at the image update of each pass.
            Collections.sort(arr);

            for (Integer accId : arr) {
                String key = String.valueOf(accId);

                // A key whose value is null is skipped and gets no row.
                if (((MainActivity) getActivity()).magnetArticlesByIndex.get(key) == null) continue;
                Accessory a = ((MainActivity) getActivity()).magnetArticlesByIndex.get(key);
                String s = a.getType();
                // s becomes the localized label of the type: exact names first, then prefixes for
                // families with variants. Prefixed variants such as "profi_formsignal_HP012" reuse
                // the plain type's string, and a type matching nothing keeps its raw name.
                if (s.compareTo("linksweiche") == 0)
                    s = getString(R.string.keyboard_typ_linksweiche);
                else if (s.compareTo("rechtsweiche") == 0)
                    s = getString(R.string.keyboard_typ_rechtsweiche);
                else if (s.compareTo("formsignal_HP012") == 0)
                    s = getString(R.string.keyboard_typ_formsignal_HP012);
                else if (s.compareTo("formsignal_HP02") == 0)
                    s = getString(R.string.keyboard_typ_formsignal_HP02);
                else if (s.compareTo("formsignal_HP01") == 0)
                    s = getString(R.string.keyboard_typ_formsignal_HP01);
                else if (s.compareTo("formsignal_SH01") == 0)
                    s = getString(R.string.keyboard_typ_formsignal_SH01);
                else if (s.compareTo("formsignal_HP012_SH01") == 0)
                    s = getString(R.string.keyboard_typ_formsignal_HP012_SH01);
                else if (s.compareTo("profi_formsignal_HP012") == 0)
                    s = getString(R.string.keyboard_typ_formsignal_HP012);
                else if (s.compareTo("profi_formsignal_HP02") == 0)
                    s = getString(R.string.keyboard_typ_formsignal_HP02);
                else if (s.compareTo("profi_formsignal_HP01") == 0)
                    s = getString(R.string.keyboard_typ_formsignal_HP01);
                else if (s.compareTo("profi_formsignal_SH01") == 0)
                    s = getString(R.string.keyboard_typ_formsignal_SH01);
                else if (s.compareTo("profi_formsignal_HP012_SH01") == 0)
                    s = getString(R.string.keyboard_typ_formsignal_HP012_SH01);
                else if (s.compareTo("lichtsignal_HP01") == 0)
                    s = getString(R.string.keyboard_typ_lichtsignal_HP01);
                else if (s.compareTo("urc_lichtsignal_HP01") == 0)
                    s = getString(R.string.keyboard_typ_lichtsignal_HP01);
                else if (s.compareTo("lichtsignal_HP02") == 0)
                    s = getString(R.string.keyboard_typ_lichtsignal_HP02);
                else if (s.compareTo("lichtsignal_HP012") == 0)
                    s = getString(R.string.keyboard_typ_lichtsignal_HP012);
                else if (s.compareTo("lichtsignal_HP012_SH01") == 0)
                    s = getString(R.string.keyboard_typ_lichtsignal_HP012_SH01);
                else if (s.compareTo("lichtsignal_SH01") == 0)
                    s = getString(R.string.keyboard_typ_lichtsignal_SH01);
                else if (s.compareTo("urc_lichtsignal_HP012") == 0)
                    s = getString(R.string.keyboard_typ_urc_lichtsignal_HP012);
                else if (s.compareTo("urc_lichtsignal_HP012_SH01") == 0)
                    s = getString(R.string.keyboard_typ_urc_lichtsignal_HP012_SH01);
                else if (s.compareTo("urc_lichtsignal_SH01") == 0)
                    s = getString(R.string.keyboard_typ_urc_lichtsignal_SH01);
                else if (s.compareTo("std_rot_gruen") == 0)
                    s = getString(R.string.keyboard_typ_std_rot_gruen);
                else if (s.compareTo("k84_ausgang") == 0)
                    s = getString(R.string.keyboard_typ_k84_ausgang);
                else if (s.compareTo("k84_doppelausgang") == 0)
                    s = getString(R.string.keyboard_typ_k84_doppelausgang);
                else if (s.startsWith("licht_"))
                    s = getString(R.string.keyboard_typ_licht_allgemein);
                else if (s.startsWith("andreas"))
                    s = getString(R.string.keyboard_typ_andreas);
                else if (s.startsWith("schranke"))
                    s = getString(R.string.keyboard_typ_schranke);
                else if (s.startsWith("entkupplungsgleis"))
                    s = getString(R.string.keyboard_typ_entkupplungsgleis);
                else if (s.startsWith("std_rot"))
                    s = getString(R.string.keyboard_typ_std_rot);
                else if (s.startsWith("std_gruen"))
                    s = getString(R.string.keyboard_typ_std_gruen);
                else if (s.startsWith("dkw_1antrieb"))
                    s = getString(R.string.keyboard_typ_dkw_1antrieb);
                else if (s.startsWith("dkw_2antrieb"))
                    s = getString(R.string.keyboard_typ_dkw_2antrieb);
                else if (s.startsWith("dreiwegweiche"))
                    s = getString(R.string.keyboard_typ_dreiwegweiche);
                else if (s.startsWith("y_weiche"))
                    s = getString(R.string.keyboard_typ_y_weiche);
                else if (s.startsWith("drehscheibe_alt"))
                    s = getString(R.string.keyboard_typ_drehscheibe);
                else if (s.startsWith("schiebebuehne"))
                    s = getString(R.string.keyboard_typ_schiebebuehne);
                else if (s.startsWith("digitaldrehscheibe"))
                    s = getString(R.string.keyboard_typ_digitaldrehscheibe);

                // rowLayout stays null when the inflater is unavailable for a table type, and
                // addView would then receive null.
                RelativeLayout rowLayout = null;
                // Inflated transfer_table row: the direction button is tagged with the decoder id
                // and the stop/go button with decoder id + 1, the tags the touch listeners send to
                // and updateDirectionButtons compares against.
                if (a.getType().compareTo("schiebebuehne") == 0) {
                    // Add keyboard layout with separate keys for right direction.
                    LayoutInflater inflater = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater!=null)
                    {
                        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.transfer_table, null);
                        rowLayout = rl;
                        // The row's tag holds the Accessory, which updateDirectionButtons reads
                        // back to map reported addresses onto decoder ids.
                        rl.setTag(a);
                        ToggleButton b = (ToggleButton)(rl.findViewById(R.id.directionButton));
                        // Assign address to turnout buttons
                        b.setTag(a.getDecoderId());
                        b.setOnTouchListener(slideDirectionTouchListener);
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_runter));

                        ToggleButton c = (ToggleButton)(rl.findViewById(R.id.StopGoButton));
                        // Assign the next address to the stop/go button
                        c.setTag(a.getDecoderId()+1);
                        c.setOnTouchListener(stopGoTouchListener);
                        c.setBackgroundDrawable(getResources().getDrawable(R.drawable.go));

                        // Show the type next to the name when enabled..
                        TextView d = (TextView)(rl.findViewById(R.id.textViewTransferTable));
                        if (show_solenoid_type)
                            d.setText(a.getDisplayName() + " ("+s+")");
                        else {
                            d.setText(a.getDisplayName());
                        }
                        d.setTextSize(18);

                        // The layout is stored under the accessory address, the buttons are
                        // tagged with the decoder id.
                        layoutsByAddress.put(a.getAddress(), rl);
                        layoutsByAddress.put(a.getAddress()+1, rl);
                    }
                    btnLayouts += 1;
                } else if (a.getType().compareTo("drehscheibe_alt") == 0) {
                    // Add keyboard layout with separate keys for right direction.
                    LayoutInflater inflater = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater!=null)
                    {
                        // Same transfer_table layout as "schiebebuehne", but the direction button
                        // uses turnDirectionTouchListener and starts with the pfeil_links picture.
                        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.transfer_table, null);
                        rowLayout = rl;
                        rl.setTag(a);
                        ToggleButton b = (ToggleButton)(rl.findViewById(R.id.directionButton));
                        // Assign address to turnout buttons
                        b.setTag(a.getDecoderId());
                        b.setOnTouchListener(turnDirectionTouchListener);
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_links));

                        ToggleButton c = (ToggleButton)(rl.findViewById(R.id.StopGoButton));
                        // Assign the next address to the stop/go button
                        c.setTag(a.getDecoderId()+1);
                        c.setOnTouchListener(stopGoTouchListener);
                        c.setBackgroundDrawable(getResources().getDrawable(R.drawable.go));

                        // Show the type next to the name when enabled..
                        TextView d = (TextView)(rl.findViewById(R.id.textViewTransferTable));
                        if (show_solenoid_type)
                            d.setText(a.getDisplayName() + " ("+s+")");
                        else {
                            d.setText(a.getDisplayName());
                        }
                        d.setTextSize(18);

                        // Also stored under both addresses, so reports for either output reach
                        // this row.
                        layoutsByAddress.put(a.getAddress(), rl);
                        layoutsByAddress.put(a.getAddress()+1, rl);
                    }
                    btnLayouts += 1;
                } else if (a.getType().compareTo("digitaldrehscheibe") == 0) {
                    // Add keyboard layout with separate keys for right direction.
                    LayoutInflater inflater = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater!=null)
                    {
                        // turn_table row: every button is tagged with the row layout rather than
                        // an address, because turnTableTouchListener derives all addresses from
                        // the Accessory on the row's tag. The row is not put in any map, so
                        // nothing outside can update it.
                        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.turn_table, null);
                        rowLayout = rl;
                        rl.setTag(a);

                        // Tag button with its layout
                        final ToggleButton goButton = ((ToggleButton)(rl.findViewById(R.id.Ggo)));
                        // The go button is also kept in a final local so the seek bar listener
                        // below can relabel it.
                        goButton.setTag(rl); // reference to the layout
                        // Set event listener for switch button
                        goButton.setOnTouchListener(turnTableTouchListener);

                        // Tag button with its layout
                        ToggleButton cb = ((ToggleButton)(rl.findViewById(R.id.Gclear)));
                        if(cb!=null)
                            cb.setTag(rl);
                        // Set event listener for switch button
                        if(cb!=null)
                            cb.setOnTouchListener(turnTableTouchListener);

                        // Tag button with its layout
                        cb = ((ToggleButton)(rl.findViewById(R.id.Gend)));
                        if(cb!=null)
                            cb.setTag(rl);
                        // Set event listener for switch button
                        if(cb!=null)
                            cb.setOnTouchListener(turnTableTouchListener);

                        // Tag button with its layout
                        cb = ((ToggleButton)(rl.findViewById(R.id.Ggo)));
                        if(cb!=null)
                            cb.setTag(rl);
                        // Set event listener for switch button
                        if(cb!=null)
                            cb.setOnTouchListener(turnTableTouchListener);

                        // Tag button with its layout
                        cb = ((ToggleButton)(rl.findViewById(R.id.Ginput)));
                        if(cb!=null)
                            cb.setTag(rl);
                        // Set event listener for switch button
                        if(cb!=null)
                            cb.setOnTouchListener(turnTableTouchListener);

                        // Tag button with its layout
                        cb = ((ToggleButton)(rl.findViewById(R.id.Gleft)));
                        if(cb!=null)
                            cb.setTag(rl);
                        // Set event listener for switch button
                        if(cb!=null)
                            cb.setOnTouchListener(turnTableTouchListener);

                        // Tag button with its layout
                        cb = ((ToggleButton)(rl.findViewById(R.id.Gright)));
                        if(cb!=null)
                            cb.setTag(rl);
                        // Set event listener for switch button
                        if(cb!=null)
                            cb.setOnTouchListener(turnTableTouchListener);

                        // Tag button with its layout
                        cb = ((ToggleButton)(rl.findViewById(R.id.Gstepleft)));
                        if(cb!=null)
                            cb.setTag(rl);
                        // Set event listener for switch button
                        if(cb!=null)
                            cb.setOnTouchListener(turnTableTouchListener);

                        // Tag button with its layout
                        cb = ((ToggleButton)(rl.findViewById(R.id.Gstepright)));
                        if(cb!=null)
                            cb.setTag(rl);
                        // Set event listener for switch button
                        if(cb!=null)
                            cb.setOnTouchListener(turnTableTouchListener);

                        // Tag button with its layout
                        cb = ((ToggleButton)(rl.findViewById(R.id.Gturn)));
                        if(cb!=null)
                            cb.setTag(rl);
                        // Set event listener for switch button
                        if(cb!=null)
                            cb.setOnTouchListener(turnTableTouchListener);

                        // The seek bar picks the track for the go button; turnTableTouchListener
                        // reads its progress when go is released.
                        SeekBar sb = (SeekBar)rl.findViewById(R.id.seekBarTrackNr);
                        sb.setTag(rl);
                        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Moving the seek bar clears the go highlight and relabels it with
                                // progress + 1, so progress 0 reads "Track 1" while the command
                                // still uses 0.
                                goButton.setChecked(false);
                                goButton.setTextOn("Track\n"+String.valueOf(progress+1));
                                goButton.setTextOff("Track\n"+String.valueOf(progress+1));
                                goButton.setText("Track\n"+String.valueOf(progress+1));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                        // Show the type next to the name when enabled..
                        TextView d = (TextView) (rl.findViewById(R.id.textViewDigitalTurnTable));
                        if (show_solenoid_type)
                            d.setText(a.getDisplayName() + " (" + s + ")");
                        else {
                            d.setText(a.getDisplayName());
                        }
                        d.setTextSize(18);
                    }
                    btnLayouts += 1;
                } else {
                    // Generic row: a label on the left and a ToggleButton on the right inside a
                    // RelativeLayout.
                    TextView ls = new TextView(this.getActivity());
                    btnLayouts += 1;
                    ls.setId(btnLayouts);
                    // Show the type next to the name when enabled..
                    if (show_solenoid_type)
                        ls.setText(a.getDisplayName() + " ("+s+")");
                    else {
                        ls.setText(a.getDisplayName());
                    }
                    ls.setTextSize(18);
                    ls.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ls.setGravity(Gravity.CENTER_VERTICAL);

                    // Register button anyway
                    ToggleButton cb;
                    cb = new ToggleButton(this.getActivity());
                    // Buttons start checked; with dirty set, the image update at the end of this
                    // pass replaces this with a state read from the output value.
                    cb.setChecked(true);
                    // The accessory name must be a decimal integer; it becomes the view id and the
                    // buttonsById key, which is what refreshSwitch and updateButtonImage rely on.
                    cb.setId(Integer.parseInt(a.getName()));
                    cb.setTag(a);
                    cb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Set event listener for switch button
                    cb.setOnTouchListener(switchTouchListener);

                    // Registered in both maps so the button can be reached by view id for redraws
                    // and by accessory address for simulated clicks.
                    buttonsById.put(cb.getId(), cb);
                    buttonsByAddress.put(a.getAddress(), cb);
                    // Remembers this button's id so the image update at the end of this pass
                    // redraws the button just made.
                    btnPairId = cb.getId();
                    // Empty on and off texts leave only the background picture visible.
                    cb.setTextOn("");
                    cb.setTextOff("");
                    cb.setText("");

                    RelativeLayout rvg = new RelativeLayout(this.getActivity());
                    rvg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The views are added before their params are cast, because adding a child
                    // converts its plain ViewGroup.LayoutParams into RelativeLayout.LayoutParams;
                    // casting before addView would fail.
                    rvg.addView(ls);
                    rvg.addView(cb);
                    RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) ls.getLayoutParams();
                    p1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    ls.setLayoutParams(p1);
                    RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) cb.getLayoutParams();
                    p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    cb.setLayoutParams(p2);
                    rowLayout = rvg;
                }

                // Every branch of this chain adds the row the same way, so the type tests do not
                // change where or whether a row is added.
                LinearLayout li = (LinearLayout)rootView.findViewById(R.id.KeyBoardSwitches);
                if (a.getType().contains("dreiwegweiche")) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("schiebebuehne")) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("drehscheibe_alt")) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("digitaldrehscheibe")) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("andreas")) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("schranke")) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("_HP012")) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("_SH01")) {
                    li.addView(rowLayout);
                } else if ((a.getType().compareTo("entkupplungsgleis")==0) || (a.getType().compareTo("std_rot")==0) || (a.getType().compareTo("std_gruen")==0)) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("licht")) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("weiche")) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("Weiche")) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("dkw_1antrieb")) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("dkw_2antriebe")) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("std_rot_gruen")) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("kuppl")) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("k84")) {
                    li.addView(rowLayout);
                } else if (a.getType().contains("signal")) {
                    li.addView(rowLayout);
                } else {
                    li.addView(rowLayout);
                }

                // Update image for switch buttons
                if(!a.getType().equals("schiebebuehne") && !a.getType().equals("drehscheibe_alt") && !a.getType().equals("digitaldrehscheibe"))
                    this.updateButtonImage(btnPairId, a.getName(), true);
            }
        } else {
            // sync_first layout: the button is relabelled and calls selectCs2 on the activity when
            // tapped, if the fragment is still attached.
            Button b = (Button)(this.rootView.findViewById(R.id.buttonSync));
            b.setText(this.getString(R.string.menu_reload_items));
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getActivity()!=null)
                        ((MainActivity)getActivity()).selectCs2();
                }
            });
        }
    }

    /**
     * Chooses sync_first when no accessories are known yet and activity_keyboard otherwise;
     * onActivityCreated later tells the two apart by the presence of buttonSync.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if(MainActivity.magnetArticlesByIndex.isEmpty()) {
            rootView = inflater.inflate(R.layout.sync_first, container, false);
        } else {
            rootView = inflater.inflate(R.layout.activity_keyboard, container, false);
        }

        // Lets this fragment contribute items to the activity's options menu.
        this.setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Redraws one generic button from a reported accessory name: the text is parsed as the view id
     * and also used unchanged as the magnetArticlesByIndex key, which match because button ids
     * were made by parsing the same names; "12" redraws button 12 from entry "12". Null is
     * ignored.
     */
    public void refreshSwitch(String antwort) {
        if (antwort==null) return;
        int acc = Integer.parseInt(antwort);
        this.updateButtonImage(acc, antwort, true);
    }
}
