/*
 * Shows the known locomotives as a searchable list and returns the one the user taps to the
 * activity that started this one. populateList builds a new LocListAdapter from the shared
 * MainActivity.locosById and MainActivity.lastUsedLocNames. It adds an active section, a last-used
 * section and a sorted full section, each under a separator row, and the first two appear only
 * when the search text is empty. The search view calls populateList again on each text change or
 * submit. A tap on a loco row moves its name to the front of lastUsedLocNames, sets a result
 * intent and finishes the activity.
 */
package mjw.remotecs2;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import unnamed.ImageLoader;
import androidx.core.view.MenuItemCompat;
import unnamed.ScreenUtils;

public class SelectLocActivityEx extends ActionBarListActivity {
    /**
     * Read from the cs2_ip preference in onCreate; the value "Demo" makes rows load pictures from
     * app assets instead of through the ImageLoader.
     */
    private String cs2Ip;
    /**
     * Replaced by a new adapter on each populateList call, so rows from an earlier filter never
     * remain.
     */
    private LocListAdapter adapter;
    /**
     * Reassigned by every LocListAdapter constructor, so each rebuild of the list, including each
     * search keystroke, creates a fresh loader for the current cs2Ip.
     */
    public ImageLoader imageLoader;

    /**
     * These defaults hold only until onCreate reads the show_last_used_locos and show_active_locos
     * preferences, which also default to true.
     */
    private boolean showLastUsed = true;
    private boolean showActive = true;

    /**
     * Fills the list with locomotive data
     * @param filter Filtering text
     */
    private void populateList(String filter) {

        // Determine active locomotives
        adapter = new LocListAdapter();
        // The filter has to be set before any add call, because each add method checks it to
        // decide whether to keep the row.
        adapter.setFilter(filter);
        // Active locos are those with a speed above zero; they keep the iteration order of
        // locosById, not sorted order.
        List<String> activeLocNames = new ArrayList<String>();
        for (String uid : MainActivity.locosById.keySet()) {
            Decoder loco = MainActivity.locosById.get(uid);
            if (loco.getSpeed()>0) {
                activeLocNames.add(loco.getLabel());
            }
        }

        // Fill list
        Set<String> locs = MainActivity.locosById.keySet();
        // Copying the key set into a new list lets it be sorted without touching the shared map;
        // natural String order is case-sensitive, so "Z" sorts before "a".
        ArrayList<String> sortedLocs = new ArrayList<String>(locs);
        Collections.sort(sortedLocs);
        // A section is added only when enabled and non-empty, so no header appears above zero
        // rows.
        if (showActive && !activeLocNames.isEmpty()) {
            adapter.addSeparator(getString(R.string.select_loc_section_active_used));
            for (String loc : activeLocNames) adapter.addActive(loc);
        }
        // The most recent pick sits at index 0 of lastUsedLocNames, so this section runs from
        // newest to oldest.
        if (showLastUsed && !MainActivity.lastUsedLocNames.isEmpty()) {
            adapter.addSeparator(getString(R.string.select_loc_section_last_used));
            for (String loc : MainActivity.lastUsedLocNames) adapter.addLastUsed(loc);
        }
        // This section is always requested; with a filter set, addSeparator drops its header and
        // only matching names remain, so a search result is a flat list.
        adapter.addSeparator(getString(R.string.select_loc_section_all));
        for (String loc : sortedLocs) adapter.addFiltered(loc);
        // The new adapter replaces the previous one, so every search redraws the list from
        // scratch.
        setListAdapter(adapter);

    }

    /**
     * Load bitmap from local file
     * @param fileName Filename of bitmap
     */
    private Bitmap loadDemoBitmap(String fileName) {
        // Stays null when the asset cannot be opened, because the IOException is only printed;
        // callers pass the result straight to setImageBitmap.
        Bitmap bitmap = null;
        try {
            // Demo mode reads bitmaps from the assets "demo" folder, named by image name plus
            // ".png".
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
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide status bar?
        if (MainActivity.hideStatusBar) {
            // FLAG_FULLSCREEN is added to the window before any content is shown, so the list
            // opens without the status bar when MainActivity.hideStatusBar is set.
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
        }

        // Store ipAddress for Image loader
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing cs2_ip preference falls back to "Demo", which switches the rows to bundled
        // asset images.
        cs2Ip = sharedPref.getString("cs2_ip", "Demo");

        // Get config options
        showLastUsed = sharedPref.getBoolean("show_last_used_locos", true);
        // Both flags and cs2Ip must be read before populateList runs below, since it uses all
        // three; its empty filter shows every enabled section.
        showActive = sharedPref.getBoolean("show_active_locos", true);

        // Populate list
        populateList("");

        // Set options and initialize layout
        ListView listView = getListView();
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Send selected locname back
                View textView = view.findViewById(R.id.textLocName);
                // Rows whose layout has no textLocName view are ignored here.
                if (textView != null) {
                    Intent intent = new Intent();
                    intent.putExtra("DoJob", "SelectLoc");
                    intent.putExtra("SelectedLocName", ((TextView) textView).getText().toString());
                    // The text shown in the row is the lookup key; if no loco matches it, no
                    // result is set and the activity stays open.
                    Decoder loco = MainActivity.locosById.get((((TextView) textView).getText()).toString());
                    if (loco!=null) {
                        // The extra holds the decoder's data bytes in the string form produced by
                        // ScreenUtils.bytesToString.
                        intent.putExtra("SelectedLocMfxUid", ScreenUtils.bytesToString(loco.getData()));
                        intent.putExtra("Control", "1");

                        // Store last used locname
                        String locName = loco.getLabel();
                        List<String> list = MainActivity.lastUsedLocNames;
                        // A name already present is moved rather than duplicated; a new name first
                        // removes index 7 when the list holds more than 7, so a list of 8 loses
                        // its oldest entry and grows back to 8 with the new name in front.
                        if (list.contains(locName)) list.remove(locName); else {
                            if (list.size() > 7) {
                                list.remove(7);
                            }
                        }
                        list.add(0, locName);

                        // Send result
                        setResult(RESULT_OK, intent);
                        // Finishing hands the intent with DoJob, SelectedLocName,
                        // SelectedLocMfxUid and Control back to the starting activity.
                        finish();
                    }
                }

            }
        });
    }

    /**
     * Create the search menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        // Yields the SearchView set as the search item's action view, or null if it has none,
        // which the later checks allow for.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));

        SearchManager searchManager = (SearchManager) SelectLocActivityEx.this.getSystemService(Context.SEARCH_SERVICE);

        if (searchView!=null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Not iconified by default means the search field is shown expanded instead of as an
            // icon.
            searchView.setIconifiedByDefault(false);
        }

        // Define search action
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String searchQuery) {
                populateList(searchQuery);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Rebuilding on every change filters live per keystroke; clearing the text brings
                // back the sectioned list.
                populateList(s);
                return true;
            }
        };

        // Add search action to menu
        if (searchView != null) {
            searchView.setOnQueryTextListener(queryTextListener);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Keeps one flat list of row texts plus the positions of separator rows; getView decides per
     * row whether the text names a loco and fills it accordingly.
     */
    private class LocListAdapter extends BaseAdapter {

        /**
         * Holds loco labels and section titles in display order; positions double as item ids.
         */
        private ArrayList items = new ArrayList();
        /**
         * Positions in items that are section headers; each is recorded right after its title is
         * appended, so it equals items.size() - 1 at that moment.
         */
        private TreeSet separators = new TreeSet();
        private LayoutInflater inflater;
        private String filter = "";

        public LocListAdapter() {
            super();
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = new ImageLoader(getApplicationContext(), cs2Ip);
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }

        public void addActive(String locName) {
            // Active and last-used rows are kept only for an empty filter, so a search lists
            // matches from the full section alone.
            if (filter.length()==0) {
                Decoder loco = MainActivity.locosById.get(locName);
                if (loco != null) {
                    items.add(loco.getLabel());
                    notifyDataSetChanged();
                }
            }
        }

        public void addLastUsed(String locName) {
            // Like active rows, only names that resolve in locosById get a row.
            if (filter.length()==0 && MainActivity.locosById.containsKey(locName)) {
                items.add(locName);
                notifyDataSetChanged();
            }
        }

        public void addFiltered(String item) {
            if (filter.length()>0) {
                // Case-insensitive substring test on the key: filter "br" matches "BR 218". The
                // row stores loco.getLabel(), not the key.
                if (item.toLowerCase().contains(filter.toLowerCase())) {
                    Decoder loco = MainActivity.locosById.get(item);
                    if (loco!=null) {
                        items.add(loco.getLabel());
                        notifyDataSetChanged();
                    }
                }
            } else {
                Decoder loco = MainActivity.locosById.get(item);
                if (loco!=null) {
                    items.add(loco.getLabel());
                    notifyDataSetChanged();
                }
            }
        }

        public void addSeparator(String item) {
            if (filter.length()==0) {
                items.add(item);
                separators.add(items.size() - 1);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks separators and 0 locos; with getViewTypeCount returning 2, the ListView
            // only hands getView a recycled view of the same type.
            return separators.contains(position) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int position) {
            return (String)items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever the list is rebuilt.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View res = null;
            int type = getItemViewType(position);

            System.out.println("getView " + position + " " + convertView + " type = " + type);

            // A new view gets a RowHolder with only its own layout's fields set: loco rows leave
            // separatorView null, separator rows leave the other three null.
            if (convertView == null) {
                RowHolder holder = new RowHolder();

                switch (type) {
                    case 0:
                        res = inflater.inflate(R.layout.selectloc_item, null);
                        holder.nameView = (TextView)res.findViewById(R.id.textLocName);
                        holder.descView = (TextView)res.findViewById(R.id.textLocDesc);
                        holder.iconView = (ImageView)res.findViewById(R.id.imgLocIcon);
                        break;
                    case 1:
                        res = inflater.inflate(R.layout.selectloc_item_sep, null);
                        holder.separatorView = (TextView)res.findViewById(R.id.textSeparator);
                        break;
                }

                res.setTag(holder);

            } else {
                res = convertView;
            }

            // Fill view
            RowHolder holder = (RowHolder)res.getTag();

            // The row text is looked up again: a hit fills the row as a loco, a miss treats it as
            // a separator.
            Decoder loco = MainActivity.locosById.get((String)items.get(position));
            if (loco!=null) {

                // Name
                holder.nameView.setText(loco.getLabel());

                // Detect type
                String protocol = getString(R.string.text_unknown);
                String locType = protocol;
                // Checks run in the order mm2, mfx, dcc, so a protocol string containing several
                // takes the first; none of them leaves the localized unknown text.
                if (loco.getProtocol().contains("mm2")) protocol = "MM2";
                else if (loco.getProtocol().contains("mfx")) protocol = "MFX";
                else if (loco.getProtocol().contains("dcc")) protocol = "DCC";
                // Any non-empty traction marks the entry as a traction, and the protocol is
                // then not shown.
                if (loco.getTraction().length()>0) locType = "Traktion"; else locType = protocol;

                // Decoder address
                String decodedAddress = "";
                // Only positive addresses are appended: address 3 gives " - ", the address label,
                // ": " and "3"; zero adds nothing.
                if (loco.getDecodedAddress()>0) decodedAddress = " - " + getString(R.string.text_address) + ": " + String.valueOf(loco.getDecodedAddress());

                // Description
                holder.descView.setText(getString(R.string.text_type) + ": " + locType + decodedAddress);

                // Picture
                holder.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Demo mode decodes the asset on the UI thread at every bind; otherwise the image
                // name plus ".png" goes to the ImageLoader built with cs2Ip.
                if (cs2Ip.compareTo("Demo")==0) {
                    holder.iconView.setImageBitmap(loadDemoBitmap(loco.getImageName() + ".png"));
                } else {
                    imageLoader.displayImage(loco.getImageName() + ".png", holder.iconView);
                }

            } else {

                // Separator
                if (holder.separatorView != null) {
                    holder.separatorView.setText((String) items.get(position));
                }

            }

            return res;
        }
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById; which fields are
     * set depends on the row type.
     */
    public static class RowHolder {
        public TextView nameView;
        public TextView descView;
        public TextView separatorView;
        public ImageView iconView;
    }

}
