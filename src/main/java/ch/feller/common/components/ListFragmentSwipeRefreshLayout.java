package ch.feller.common.components;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import ch.feller.common.R;

/** 
 * this refresh layout prevents the Listfragment from updating, when the user is swiping up / down
 * to prevent accidental reload
 */
public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

	/**
	 * ctor
	 * 
	 * @param context {@link Context}
	 */
	public ListFragmentSwipeRefreshLayout(Context context) {
		super(context);
	}
	
	/**
	 * ctor
	 * 
	 * @param context {@link Context}
	 * @param attrs {@link AttributeSet}
	 */
	public ListFragmentSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canChildScrollUp() {
		
		// check if it is our list - if so handle SwipeRefreshlayout as usual
		PullRefreshContainerView pullRefreshListView = (PullRefreshContainerView) findViewById(R.id.pull_to_refresh);
		
		// A refresh may start only when the list is at its top and not being dragged. Without a
		// visible list this returns false, so the layout may begin a refresh.
		if (pullRefreshListView != null && pullRefreshListView.getVisibility() == View.VISIBLE) {
			return ViewCompat.canScrollVertically(pullRefreshListView, -1) || pullRefreshListView.isDragging();
		}
		
		return false;
	}
}
