/*
 * Splits the "sections" array of a pager settings object into pages of at most
 * getViewPagerPageItemsCount items and serves one ViewPagerFragment per page. Pages are built once
 * in the constructor; a section never shares a page with another, and a section with "center" true
 * is padded at its start with empty JSON objects. Each page fragment gets the whole settings
 * object plus its own item array, with the owning fragment as target.
 */
package ch.feller.common.adapters.ViewPager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.fragments.ViewPagerFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that generates a ViewPagerFragment for every page of the pager
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private JsonObject pagerSettings;
    private List<JsonArray> fragmentItemsArray = new ArrayList<>();
    private CommonFragment fragment;

    public ViewPagerAdapter(FragmentManager fm, CommonFragment fragment, JsonObject pagerSettings) {
        super(fm);
        JsonArray sections = pagerSettings.getAsJsonArray("sections");
        int viewPagerPageItems = fragment.getMainActivity().getViewPagerPageItemsCount();

        for (int i = 0; i < sections.size(); i++) {
            JsonObject section = sections.get(i).getAsJsonObject();
            JsonArray items = section.getAsJsonArray("items");
            JsonArray currentPageItems = new JsonArray();
            JsonPrimitive centerJson = section.getAsJsonPrimitive("center");
            boolean centered = centerJson != null && centerJson.getAsBoolean();

            // Pads with half the free slots: 5 slots and 2 items give (5 - 2) / 2 = 1 empty
            // object, and a section with more items than slots gets none through Math.max.
            int centerDelta = centered ? Math.max(0, (viewPagerPageItems - items.size()) / 2) : 0;
            for (int k = 0; k < centerDelta; k++) {
                currentPageItems.add(new JsonObject());
            }

            for (int j = 0; j < items.size(); j++) {
                currentPageItems.add(items.get(j));

                // Pages are cut by the item index within the section: 12 items at 5 per page close
                // after j = 4, 9 and 11, giving pages of 5, 5 and 2; a section without items adds
                // no page.
                boolean pageFull = j % viewPagerPageItems == viewPagerPageItems - 1;
                boolean lastItem = j == items.size() - 1;

                if (pageFull || lastItem) {
                    fragmentItemsArray.add(currentPageItems);
                    currentPageItems = new JsonArray();
                }
            }
        }

        this.fragment = fragment;
        this.pagerSettings = pagerSettings;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment item = ViewPagerFragment.newInstance(pagerSettings, fragmentItemsArray.get(position));
        item.setTargetFragment(fragment, 0);
        return item;
    }

    @Override
    public int getCount() {
        return fragmentItemsArray.size();
    }

    @Override
    public int getItemPosition(Object object){
        // Any object not found in the page list reports POSITION_NONE, which makes the pager drop
        // and rebuild that page on notifyDataSetChanged.
        int index = fragmentItemsArray.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }

    /**
     * Return the stable ID for the item at position.
     * @param position position of the item
     * @return id of the item at given position
     */
    @Override
    public long getItemId(int position) {
        // The id is the identity hash of the page's array, so a newly built adapter with new
        // arrays gives new ids, and FragmentPagerAdapter does not reuse fragments tagged with
        // older ids.
        return System.identityHashCode(fragmentItemsArray.get(position));
    }
}
