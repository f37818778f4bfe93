/*
 * Supplies the route grid. At construction it snapshots the numeric keys of
 * MainActivity.routesById in ascending order, so grid position i shows the i-th smallest route id
 * and getItemId hands that id to click handlers. getView builds a cell, colours its icon by the
 * route's state and records the icon in iconViews keyed by route id, which MemoryFragment uses to
 * recolour one cell. Routes added after construction appear only in a new adapter.
 */
package mjw.remotecs2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Adapter to display routes from CS2 in a grid.
 */
public class MemoryAdapter extends BaseAdapter {

    private Context context;

    /**
     * Maps grid position to route id and holds the same pairs as the index order of memoryIds.
     */
    HashMap positionToId = new HashMap();
    HashMap iconViews = new HashMap();
    ArrayList memoryIds = new ArrayList();

    public MemoryAdapter(Context mainContext) {
        context = mainContext;

        // collect the route ids in sorted order
        for (String key : MainActivity.routesById.keySet()) {
            // Keys must be decimal integers, or parseInt throws and the adapter cannot be built.
            memoryIds.add(Integer.parseInt(key));
        }
        Collections.sort(memoryIds);
        int position = 0;
        Iterator it = memoryIds.iterator();
        while (it.hasNext()) {
            int memId = (int) it.next();
            positionToId.put(position, memId);
            position++;
        }
    }

    @Override
    public int getCount() {
        return memoryIds.size();
    }

    @Override
    public Object getItem(int position) {
        return null;

    }

    // id is the cs2 route id
    @Override
    public long getItemId(int position) {
        if (position < memoryIds.size()) {
            // Returns the route id rather than the position, or -1 past the end.
            return (int) memoryIds.get(position);
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates a new cell on every call and never reuses convertView.
        View gridView = View.inflate(context, R.layout.memory_single_item, null);
        if (positionToId.containsKey(position) == false) {
            return gridView;
        }

        Route memory = MainActivity.routesById.get(String.valueOf(memoryIds.get(position)));
        if (memory == null) {
            return gridView;
        }

        String nameId = "textMemName" + position;
        // Gives each template view a per-position id looked up by name; getIdentifier returns 0
        // when no resource has that name.
        int resNameId = context.getResources().getIdentifier(nameId, "id", "mjw.remotecs2");
        TextView textName = (TextView) gridView.findViewById(R.id.textMemNameTemplate);
        textName.setId(resNameId);

        String iconId = "imgMemIcon" + position;
        int resIconId = context.getResources().getIdentifier(iconId, "id", "mjw.remotecs2");
        ImageView icon = (ImageView) gridView.findViewById(R.id.imgMemIconTemplate);
        icon.setId(resIconId);

        String layoutId = "memLayout" + position;
        int resLayoutId = context.getResources().getIdentifier(layoutId, "id", "mjw.remotecs2");
        LinearLayout layout = (LinearLayout) gridView.findViewById(R.id.memLayoutTemplate);
        layout.setId(resLayoutId);

        textName.setText(memory.getText());
        // States 0, 1 and 2 pick white, green and yellow; any other state keeps the layout's
        // default image.
        if (memory.getState() == 0) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.memory_white_icon));
        } else if (memory.getState() == 1) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.memory_green_icon));
        } else if (memory.getState() == 2) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.memory_yellow_icon));
        }
        icon.setTag(memory);
        // A later getView for the same route replaces this entry with the newer icon.
        iconViews.put(memory.getId(), icon);
        gridView.setTag(memory);

        return gridView;
    }
}
