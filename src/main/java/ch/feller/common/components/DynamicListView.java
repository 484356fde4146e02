package ch.feller.common.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import ch.feller.common.R;

/**
 * list view whose rows can be dragged to another position while it is movable. A drag starts when
 * the visible drag_and_drop handle of a row is touched and the adapter lets that row move. While
 * it is not movable the view behaves like a plain {@link ListView}.
 */
public class DynamicListView extends ListView {

	/**
	 * whether rows may be dragged
	 */
	private boolean movable;

	/**
	 * whether a row is being dragged right now
	 */
	private boolean dragging;

	/**
	 * adapter position of the dragged row, header views not counted
	 */
	private int draggedPosition = INVALID_POSITION;

	/**
	 * picture of the dragged row, drawn under the finger
	 */
	private Bitmap hoverBitmap;

	private int hoverLeft;
	private int hoverTop;

	/**
	 * distance from the top of the dragged row to the finger
	 */
	private int touchOffsetY;

	/**
	 * the row view that is hidden while its item is dragged
	 */
	private View hiddenView;

	/**
	 * ctor
	 * 
	 * @param context {@link Context}
	 */
	public DynamicListView(Context context) {
		super(context);
	}

	/**
	 * ctor
	 * 
	 * @param context {@link Context}
	 * @param attrs attrs
	 */
	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * ctor
	 * 
	 * @param context {@link Context}
	 * @param attrs attrs
	 * @param defStyle defStyle
	 */
	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * turns dragging of rows on or off; a drag in progress ends when it is turned off
	 * 
	 * @param movable true to allow dragging
	 */
	public void setMovable(boolean movable) {
		this.movable = movable;
		if (!movable && dragging) {
			stopDrag();
		}
	}

	/**
	 * @return true while a row is being dragged
	 */
	public boolean isDragging() {
		return dragging;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A touch on a drag handle is taken from the row, so the drag gets all following events.
		if (movable && ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return dragging || super.onInterceptTouchEvent(ev);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return super.onTouchEvent(ev);
		}

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				moveDrag((int) ev.getY());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stopDrag();
				break;
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (dragging) {
			// Rows are recycled while the list lays out or scrolls, so the row to hide is looked up
			// again before every draw.
			View draggedView = getChildAt(draggedPosition + getHeaderViewsCount() - getFirstVisiblePosition());
			if (draggedView != hiddenView) {
				if (hiddenView != null) {
					hiddenView.setVisibility(View.VISIBLE);
				}
				hiddenView = draggedView;
				if (hiddenView != null) {
					hiddenView.setVisibility(View.INVISIBLE);
				}
			}
		}

		super.dispatchDraw(canvas);

		if (dragging && hoverBitmap != null) {
			canvas.drawBitmap(hoverBitmap, hoverLeft, hoverTop, null);
		}
	}

	/**
	 * starts a drag if the point lies on the visible drag handle of a row that may move
	 * 
	 * @return true if the drag started
	 */
	private boolean startDrag(int x, int y) {
		ListAdapter adapter = getWrappedAdapter();
		int position = pointToPosition(x, y);
		if (!(adapter instanceof Swappable) || position == INVALID_POSITION) {
			return false;
		}

		int adapterPosition = position - getHeaderViewsCount();
		if (adapterPosition < 0 || adapterPosition >= adapter.getCount()) {
			return false;
		}

		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row != null ? row.findViewById(R.id.drag_and_drop) : null;
		if (handle == null || !handle.isShown() || row.getWidth() == 0 || row.getHeight() == 0) {
			return false;
		}

		Rect handleRect = new Rect();
		handle.getDrawingRect(handleRect);
		offsetDescendantRectToMyCoords(handle, handleRect);
		if (!handleRect.contains(x, y) || !((Swappable) adapter).canElementMove(adapterPosition)) {
			return false;
		}

		hoverBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(hoverBitmap));
		hoverLeft = row.getLeft();
		hoverTop = row.getTop();
		touchOffsetY = y - row.getTop();
		draggedPosition = adapterPosition;
		dragging = true;

		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		((Swappable) adapter).onMoveStart();
		invalidate();
		return true;
	}

	/**
	 * moves the dragged row with the finger and swaps it with a neighbour once it covers more than
	 * half of it
	 */
	private void moveDrag(int y) {
		hoverTop = y - touchOffsetY;
		int hoverCenter = hoverTop + hoverBitmap.getHeight() / 2;

		ListAdapter adapter = getWrappedAdapter();
		int listPosition = draggedPosition + getHeaderViewsCount();
		View above = getChildAt(listPosition - 1 - getFirstVisiblePosition());
		View below = getChildAt(listPosition + 1 - getFirstVisiblePosition());

		if (draggedPosition + 1 < adapter.getCount() && below != null && hoverCenter > below.getTop() + below.getHeight() / 2) {
			swapWith(adapter, draggedPosition + 1);
		} else if (draggedPosition > 0 && above != null && hoverCenter < above.getTop() + above.getHeight() / 2) {
			swapWith(adapter, draggedPosition - 1);
		}

		// Scrolls on while the dragged row reaches past the top or bottom edge.
		if (hoverTop < 0) {
			smoothScrollBy(-hoverBitmap.getHeight() / 2, 0);
		} else if (hoverTop + hoverBitmap.getHeight() > getHeight()) {
			smoothScrollBy(hoverBitmap.getHeight() / 2, 0);
		}
		invalidate();
	}

	private void swapWith(ListAdapter adapter, int position) {
		Swappable swappable = (Swappable) adapter;
		if (swappable.canElementsSwap(draggedPosition, position)) {
			swappable.swapElements(draggedPosition, position);
			draggedPosition = position;
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			}
		}
	}

	/**
	 * ends the drag and reports it to the adapter
	 */
	private void stopDrag() {
		dragging = false;
		draggedPosition = INVALID_POSITION;
		hoverBitmap = null;
		if (hiddenView != null) {
			hiddenView.setVisibility(View.VISIBLE);
			hiddenView = null;
		}
		invalidate();

		ListAdapter adapter = getWrappedAdapter();
		if (adapter instanceof Swappable) {
			((Swappable) adapter).onMoveStop();
		}
	}

	/**
	 * @return the adapter, unwrapped if header or footer views were added
	 */
	private ListAdapter getWrappedAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter;
	}

	/**
	 * Interface for adapters whose rows can be reordered by dragging. Positions are adapter
	 * positions.
	 */
	public interface Swappable {

		/**
		 * called once when a drag starts
		 */
		public void onMoveStart();

		/**
		 * called once when the dragged row is dropped
		 */
		public void onMoveStop();

		/**
		 * @return true if the row at position may be dragged
		 */
		public boolean canElementMove(int position);

		/**
		 * @return true if the dragged row at a may take the place of the row at b
		 */
		public boolean canElementsSwap(int a, int b);

		/**
		 * swaps the items at a and b in the data
		 */
		public void swapElements(int a, int b);
	}
}
