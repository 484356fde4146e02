package ch.feller.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.GridView;

import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.adapters.ViewPager.ViewPagerPageAdapter;
import ch.feller.common.components.KnxGridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * This class defines a fragment which is used as a page in the View Pager.
 * It contains a grid View which shows the items that are visible on the page.
 *
 */
public class ViewPagerFragment extends Fragment {

    public static final String BUNDLE_VIEW_PAGER_ITEMS = "viewPagerItems";
    public static final String BUNDLE_VIEW_PAGER_SETTINGS = "viewPagerSettings";

    private JsonArray items;
    private JsonObject pagerSettings;
    private MainActivity activity;
    private ViewPagerPageAdapter adapter;

    /**
     * Creates the new instance of this {@link Fragment} and assigns the parameters
     *
     * @param viewPagerSettings the view pager settings
     * @param viewPagerItems    the view pager items
     * @return new instance of this {@link Fragment}
     */
    public static ViewPagerFragment newInstance(JsonObject viewPagerSettings, JsonArray viewPagerItems) {
        // Items and settings are stored as JSON text in the arguments, so they come back when the
        // fragment is recreated from its arguments.
        ViewPagerFragment f = new ViewPagerFragment();

        // assign the parameters to the bundle
        Bundle args = new Bundle();
        // A null argument leaves its key out of the bundle, and onCreateView then reads it back as
        // null.
        if (viewPagerItems != null) {
            args.putString(BUNDLE_VIEW_PAGER_ITEMS, viewPagerItems.toString());
        }
        if (viewPagerSettings != null) {
            args.putString(BUNDLE_VIEW_PAGER_SETTINGS, viewPagerSettings.toString());
        }
        f.setArguments(args);

        return f;
    }

    /**
     * This method forms the layout, by inflating the page grid and filling it with the page items.
     *
     * @param inflater  Necessary to create the view
     * @param container Necessary to create the view
     * @param b         Necessary to create the view
     */
    @Override
    public GridView onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        // get the activity and inflate the grid
        activity = (MainActivity) getActivity();
        // The view is not attached here because the caller adds the returned view to the
        // container.
        KnxGridView grid = (KnxGridView) inflater.inflate(R.layout.view_pager_page, container, false);

        // set the number of cells to show in one row
        grid.setNumColumns(activity.getViewPagerPageItemsCount());

        // read the page items and the pager settings
        String s = getArguments().getString(BUNDLE_VIEW_PAGER_ITEMS);
        // If the key is absent, items stays null and the adapter receives null.
        if (s != null) {
            this.items = new JsonParser().parse(s).getAsJsonArray();
        }

        String t = getArguments().getString(BUNDLE_VIEW_PAGER_SETTINGS);
        if (t != null) {
            this.pagerSettings = new JsonParser().parse(t).getAsJsonObject();
        }
        // Either items or pagerSettings may be null at this point.
        adapter = new ViewPagerPageAdapter(activity, this, items, pagerSettings);

        // add it to the layout
        grid.setAdapter(adapter);
        return grid;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The target fragment is cleared before saving, so the saved state holds no reference to
        // another fragment that may no longer exist when it is restored.
        setTargetFragment(null, 0);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns null until onCreateView has run.
     */
    public ViewPagerPageAdapter getAdapter() {
        return adapter;
    }
}
