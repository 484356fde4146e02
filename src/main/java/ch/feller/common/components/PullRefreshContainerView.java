package ch.feller.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

/**
 * class for pull to refresh view to notifiy the UI about the fact, that the swipefresh layout has been released and it's stopping the animation 
 */
public class PullRefreshContainerView extends DynamicListView {

	/**
	 * {@link OnTouchReleaseListener}
	 */
	private OnTouchReleaseListener onTouchReleaseListener;

	/**
	 * ctor
	 * 
	 * @param context {@link Context}
	 * @param attrs attrs
	 */
	public PullRefreshContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	/**
	 * ctor
	 * 
	 * @param context {@link Context}
	 * @param attrs attrs
	 * @param defStyle defStyle
	 */
	public PullRefreshContainerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}

	/**
	 * notifies the adapter (or the wrapped adapter) that the data has changed
	 */
	public void updateListItems() {

		// Covers an adapter used directly and one wrapped in a HeaderViewListAdapter, which the
		// list uses once headers or footers are added. Any other adapter is not notified.
		if (getAdapter() instanceof BaseAdapter) {
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
		} else if (getAdapter() instanceof HeaderViewListAdapter) {

			HeaderViewListAdapter adapter = (HeaderViewListAdapter) getAdapter();

			ListAdapter wrapperAdapter = adapter.getWrappedAdapter();
			if (wrapperAdapter instanceof BaseAdapter) {
				((BaseAdapter) wrapperAdapter).notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * rebinds the list item at the given position if it is visible
	 * 
	 * @param positionOfListItem position of the list item
	 */
	public void updateListItemAtPosition(int positionOfListItem) {

		// Positions outside the visible range are skipped. The child index is relative to the
		// first visible row: first visible 10 and position 12 give child 2. The view returned by
		// getView is discarded, so only adapters that fill the passed view update the row.
		if (positionOfListItem >= getFirstVisiblePosition() && positionOfListItem <= getLastVisiblePosition()) {
			View view = getChildAt(positionOfListItem - getFirstVisiblePosition());
			getAdapter().getView(positionOfListItem, view, PullRefreshContainerView.this);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override 
	public boolean onTouchEvent(MotionEvent ev) {

		// notify the listener when the touch is released or cancelled
		if (onTouchReleaseListener != null) {
			final int action = ev.getAction();
			// Masking drops the pointer index bits so only the action itself is compared.
			final int pointerId = action & MotionEvent.ACTION_MASK;
			switch (pointerId) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// The listener runs before the list handles the event, and the event still
					// goes to super.
					onTouchReleaseListener.onTouchRelease();
					break;
			}
		}

		return super.onTouchEvent(ev);
	}
	
	/**
	 * set the {@link OnTouchReleaseListener} listener
	 * 
	 * @param onTouchReleaseListener {@link OnTouchReleaseListener}
	 */
	public void setOnTouchReleaseListener(OnTouchReleaseListener onTouchReleaseListener) {
		this.onTouchReleaseListener = onTouchReleaseListener;
	}

	/**
	 * Interface to get info about the fact, that the swipefresh layout has been released and that it is stopping the animation
	 */
	public interface OnTouchReleaseListener {

		/**
		 * on touch release callback
		 */
		public void onTouchRelease();
	}
}
