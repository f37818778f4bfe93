/*
 * Feeds a ListView with device entries and builds each row from the selectcs2_item layout. The
 * entries are given through setItems, and rows are reused through a ViewHolder. Each entry's inUse
 * and addNew flags pick which texts fill the row's five text views.
 */
package mjw.remotecs2.devices;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mjw.remotecs2.R;

import unnamed.DeviceItem;

public class DeviceAdapter extends BaseAdapter {
    Context context;
    DeviceItem[] initialItems;
    int layoutId;
    /**
     * Starts as null, and getCount reads it, so setItems must be called before the adapter is
     * attached to a list.
     */
    List items = null;

    /**
     * Caches the row's five TextViews so that a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView ipLabelView;
        TextView ipView;
        TextView nameView;
        TextView snLabelView;
        TextView snView;

        ViewHolder() {
        }
    }

    public DeviceAdapter(Context context, int layoutId, DeviceItem[] initialItems) {
        this.layoutId = layoutId;
        this.context = context;
        this.initialItems = initialItems;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered. Its holder is stored as the
        // view's tag so a later call can fetch it back. The context must be an Activity, or the
        // cast throws.
        if (view == null) {
            ((Activity) context).getLayoutInflater();
            view = View.inflate(context, R.layout.selectcs2_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.textCS2Name);
            holder.snView = (TextView) view.findViewById(R.id.textCS2SN);
            holder.ipView = (TextView) view.findViewById(R.id.textCS2IP);
            holder.ipLabelView = (TextView) view.findViewById(R.id.textCS2IP_Label);
            holder.snLabelView = (TextView) view.findViewById(R.id.textCS2SN_Label);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Every element of items must be a DeviceItem, or this cast throws.
        DeviceItem item = (DeviceItem) items.get(position);
        // In-use and add-new rows show the description in the IP label slot and clear the SN
        // label. Discovered rows get the fixed labels "IP: " and "SN: ".
        if (item.inUse) {
            holder.nameView.setText(item.name);
            holder.ipLabelView.setText(item.description);
            holder.ipView.setText(item.address);
            holder.snView.setText(item.serial);
            holder.snLabelView.setText("");
        } else if (item.addNew) {
            holder.nameView.setText(item.name);
            holder.ipView.setText(item.address);
            holder.ipLabelView.setText(item.description);
            holder.snView.setText(item.serial);
            holder.snLabelView.setText("");
        } else {
            holder.nameView.setText(item.name);
            holder.ipView.setText(item.address);
            holder.ipLabelView.setText("IP: ");
            holder.snView.setText(item.serial);
            holder.snLabelView.setText("SN: ");
        }
        return view;
    }

    void setItems(List items) {
        this.items = items;
    }
}
