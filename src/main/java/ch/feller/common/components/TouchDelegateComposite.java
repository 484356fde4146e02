package ch.feller.common.components;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view holds only one {@link TouchDelegate}. This one passes each touch event on to several
 * delegates, so several child views can get enlarged touch areas.
 */
public class TouchDelegateComposite extends TouchDelegate {

	/**
	 * delegates in the order they were added
	 */
	private final List<TouchDelegate> delegates = new ArrayList<TouchDelegate>();

	/**
	 * ctor
	 * 
	 * @param view the view whose touch events are handed on; the composite has no area of its own
	 */
	public TouchDelegateComposite(View view) {
		super(new Rect(), view);
	}

	/**
	 * adds a delegate which gets every following touch event
	 * 
	 * @param delegate {@link TouchDelegate}
	 */
	public void addDelegate(TouchDelegate delegate) {
		delegates.add(delegate);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		float x = event.getX();
		float y = event.getY();

		// Every delegate sees the event, even after one has handled it. A delegate may move the
		// event into its target's coordinates, so the original location is restored each time.
		for (TouchDelegate delegate : delegates) {
			event.setLocation(x, y);
			handled = delegate.onTouchEvent(event) || handled;
		}
		event.setLocation(x, y);

		return handled;
	}
}
