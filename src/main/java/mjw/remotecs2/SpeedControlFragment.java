/*
 * Drives a one-loco throttle screen with a speed bar, two direction radio buttons, a 32-cell
 * function grid, a stop toggle and a loco image. The inflated layout decides whether the speed bar
 * is the vertical or the horizontal variant. User input goes through listeners into sendSpeed,
 * toggleFunction and the direction setters, which update the selected Decoder from
 * MainActivity.locosById and send commands over the activity's connection. Outside state comes
 * back through the setLoco* setters and refreshLocation, which redraw the bar, buttons and icons.
 * The static flags dragging, speedChanging and ignoreSpeedEcho decide whether a bar change is sent
 * or only shown, and whether the hardware throttle is updated from it.
 */
package mjw.remotecs2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.BitmapGridAdapter;
import unnamed.ThrottleFragment;
import unnamed.SpeedFilter;
import unnamed.ScreenUtils;

public class SpeedControlFragment extends ThrottleFragment {

	/**
	 * Static, so every instance shares it; it stays true for a second after a drag ends, so
	 * refreshLocation does not move the bar while the user's own speed is being echoed back.
	 */
	private static boolean dragging = false;	// to indicate that speed bar has been changed by user
	/**
	 * Set by the vertical bar's touch listener in stepwise mode and cleared by the next sent
	 * speed, so a step tap can send a command without a drag having started.
	 */
	private static boolean stepTouched = false; // to indicate that the speed bar step has been touched by user

	/**
	 * Set by the step methods so the bar's listeners still send their programmatic moves; in this
	 * class only setDragging(false) clears it.
	 */
	private static boolean speedChanging = false; // to indicate that the speed bar is changing via whatever mechanism
	/**
	 * While true, sendSpeed sends changes that did not come from the user, and the horizontal bar
	 * does not push the value back to the hardware throttle.
	 */
	public static boolean ignoreSpeedEcho = false; // to indicate that the speed's echo should be ignored
	
	/**
	 * Key into MainActivity.locosById for the selected loco; it is static, so it outlives any one
	 * instance of this fragment.
	 */
	public static String currentLocName = "";
	/**
	 * Decoder set by selectLocation or synced in onStart; the setLoco* setters write into it.
	 */
	Decoder currentLoco;
	
	// HorizontalSeekBar Stuff
	private HorizontalSeekBar horizontalSeekBar = null;
	private VerticalSeekBar verticalSeekBar = null;
	private TextView speedTextView = null;
	/**
	 * Copied from MainActivity in onActivityCreated or set by configureStepwise; stepSize is a
	 * percent of the bar.
	 */
	private boolean stepwise = false;
	private int stepSize = 10;
	
	//Function Fader
	BitmapGridAdapter functionAdapter = null;

	/**
	 * Drawable ids for the direction buttons, chosen in onActivityCreated from the forward
	 * button's tag.
	 */
	int backwardOnRes = 0;
	int backwardOffRes = 0;
	int forwardOnRes = 0;
	int forwardOffRes = 0;
	
	// When pressing and not releasing on different locos, to still track them properly.
	// -1 indicates no point in memory; otherwise has function held.
	int pressedFunction = -1;
	
	float lastTouchX = 0;
	float lastTouchY = 0;
	float lastTouchZ = 0;
	
	// ***CONTROL BAR***
	TextView locationLabel = null;
	ImageView locImageView = null;
	String pendingLocName = "";
	View rootView = null;
	
	//LOCOSHEET
	Bitmap locBitmap = null;
	/**
	 * Both bitmaps are written by background threads and then shown by uiHandler: locBitmap for
	 * the selected loco, nextLocBitmap for message 6403.
	 */
	Bitmap nextLocBitmap = null;
	
	//FUNCTION THROTTLE RESET
	public byte heldFunction = -1;
	
	// Default Empty Bitmap
	private Bitmap placeholderBitmap = null;
	
	// Speed Throttler
	private SpeedFilter speedFilter = new SpeedFilter(5, 250);
	/**
	 * One-shot timer that clears ignoreSpeedEcho and dragging after a hardware throttle move; each
	 * move replaces it.
	 */
	private Timer resetTimer = null;
	
	private boolean gaugeHidden = false;
	
	/**
	 * Read from the mc2_update_throttle preference; while false, applySpeedStep never drives the
	 * hardware throttle.
	 */
	private boolean throttleUpdates = true;
	
	// *** CONTROL BAR ****	
	public View.OnClickListener stopButtonListener = new View.OnClickListener() {
	
        // Handles the stop toggle. It clears the activity's back-press flag, and with no CS2
        // connection it only unchecks the toggle and sends nothing.
        @Override
        public void onClick(View v) {
        	MainActivity.backPressedOnce = false;
        	if ( (rootView == null) || getActivity() == null ) return;
        	if (!MainActivity.connectedToCs2) {
        		((ToggleButton)SpeedControlFragment.this.rootView.findViewById(R.id.ToggleButtonStop)).setChecked(false);
        		return;}
           
        	// The button's tag must parse as an integer; only the value 1001 leads to any command.
        	if (v instanceof ToggleButton) 
        	{
	            ToggleButton button = (ToggleButton) v;
	            // get function from button id
	            int function = Integer.parseInt(button.getTag().toString());
	            if (function == 1001) {
	            	// Checking the toggle sends the raw command with 0x00 at once, while
	            	// unchecking it first needs confirmation.
	            	if (button.isChecked()) {
	                    // switch off all
	            		if (getActivity() != null) ((MainActivity)getActivity()).connection.sendRaw(
	                            (byte) 3, (byte) 0x00, (byte) -1); ;
	                    
	            	} else {
	                    // switch on all
	            		if ( getActivity() != null && !((MainActivity)getActivity()).isFinishing() ) {
	            			// The flag stays set until OK is pressed. The dialog is not
	            			// cancelable, so OK is the only way to close it and the only path that
	            			// sends the raw command with 0x01.
	            			MainActivity.haltDialogShowing = true;
							AlertDialog.Builder haltDialog = new AlertDialog.Builder(getActivity());
							haltDialog.setTitle(getString(R.string.text_title_nothalt));
							haltDialog.setIcon(R.drawable.ic_launcher);
							haltDialog.setMessage(getString(R.string.text_nothalt));
							haltDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {                
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((MainActivity)getActivity()).connection.sendRaw(
		                            	(byte) 3, (byte) 0x01, (byte) -1);
									MainActivity.haltDialogShowing = false;
								}
							} );
							haltDialog.setCancelable(false);
							AlertDialog pop = haltDialog.create();
							pop.show();
	            		}
	            	}
	            }
        	}
            return;
        }
    };

    /**
     * Wires every view found in rootView, so onCreateView must have run first. It registers this
     * fragment as the activity's rightControlFragment and ends by disabling the controls until a
     * loco is selected.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        
        if ( getActivity() != null ) ((MainActivity) getActivity()).rightControlFragment = this;
		
        // Get the Speed Resolution Details
		stepwise = MainActivity.useStepButtons;
		stepSize = MainActivity.stepPercent;
		
        // Scale and Instantiate Placeholder Here
		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.f_default);
		// The placeholder is scaled to 48 dp square; at a display density of 2.0 that is 96 by 96
		// pixels.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				48, getResources().getDisplayMetrics());
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				48, getResources().getDisplayMetrics());
		placeholderBitmap = Bitmap.createScaledBitmap(bd.getBitmap(), width, height, false);

		// Instantiate Locscreen
		if (rootView.findViewById(R.id.textViewSpeedInPercent) != null) {
			speedTextView = (TextView) rootView.findViewById(R.id.textViewSpeedInPercent);
			speedTextView.setText("0\nkm/h");
		}

		// Instantiate SpeedBar
		horizontalSeekBar = null;
		verticalSeekBar = null;
		// At most one of the two bar fields is set here; setSpeedProgress and getSpeedProgress
		// test them in turn.
		if ((rootView.findViewById(R.id.SeekBarSpeed)) instanceof VerticalSeekBar) {
			verticalSeekBar = (VerticalSeekBar) rootView.findViewById(R.id.SeekBarSpeed);
			verticalSeekBar.setStepwise(stepwise, stepSize);
			
			// Speed Bar Button Override
			if (stepwise) {
				// Returning false leaves the event to the bar; the listener only marks that a step
				// was touched, so the next progress change is sent.
				verticalSeekBar.setOnTouchListener(new View.OnTouchListener() {
	                @Override
	                public boolean onTouch(View v, MotionEvent event) {
	                	if (stepwise) {
	                		stepTouched = true;
	                	}
	                	return false;
	                }
				}); 
			}
			
			// Speed Bar General Listener
			verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					dragging = true;
				}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Dragging stays true for 1000 ms after release, so refreshLocation does not
					// apply a speed echoed back shortly afterwards.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							dragging = false;
						}
					}, 1000);
				}
	
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// The model and the connection only see user moves, or moves made while
					// speedChanging is set; any other change only updates the text.
					if ( fromUser || speedChanging ) {
						// If we're tryin to run the loco
						if (getCurrentLoco().hasControl()) {
							// Update internal representation
							getCurrentLoco().setSpeed(progress);
						}
						
						// putInt writes big-endian, so bytes 2 and 3 are the low 16 bits. Progress
						// 1000 is 0x03E8 and goes out as 3 and 232.
						byte[] speed = ByteBuffer.allocate(4).putInt(progress)
								.array();
						
						// Even a user move sends a command only while a drag or step touch is
						// flagged; the step flag is consumed here, so one touch sends once.
						if ( ( dragging | stepTouched ) && (getActivity() != null) ) {
							stepTouched = false;
							((MainActivity) getActivity()).connection.sendCommand(
								getCurrentLoco(),
								(byte) 8,
								speed[2] & 0xFF, // MSB
								speed[3] & 0xFF);
							// Notice if no connection. May not work.
							((MainActivity) getActivity()).showNoConnectionToast();
						}
					}
					// Update progress text
					// Modify with real velocity if the value is converted
					float ratio;
					if (getCurrentLoco().hasControl()) {
						// Integer division first turns the 0-1000 progress into a whole percent,
						// then the loco's maximum scales it. Progress 555 gives 55, and with a
						// maximum of 200 the label shows 110; without control it shows the
						// percent, 55.
						ratio = (float) (progress * 100 / 1000) 
									* getCurrentLoco().getMaxSpeed() / 100.0F;
					} else ratio = progress * 100 / 1000;
					speedTextView.setText(String.format("%.0f", ratio)
							+ "\nkm/h");
					
					return;
					
				}
			});
			
			// Original Horizontal Seekbar
			
		} else if ((rootView.findViewById(R.id.SeekBarSpeed)) instanceof SeekBar) {
			horizontalSeekBar = (HorizontalSeekBar) rootView.findViewById(R.id.SeekBarSpeed);
			
			// In stepwise mode a tap beside the thumb moves the bar by one step
			horizontalSeekBar.setOnTouchListener(new View.OnTouchListener() {
				// State for one gesture: stepTap is true when the press began off the thumb, and
				// stepUp when it began to the thumb's right.
				private boolean stepTap = false;
				private boolean stepUp = false;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean consumed = false;
					// Any touch ends the echo suppression set by the hardware throttle, so the
					// user's own moves feed the throttle again.
					ignoreSpeedEcho = false;
					if (!stepwise) return false;
					// During a step tap, moves are swallowed so the bar does not jump to the
					// finger; otherwise the bar handles them.
					if (event.getAction() == MotionEvent.ACTION_MOVE) return stepTap;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						Rect bounds = horizontalSeekBar.getThumbDrawable().getBounds();
						// A press on the thumb returns false and leaves normal dragging to the
						// bar.
						if (event.getX() >= bounds.left && event.getX() <= bounds.right) {
							stepTap = false;
						} else {
							if (event.getX() > bounds.right) {
								stepUp = true;
							} else {
								stepUp = false;
							}
							stepTap = true;
						}
						return stepTap;
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (stepTap) {
							// stepSize is a percent, scaled to the 0-1000 bar: 10 percent moves
							// the bar 100 units.
							int step = stepSize * 1000 / 100;
							if (stepUp) {
								horizontalSeekBar.setProgress(horizontalSeekBar.getProgress() + step);
							} else {
								horizontalSeekBar.setProgress(horizontalSeekBar.getProgress() - step);
							}
							applySpeedStep(horizontalSeekBar.getProgress());
							// setProgress reports its change with fromUser false, so this explicit
							// call with true is what sends the new speed.
							sendSpeed(horizontalSeekBar.getProgress(), true);
						}
						consumed = stepTap;
					}
					return consumed;
				}
			});
			
			horizontalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					dragging = true;
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							dragging = false;
						}
					}, 1000);
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Every change goes through sendSpeed, which decides on its own whether to
					// send; the text is refreshed every time.
					sendSpeed(progress, fromUser);
					// While the hardware throttle drives the bar, its own position is not sent
					// back to it.
					if (!ignoreSpeedEcho) {
						applySpeedStep(progress);
					}
				}
			});
			
			if ( getActivity() != null ) {
				// Gauge visibility and throttle updates from preferences
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// A true preference hides the horizontal gauge; in this class only the horizontal
				// variant reads these two preferences.
				gaugeHidden = sharedPrefs.getBoolean("mc2_speedgauge_visibility", false);
				setGaugeVisible(!gaugeHidden);
				throttleUpdates = sharedPrefs.getBoolean("mc2_update_throttle", true);
			}
		}
		
		// Tapping the loco image stops the loco
		ImageView locImage = (ImageView) rootView.findViewById(R.id.LocImageView);
		// Returns true and so consumes every event; only lifting the finger stops the loco,
		// through resetSpeed.
		locImage.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ( event.getActionMasked() == MotionEvent.ACTION_UP ) {
					resetSpeed();
				}
				return true;
			}
		});

		// Set Correct Directional Radios
        RadioButton dirButtonF = (RadioButton) rootView.findViewById(R.id.RadioButtonForward);
        // A tag of "small" picks the compact direction drawables; no tag, or any other tag, uses
        // the standard set.
        String t = (String) dirButtonF.getTag();
        if (t == null) {
        	backwardOffRes = R.drawable.dir_left_off;
        	backwardOnRes = R.drawable.dir_left_on;
			forwardOffRes = R.drawable.dir_right_off;
			forwardOnRes = R.drawable.dir_right_on;
        } else if (t.compareTo("small") == 0) {
        	backwardOffRes = R.drawable.dir_left_off_34;
        	backwardOnRes = R.drawable.dir_left_on_34;
			forwardOffRes = R.drawable.dir_right_off_34;
			forwardOnRes = R.drawable.dir_right_on_34;
        } else {
        	backwardOffRes = R.drawable.dir_left_off;
        	backwardOnRes = R.drawable.dir_left_on;
			forwardOffRes = R.drawable.dir_right_off;
			forwardOnRes = R.drawable.dir_right_on;
        }
        // Both buttons start with their off drawables; refreshLocation and the direction setters
        // switch them later.
        dirButtonF.setButtonDrawable(forwardOffRes);
        dirButtonF.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDirectionForward();
			}
			});
        RadioButton dirButtonB = (RadioButton) rootView.findViewById(R.id.RadioButtonBackward);
        dirButtonB.setButtonDrawable(backwardOffRes);
        dirButtonB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDirectionBackward();
				}
			});
		
		// ***FUNCTION VIEW***
        final GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
        if (getActivity() != null) {
	        functionAdapter = new BitmapGridAdapter(getActivity());
	        gridView.setAdapter(functionAdapter);
        }
        
        
        // Tap Each Function
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int  position,
					long id) {
				MainActivity.backPressedOnce = false;
				// Tap Function View
				if ((position >= 0) && (position <= 31)) {
					toggleFunction(position); }
			}	
		});
        
		// Hold for Throttle
        gridView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Handles hold-type functions: a press turns the function on, and a lift or cancel
				// turns it off. Functions whose flag is 0 return false, so the item click listener
				// toggles them instead.
				int action = event.getActionMasked();
				float xVal = event.getX();
				float yVal = event.getY();
				int position = gridView.pointToPosition((int) xVal, (int) yVal);
				
				// Keep tracking a function that is still held.
				if ( pressedFunction > -1 ) {position = pressedFunction;}
				
				if ( (position < 0) || (position > 31) ) return false;
				
				Decoder loco = getCurrentLoco();
				// Returning false here, for a loco without control or a function flagged 0, also
				// leaves pressedFunction unchanged.
				if (!loco.hasControl()) return false;
				if (loco.getFunctionFlag(position) == 0) return false;
				
				// func[3] is the low byte of the position, and that byte goes out as the function
				// number.
				byte[] func = ByteBuffer.allocate(4).putInt(position).array();
				
				// Set on every handled event, moves included, and cleared only on lift or cancel.
				pressedFunction = position;
				
				Bitmap fctBitmap = null;
				if (action == MotionEvent.ACTION_DOWN)
				{
                    // Marks the function on in the model, keeps its byte in heldFunction, sends
                    // the on command and shows the active icon, or the placeholder when no icon is
                    // found.
                    loco.setFunctionState(position,1);
                    
                    // Remembered so restoreLastLocationIfReady can send the release if the touch
                    // never reaches ACTION_UP or ACTION_CANCEL.
                    heldFunction = func[3];
                    
                    if (getActivity() != null) ((MainActivity) getActivity()).connection.sendCommand(
                            getCurrentLoco(), (byte) 12,
                            func[3] , // function
                            (byte) 1); // true
					
					// Function Button GUI
                    if (getActivity() != null ) 
                    	fctBitmap = ((MainActivity) getActivity()).getFctIconBitmap(loco.getIconName(position,  true), false);
					if (fctBitmap != null) {
						functionAdapter.bitmaps[position] = fctBitmap;
					} else functionAdapter.bitmaps[position] = placeholderBitmap;
					functionAdapter.notifyDataSetChanged();
				}
				else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				{
                    // Lift or cancel clears both trackers, so restoreLastLocationIfReady will not
                    // send a second release later.
                    loco.setFunctionState(position,0);
                    
                    // Reset Throttle
                    heldFunction = -1;
                    pressedFunction = -1;
                    
                    // <Function Ident> <To Turn Off>
					if (getActivity() != null ) ((MainActivity) getActivity()).connection.sendCommand(
									getCurrentLoco(), (byte) 12,
									func[3] , (byte) 0);
					
					// For Function Button
                    if (getActivity() != null ) 
                    	fctBitmap = ((MainActivity) getActivity()).getFctIconBitmap(loco.getIconName(position, false), false);
					if (fctBitmap != null) {
						functionAdapter.bitmaps[position] = fctBitmap;
					} else functionAdapter.bitmaps[position] = placeholderBitmap;
					functionAdapter.notifyDataSetChanged();
				}
				
                if ( getActivity() != null ) ((MainActivity) getActivity()).showNoConnectionToast();
                
                // Consuming the event keeps the grid from also reporting an item click for
                // hold-type functions.
                return true;

			}
        });

		// Instantiate the Control Bar
		((ToggleButton) rootView.findViewById(R.id.ToggleButtonStop)).setOnClickListener(stopButtonListener);
		
		((Button) rootView.findViewById(R.id.ButtonSelectLoc)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ( getActivity() == null ) return;
				((MainActivity) getActivity()).selectLocomotive(1);
			}
		});
		
		// Hardware throttle (MC2) input
		if (MainActivity.mc2Mode) {
			// The hardware throttle listener is attached only in MC2 mode.
			this.setListener(new ThrottleListener() {

				@Override
				public void onThrottleStarted() {
					// Starting the throttle flips the direction: a loco going backward (2) turns
					// forward, and any other value turns it backward. Both setters also zero the
					// speed.
					if ( getCurrentLoco().hasControl() ) {
						if ( getCurrentLoco().getDirection() == 2 ) {
							setDirectionForward();
						} else { setDirectionBackward(); }
					}
				}

				@Override
				public void onThrottleChanged(int position) {

					// Only do this if pro status is enabled.
					if ( MainActivity.proVersion ) {
						dragging = true;
						ignoreSpeedEcho = true;
						
						// Value is from 0-250
						int properScale = position * 4;
						if ( properScale > 1000 ) properScale = 1000;
						else if ( properScale < 20 ) properScale = 0; 
						
						// Move the speed bar
						setSpeedProgress(properScale);
						
						// fromUser is false, but ignoreSpeedEcho was just set, so sendSpeed still
						// sends.
						sendSpeed(properScale, false);
						
						// Set the timer.
						if (resetTimer != null) {
							resetTimer.cancel();
							resetTimer.purge();
							resetTimer = null;
						}
						resetTimer = new Timer();
						
						// Create task
						TimerTask task = new TimerTask() {
							
							@Override
							public void run() {
								// Runs on the Timer's own thread, not on the UI thread.
								ignoreSpeedEcho = false;
								dragging = false;
							}
						};
						
						// Schedule the time delay!
						resetTimer.schedule(task, 500);
						
					} else {
						if ( getActivity() != null ) ((MainActivity) getActivity()).showProVersionDialog();
					}
				}

				@Override
				public void onThrottleStopped() { }
			});
		}
	
		setControlsEnabled(false);
		
    }	
    
    /**
     * Sends the release for a hold-type function still recorded in heldFunction, then forgets it.
     * It does nothing without an activity, a connection or a loco.
     */
    public void restoreLastLocationIfReady() {
    	if ( getActivity() == null ) return;
    	if ( ((MainActivity) getActivity()).connection == null ) return;
    	if ( getCurrentLoco() == null ) return;
    	if (heldFunction != -1) {
			((MainActivity) getActivity()).connection.sendCommand(
					getCurrentLoco(), (byte) 12,
					heldFunction, (byte) 0);
			heldFunction = -1;
    	}
    }
    
    /**
     * Matches either the name decoded from the loco's data bytes or any traction string that
     * contains locName; it returns false when no loco is selected.
     */
    public boolean matchesLoco(String locName) {
    	if (currentLoco != null) {
    		if ( ScreenUtils.bytesToString(currentLoco.getData()).compareTo(locName) == 0 ) 
    			return true;
    		else if ( currentLoco.getTraction().contains(locName) )
    			return true;
    	}
    	return false;
    }
    
    /**
     * Enables or disables the bar and the direction buttons. The function grid stays enabled and
     * is only scrolled back to its first cell.
     */
    public void setControlsEnabled(boolean enabled) {
		if (rootView == null) return;
		if (getActivity() == null) return;
		View dirButtonB = rootView.findViewById(R.id.RadioButtonBackward);
        View dirButtonF = rootView.findViewById(R.id.RadioButtonForward);
        if (horizontalSeekBar != null) horizontalSeekBar.setEnabled(enabled);
        if (verticalSeekBar != null) verticalSeekBar.setEnabled(enabled);
        dirButtonB.setEnabled(enabled);
        dirButtonF.setEnabled(enabled);
        final GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
        if (gridView != null) gridView.smoothScrollToPosition(0);
        return;
		
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // onActivityCreated reads rootView, so this inflation has to come first.
       rootView = inflater.inflate(R.layout.mainscreen_left, container, false);
       setHasOptionsMenu(true);       
       return rootView;
    }
    
    /**
     * Looks up currentLocName in the shared map. Otherwise it returns a new placeholder Decoder,
     * and changes made to it are not kept, because each call builds a new one.
     */
    public Decoder getCurrentLoco() {
    	if (getActivity() != null) {
	    	HashMap<String, Decoder> locosById = MainActivity.locosById;
	        if (locosById.containsKey(currentLocName) ) {
	        	return locosById.get(currentLocName);
	        }
    	}
        // If all else fails, make a null loco.
        return new Decoder(new byte[] {0, 0, 0, 0}, "", "");
    }
    
    /**
     * Sends speed information to connection and updates gui.
     * @param speed
     * @param fromUser
     */
    private void sendSpeed(int speed, boolean fromUser) {

		// Sends only for user moves, step-button moves (speedChanging) or hardware throttle moves
		// (ignoreSpeedEcho). Unlike the vertical bar's listener, it does not check dragging.
		if ((fromUser || speedChanging || ignoreSpeedEcho )) {
			// If we're tryin to run the loco
			if (getCurrentLoco().hasControl()) {
				// Update internal representation
				getCurrentLoco().setSpeed(speed);
			}
			
			byte[] speed_bytes = ByteBuffer.allocate(4).putInt(speed)
					.array();
			
			if ((getActivity() != null)) ((MainActivity) getActivity()).connection.sendCommand(
				getCurrentLoco(),
				(byte) 8,
				speed_bytes[2] & 0xFF, // MSB
				speed_bytes[3] & 0xFF);
			// Notice if no connection. May not work.
			if ((getActivity() != null)) ((MainActivity) getActivity()).showNoConnectionToast();
		}
		// Update progress text
		// Modify with real velocity if the value is converted
		float ratio;
		if (getCurrentLoco().hasControl()) {
			// Same label formula as the vertical bar: progress 1000 with a maximum of 120 shows
			// 120.
			ratio = (float) (speed * 100 / 1000) 
						* getCurrentLoco().getMaxSpeed() / 100.0F;
		} else ratio = speed * 100 / 1000;
		speedTextView.setText(String.format("%.0f", ratio)
				+ "\nkm/h");
    }
    
    /**
     * Simplifies an often-used method of setting the seekbar position.
     * @param speed Specifies the speed to give to seekbar.
     */
    private void setSpeedProgress(int speed) {
    	// The horizontal bar wins when both bars are set; with neither set, the call does nothing.
    	if (horizontalSeekBar != null) {
			horizontalSeekBar.setProgress(speed);
		} else if (verticalSeekBar != null) {
			verticalSeekBar.setProgressAndThumb(speed);
		}
    }
    
    /**
     * Sets speed bar to the proper speed value.
     * @param speedValue Representation of the speed step.
     */
    private void applySpeedStep(int speedValue) {
		// The bar position is mirrored to the hardware throttle only in MC2 mode, with pro status
		// and with throttle updates on.
		if (MainActivity.mc2Mode && MainActivity.proVersion && throttleUpdates) {
    		// Throttle reporting.
    		int speed = speedFilter.filter((int) Math.round(speedValue / 4.0));
			if (speed > 250) speed = 250;
			setThrottle(speed);	// Still on, so set output
		}
	}
    
    /**
     * Retrieves speed from respective bar.
     * @return int Speed Value
     */
    private int getSpeedProgress() {
    	if (horizontalSeekBar != null) {
    		return horizontalSeekBar.getProgress();
    	}
    	if (verticalSeekBar != null) {
    		return verticalSeekBar.getProgress();
    	}
    	return 0;
    }
    
    /** Opens up loco stored in app's preferences. */
    void restoreLastLocation() {    	
    	// Reads the saved name and uid; a name that is not in the map simply fails the lookup in
    	// selectLocation.
    	if ( getActivity() == null ) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());        
        String lastUsedLocName = prefs.getString("lastUsedLocName","");
        String lastUsedLocUid = prefs.getString("lastUsedLocUid", "");
        selectLocation(lastUsedLocUid, lastUsedLocName);
    }
    
    /**
     * Selects the loco with the given name and ident and sends it out.
     * @param name Name tag of locomotive
     * @param dccId ID of locomotive being selected.
     */
    boolean selectLocation(final String dccId, String name) {
		// Returns true only when name is a key of locosById; dccId is stored in the preferences
		// but not used for the lookup.
		if (rootView == null) return false;
		if (getActivity() == null) return false;
		HashMap<String, Decoder> locosById = MainActivity.locosById;
		// if we found the locID
		if (locosById.containsKey(name)) {
			currentLocName = name;
			
			// Set title bar
			((TextView) rootView.findViewById(R.id.CurrentLocName))
					.setText(currentLocName);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// save the name.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("lastUsedLocName", name);
            edit.putString("lastUsedLocUid", dccId);
            
            List<String> saveableLocos = MainActivity.lastUsedLocNames;
            
            // The list is joined with semicolons and written only when it is not empty, so an
            // empty list leaves the earlier stored value in place.
            if (!saveableLocos.isEmpty())
            	edit.putString("lastUsedLocNameList", TextUtils.join(";", saveableLocos));
            // commit writes synchronously, before the loco is loaded.
            edit.commit();
			
			// get loco data and adjust screen to it
			final Decoder loco = locosById.get(name);
			currentLoco = loco;
			final MainActivity activity = (MainActivity) getActivity();
			
			// Look for image and adjust bitmap here.
			Thread fetchImages = new Thread(new Runnable() {
				
				@Override
				public void run() {
					locBitmap = activity.getIconBitmap(
							loco.getImageName() + ".png", false);
					Message msg = new Message();
					msg.what = 6402;
					uiHandler.sendMessage(msg);
				}
			});
			fetchImages.start();			
			
			// Fill the GUI elements with loco data
			refreshLocation(currentLocName);
			
			// Pull decoder data if it is still missing
			boolean pullLoco = (loco.getTraction().length() <= 0);
			((MainActivity) getActivity()).connection.sendFullUpdate(
							loco, pullLoco);
			
			setControlsEnabled(true);
			
			return true;
		}
		return false;
    }
    
    
    /**
     * Refreshes UI for using lastUsedLoco
     * @param name Loco being revived.
     */
    public void refreshLocation(String name) {
    	// Redraws only when name is in the map and currentLocName equals the selected loco's
    	// label; any other call returns without change.
    	if (rootView == null) return;
    	if ( getActivity() == null ) return;
		HashMap<String, Decoder> locosById = MainActivity.locosById;
        if (!locosById.containsKey(name)) return;
        if (currentLoco == null) return;
        
		if (currentLocName.compareTo(currentLoco.getLabel()) == 0) {

			
			// ************************* Update Speed Bar *************************
			if ( !dragging ) setSpeedProgress(currentLoco.getSpeed());
			if (!ignoreSpeedEcho) applySpeedStep(currentLoco.getSpeed());
            
			// ***** Refresh Direction Buttons *****
			final RadioButton dirButtonB = (RadioButton) rootView
					.findViewById(R.id.RadioButtonBackward);
			final RadioButton dirButtonF = (RadioButton) rootView
					.findViewById(R.id.RadioButtonForward);

			// Direction 2 is shown as backward, and any other value as forward.
			if (currentLoco.getDirection() == 2) {
				dirButtonB.setChecked(true);
				dirButtonF.setButtonDrawable(forwardOffRes);
				dirButtonB.setButtonDrawable(backwardOnRes);
			} else {
				dirButtonF.setChecked(true);
				dirButtonB.setButtonDrawable(backwardOffRes);
				dirButtonF.setButtonDrawable(forwardOnRes);
			}

			// Update Title bar with current Locomotive Name
			((TextView) rootView.findViewById(R.id.CurrentLocName))
					.setText(currentLoco.getLabel());
			
			// Create Thread for function icon loading
			final Decoder snapshot = currentLoco;
			Thread myThread = new Thread(new Runnable() {
				public void run() {
					
					// **** Populate The FunctionGrid View **** 
					for (int i = 0; i < 32; i++) {
						Bitmap currentImage = null;
						if (getActivity() != null) 
							currentImage = ((MainActivity) getActivity()).
								getFctIconBitmap(snapshot.getIconName(i, snapshot.isFunctionOn(i)), 
									false);
						if (currentImage != null) 
								functionAdapter.bitmaps[i] = currentImage;
						else
							functionAdapter.bitmaps[i] = placeholderBitmap;
					}

					Message msg = new Message();
					msg.what = 6401;
                    uiHandler.sendMessage(msg);
                    
				}					
			});
			myThread.start();
        }
        return;
    }
    
    /**
     * Affects only the horizontal bar; GONE also frees the space it takes in the layout.
     */
    public void setGaugeVisible(boolean visible) {
    	if (horizontalSeekBar != null) {
    		if (visible) {
    			horizontalSeekBar.setVisibility(View.VISIBLE);
    		} else {
    			horizontalSeekBar.setVisibility(View.GONE);
    		}
    	}
    }
    
    /**
     * Only the vertical bar is told about the new step. The horizontal bar's touch listener reads
     * these fields on each touch, so the change applies there at once.
     */
    public void configureStepwise(boolean stepwise, int stepSize) {
    	this.stepwise = stepwise;
    	this.stepSize = stepSize;
    	if (verticalSeekBar != null) {
    		verticalSeekBar.setStepwise(stepwise, stepSize);
    	}
    	return;
    }
    
    @Override
	public void onStart() {
		// Sets currentLoco to the map entry for currentLocName, or to a placeholder Decoder when
		// the name is unknown.
		super.onStart();
		// Sync up locs
		if (getCurrentLoco() != null) currentLoco = getCurrentLoco();
	}
    
    
    /**
     * Normal handler that keeps track of Messages to render here.
     */
    private Handler uiHandler = new Handler() {
    	// Runs on the looper this Handler was created with, and the background threads hand their
    	// results over through it. 6401 redraws the grid, 6402 shows locBitmap, and 6403 shows
    	// nextLocBitmap in both image views, each falling back to the keinbild drawable. Every
    	// message, unknown codes included, ends by reloading the navigation drawer items.
    	public void handleMessage(Message message) {

            ImageView locImage = (ImageView) rootView.findViewById(R.id.LocImageView);
            switch (message.what) {
                case 6401:
                    functionAdapter.notifyDataSetChanged();
                    break;
                case 6402:
                	if (locBitmap != null) {
                    	if (locImage != null) locImage.setImageBitmap(locBitmap);
                    } else {
                    	if (locImage != null) locImage.setImageResource(R.drawable.keinbild);
                    }
                    break;
                case 6403:
                	if (locImageView != null) {
                        if (nextLocBitmap != null) {
                        	if (locImageView != null) locImageView.setImageBitmap(nextLocBitmap);
                        } else {
                        	if (locImageView != null) locImageView.setImageResource(R.drawable.keinbild);
                        }
                	}
                    if (nextLocBitmap != null) {
                    	if (locImage != null) locImage.setImageBitmap(nextLocBitmap);
                    } else {
                    	if (locImage != null) locImage.setImageResource(R.drawable.keinbild);
                    }
                    
            }
            super.handleMessage(message);
            
            if ( getActivity() != null ) ((MainActivity) getActivity()).navDrawer.reloadItems();
    	}
    };
    
    /** Press the speed button (lots to do). */
    void handleSpeedButtonPress() {
    	// At rest (bar at 0 and no drag) a press reverses a controlled loco: backward becomes
    	// forward with one buzz, anything else becomes backward with two buzzes 300 ms apart. When
    	// the loco is moving, the press lowers the speed by one step instead.
    	if ( getActivity() == null ) return;
		Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    	if (!dragging && getSpeedProgress() == 0) {
			if (getCurrentLoco().hasControl()) {
				// if backward, switch to forward
				if (getCurrentLoco().getDirection() == 2) {
					setDirectionForward();
					vibrator.vibrate(100);
				} else {
					setDirectionBackward();
					vibrator.vibrate(100);
					// wait and vibrate again
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							vibrator.vibrate(100);
						}
					}, 300);
				}
			}
    	}
		else {
			// Both flags are set first, so the bar's change listener sends this programmatic
			// change.
			dragging = true;		// mark user response
			speedChanging = true;	// mark our own response
			// volumeStepPercent is a percent of the 0-1000 bar. A value of 5 gives a step of 50,
			// so a speed of 30 drops to -20, is clamped to 0, and the 500 ms vibration marks the
			// stop.
			int step = (getActivity() != null ? 
					((MainActivity)getActivity()).volumeStepPercent*10 : 1);
			int oldSpeed = getSpeedProgress();
			int newSpeed = oldSpeed - step;
			if (newSpeed < 0) newSpeed = 0;

			setSpeedProgress(newSpeed);
			applySpeedStep(newSpeed);
			
			// Vibrate generic if speed set to 0
			if (newSpeed == 0) vibrator.vibrate(500);
	    }
    }
    
    /** Increase speed step, respective to resolution. */
    void increaseSpeedStep() {
		// Raises the bar by volumeStepPercent times 10, capped at 1000: with 5 percent, 980
		// becomes 1030 and is capped to 1000. Without an activity the step is 0 and only the flags
		// change.
		dragging = true;		// mark user response
		speedChanging = true;	// mark our own response
		int step = (getActivity() != null ? 
				((MainActivity)getActivity()).volumeStepPercent*10 : 0); 
		int oldSpeed = getSpeedProgress();
		int newSpeed = oldSpeed + step;
		if (newSpeed > 1000) newSpeed = 1000;
		setSpeedProgress(newSpeed);
		applySpeedStep(newSpeed);
    }
    
    /**
     * Sets the speed of the current loco to 0 and sends it.
     */
    public void resetSpeed() {

    	// Zeros the bar, the throttle and the model, then sends a zero speed directly, since the
    	// bar change alone reports fromUser false.
    	setSpeedProgress(0);
    	applySpeedStep(0);
		if (currentLoco != null) currentLoco.setSpeed(0);
		if (getActivity() != null) ((MainActivity) getActivity()).connection.sendCommand(
							getCurrentLoco(), (byte) 8,
							(byte) 0, (byte) 0);
	}
    
    /**
     * Change direction of locomotive to backwards, and stops for safety.
     */
    public void setDirectionBackward() {
		// set direction to "backward" on connection, update GUI
    	if ( rootView == null ) return;
    	// With haltOnDirection a halt goes out first. The bar is then zeroed and the new direction
    	// sent only when the loco has control, while the drawables change either way.
    	if ( getActivity() == null ) return;

		// stop before we change direction
        if (MainActivity.haltOnDirection) {
                ((MainActivity)getActivity()).connection.sendCommand(
                        getCurrentLoco(), (byte) 0,
                        (byte)3 , // halt loco
                        (byte) -1);
        }
        setSpeedProgress(0);
        applySpeedStep(0);
        // Set the loco to be going in the backward direction
		if (getCurrentLoco().hasControl()) {
			final Decoder loco = getCurrentLoco();
			// refreshLocation and handleSpeedButtonPress read the value 2 as backward.
			loco.setDirection(2);
			((MainActivity)getActivity()).connection.sendCommand(
						loco, (byte) 10,
						(byte)2 , (byte) -1);
		}
		
        RadioButton dirButtonF = (RadioButton) rootView.findViewById(R.id.RadioButtonForward);
        RadioButton dirButtonB = (RadioButton) rootView.findViewById(R.id.RadioButtonBackward);
        
        dirButtonB.setButtonDrawable(backwardOnRes);
        dirButtonF.setButtonDrawable(forwardOffRes);
    }
    
    /** Restores the last loco and its speed upon resume. */
    @Override
    public void onResume() {
    	super.onResume();
    	restoreLastLocation();
		if (currentLoco != null)  {
    	setSpeedProgress(currentLoco.getSpeed());
    	applySpeedStep(currentLoco.getSpeed());}
    }
    
    /** Change direction to forwards. */
    public void setDirectionForward() {
    	// Mirror of setDirectionBackward, using direction 1 and the forward drawables.
    	if ( rootView == null ) return;
    	if ( getActivity() == null ) return;
		if (MainActivity.haltOnDirection) {
                // -> forward
                ((MainActivity)getActivity()).connection.sendCommand(
                        getCurrentLoco(), (byte) 0,
                        (byte)3 , // halt loco
                        (byte) -1);
        }
		// Basically resets the values.
        setSpeedProgress(0);
        applySpeedStep(0);
        
		if (getCurrentLoco().hasControl()) {
			final Decoder loco = getCurrentLoco();
			loco.setDirection(1);
			((MainActivity)getActivity()).connection.sendCommand(
				loco, (byte) 10,
				(byte)1 , (byte) -1);
		}
		RadioButton dirButtonF = (RadioButton) rootView.findViewById(R.id.RadioButtonForward);
        RadioButton dirButtonB = (RadioButton) rootView.findViewById(R.id.RadioButtonBackward);
        dirButtonF.setButtonDrawable(forwardOnRes);
        dirButtonB.setButtonDrawable(backwardOffRes);
    }

    /**
     * Toggles function on and off.
     * @param position Function position to be toggled.
     */
    protected void toggleFunction(int position) {		

		// toggle the function and update GUI
		Decoder loco = getCurrentLoco();
		// Handles only toggle-type functions (flag 0) on a controlled loco; hold-type functions go
		// through the grid's touch listener.
		if (loco.hasControl() && loco.getFunctionFlag(position) == 0) {
                
			// Don't allow loco-dependent if we don't know the
			// max n.o functions
			if ((position < 32)
                                && ( (loco.getFunctionValue(position) < 1) || (loco.getFunctionValue(position) > 112)) ) return;
			
			byte[] func = ByteBuffer.allocate(4)
                        	.putInt(position)
                        	.array();
					
			// XOR with 1 flips the current state: on gives 0 and off gives 1.
			int onOff = (loco.isFunctionOn(position) ? 1 : 0) ^ 1;
					
			loco.setFunctionState(position,onOff);
					
			// Function Button GUI
			Bitmap fctBitmap = null;
            if (getActivity() != null) {
            	fctBitmap = ((MainActivity) getActivity()).getFctIconBitmap(
            						loco.getIconName(position, loco.isFunctionOn(position)), false);
            }
			if (fctBitmap != null)
                        functionAdapter.bitmaps[position] = fctBitmap;
            else
                        functionAdapter.bitmaps[position] = placeholderBitmap;
                    functionAdapter.notifyDataSetChanged();
                    
			if (getActivity() != null) ((MainActivity) getActivity()).connection.sendCommand(
								getCurrentLoco(), (byte) 12, 
                                        func[3] , // function
                                        (byte) onOff);
					
			// after n sec.s switch function off again
			if (loco.isFunctionOn(position)) {
                    if (loco.getFunctionDuration(position) > 0) {
						
						int delayInMSec = loco.getFunctionDuration(position)*1000;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								loco.setFunctionState(position,0);
								if (getActivity() != null) ((MainActivity)getActivity()).connection.sendCommand(
                                        loco, (byte) 12, 
                                        func[3] , // function
                                        (byte) 0);
							}
						}, delayInMSec);
					}
			}
        }
        // If they push and there's no connection, notice.
        if (getActivity() != null) ((MainActivity) getActivity()).showNoConnectionToast();
    }

    /**
     * Setters for state reported from outside; each writes only into currentLoco, does nothing
     * while no loco is selected, and leaves redrawing to refreshLocation.
     */
    public void setLocoDirection(int id) {
    	if (currentLoco != null) currentLoco.setDirection(id);
    }
    
    public void setLocoFunction(int pos, int onOff) {
    	if (currentLoco != null) currentLoco.setFunctionState(pos, onOff);
    }
    
    public void setLocoSpeed(int speed) {
    	if (currentLoco != null) currentLoco.setSpeed(speed);
    }
    
    /**
     * Clearing dragging also clears speedChanging and ignoreSpeedEcho; setting it changes nothing
     * else.
     */
    public void setDragging(boolean active) {
    	dragging = active;
    	if (!active) { speedChanging = false; ignoreSpeedEcho = false; } 
    }
    
    /**
     * Switches whether applySpeedStep mirrors bar moves to the hardware throttle.
     */
    public void setThrottleUpdates(boolean enabled) {
    	throttleUpdates = enabled;
    }
    
    public String getCurrentLocName() {
    	return currentLocName;
    }
    
    public boolean isDragging() {
    	return dragging;
    }
    
    
}
