/*
 * Shows the known locomotives in up to three grids (active, last used and all) and returns the
 * tapped one to the activity that started this one. onCreate reads the preferences, then loadLocs
 * turns the shared MainActivity.locosById and MainActivity.lastUsedLocNames into lists of LocItem.
 * Each list is bound to its grid through a LocGridAdapter; the active and last-used sections are
 * hidden when disabled or empty. All three grids route taps to onLocClicked, which builds the
 * result intent, moves the name to the front of lastUsedLocNames and finishes.
 */
package mjw.remotecs2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import unnamed.ImageLoader;
import unnamed.ScreenUtils;

/**
 * Grid-based variant of loco selection: active, last used and all locos, each in its own grid.
 */
public class SelectLocTabletActivityEx extends AppCompatActivity {


    /**
     * From the cs2_ip preference; "Demo" switches pictures to bundled asset images.
     */
    private String cs2Ip;

    /**
     * Overwritten by each LocGridAdapter constructor, so after onCreate every grid draws through
     * the loader made by the last adapter created.
     */
    public ImageLoader imageLoader;

    // Settings
    private boolean showLastUsed = true;
    private boolean showActive = true;

    // All locos
    private ArrayList locItems, lastUsedItems, activeItems;

    /**
     * Looked up in onCreate; the hide methods null-check the two optional grids, while gridView is
     * used without a check.
     */
    private GridView gridView, lastUsedGrid, activeGrid;

    // Row holder for tablet grid
    static public class TabletRowHolder {
        public TextView nameView;
        public TextView descView;
        public ImageView iconView;
    }

    // Tablet loc data model
    public class LocItem {

        /**
         * Values are computed once in loadLocs, so a cell keeps showing the loco's state from when
         * the screen opened.
         */
        private String imageName;
        private String name;
        private String description;

        public LocItem(String imageName, String name, String description) {
            this.imageName = imageName;
            this.name = name;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public String getImageName() {
            return imageName;
        }

        public String getName() {
            return name;
        }
    }

    // Grid adapter
    public class LocGridAdapter extends ArrayAdapter {

        private Context context;
        private int layoutRes;
        /**
         * The constructor replaces this initial list with the one passed to super, so getView
         * reads the same list the ArrayAdapter counts.
         */
        private ArrayList items = new ArrayList();

        public LocGridAdapter(Context context, int layoutRes, ArrayList items) {
            super(context, layoutRes, items);

            // Initialize
            this.layoutRes = layoutRes;
            this.context = context;
            this.items = items;

            // Image loader
            imageLoader = new ImageLoader(getApplicationContext(), cs2Ip);

        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Get data row
            LocItem locData;

            TabletRowHolder holder = null;

            // Inflating with the parent and false gives the cell the grid's layout params without
            // attaching it; recycled cells reuse the holder in their tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutRes, parent, false);

                holder = new TabletRowHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.textLocName);
                holder.descView = (TextView) convertView.findViewById(R.id.textLocDesc);
                holder.iconView = (ImageView) convertView.findViewById(R.id.imgLocIcon);

                convertView.setTag(holder);

            } else {

                // Get Holder
                holder = (TabletRowHolder)convertView.getTag();

            }

            // Cells show only the precomputed name, description and image name; the loco itself is
            // looked up again only on click.
            locData = (LocItem) items.get(position);
            holder.nameView.setText(locData.getName());
            holder.descView.setText(locData.getDescription());
            // Demo mode decodes the asset on every bind, including each rebind of a recycled cell.
            if (cs2Ip.compareTo("Demo")==0) {
                holder.iconView.setImageBitmap(loadDemoBitmap(locData.getImageName() + ".png"));
            } else {
                imageLoader.displayImage(locData.getImageName() + ".png", holder.iconView);
            }

            return convertView;
        }
    };

    private void loadLocs() {

        // Load all locos
        locItems = new ArrayList();
        lastUsedItems = new ArrayList();
        activeItems = new ArrayList();
        // Maps label to item so last-used names can be resolved; if two keys share a label, the
        // later key in sorted order wins.
        HashMap<String, LocItem> itemsByName = new HashMap<String, LocItem>();
        Set<String> locs = MainActivity.locosById.keySet();
        ArrayList<String> sortedLocs = new ArrayList<String>(locs);
        // Sorting the keys orders the all grid and, unlike the list screen, the active grid as
        // well.
        Collections.sort(sortedLocs);
        for (String loc : sortedLocs) {
            Decoder decoder = MainActivity.locosById.get(loc);
            if (decoder != null) {

                // Type and description
                String protocol = getString(R.string.text_unknown);
                String locType = protocol;
                if (decoder.getProtocol().contains("mm2")) protocol = "MM2";
                else if (decoder.getProtocol().contains("mfx")) protocol = "MFX";
                else if (decoder.getProtocol().contains("dcc")) protocol = "DCC";
                // Same type rule as the list screen: a non-empty traction shows "Traktion",
                // otherwise the protocol.
                if (decoder.getTraction().length()>0) locType = "Traktion"; else locType = protocol;

                // Decoder address
                String decodedAddress = "";
                if (decoder.getDecodedAddress()>0) decodedAddress = " - " + getString(R.string.text_address) + ": " + String.valueOf(decoder.getDecodedAddress());

                // Description
                String description = getString(R.string.text_type) + ": " + locType + decodedAddress;
                // The image name gets ".png" appended when the image is loaded.
                LocItem item = new LocItem(decoder.getImageName(), decoder.getLabel(), description);
                locItems.add(item);
                itemsByName.put(decoder.getLabel(), item);
                // The same LocItem object goes into both lists, so active cells match their
                // entries in the all grid.
                if (decoder.getSpeed()>0) activeItems.add(item);

            }

        }
        // Keeps the last-used order, newest first; names with no current loco are skipped, so this
        // grid can be shorter than the name list.
        for (String name : MainActivity.lastUsedLocNames) {
            if (itemsByName.containsKey(name)) lastUsedItems.add(itemsByName.get(name));
        }

    }

    /**
     * Load bitmap from local file
     * @param fileName Filename of bitmap
     */
    private Bitmap loadDemoBitmap(String fileName) {
        Bitmap bitmap = null;
        try {
            // Reads "demo/" plus the name from the app assets; on IOException the stack trace is
            // printed and null is returned.
            InputStream stream = getAssets().open("demo/" + fileName);
            Drawable drawable = Drawable.createFromStream(stream, null);
            stream.close();
            bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap==null) bitmap = new BitmapDrawable().getBitmap();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Hides the active title and grid
     */
    private void hideActiveSection() {
        TextView titleView = (TextView)findViewById(R.id.textViewActiveLocos);
        // GONE also frees the section's layout space; the null checks allow layouts without these
        // views.
        if (titleView != null) titleView.setVisibility(View.GONE);

        if (activeGrid != null) activeGrid.setVisibility(View.GONE);
    }

    /**
     * Hides the last used title and grid
     */
    private void hideLastUsedSection() {
        TextView titleView = (TextView)findViewById(R.id.textViewLastUsed);
        if (titleView != null) titleView.setVisibility(View.GONE);

        if (lastUsedGrid != null) lastUsedGrid.setVisibility(View.GONE);
    }

    /**
     * On clicked a loco
     */
    private void onLocClicked(View view) {
        // A click that arrives without a view is ignored.
        if (view==null) return;

        // Send selected locname back
        View textView = view.findViewById(R.id.textLocName);
        if (textView != null) {
            Intent intent = new Intent();
            intent.putExtra("DoJob", "SelectLoc");
            intent.putExtra("SelectedLocName", ((TextView) textView).getText().toString());
            // If the displayed name matches no key, no result is set and the screen stays open.
            Decoder loco = MainActivity.locosById.get((((TextView) textView).getText()).toString());
            if (loco!=null) {
                intent.putExtra("SelectedLocMfxUid", ScreenUtils.bytesToString(loco.getData()));
                intent.putExtra("Control", "1");

                // Store last used locname
                String locName = loco.getLabel();
                List<String> list = MainActivity.lastUsedLocNames;
                // Same recency rule as the list screen: a repeated name moves to the front, and a
                // new one first removes index 7 once the list holds more than 7.
                if (list.contains(locName)) list.remove(locName); else {
                    if (list.size() > 7) {
                        list.remove(7);
                    }
                }
                list.add(0, locName);

                // Send result
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.activity_locselection);

        // Store ipAddress for Image loader
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        cs2Ip = sharedPref.getString("cs2_ip", "Demo");

        // Get config options
        showLastUsed = sharedPref.getBoolean("show_last_used_locos", true);
        showActive = sharedPref.getBoolean("show_active_locos", true);

        // Populate list
        loadLocs();

        // Set options and initialize layout
        gridView = (GridView)findViewById(R.id.gridView);
        lastUsedGrid = (GridView)findViewById(R.id.gridViewLastUsed);
        activeGrid = (GridView)findViewById(R.id.gridViewActiveLocos);
        // loadLocs must already have run, since each adapter wraps its list directly; this grid is
        // always bound, so the layout must contain R.id.gridView.
        gridView.setAdapter(new LocGridAdapter(this, R.layout.selectloc_item, locItems));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onLocClicked(view);
            }
        });

        // Init last
        if (showLastUsed && !lastUsedItems.isEmpty()) {
            // Reached only when enabled and non-empty; otherwise hideLastUsedSection removes both
            // the title and the grid.
            lastUsedGrid.setAdapter(new LocGridAdapter(this, R.layout.selectloc_item, lastUsedItems));
            lastUsedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onLocClicked(view);
                }
            });
        } else hideLastUsedSection();

        // Init active
        if (showActive && !activeItems.isEmpty()) {
            activeGrid.setAdapter(new LocGridAdapter(this, R.layout.selectloc_item, activeItems));
            activeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onLocClicked(view);
                }
            });
        } else hideActiveSection();

    }

}
