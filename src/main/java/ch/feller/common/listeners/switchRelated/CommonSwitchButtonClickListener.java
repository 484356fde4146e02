package ch.feller.common.listeners.switchRelated;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Common listener for touch events on switches
 * 
 */
public class CommonSwitchButtonClickListener implements View.OnTouchListener {

	/** Identifies the switch this listener will act for */
	protected long		switchId;
	private boolean	isPressed;
	private boolean	isLongPressed;
	private boolean	isTouchedDown;
	private Handler	longPressHandler;

	/**
	 * Initialize listener with new switch id
	 * 
	 * @param switchId
	 *            The switch id for which the listener will be triggered
	 */
	public CommonSwitchButtonClickListener(long switchId) {
		this.switchId = switchId;
	}

	/**
	 * Initialize empty listener
	 */
	public CommonSwitchButtonClickListener() {

	}

	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		if (!v.isClickable()) {
			return false;
		}
		final boolean onLongRelease;
		final boolean onClick;
		// A null event is the delayed long press callback. It counts as a long press only if the
		// finger is still down.
		if (event == null) {
			onLongRelease = false;
			onClick = false;
			isLongPressed = isPressed;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			onLongRelease = false;
			onClick = false;
			isTouchedDown = onTouchDown(v);
			if (!isTouchedDown) {
				longPressHandler = new Handler();
				// A long press fires after 500 ms. It is not scheduled when onTouchDown handled
				// the touch.
				longPressHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						onTouch(v, null);
					}
				}, 500);
			}
			isPressed = true;
			v.setPressed(true);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (longPressHandler != null) {
				// Removing the pending callback keeps a long press from firing after release.
				longPressHandler.removeCallbacksAndMessages(null);
				longPressHandler = null;
			}
			if (isLongPressed) {
				onLongRelease = true;
				onClick = false;
				isLongPressed = false;
			} else {
				onClick = true;
				onLongRelease = false;
			}
			isPressed = false;
			isTouchedDown = false;

			v.setPressed(false);
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (longPressHandler != null) {
				longPressHandler.removeCallbacksAndMessages(null);
				longPressHandler = null;
			}
			onLongRelease = false;
			isLongPressed = false;
			isPressed = false;

			v.setPressed(false);
			// A cancel after a handled touch down still calls onClick, so a subclass can stop what
			// touch down started.
			if (isTouchedDown) {
				isTouchedDown = false;
				onClick = true;
			} else {
				onClick = false;
			}
		} else {
			// Other actions, such as moves, are not consumed.
			return false;
		}
		if (onClick) {
			onClick(v);
		} else if (isLongPressed) {
			// The result becomes isLongPressed. False makes the later release count as a click,
			// true makes it call onLongClickRelease.
			isLongPressed = onLongClick(v);
			return isLongPressed;
		} else if (onLongRelease) {
			onLongClickRelease(v);
		}
		return true;
	}

	public boolean onTouchDown(View v) { // returns true if the touch down was handled, no long press is scheduled then
		return false;
	}

	public void onLongClickRelease(View v) {
	}

	public boolean onLongClick(View v) { // returns true if onClick should not be called
		return false;
	}

	public void onClick(View v) {
	}
}
