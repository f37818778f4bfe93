/*
 * Drives one locomotive decoder through a speed bar, forward and backward switches, a stop toggle
 * and a grid of function cells at positions 0 to 31. User actions update the Decoder held in
 * MainActivity.locosById and send commands over the activity's connection. The selected decoder is
 * found through the static currentDecoderName, which selectLocation sets and stores in preferences
 * and restoreLastLocation reads back on resume. onCreateView must run before onActivityCreated,
 * which looks up the views in rootView, picks the seek bar type from the layout and wires every
 * listener. Icons are loaded on worker threads and handed to uiHandler by message code, so grid
 * and image updates happen on the handler's thread.
 */
package mjw.remotecs2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import androidx.fragment.app.Fragment;

import java.nio.ByteBuffer;

import unnamed.BitmapGridAdapter;
import unnamed.ScreenUtils;

/**
 * Holds the speed bar, the direction switches and the function buttons.
 */
public class SpeedFragment extends Fragment {

	/**
	 * Static, so shared by every instance: true while the user drags a seek bar and for one second
	 * after release. refreshLocation leaves the bar alone while it is set, and the vertical bar
	 * sends speed only while it or sendPending is set.
	 */
	private static boolean isSeekBarTracking = false;
	/**
	 * When true, speed changes not made by the user are still sent; setSeekActive(false) clears
	 * it.
	 */
	private static boolean alwaysSend = false;

	/**
	 * Set by the vertical bar's touch listener in stepwise mode, so the next progress change sends
	 * one speed command even without tracking; cleared once that command is sent.
	 */
	private static boolean sendPending = false;
	/**
	 * Key into MainActivity.locosById for the selected decoder; getCurrentDecoder looks it up
	 * again on each call.
	 */
	public static String currentDecoderName = "";
	
	//Speed Fragment controls
	private HorizontalSeekBar horizontalSeekBar = null;
	/**
	 * After onActivityCreated only one of the two bars is non-null, chosen by the type of the
	 * SeekBarSpeed view; updateSeekBar and setControlsEnabled test both.
	 */
	private VerticalSeekBar verticalSeekBar = null;
	private TextView speedPercentView = null;

	/**
	 * In stepwise mode a tap beside the horizontal thumb moves the speed by stepValue percent
	 * instead of jumping to the tap; stepValue is a percent of the full 0..1000 range.
	 */
	private boolean stepwise = false;
	private int stepValue = 10;
	
	//Function Fragment
	BitmapGridAdapter adapter = null;
	/**
	 * Drawable resource ids for the direction switches, chosen in onActivityCreated from the
	 * forward button's tag.
	 */
	int backwardOnRes = 0;
	int backwardOffRes = 0;
	int forwardOnRes = 0;
	int forwardOffRes = 0;
	/**
	 * Grid position of the push-button cell being held, or -1. It keeps the first pressed cell, so
	 * the release goes to the same function even if the finger moved.
	 */
	int touchedPosition = -1;
	float lastTouchX = 0f;
	float lastTouchY = 0f;
	float lastTouchPressure = 0f;

	TextView label = null;
	ImageView secondaryImageView = null;

	String lastLocName = "";

	View rootView = null;

	Bitmap decoderBitmap = null;
	Bitmap secondaryBitmap = null;

    /**
     * Decoder last selected or cached in onStart; refreshLocation and the setLoco methods work on
     * this object, while the command paths call getCurrentDecoder.
     */
    Decoder currentDecoder;
	/**
	 * Function byte of a held push-button cell, or -1; releaseGridTouch sends an off command for
	 * it.
	 */
	public byte activeCode = -1;

	/**
	 * Scaled default icon used for any function cell whose icon cannot be loaded.
	 */
	private Bitmap placeholderBitmap = null;

	public SpeedFragment(){
		
	}

	/**
	 * Applies a selected speed value on the remote decoder
	 * @param speed speed value to apply on the locomotive decoder, in 10 * %
	 * @param fromUser true if the change was made by the user
	 */
	private void applySpeed(int speed, boolean fromUser) {
		// Only user changes are sent unless alwaysSend is set; the label below is updated in every
		// case.
		if (fromUser || alwaysSend) {
			// The decoder object keeps the value only when it reports control.
			if (getCurrentDecoder().hasControl()) getCurrentDecoder().setSpeed(speed);

			// Big-endian bytes of the int: value[2] and value[3] carry the low 16 bits, so 1000
			// (0x03E8) goes out as 3 and 232.
			byte[] value = ByteBuffer.allocate(4).putInt(speed).array();
			if (getActivity() != null)
				((MainActivity)getActivity()).connection.sendCommand(
						getCurrentDecoder()
						, (byte)8
						, value[2] & 0xFF
								, value[3] & 0xFF
										);  
			if (getActivity() != null)
				((MainActivity)getActivity()).showNoConnectionToast();
		}
		// Converts tenths of a percent to percent with integer division, e.g. 505 becomes 50; with
		// control and a max speed of 200 that becomes 50 * 200 / 100 = 100 km/h. Without control
		// the percent itself is shown.
		float f_speed = speed * 100 / 1000;
		if (getCurrentDecoder().hasControl()){
			f_speed = f_speed * getCurrentDecoder().getMaxSpeed() / 100;
		}
		speedPercentView.setText(String.format("%.0f", f_speed)+"\nkm/h"); //rounded
	}
	
	/**
	 * Moves the bar without sending. A horizontal bar's listener still gets onProgressChanged with
	 * fromUser false, so applySpeed only refreshes the label unless alwaysSend is set.
	 */
	private void updateSeekBar(int value){
		//adjust seekbar visually
		if (horizontalSeekBar != null)
			horizontalSeekBar.setProgress(value); 
		else if (verticalSeekBar != null)
			verticalSeekBar.setProgressAndThumb(value); 
	}

	/**
	 * Steps are shared with selectForward, which uses direction 1 instead of 2: an optional halt
	 * command, the bar set to 0, the direction command only with control, then the switch
	 * drawables swapped.
	 */
	private void selectBackward(){
		if ((rootView == null) || (getActivity() == null)) return;

		// With haltOnDirection, command 0 with bytes 3 and -1 goes out before the direction
		// command.
		if (MainActivity.haltOnDirection)
			((MainActivity)getActivity()).connection.sendCommand(
					getCurrentDecoder()
					, (byte)0
					, (byte)3
					, (byte)-1
					);

		updateSeekBar(0);
		// Direction is stored and sent only when the decoder reports control; the drawables below
		// are swapped either way.
		if (getCurrentDecoder().hasControl()){
			getCurrentDecoder().setDirection(2);
			((MainActivity)getActivity()).connection.sendCommand(
					getCurrentDecoder()
					, (byte)10
					, (byte)2
					, (byte)-1
					);
		}
		//adjust visual state of direction switches
		((RadioButton)rootView.findViewById(R.id.RadioButtonBackward)).setButtonDrawable(backwardOnRes);
		((RadioButton)rootView.findViewById(R.id.RadioButtonForward)).setButtonDrawable(forwardOffRes);

	}
	
	/**
	 * Mirror of selectBackward, with direction 1 and the forward drawable switched on.
	 */
	private void selectForward(){
		if ((rootView == null) || (getActivity() == null)) return;

		if (MainActivity.haltOnDirection)
			((MainActivity)getActivity()).connection.sendCommand(
					getCurrentDecoder()
					, (byte)0
					, (byte)3
					, (byte)-1
					);

		updateSeekBar(0);
		if (getCurrentDecoder().hasControl()){
			getCurrentDecoder().setDirection(1);
			((MainActivity)getActivity()).connection.sendCommand(
					getCurrentDecoder()
					, (byte)10
					, (byte)1
					, (byte)-1
					);
		}
		//adjust visual state of direction switches
		((RadioButton)rootView.findViewById(R.id.RadioButtonForward)).setButtonDrawable(forwardOnRes);
		((RadioButton)rootView.findViewById(R.id.RadioButtonBackward)).setButtonDrawable(backwardOffRes);

	}
	
	/**
	 * Toggles an on/off function cell after a tap: flips the stored state, sends it with command
	 * 12, swaps the cell icon and, for a timed function, schedules the off command.
	 */
	private void toggleFunctionCell(final int position){
		final Decoder decoder = getCurrentDecoder();
		// Only acts when the decoder reports hasControl and the cell's function flag is 0; flagged
		// cells are handled as push buttons by the grid touch listener.
		if (decoder.hasControl() && (decoder.getFunctionFlag(position) == 0)){
			// For positions 0..31 a function value outside 1..112 makes the tap do nothing; this
			// return also skips the no-connection toast below.
			if (
					(position < 32)
					&&
					((decoder.getFunctionValue(position) < 1) || (decoder.getFunctionValue(position) > 112))
					) return;
			// Only value[3], the low byte of position, is sent as the function number; position 5
			// gives 5.
			byte[] value = ByteBuffer.allocate(4).putInt(position).array();
			//toggle the state of the function in the Loco object
			int newState = 1 ^ (decoder.isFunctionOn(position) ? 1 : 0);
			decoder.setFunctionState(position, newState);
			if (getActivity() != null)
				((MainActivity)getActivity()).connection.sendCommand(
						getCurrentDecoder()
						, (byte)12
						, value[3]
								, (byte)newState
										);
			// The icon is looked up for the new state; a null result falls back to
			// placeholderBitmap.
			Bitmap fctBitmap = null;
			if (getActivity() != null)
				fctBitmap = ((MainActivity)getActivity()).getFctIconBitmap(decoder.getIconName(position, decoder.isFunctionOn(position)), false);
			if (fctBitmap != null){
				adapter.bitmaps[position] = fctBitmap;
			} else {
				adapter.bitmaps[position] = placeholderBitmap;
			}
			adapter.notifyDataSetChanged();
			
			//Timeout for momentary function?
			if (decoder.isFunctionOn(position) && (decoder.getFunctionDuration(position) > 0)){
				// A function switched on with a duration of e.g. 3 is switched off 3000 ms later,
				// in the decoder object and on the connection. decoder and value are captured, so
				// the later send goes to this decoder even if another one has been selected since.
				new Handler().postDelayed(new Runnable(){
				    public void run() {
						decoder.setFunctionState(position, 0);
						if (getActivity() != null)
							((MainActivity)getActivity()).connection.sendCommand(
									decoder
									, (byte)12
									, value[3] //get function command from the byte array
											, (byte)0 );
				    }
				}, decoder.getFunctionDuration(position) * 1000); 
			}
		}
		if (getActivity() != null)
			((MainActivity)getActivity()).showNoConnectionToast();
	}

	@Override
	public void onStart() {
		super.onStart();
		// getCurrentDecoder returns a placeholder rather than null, so this caches either the
		// selected decoder or a fresh placeholder.
		if (getCurrentDecoder() != null)
		currentDecoder  = getCurrentDecoder();
	}

	/**
	 * Restores the last used locomotive and its speed
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Reselects the decoder stored in preferences, which also refreshes the screen and sends a
		// full update; the bar then shows the decoder's stored speed.
		restoreLastLocation();
		if (currentDecoder != null){
			updateSeekBar(currentDecoder.getSpeed());
		}
	}

	/**
	 * Releases the latched function button, if any
	 */
	public void releaseGridTouch(){
		// Does nothing without an activity, a connection or a decoder.
		if ((getActivity() == null) || (((MainActivity)getActivity()).connection == null) || (getCurrentDecoder() == null))
			return;
		// Sends off for the held push-button and clears activeCode, so a second call sends
		// nothing.
		if (activeCode != -1){
			//release latched and activated button 
			((MainActivity)getActivity()).connection.sendCommand(
					getCurrentDecoder()
					, (byte)12
					, activeCode
					, (byte)0 );
			activeCode = -1;
		}
	}

	/**
	 * Checks whether the given decoder name matches the current decoder
	 * @param locName name of decoder in question
	 */
	public boolean matchesLoco(String locName) {
		// A match is either the string of the decoder's data equal to locName or a traction that
		// contains locName. An empty locName therefore matches whenever a decoder is set, since
		// every string contains the empty string.
		if (currentDecoder != null){ 
			// Matches either the exact string form of the decoder data or any substring of its
			// traction.
			if (ScreenUtils.bytesToString(currentDecoder.getData()).compareTo(locName) == 0)
				return true;
			if (currentDecoder.getTraction().contains(locName))
				return true;
		}
        return false;
	}

	public void setControlsEnabled(boolean enabled)
	{
		// Needs the views from onCreateView and an activity; otherwise nothing changes.
		if ((rootView == null) || (getActivity() == null)) return;

		RadioButton backward = (RadioButton)rootView.findViewById(R.id.RadioButtonBackward);
		RadioButton forward = (RadioButton)rootView.findViewById(R.id.RadioButtonForward);

		if (horizontalSeekBar != null){
			horizontalSeekBar.setEnabled(enabled);
		}
		if (verticalSeekBar != null){
			verticalSeekBar.setEnabled(enabled);
		}

		backward.setEnabled(enabled);
		forward.setEnabled(enabled);

		// Enabling or disabling also scrolls the function grid back to the first cell.
		GridView gridView = (GridView)rootView.findViewById(R.id.gridview);
		if (gridView != null) gridView.smoothScrollToPosition(0);
	}
	
	/**
	 * Get the currently active locomotive from MainActivity's locomotive list
	 * @return the choosen locomotive
	 */
	public Decoder getCurrentDecoder() {
		// Falls back to a new placeholder Decoder instead of null, so callers can call its methods
		// without checks. Each fallback call creates a new object, so state set on it is not kept.
		if ((getActivity() == null) ||
				(!MainActivity.locosById.containsKey(currentDecoderName)))
			return new Decoder(new byte[]{0,0,0,0},"","");
		return MainActivity.locosById.get(currentDecoderName);
	}

	/**
	 * Clearing tracking also clears alwaysSend.
	 */
	public void setSeekActive(boolean onOff){
		isSeekBarTracking = onOff;
		if (!onOff)
			alwaysSend = false;
	}
	/**
	 * Restores the last used locomotive from the preferences
	 */
	void restoreLastLocation(){
		if (getActivity() == null) return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Nothing is selected when the stored name is not a key of locosById, because
		// selectLocation checks it.
		String name = prefs.getString("lastUsedLocName2","");

	    selectLocation(prefs.getString("lastUsedLocUid2",""),name);
	}

	/**
	 * Action after a location is selected.
	 * Stores the last used decoder information in preferences.
	 * @param uid decoder uid
	 * @param name decoder name, key in the locomotive list
	 * @return true if ok, false if aborted
	 */
	boolean selectLocation(String uid, String name) {
		// Rejects the call before changing anything if the views are not built, there is no
		// activity, or the name is unknown.
		if ((rootView == null) || (getActivity() == null) || (!MainActivity.locosById.containsKey(name))){
			return false;
		}

		currentDecoderName = name;

		((TextView)rootView.findViewById(R.id.CurrentLocName)).setText(currentDecoderName);

		//store last used locomotive
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor	editor = prefs.edit();
		editor.putString("lastUsedLocName2", name);
		editor.putString("lastUsedLocUid2", uid);
		// The recent-name list is saved only when non-empty, joined with ';', so names A and B
		// become "A;B".
		if (!MainActivity.lastUsedLocNames.isEmpty()){
			editor.putString("lastUsedLocNameList", TextUtils.join(";", MainActivity.lastUsedLocNames));
		}
		// commit writes synchronously, so the choice is stored before the icon thread and the
		// update below start.
		editor.commit();

		// currentDecoder is set before refreshLocation runs, which redraws only when the decoder's
		// label equals currentDecoderName.
		final Decoder decoder = MainActivity.locosById.get(name);
		currentDecoder = decoder;
		final MainActivity activity = (MainActivity)getActivity();

		(new Thread(new Runnable() {
			public void run() {
				// Loads the icon off the UI thread; the bitmap is handed over through a field and
				// shown by uiHandler. The activity is taken before, as getActivity() may be null by
				// the time this runs.
				decoderBitmap = activity.getIconBitmap(decoder.getImageName() + ".png", false);
				android.os.Message m = new android.os.Message();
				m.what = CODE_NEW_LOCO_ICON;
				uiHandler.sendMessage(m);
			}
		})).start();

		// refresh the screen
		refreshLocation(currentDecoderName);

		// An empty traction makes the connection initialise control for the decoder.
		boolean initControl = decoder.getTraction().length() <= 0;
		((MainActivity)getActivity()).connection.sendFullUpdate(decoder, initControl);
		// Controls start disabled in onActivityCreated and are enabled only once a locomotive is selected.
		setControlsEnabled(true);

		return true;
	}

	/**
	 * Message codes for the UI handler.
	 */
	private static final int CODE_NEW_LOCO_ICON = 6402;
	/**
	 * Distinct what codes, matched in uiHandler's switch.
	 */
	private static final int CODE_NEW_LOCO_FUNCTIONS = 6401;
	private static final int CODE_NEW_SECONDARY_LOCO_ICON = 6403;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registers this fragment with the activity as its leftControlFragment.
		if (getActivity() != null)
			((MainActivity)getActivity()).leftControlFragment = this;

		// Step settings are copied from MainActivity at creation; later changes go through
		// configureStepwise.
		stepwise = MainActivity.useStepButtons;
		stepValue = MainActivity.stepPercent;
		//initialize the placeholder bitmap
		BitmapDrawable bitmapDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.f_default);
		// 48 dp in pixels, e.g. 96 px at a density of 2.0; the placeholder icon is scaled to that
		// square.
		int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		placeholderBitmap = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), width, height, false);  

			//SpeedBar setup
			if (rootView.findViewById(R.id.textViewSpeedInPercent) != null){
				// The label starts at 0 km/h until a speed arrives.
				speedPercentView = (TextView)rootView.findViewById(R.id.textViewSpeedInPercent);
				speedPercentView.setText("0"+"\nkm/h");
			}

			horizontalSeekBar = null;
			verticalSeekBar = null;
			// The layout decides the bar type. A vertical bar handles steps itself through
			// setStepwise; a horizontal one handles them through the touch listener below.
			if (rootView.findViewById(R.id.SeekBarSpeed) instanceof VerticalSeekBar){
				verticalSeekBar = (VerticalSeekBar)rootView.findViewById(R.id.SeekBarSpeed);
				verticalSeekBar.setStepwise(stepwise, stepValue);
					//track touch events for stepwise adjustment, also once configureStepwise turns it on
					verticalSeekBar.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View arg0, MotionEvent ev){
							// Reads stepwise at event time, so configureStepwise takes effect
							// without new listeners; returning false lets the bar process the
							// touch.
							if (stepwise){
								sendPending = true;
							}
							return false;
						}
					});


				verticalSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
						if (isFromUser || alwaysSend) {
							if (getCurrentDecoder().hasControl()) getCurrentDecoder().setSpeed(progress);

							if (getActivity() != null){
								byte[] value = ByteBuffer.allocate(4).putInt(progress).array();
								// Sends only during a drag, or once for a pending stepwise touch,
								// which is consumed here.
								if (isSeekBarTracking | sendPending){
									sendPending = false;
									((MainActivity)getActivity()).connection.sendCommand(
											getCurrentDecoder()
											, (byte)8
											, value[2] & 0xFF
													, value[3] & 0xFF
											);
									((MainActivity)getActivity()).showNoConnectionToast();
								}
							}
						}

						// Same integer conversion as applySpeed, e.g. 250 gives 25 percent.
						float f_speed = progress * 100 / 1000;
						if (getCurrentDecoder().hasControl()){
							f_speed = f_speed * getCurrentDecoder().getMaxSpeed() / 100;
						}
						speedPercentView.setText(String.format("%.0f", f_speed)+"\nkm/h"); //rounded
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Notification from android that the user has started an interaction with the SeekBar. 
						isSeekBarTracking = true;
					}

					// Tracking stays true for one second after release, so a refresh arriving
					// right then does not move the bar back.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Notification from android that the user has stopped interacting with the SeekBar.
						new Handler().postDelayed(new Runnable(){
							public void run() {
								isSeekBarTracking = false;
							}
						}
						, 1000); 

					}
				});
				
			} else if (rootView.findViewById(R.id.SeekBarSpeed) instanceof SeekBar){
				//SpeedBar setup
				horizontalSeekBar = (HorizontalSeekBar)rootView.findViewById(R.id.SeekBarSpeed);
					//track touch events for stepwise adjustment
					horizontalSeekBar.setOnTouchListener(new View.OnTouchListener(){

						// Per-gesture state: dragging means the touch began off the thumb and will
						// become one step; fromRight says which side it began on.
						private boolean dragging = false;
						private boolean fromRight = false;
						
						@Override
						public boolean onTouch(View arg0, MotionEvent ev) {
							// Without stepwise the bar handles every touch itself.
							if (!stepwise) return false;
							if (ev.getAction() == MotionEvent.ACTION_MOVE){
								// Moves are swallowed during a step gesture, so the thumb does not
								// follow the finger.
								return dragging;
							} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
								Rect r = horizontalSeekBar.getThumbDrawable().getBounds();
								// A press on the thumb is left to the bar for normal dragging.
								if ((ev.getX() >= r.left) && (ev.getX() <= r.right)){
									dragging = false;
									return dragging;
								}
								fromRight = (ev.getX() > r.right);
								dragging = true;
								return dragging;
							} else if (ev.getAction() == MotionEvent.ACTION_UP) {
								// On release the step is applied: stepValue percent in progress
								// units, so 10 percent gives 10 * 1000 / 100 = 100, and a tap
								// right of the thumb at 300 sets 400.
								if (dragging){
									// convert percents to speed value
									int speed = stepValue * 1000 / 100;
									if (fromRight){
										horizontalSeekBar.setProgress(horizontalSeekBar.getProgress() + speed);
									} else {
										horizontalSeekBar.setProgress(horizontalSeekBar.getProgress() - speed);
									}
									// setProgress reports fromUser false, so the step is sent here
									// explicitly as a user change.
									applySpeed(horizontalSeekBar.getProgress(), true);
								}
								return dragging;
							} else
								return false;
						}
					});


				horizontalSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
						// All unit and send rules live in applySpeed.
						applySpeed(progress, isFromUser);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Notification from android that the user has started an interaction with the SeekBar. 
						isSeekBarTracking = true;
					}

					// Same one-second delay as the vertical bar.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Notification from android that the user has stopped interacting with the SeekBar.
						new Handler().postDelayed(new Runnable(){
							public void run() {
								isSeekBarTracking = false;
							}
						}
						, 1000); 
					}
				});
			}
			
			((ImageView)rootView.findViewById(R.id.LocImageView)).setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent ev) {
				// Lifting a finger from the locomotive image sets speed 0; returning true consumes
				// every event of the touch.
				if (ev.getActionMasked() == MotionEvent.ACTION_UP){
					resetSpeed();
				}
				return true;
				}
			});
	
		RadioButton forward = (RadioButton)rootView.findViewById(R.id.RadioButtonForward);
		// The forward button's tag selects the drawable set: "small" uses the _34 variants, and no
		// tag or any other tag uses the default ones.
		String aspect = (String)forward.getTag();
		if (aspect == null){
			backwardOnRes = R.drawable.dir_left_on;
			backwardOffRes = R.drawable.dir_left_off;
			forwardOnRes = R.drawable.dir_right_on;
			forwardOffRes = R.drawable.dir_right_off;
		} else if (aspect.compareTo("small") == 0) {
			backwardOnRes = R.drawable.dir_left_on_34;
			backwardOffRes = R.drawable.dir_left_off_34;
			forwardOnRes = R.drawable.dir_right_on_34;
			forwardOffRes = R.drawable.dir_right_off_34;
		} else {
			backwardOnRes = R.drawable.dir_left_on;
			backwardOffRes = R.drawable.dir_left_off;
			forwardOnRes = R.drawable.dir_right_on;
			forwardOffRes = R.drawable.dir_right_off;
		}

		// Both switches start with the off drawable; refreshLocation later shows the real
		// direction.
		forward.setButtonDrawable(forwardOffRes);
		forward.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectForward();
			}
		});
		RadioButton backward = (RadioButton)rootView.findViewById(R.id.RadioButtonBackward);
		backward.setButtonDrawable(backwardOffRes);
		backward.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectBackward();
			}
		});


		//Function Fragment oncreate
		final GridView gridView = (GridView)rootView.findViewById(R.id.gridview);
		// The adapter owns the bitmaps array that the grid listeners and refreshLocation fill by
		// grid position.
		if (getActivity() != null)
			gridView.setAdapter(adapter = new BitmapGridAdapter(getActivity()));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Taps reach here only when the touch listener left the event unconsumed, which
				// includes every unflagged cell; toggleFunctionCell ignores flagged ones.
				MainActivity.backPressedOnce = false;
				// Taps cover positions 0..31, as the touch listener does.
				if ((position >= 0) && (position <= 31))
					toggleFunctionCell(position);
			}
		});
		gridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				final int action = ev.getActionMasked();
				float x = ev.getX();
				float y = ev.getY();
				int position = gridView.pointToPosition((int)x, (int)y);
				// Once a cell is held, later events of the gesture use its position even if the
				// finger moved to another cell or off the grid.
				if (touchedPosition > -1)
					// keep the position of the cell pressed first
					position = touchedPosition;
				// Outside 0..31, without control or on an unflagged cell the event is not
				// consumed, so the grid handles it and a tap becomes an item click.
				if ((position < 0) || (position > 31)){
					return false;
				}
				final Decoder decoder = getCurrentDecoder();
				if (!decoder.hasControl()){
					return false; //no control of the locomotive, no actions
				}
				if ((decoder.getFunctionFlag(position) == 0)){
					return false;
				}				
				// Function number is the low byte of position, as in toggleFunctionCell.
				final byte[] instruction = ByteBuffer.allocate(4).putInt(position).array();
				touchedPosition = position;
				// A press sends state 1 and records activeCode; a release or cancel sends 0 and
				// clears both activeCode and touchedPosition.
				if (action == MotionEvent.ACTION_DOWN) {
					decoder.setFunctionState(position, 1);
					activeCode = instruction[3];
					if (getActivity() != null)
						((MainActivity)getActivity()).connection.sendCommand(
								getCurrentDecoder()
								, (byte)12
								, instruction[3] //get function command from the byte array
										, (byte)1 );
					Bitmap fctBitmap = null;
					if (getActivity() != null)
						fctBitmap = ((MainActivity)getActivity()).getFctIconBitmap(decoder.getIconName(position, true), false);
					if (fctBitmap != null){
						adapter.bitmaps[position] = fctBitmap;
					} else {
						adapter.bitmaps[position] = placeholderBitmap;
					}
					adapter.notifyDataSetChanged();
				} else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)){
					decoder.setFunctionState(position, 0);
					activeCode = -1;
					touchedPosition = -1;
					if (getActivity() != null)
						((MainActivity)getActivity()).connection.sendCommand(
								getCurrentDecoder()
								, (byte)12
								, instruction[3] //get function command from the byte array
										, (byte)0 );
					Bitmap fctBitmap = null;
					if (getActivity() != null)
						fctBitmap = ((MainActivity)getActivity()).getFctIconBitmap(decoder.getIconName(position, false), false);
					if (fctBitmap != null){
						adapter.bitmaps[position] = fctBitmap;
					} else {
						adapter.bitmaps[position] = placeholderBitmap;
					}
					adapter.notifyDataSetChanged();
				}
				// Every consumed event ends here, including moves that send nothing.
				if (getActivity() != null)
					((MainActivity)getActivity()).showNoConnectionToast();
				return true;
			}});


		//stop button
		((ToggleButton)rootView.findViewById(R.id.ToggleButtonStop)).setOnClickListener(stopClickListener);

		(((Button)rootView.findViewById(R.id.ButtonSelectLoc))).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
					if (getActivity() != null)
						((MainActivity)getActivity()).selectLocomotive(2);
			}
		});

		setControlsEnabled(false);
	}




	/**
	 * Sets the stepwise mode and the step value of the speed bar
	 */
	public void configureStepwise(boolean stepwise, int stepValue) {
		// The touch listeners read these fields at event time; the vertical bar also needs the
		// values passed in.
		this.stepwise = stepwise;
		this.stepValue = stepValue;
		if (verticalSeekBar != null){
			verticalSeekBar.setStepwise(stepwise, stepValue);
		}
	}	

	/**
	 * Sends a stop or go command when the stop toggle button is clicked
	 */
	public View.OnClickListener stopClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Resets the activity's back-press flag, as grid taps do.
			MainActivity.backPressedOnce = false;
			if ((rootView == null) || (getActivity() == null))
				return;
			// Without a connection the toggle is unchecked again and nothing is sent.
			if (!MainActivity.connectedToCs2) {
				((ToggleButton)rootView.findViewById(R.id.ToggleButtonStop)).setChecked(false);
				return;
			}
			if (v instanceof ToggleButton){
				ToggleButton button = (ToggleButton)v;
				// Only a view whose tag parses to 1001 is handled; a tag that is not a number
				// makes parseInt throw NumberFormatException.
				if (Integer.parseInt(button.getTag().toString()) == 1001){
					// Checking sends raw command 3 with 0 at once. Unchecking sends 3 with 1 only
					// after the non-cancelable dialog is confirmed, and haltDialogShowing stays
					// true while it is open.
					if (button.isChecked()){
						if (getActivity() != null)
							((MainActivity)getActivity()).connection.sendRaw((byte)3, (byte)0, (byte)-1);
					} else {
						// The dialog is skipped while the activity is finishing.
						if ((getActivity() != null) && (!((MainActivity)getActivity()).isFinishing())){
							//launch dialog
							((MainActivity)getActivity()).haltDialogShowing = true;
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(getString(R.string.text_title_nothalt));
							builder.setIcon(R.drawable.ic_launcher);

							builder.setMessage(getString(R.string.text_nothalt));
							builder.setPositiveButton("OK",
									new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									((MainActivity)getActivity()).connection.sendRaw((byte)3, (byte)1, (byte)-1);
									((MainActivity)getActivity()).haltDialogShowing = false;
								}
							}
									);

							builder.setCancelable(false);
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					}
				}
			}
		}
	};

	/**
	 * Moves the bar to 0, stores speed 0 on currentDecoder and sends command 8 with both speed
	 * bytes 0, whether or not the decoder reports control.
	 */
	public void resetSpeed() {
		updateSeekBar(0);
		if (currentDecoder != null)
			currentDecoder.setSpeed(0);
	if (getActivity() != null)
		((MainActivity)getActivity()).connection.sendCommand(
				getCurrentDecoder()
				, (byte)8
				, (byte)0
				, (byte)0
				);
	}

	public void refreshLocation(final String key) {
		if ((rootView == null) || (getActivity() == null))
			return;

		if (!MainActivity.locosById.containsKey(key))
			return;

		if (currentDecoder == null) {
			// no current locomotive
			return;
		}
		// Redraws only when currentDecoder's label equals currentDecoderName; key is only checked
		// for existence.
		if (currentDecoderName.compareTo(currentDecoder.getLabel()) != 0) return;


		//reset speedbar visually
		if (!isSeekBarTracking)
			updateSeekBar(currentDecoder.getSpeed());

		RadioButton backwardButton = (RadioButton)rootView.findViewById(R.id.RadioButtonBackward);
		RadioButton forwardButton = (RadioButton)rootView.findViewById(R.id.RadioButtonForward);

		// Direction 2 shows backward; any other value shows forward.
		if (currentDecoder.getDirection() == 2){
			backwardButton.setChecked(true);
			forwardButton.setButtonDrawable(forwardOffRes);
			backwardButton.setButtonDrawable(backwardOnRes);
		} else {
			forwardButton.setChecked(true);
			forwardButton.setButtonDrawable(forwardOnRes);
			backwardButton.setButtonDrawable(backwardOffRes);
		}

		((TextView)rootView.findViewById(R.id.CurrentLocName)).setText(currentDecoder.getLabel());

		// Captured for the worker thread, which fills adapter.bitmaps for positions 0..31 with
		// each function's current icon and then posts CODE_NEW_LOCO_FUNCTIONS, so
		// notifyDataSetChanged runs on the handler's thread.
		final Decoder decoder = currentDecoder;

		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i<32; i++){
					Bitmap fctBitmap = null;
					if (getActivity() != null)
						fctBitmap = ((MainActivity)getActivity()).getFctIconBitmap(decoder.getIconName(i, decoder.isFunctionOn(i)), false);

					if (fctBitmap != null){
						adapter.bitmaps[i] = fctBitmap;
					} else {
						adapter.bitmaps[i] = placeholderBitmap;
					}
				}

				android.os.Message m = new android.os.Message();
				m.what = CODE_NEW_LOCO_FUNCTIONS;
				uiHandler.sendMessage(m);
			}
		}
				).start();

	}

	//Handler to receive Bitmaps from queue and refresh the grid
	private Handler uiHandler  = new Handler(){ 
		@Override
		public void handleMessage(Message m) {
			// Each message also reloads the navigation drawer; a missing image view is skipped.
			ImageView locImageView = (ImageView)rootView.findViewById(R.id.LocImageView);
			switch (m.what){
			case CODE_NEW_LOCO_FUNCTIONS :
				adapter.notifyDataSetChanged();
				break;
			// A secondary icon is shown both in secondaryImageView and in the main locomotive
			// image, with the keinbild drawable when the bitmap is null.
			case CODE_NEW_SECONDARY_LOCO_ICON :
				if (secondaryImageView != null){
					if (secondaryBitmap != null){
						secondaryImageView.setImageBitmap(secondaryBitmap);
					} else {
						secondaryImageView.setImageResource(R.drawable.keinbild);
					}
				}
				if (secondaryBitmap != null){
					if (locImageView != null)
						locImageView.setImageBitmap(secondaryBitmap);
				} else {
					if (locImageView != null)
						locImageView.setImageResource(R.drawable.keinbild);
				}
				break;
			case CODE_NEW_LOCO_ICON :
				// decoderBitmap was set by the worker thread in selectLocation before it sent this
				// message.
				if (decoderBitmap != null){
					if (locImageView != null)
						locImageView.setImageBitmap(decoderBitmap);
				} else {
					if (locImageView != null)
						locImageView.setImageResource(R.drawable.keinbild);
				}
				break;
			}
			super.handleMessage(m);

			// refresh the navigation drawer
			if (getActivity() != null){
				((MainActivity)getActivity()).navDrawer.reloadItems();
			}
		}
	};			

	/**
	 * The setLoco methods only change the stored decoder; they neither send nor redraw.
	 */
	public void setLocoDirection(int direction) {
		if (currentDecoder != null)
			currentDecoder.setDirection(direction);
	}

	public void setLocoFunction(int index, int state) {
		if (currentDecoder != null)
			currentDecoder.setFunctionState(index, state);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Sets rootView, which onActivityCreated and the other view methods depend on.
		rootView = inflater.inflate(R.layout.mainscreen_right, container, false);
		// The fragment also takes part in the options menu.
		setHasOptionsMenu(true);
		return rootView;
	}

	public void setLocoSpeed(int speed) {
		if (currentDecoder != null){
			currentDecoder.setSpeed(speed);
		}
	}

	public String getCurrentLocName() {
		return currentDecoderName;
	}

	/**
	 * Reports the shared tracking flag, which stays true for one second after a drag ends.
	 */
	public boolean isSeekActive() {
		return isSeekBarTracking;
	}


}
