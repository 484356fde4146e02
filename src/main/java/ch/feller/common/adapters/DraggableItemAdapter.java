package ch.feller.common.adapters;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ch.feller.common.activities.MainActivity;
import ch.feller.common.components.DynamicListView;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.CommonFragment;

import java.util.ArrayList;

/**
 * Adapter which can be used to show widgets with a dynamic position
 *
 */
public class DraggableItemAdapter extends BaseAdapter implements DynamicListView.Swappable {

    /**
     * Returned by getItemId for any position outside the list.
     */
    protected final int INVALID_ID = -1;

    /**
     * The fragment the adapter relates to
     */
    protected CommonFragment fragment;

    /**
     * The main activity the adapter relates to
     */
    protected MainActivity activity;

    /**
     * List of items which are used to fill the adapter
     */
    protected ArrayList<CommonMenuItem> items;

    /**
     * Constructor
     * @param fragment the fragment the adapter relates to
     */
    public DraggableItemAdapter(CommonFragment fragment) {
        // items is not assigned here; subclasses must fill it before the list first calls getCount
        // or getItem.
        this.fragment = fragment;
        this.activity = fragment.getMainActivity();
    }

    @Override
    public void onMoveStart() {
        /* empty */
    }

    @Override
    public void onMoveStop() {
        /* empty */
    }

    @Override
    public boolean canElementMove(int position) {
        return true;
    }

    @Override
    public boolean canElementsSwap(int a, int b) {
        return true;
    }

    /**
     * Swaps in place in the shared list, so getItem and getView see the new order straight after a
     * move.
     */
    @Override
    public void swapElements(int a, int b) {
        CommonMenuItem temp = items.get(a);
        items.set(a, items.get(b));
        items.set(b, temp);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CommonMenuItem getItem(int position) {
        return items.get(position);
    }

    /**
     * The id follows the item object rather than its position, so an item keeps its id across
     * swapElements; two distinct items can still share a hash.
     */
    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= getCount()) {
            return INVALID_ID;
        }
        CommonMenuItem item = getItem(position);
        return System.identityHashCode(item);
    }

    /**
     * Return the {@link CommonFragment} which this {@link DraggableItemAdapter} belongs to
     * @return the {@link CommonFragment} used for this {@link DraggableItemAdapter}
     */
    public CommonFragment getFragment() {
        return this.fragment;
    }

    /**
     * Ids are reported stable only below Lollipop; from Lollipop on the list treats them as
     * unstable.
     */
    @Override
    public boolean hasStableIds() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

}
