/*
 * Builds the drawer's list as a flat list of Row entries and hands taps back to the holding
 * activity through NavigationDrawerCallbacks. onCreateView wires the loco button and a ListView
 * whose adapter and click listener both read the shared rows list by position. onActivityCreated
 * fills that list through reloadItems, which the activity can call again later. setUp must be
 * given the DrawerLayout and the drawer's view id before the drawer can open or close. Until then,
 * closeDrawer does nothing, isDrawerOpen returns false and the home button falls through to super.
 * Every tap first closes the drawer and then casts the activity to the callbacks interface.
 */
package mjw.remotecs2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * The drawer of the main screen: a button to pick a loco, the last used locos, the tabs and the
 * layout pages, then sync, pick a station and settings. It opens from the action bar's home
 * button.
 */
public class NavigationDrawerFragment extends Fragment {

    /** Implemented by the activity that holds the drawer. */
    public interface NavigationDrawerCallbacks {
        /** 0 sync, 1 pick a station, 2 settings. */
        void onActionSelected(int position);

        /** 0, 2, 4, 6 are the control, keyboard, memory and layout tabs; 7 + p is layout page p. */
        void onMenuItemSelected(int position);

        void onLocoButtonPressed();

        /**
         * position is the loco's index among the last used names, counted from 0 in their
         * iteration order; locName is the text shown in that row.
         */
        void onFavoriteSelected(int position, String locName);
    }

    // kinds of rows
    private static final int ROW_FAVORITE = 0;
    private static final int ROW_MENU     = 1;
    private static final int ROW_ACTION   = 2;
    /**
     * Header rows are disabled in the adapter, so they never reach the click listener and carry no
     * value of their own.
     */
    private static final int ROW_HEADER   = 3;

    /**
     * One drawer entry. value is the number handed to the callback: the favourite's index, the tab
     * or page number for onMenuItemSelected, or the action number. An icon of 0 means the row
     * shows no picture.
     */
    static class Row {
        String text;
        int icon;
        int kind;
        int value;

        Row(String text, int icon, int kind, int value) {
            this.text = text;
            this.icon = icon;
            this.kind = kind;
            this.value = value;
        }
    }

    /**
     * Owned by this fragment and read by position from both the adapter and the click listener;
     * reloadItems refills this same list in place, so the adapter never needs a new list.
     */
    private final ArrayList<Row> rows = new ArrayList<Row>();
    private DrawerLayout drawerLayout;
    private View containerView;
    private BaseAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onOptionsItemSelected is not called, and the home button
        // could not toggle the drawer.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        view.findViewById(R.id.drawerButtonSelectLoc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                // getActivity is null while the fragment is detached; in that case the drawer
                // still closes but nothing is reported.
                if (getActivity() != null) ((NavigationDrawerCallbacks) getActivity()).onLocoButtonPressed();
            }
        });
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean isEnabled(int position) {
                // A false result makes the ListView ignore taps on header rows and draw no
                // selection for them.
                return rows.get(position).kind != ROW_HEADER;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                // A recycled row view is reused as is, which is safe because both its text and its
                // icon are set again below.
                if (row == null) row = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_item, parent, false);
                Row r = rows.get(position);
                ((TextView) row.findViewById(R.id.textNavName)).setText(r.text);
                ImageView icon = (ImageView) row.findViewById(R.id.imgNavIcon);
                // Clearing the icon when it is 0 keeps a recycled row from showing the picture of
                // the row it last displayed.
                if (r.icon != 0) icon.setImageResource(r.icon); else icon.setImageDrawable(null);
                return row;
            }
        };
        ListView list = (ListView) view.findViewById(R.id.drawerList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Row r = rows.get(position);
                closeDrawer();
                NavigationDrawerCallbacks callbacks = (NavigationDrawerCallbacks) getActivity();
                if (callbacks == null) return;
                // The row kind picks the callback and value is passed unchanged. For example, the
                // second layout page row has value 8 and calls onMenuItemSelected(8).
                if (r.kind == ROW_FAVORITE) callbacks.onFavoriteSelected(r.value, r.text);
                else if (r.kind == ROW_MENU) callbacks.onMenuItemSelected(r.value);
                else if (r.kind == ROW_ACTION) callbacks.onActionSelected(r.value);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity's views are in place now, so the rows can depend on them.
        reloadItems();
    }

    /**
     * Binds the drawer to its DrawerLayout; the options menu is rebuilt when it opens or closes.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        // The view is looked up in the activity, so setUp only works after the activity's content
        // view is set, with fragmentId naming the drawer's own view.
        containerView = getActivity().findViewById(fragmentId);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Rebuilding the options menu on open and close lets the activity show a different
                // menu for each state, for example by checking isDrawerOpen.
                if (getActivity() != null) getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (getActivity() != null) getActivity().invalidateOptionsMenu();
            }
        });
    }

    /** Rebuilds the rows from the last used locos and the layout pages. */
    public void reloadItems() {
        Activity activity = getActivity();
        // Before attach or after detach, the method returns early and rows keep their old
        // contents.
        if (activity == null) return;
        rows.clear();
        // The header is only added when there is at least one name. Two names, for example, give a
        // header and then favourites with values 0 and 1.
        if (!MainActivity.lastUsedLocNames.isEmpty()) {
            rows.add(new Row(getString(R.string.select_loc_section_last_used), 0, ROW_HEADER, 0));
            int i = 0;
            for (String name : MainActivity.lastUsedLocNames) {
                rows.add(new Row(name, 0, ROW_FAVORITE, i++));
            }
        }
        // The tablet screen has no control tab (its throttles are always shown).
        if (activity.findViewById(R.id.pager) != null) {
            rows.add(new Row("Control", R.drawable.control_icon, ROW_MENU, 0));
        }
        // Row order and value differ on purpose: value follows the callback numbering (4 memory, 2
        // keyboard, 6 layout), not the row's position.
        rows.add(new Row("Memory", R.drawable.memory_green_icon, ROW_MENU, 4));
        rows.add(new Row("Keyboard", R.drawable.keyboard_icon, ROW_MENU, 2));
        rows.add(new Row("Layout", R.drawable.layout_icon, ROW_MENU, 6));
        // Pages in the order of the layout screen's drop-down, which follows the map's keys.
        int page = 0;
        for (Integer key : MainActivity.trackElementPage.keySet()) {
            // The page number counts rows, not key values. Keys 0 and 10 give values 7 and 8.
            rows.add(new Row(MainActivity.trackElementPage.get(key), R.drawable.layout_icon, ROW_MENU, 7 + page++));
        }
        // The values 0, 1 and 2 are the action numbers onActionSelected documents: sync, pick a
        // station and settings.
        rows.add(new Row(getString(R.string.menu_reload_items), 0, ROW_ACTION, 0));
        rows.add(new Row(getString(R.string.drawer_select_cs2), 0, ROW_ACTION, 1));
        rows.add(new Row(getString(R.string.drawer_settings), 0, ROW_ACTION, 2));
        // adapter is still null if this runs before onCreateView. The rows are filled anyway, and
        // the list reads them once the adapter is set.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && containerView != null && drawerLayout.isDrawerOpen(containerView);
    }

    private void closeDrawer() {
        if (drawerLayout != null && containerView != null) drawerLayout.closeDrawer(containerView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens and closes the drawer.
        if (item.getItemId() == android.R.id.home && drawerLayout != null && containerView != null) {
            // Returning true consumes the home press; any other item goes to the superclass.
            if (isDrawerOpen()) drawerLayout.closeDrawer(containerView);
            else drawerLayout.openDrawer(containerView);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
