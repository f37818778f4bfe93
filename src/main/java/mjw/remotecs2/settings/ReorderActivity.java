/*
 * Loads the saved tab order from the default SharedPreferences, cleans it into names, and shows
 * each name with an up and a down button. After every move, the whole list is written back. key is
 * chosen once in onCreate from MainActivity.tabletLayout, and move writes to that same key, so the
 * two screens keep separate orders.
 */
package mjw.remotecs2.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mjw.remotecs2.ActionBarListActivity;
import mjw.remotecs2.MainActivity;
import mjw.remotecs2.R;

/**
 * Orders the tabs with an up and a down button per row. Every move is saved at once, as the
 * ';'-joined tab names MainActivity reads: "reorder_controls" on the phone screen,
 * "reorder_tablet_controls" on the tablet screen.
 */
public class ReorderActivity extends ActionBarListActivity {

    /**
     * This is the same list the ArrayAdapter is built on, so reordering it in place changes what
     * the list shows once notifyDataSetChanged runs.
     */
    private final ArrayList<String> names = new ArrayList<String>();
    private String key;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.reorder_title);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String saved;
        if (MainActivity.tabletLayout) {
            key = "reorder_tablet_controls";
            saved = prefs.getString(key, "Memory;Keyboard;Layout");
        } else {
            key = "reorder_controls";
            saved = prefs.getString(key, "Control 1;Control 2;Memory;Keyboard;Layout");
        }
        // The phone screen has one control tab: older lists name "Control 1" and "Control 2".
        for (String name : saved.split(";")) {
            // For example, "Control 1;Control 2;Memory;;Layout" becomes Control, Memory, Layout:
            // the first is renamed, and "Control 2" and the empty piece between the ';' signs are
            // dropped.
            if (name.compareTo("Control 1") == 0) name = "Control";
            if (name.length() > 0 && name.compareTo("Control 2") != 0) names.add(name);
        }
        // A resource id of 0 works here because getView is overridden and builds each row itself,
        // ignoring convertView.
        adapter = new ArrayAdapter<String>(this, 0, names) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(ReorderActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                TextView label = new TextView(ReorderActivity.this);
                label.setText(names.get(position));
                label.setTextSize(20);
                label.setPadding(16, 16, 16, 16);
                row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                ImageButton up = new ImageButton(ReorderActivity.this);
                up.setImageResource(android.R.drawable.arrow_up_float);
                // The first row's up button and the last row's down button are disabled, so move
                // always gets indexes inside the list. position is captured per row, and rows are
                // rebuilt after each change.
                up.setEnabled(position > 0);
                up.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        move(position, position - 1);
                    }
                });
                row.addView(up);
                ImageButton down = new ImageButton(ReorderActivity.this);
                down.setImageResource(android.R.drawable.arrow_down_float);
                down.setEnabled(position < names.size() - 1);
                down.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        move(position, position + 1);
                    }
                });
                row.addView(down);
                return row;
            }
        };
        setListAdapter(adapter);
    }

    private void move(int from, int to) {
        // remove shifts the later items left, then the add inserts at the target, so adjacent
        // indexes swap. For example, [A,B,C] with move(2,1) becomes [A,C,B].
        names.add(to, names.remove(from));
        adapter.notifyDataSetChanged();
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
        ed.putString(key, TextUtils.join(";", names));
        // commit writes before returning, so the order is stored as soon as the arrow is tapped,
        // for example "Memory;Control;Keyboard".
        ed.commit();
    }
}
