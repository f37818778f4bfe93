/*
 * Shows the route list and sends the chosen route over the connection. onCreateView picks a sync
 * layout when MainActivity.routesById is empty and a grid layout otherwise. onActivityCreated runs
 * afterwards, relies on rootView, registers the fragment with MainActivity and wires either the
 * grid's clicks or the sync button. A selection is sent as the route id packed into four
 * big-endian bytes, and updateMemoryIcon and refreshAdapter let the activity recolour or redraw
 * cells after a route's state changes.
 */
package mjw.remotecs2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.nio.ByteBuffer;

/**
 * Displays list of all available routes - when user selects an item, sends its id over the connection.
 */
public class MemoryFragment extends Fragment {

    MemoryAdapter adapter = null ;

    View rootView = null ;

    /**
     * A memoryId of -1, the value getItemId returns past the end, is ignored, and an id with no
     * Route sends nothing.
     */
    public void sendMemorySelection(int memoryId) {
        MainActivity.backPressedOnce = false;
        if (memoryId == -1) {
            return;
        }
        Route memory = MainActivity.routesById.get(String.valueOf(memoryId));
        if (memory != null) {
            // ByteBuffer writes big-endian, so route id 3 becomes {0, 0, 0, 3}.
            byte[] memData = ByteBuffer.allocate(4).putInt(memory.getId()).array();
            if (getActivity() != null) {
                ((MainActivity) getActivity()).connection.sendStatus(memData);
            }
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showNoConnectionToast();
            }
        }
    }

    public void updateMemoryIcon(String name, int state) {
        if (name == null) {
            return;
        }
        // name must be a decimal route id or parseInt throws; routes without a drawn icon are
        // skipped.
        if (adapter != null && adapter.iconViews.containsKey(Integer.parseInt(name))) {
            ImageView icon = (ImageView) adapter.iconViews.get(Integer.parseInt(name));
            if (icon != null) {
                if (state == 0) {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.memory_white_icon));
                } else if (state == 1) {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.memory_green_icon));
                } else if (state == 2) {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.memory_yellow_icon));
                }

                adapter.notifyDataSetChanged();
                // The tag holds the same Route object that routesById holds, so its state is
                // updated too and later getView calls, which read the state from the Route, draw
                // the same colour.
                Route memory = (Route) icon.getTag();
                if (memory != null) {
                    memory.setState(state);
                }
            }
        }
    }

    /**
     * Does nothing while the sync layout is shown, since no adapter exists then.
     */
    public void refreshAdapter() {

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has already set rootView by this point, so it can be searched for the sync
        // button below.
        if (getActivity() == null) {
            return;
        }
        ((MainActivity) getActivity()).memoryFragment = this ;

        // the grid view only exists when there are mem items to display, otherwise the sync button is shown
        if (rootView.findViewById(R.id.buttonSync) == null) {
            GridView gridview = (GridView) rootView.findViewById(R.id.gridviewmem);
            adapter = new MemoryAdapter(getActivity());
            gridview.setAdapter(adapter);
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View v, int position, long id) {
                    MainActivity.backPressedOnce = false;
                    // id comes from MemoryAdapter.getItemId and is the route id, not the grid
                    // position.
                    if (id == -1) {
                        return;
                    }
                    Route memory = MainActivity.routesById.get(String.valueOf(id));
                    if (memory != null) {
                        byte[] memData = ByteBuffer.allocate(4).putInt(memory.getId()).array();
                        ((MainActivity) getActivity()).connection.sendStatus(memData);
                        ((MainActivity) getActivity()).showNoConnectionToast();
                    }
                }
            });
        } else {
            // The sync button gets the reload label and asks the activity to select the central
            // station again through selectCs2.
            Button button = (Button) rootView.findViewById(R.id.buttonSync);
            button.setText(getString(R.string.menu_reload_items));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).selectCs2();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (MainActivity.routesById.isEmpty()) {
            rootView = inflater.inflate(R.layout.sync_first, container, false);
        } else {
            rootView = inflater.inflate(R.layout.activity_memory, container, false);
        }

        setHasOptionsMenu(true);

        return rootView;
    }
}
