package ch.feller.common.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Shows a fixed set of pre-built buttons in a grid. getView always returns the button itself and
 * ignores convertView, so the owner can keep changing the buttons it passed in.
 */
public class GridButtonSetAdapter extends BaseAdapter {

    private List<View> buttons;

    public GridButtonSetAdapter(List<View> buttons) {
        this.buttons = buttons;
    }

    @Override
    public int getCount() {
        return buttons.size();
    }

    @Override
    public View getItem(int position) {
        return buttons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buttons.get(position);
    }
}
