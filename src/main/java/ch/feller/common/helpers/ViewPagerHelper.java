/*
 * Binds a ViewPager to an adapter built from view identifier JSON and hides the pager container
 * when there are no pages. It also keeps a row of circle indicators in step with the selected
 * page. initViewPager has to run before updateViewPager, because updateViewPager dereferences the
 * adapter that initViewPager sets.
 */
package ch.feller.common.helpers;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ch.feller.common.R;
import ch.feller.common.adapters.ViewPager.ViewPagerAdapter;
import ch.feller.common.fragments.CommonFragment;

import com.google.gson.JsonObject;

public class ViewPagerHelper {
    private LinearLayout circles;
    private ViewPager pager;
    private CommonFragment fragment;
    private FrameLayout pagerContainer;

    public ViewPagerHelper(CommonFragment fragment, ViewPager pager, FrameLayout pagerContainer, LinearLayout circles) {
        this.fragment = fragment;
        this.pager = pager;
        this.circles = circles;
        this.pagerContainer = pagerContainer;
    }

    public void initViewPager(FragmentManager fm, JsonObject viewIdentifierData) {
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(fm, fragment, viewIdentifierData);
        setViewPagerAdapter(pagerAdapter);
    }

    public void updateViewPager() {
        pager.getAdapter().notifyDataSetChanged();
    }

    public void clearViewPager() {
        // Removes the pager's child views directly, without touching its adapter.
        pager.removeAllViews();
    }

    private void setViewPagerAdapter(ViewPagerAdapter pagerAdapter){
        pager.setAdapter(pagerAdapter);
        // Indicators are built only for two or more pages. A count of zero hides the container.
        if(pagerAdapter.getCount() > 1){
            initCircles(pagerAdapter);
        }
        pagerContainer.setVisibility(pagerAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Clears the row and inflates one circle per page into it, then marks page 0. The listener set
     * here replaces any earlier one on the pager.
     */
    private void initCircles(ViewPagerAdapter pagerAdapter){
        circles.removeAllViews();

        LayoutInflater layoutInflater = fragment.getMainActivity().getLayoutInflater();
        for(int i = 0; i < pagerAdapter.getCount(); i++){
            layoutInflater.inflate(R.layout.circle, circles);
        }

        updateCircle(0);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateCircle(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Enables only the circle at position and disables the rest. For example, three circles and
     * position 1 give disabled, enabled, disabled.
     */
    private void updateCircle(int position){
        for(int i = 0; i < circles.getChildCount(); i++){
            if(i == position){
                circles.getChildAt(i).setEnabled(true);
            }
            else{
                circles.getChildAt(i).setEnabled(false);
            }
        }
    }
}
