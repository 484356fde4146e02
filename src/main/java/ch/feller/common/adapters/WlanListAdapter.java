/*
 * Array adapter that puts each SSID string into the child_title text of a list row layout and then
 * sets that text in the light font.
 */
package ch.feller.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;

import java.util.List;

/**
 * Lists Wi-Fi network names, one per row. getItem returns the SSID.
 */
public class WlanListAdapter extends ArrayAdapter<String> {

    public WlanListAdapter(Context context, List<String> ssids) {
        // ArrayAdapter writes each item's toString into child_title of common_list_item.
        super(context, R.layout.common_list_item, R.id.child_title, ssids);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The cast needs child_title to be a TextView, as ArrayAdapter itself does.
        TextView title = (TextView) view.findViewById(R.id.child_title);
        title.setTypeface(GraphicsUtils.getLightFont(getContext()));
        return view;
    }
}
