package ch.feller.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * view class of gridView to modify on touch event
 */
public class KnxGridView extends GridView {
	
	/**
	 * ctor
	 * 
	 * @param context {@link Context}
	 */
	public KnxGridView(Context context) {
		super(context);
	}

	/**
	 * ctor
	 * 
	 * @param context {@link Context}
	 * @param attrs {@link AttributeSet}
	 */
	public KnxGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	/**
	 * ctor
	 * 
	 * @param context {@link Context}
	 * @param attrs {@link AttributeSet}
	 * @param defStyle defStyle
	 */
	public KnxGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		
		// Move events are never intercepted, so a child that received the down keeps getting the
		// drag. Other actions use the default handling.
		if(event.getAction() == MotionEvent.ACTION_MOVE) { 
			return false; // non blocking event 
		}
		
		return super.onInterceptTouchEvent(event);
	}

}
