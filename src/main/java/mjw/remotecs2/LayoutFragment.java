/*
 * Hosts a zoomable track layout. onCreateView inflates a sync prompt when MainActivity holds no
 * track elements and the layout screen otherwise, and onActivityCreated wires up whichever one is
 * showing. On the layout screen a LayoutView is added to LayLayout, a spinner lists the pages of
 * MainActivity.trackElementPage, and buttons reset the zoom, fit the view to the screen and lock
 * panning. The chosen page, MainActivity's static scale and offsets, and the lock state are stored
 * in the default SharedPreferences under keys ending in an orientation suffix, so portrait and
 * landscape keep separate views. Other code reaches the fragment through
 * MainActivity.layoutFragment to select pages or push s88 states, and each of these reloads the
 * current page.
 */
package mjw.remotecs2;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LayoutFragment extends Fragment {

    /**
     * Set by onCreateView; onActivityCreated falls back to getView() only if it is still null.
     */
    View rootView = null;
    /**
     * Null until onActivityCreated finds spinnerLayouts, so selectPage ignores calls before then
     * and setSelectedPage only records its value.
     */
    Spinner layoutSpinner = null;
    /**
     * Created only on the layout screen and left null while the sync prompt is shown, which is why
     * most callers check it first.
     */
    LayoutView layoutView = null;
    /**
     * A page number, meaning a key of MainActivity.trackElementPage, not a spinner position;
     * pageByIndex converts a position into it.
     */
    int layoutPage = 0; // the current page to be loaded
    /**
     * Holds a spinner position, since it is passed straight to setSelection; onActivityCreated
     * applies it in place of the restored page.
     */
    int pendingSelection = -1; // if not -1, then this drop-down selection is pending and needs to be set
    /**
     * For example, in landscape the scale is stored under lastUsedScaleFactor_land, and with an
     * undefined orientation the bare key is used.
     */
    String orientationSuffix = ""; // suffix of the preference keys for the current orientation

    /**
     * Both maps are filled in the same pass over the trackElementPage keys, so each is the inverse of
     * the other.
     */
    private HashMap pageByIndex = new HashMap(); // spinner drop-down index number to page number
    /**
     * If the key set is walked as 3 then 1, pageByIndex becomes {0:3, 1:1} and indexByPage becomes
     * {3:0, 1:1}. The values are boxed Integers, hence the int casts on every read.
     */
    private HashMap indexByPage = new HashMap(); // page number to drop-down index number

    /**
     * Obtained in onActivityCreated; every save goes through it and commit(), which writes
     * synchronously before returning.
     */
    SharedPreferences.Editor prefEditor = null;


    public LayoutFragment() {
        rootView = null;
    }

    /**
     * Runs from the fit button for pro users. It measures the default display, takes LayLayout's
     * top padding as the margin (10 if that view is missing), lets layoutView fit the content and
     * redraws the current page. The scale and offsets in MainActivity are then saved for this
     * orientation, even when the activity was gone and nothing was fitted.
     */
    private void fitToScreen()
    {
        // called from button press to fit everything to the screen

         if (this.getActivity() != null) {
            Display display = this.getActivity().getWindowManager().getDefaultDisplay();

            Point size = new Point();
            // getSize is used where the device has it; on NoSuchMethodError the older getWidth and
            // getHeight calls fill the same Point.
            try {
                display.getSize(size);
            } catch (java.lang.NoSuchMethodError ignore) { // Older device
                size.x = display.getWidth();
                size.y = display.getHeight();
            }

            int width = size.x;
            int height = size.y;

            int padding = 10;
            View pView = rootView.findViewById(R.id.LayLayout);
            if (pView != null) padding = pView.getPaddingTop();

            layoutView.fitToScreen(width, height, padding);
            // The current page is reloaded only after fitting, so the redraw follows the new fit.
            layoutView.loadItems(layoutPage);

        }

        if (prefEditor != null)
        {
            // The keys carry the orientation suffix, so portrait and landscape remember separate
            // views.
            prefEditor.putFloat("lastUsedScaleFactor" + orientationSuffix, MainActivity.defaultScale);
            prefEditor.putFloat("lastUsedmPosX" + orientationSuffix, MainActivity.offsetX);
            prefEditor.putFloat("lastUsedmPosY" + orientationSuffix, MainActivity.offsetY);
            prefEditor.commit();
        }
    }

    /**
     * Pro path of the 1:1 button. layoutView drops its pan and zoom, the current page is redrawn,
     * and MainActivity's scale and offsets are saved under the same keys fitToScreen uses.
     */
    private void resetZoom()
    {
        // Reset the pan and zoom level.
        layoutView.resetTransform();
        layoutView.loadItems(layoutPage);


        if (prefEditor != null)
        {
            prefEditor.putFloat("lastUsedScaleFactor" + orientationSuffix, MainActivity.defaultScale);
            prefEditor.putFloat("lastUsedmPosX" + orientationSuffix, MainActivity.offsetX);
            prefEditor.putFloat("lastUsedmPosY" + orientationSuffix, MainActivity.offsetY);
            prefEditor.commit();
        }
    }

    public void selectPage(int page)
    {
        // Select a layout page from the drop-down list.
        if (layoutSpinner == null) return;
        // Only this method locks indexByPage, and a page without a spinner entry is ignored.
        // Changing the position lets the spinner's listener load and save that page.
        synchronized (indexByPage) {

            if (indexByPage.containsKey(page))
                layoutSpinner.setSelection((int) indexByPage.get(page));
        }
    }


    /**
     * Unlike selectPage, the argument is used as a spinner position without conversion. If the
     * spinner exists it moves now, and the value is also kept so onActivityCreated applies it when
     * it builds the spinner.
     */
    public void setSelectedPage(int page)
    {
        // Remember which drop-down entry should be selected once the spinner is set up.
        pendingSelection = page;
        if (layoutSpinner != null) layoutSpinner.setSelection(page);
    }

    public void refreshLayout()
    {
        // Reload the items of the current layout page.
        if (layoutView != null) layoutView.loadItems(layoutPage);
    }

    /**
     * id is an s88 address key of MainActivity.s88ElementsByAddress, whose list holds track
     * element ids. Every id found in trackElementsById gets the new state, null entries are
     * skipped, and the page is redrawn once after the loop. An unknown address changes nothing and
     * triggers no redraw.
     */
    public void updateItems(String id, int state)
    {
        // Update the state of every item linked to this id.

        if (MainActivity.s88ElementsByAddress.containsKey(id))
        {
            ArrayList items = MainActivity.s88ElementsByAddress.get(id);
            if (items == null) return;
            // The list is stored untyped, so it is cast here to hold String ids.
            for (String key : (ArrayList<String>) items)
            {
                // For each item that has this s88 address, update the state.
                if (key != null && MainActivity.trackElementsById.containsKey(key)) {
                    TrackPiece item = MainActivity.trackElementsById.get(key);
                    if (item != null) {
                        item.setS88State(state);
                    }
                }
            }

            if (layoutView != null) layoutView.loadItems(layoutPage);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (this.getActivity() == null) return;

        ((MainActivity) getActivity()).layoutFragment = this;
        // Cleared so that page selection calls are ignored until the new spinner is built below.
        layoutSpinner = null;

        orientationSuffix = "";
        // The suffix is chosen once, and every read and write of view state in this fragment uses
        // it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) orientationSuffix = "_land";
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) orientationSuffix = "_port";
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_UNDEFINED) orientationSuffix = "";


        if (getActivity() != null)
        {
            prefEditor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
        }

        // Attempt to restore previous scroll position and image scale.
        boolean isZoomLocked = false;

        SharedPreferences sharedPref = null;
        if (getActivity() != null) sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        if (sharedPref != null)
        {
            // Defaults when nothing is stored are page 0, offsets 0, scale 0.75 and unlocked. The
            // offsets and scale go into MainActivity's static fields, which the save code in this
            // class later reads back.
            layoutPage = sharedPref.getInt("lastLayoutPage" + orientationSuffix, 0);
            MainActivity.offsetX = sharedPref.getFloat("lastUsedmPosX" + orientationSuffix, 0.0f);
            MainActivity.offsetY = sharedPref.getFloat("lastUsedmPosY" + orientationSuffix, 0.0f);
            MainActivity.defaultScale = sharedPref.getFloat("lastUsedScaleFactor" + orientationSuffix, 0.75f);
            isZoomLocked = sharedPref.getBoolean("isLayoutLocked" + orientationSuffix, false);
        }

        if (rootView == null) rootView = this.getView();

        // The presence of a buttonSync view decides between the sync-button setup and the
        // layout-view setup.
        if (rootView.findViewById(R.id.buttonSync) == null) // there is no sync option displayed
        {
            RelativeLayout layLayout = (RelativeLayout) rootView.findViewById(R.id.LayLayout);
            if (layLayout != null && this.getActivity() != null)
            {
                layoutView = new LayoutView(this.getActivity());
                // The view gets the same orientation suffix this fragment uses for its keys.
                layoutView.keySuffix = orientationSuffix;
                layoutView.setBackgroundColor(Color.WHITE);
                layLayout.addView(layoutView);
            }

            layoutSpinner = (Spinner) rootView.findViewById(R.id.spinnerLayouts);
            if (layoutSpinner != null) {
                List<String> options = new ArrayList<String>();
                int count = 0;

                // The drop-down order follows the iteration order of trackElementPage.keySet().
                for (int key : MainActivity.trackElementPage.keySet()) {
                    // Each entry shows the page's name from trackElementPage, and both maps record
                    // the link between its position and its page number.
                    options.add(MainActivity.trackElementPage.get(key));
                    pageByIndex.put(count, key);
                    indexByPage.put(key, count);
                    count++;
                }


                if (this.getActivity() != null) {
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, options);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    layoutSpinner.setAdapter(dataAdapter);
                    // A pending position from setSelectedPage wins over the page restored from
                    // preferences. If the restored page no longer exists, the spinner keeps its
                    // default position.
                    if (pendingSelection > -1)
                    {
                        // A selection is pending, so apply it.
                        layoutSpinner.setSelection(pendingSelection);
                    }
                    else
                    {
                        // Select the layout that was restored from Preferences and is in layoutPage
                        if (indexByPage.containsKey(layoutPage))
                            layoutSpinner.setSelection((int) indexByPage.get(layoutPage));
                    }
                    // Attached only after the initial selection has been set.
                    layoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
                            // Display the chosen layout.

                            if (layoutView != null) {
                                // The offset is restored before the new page is loaded. After
                                // that, the page number and the current scale and offsets are
                                // saved for this orientation.
                                layoutView.restoreOffset();

                                // Turns the spinner position back into a page number.
                                layoutPage = (int) pageByIndex.get(index);
                                layoutView.loadItems(layoutPage);

                                if (prefEditor != null) {
                                    prefEditor.putInt("lastLayoutPage" + orientationSuffix, layoutPage);

                                    prefEditor.putFloat("lastUsedScaleFactor" + orientationSuffix, MainActivity.defaultScale);
                                    prefEditor.putFloat("lastUsedmPosX" + orientationSuffix, MainActivity.offsetX);
                                    prefEditor.putFloat("lastUsedmPosY" + orientationSuffix, MainActivity.offsetY);
                                    prefEditor.commit();
                                }
                            }



                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });

                }
            }


            // zoom button
            Button btnZoom11 = (Button) rootView.findViewById(R.id.buttonZoom11);
            if (btnZoom11 != null) {

                btnZoom11.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_full_screen));
                btnZoom11.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (layoutView != null) {


                            // Pro users get resetZoom; others only see the zoom dialog, and the
                            // view is left as it is.
                            if (MainActivity.proVersion) {
                                resetZoom();
                            } else {
                                layoutView.showZoomDialog();
                            }
                        }
                    }
                });
            }

            // fit to screen button
            Button btnZoomFit = (Button) rootView.findViewById(R.id.buttonFit);
            if (btnZoomFit != null) {

                btnZoomFit.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_return_from_full_screen));
                btnZoomFit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (layoutView != null) {


                            // Same gate as the 1:1 button: fitToScreen for pro users, the zoom
                            // dialog otherwise.
                            if (MainActivity.proVersion) {
                                fitToScreen();
                            } else {
                                layoutView.showZoomDialog();
                            }
                        }
                    }
                });
            }

            // zoom lock button
            final ToggleButton btnZoomLock = (ToggleButton) rootView.findViewById(R.id.buttonZoomLock);
            if (btnZoomLock != null) {

                // The saved lock state is applied before the change listener is attached, so
                // restoring it neither saves it again nor triggers the non-pro reset.
                btnZoomLock.setChecked(isZoomLocked);
                if (layoutView != null) layoutView.setLayoutLocked(isZoomLocked);
                // For non-pro users a tap shows the zoom dialog, while the change listener below
                // undoes the toggle.
                btnZoomLock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!MainActivity.proVersion) {
                            layoutView.showZoomDialog();
                        }
                    }
                });
                btnZoomLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Pro users lock or unlock the view and store the choice for this
                        // orientation.
                        if (MainActivity.proVersion) {
                            if (isChecked) layoutView.setLayoutLocked(true);
                            else layoutView.setLayoutLocked(false);
                            prefEditor.putBoolean("isLayoutLocked" + orientationSuffix, isChecked);
                            prefEditor.commit();
                        } else {
                            // Locking is not available, so keep the layout unlocked.
                            layoutView.setLayoutLocked(false);
                            // Trace of a non-pro tap: the button turns checked, this branch
                            // unlocks and unchecks it, and that calls the listener once more with
                            // false. The second setChecked(false) changes nothing, so no further
                            // call follows.
                            btnZoomLock.setChecked(false);
                        }
                    }

                });
            }
        }
        else
        {
            // On the sync prompt the only wiring is the reload button, which hands control to the
            // activity's selectCs2.
            Button btnSync = (Button) rootView.findViewById(R.id.buttonSync);
            if (btnSync != null) {
                btnSync.setText(getString(R.string.menu_reload_items));
                btnSync.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).selectCs2();
                        }
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (MainActivity.trackElementsById.isEmpty()) {
            // onActivityCreated later picks its setup by looking for buttonSync, not by repeating
            // this emptiness test.
            rootView = inflater.inflate(R.layout.sync_first, container, false);
        } else rootView = inflater.inflate(R.layout.activity_layout, container, false);



        setHasOptionsMenu(true);

        return rootView;

    }



}
