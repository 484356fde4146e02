/*
 * Drives increase and decrease buttons. For switches of type 10 it handles the press itself: on
 * down it sets the target from the displayed temperature and starts a timer that steps the value,
 * and on up it stops the timer and then finishes with onClick. A held press turns
 * pushOnClickCommands off, so release sends the switch once through stopTimer instead of again
 * through onClick. For other types it returns false so the view's other listeners get the event.
 * When isZeptrion holds and the button was long pressed, up or cancel also sends command 0.
 */
package ch.feller.common.listeners.switchRelated;

import android.view.MotionEvent;
import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Action;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.listeners.ItemSavedCallback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * For buttons which can increase or decrease values
 * 
 * 
 */
public class IncreaseDecreaseButtonTouchListener implements View.OnTouchListener {

	private ToggleFunctionButton	button;
	/**
	 * Cleared by the timer task after any automatic step, and set again at the end of every
	 * onClick.
	 */
	private boolean				pushOnClickCommands	= true;
	/**
	 * Written on the timer thread and read on the UI thread, hence volatile; true means at least
	 * one timed step ran since the last stop.
	 */
	private volatile boolean		scheduledPerformed		= false;

	/** Identifies the switch this listener will act for */
	protected long					switchId;
	/** Needed by all listeners to allow easy access to controls */
	protected CommonFragment		fragment;

	private ItemSavedCallback		callback;

	private Timer					valueTimer;

	/**
	 * Direction of the button; doIncreaseValue passes the opposite flag for types 5 and 6.
	 */
	private boolean				increasesValue;

	/**
	 * Initialize a new listener for the specified switch
	 * 
	 * @param switchId
	 *            The id of the switch
	 * @param fragment
	 *            The fragment used to access the activity
	 */
	public IncreaseDecreaseButtonTouchListener(long switchId, CommonFragment fragment, ItemSavedCallback callback, boolean increasesValue) {
		this.switchId = switchId;
		this.fragment = fragment;
		this.callback = callback;
		this.increasesValue = increasesValue;
	}

	private void onClick() {
		final Switch switchOnLoaded = ApplicationDataService.getInstance().getSwitchById(switchId);

		if (switchOnLoaded != null && ApplicationDataService.getInstance().getActiveSite() != null) {
			boolean isSwitchReady = false;
			// Demo sites skip the readiness check, so the value always steps there.
			if (ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
				isSwitchReady = true;
			} else {
				isSwitchReady = CommonApplication.getInstance().getSynchronizationManager().isSwitchReady(switchOnLoaded.getId());
			}
			if (isSwitchReady) {
				doIncreaseValue(switchOnLoaded);
			}
			// On release after a hold the value is still stepped once above, but nothing is pushed
			// here because stopTimer has already sent the switch.
			if (pushOnClickCommands && isSwitchReady) {
				if (switchOnLoaded.getType() == 5 || switchOnLoaded.getType() == 6) {
					if (increasesValue) {
						switchOnLoaded.setCommand(261);
					} else {
						switchOnLoaded.setCommand(262);
					}
				}
				if (switchOnLoaded.getType() == 10) {
					switchOnLoaded.setCommand(2001);
				}
				CommonApplication.getInstance().getSynchronizationManager().pushCommand(switchOnLoaded);
			}

			pushOnClickCommands = true;
			ApplicationDataService.getInstance().updateSwitch(switchOnLoaded);
		}
	}

	private void doIncreaseValue(Switch switchToIncreaseDownpush) {
		// Types 5 and 6 move only their target value, and against the button's direction; other
		// types move both target and displayed value.
		if (switchToIncreaseDownpush.getType() == 5 || switchToIncreaseDownpush.getType() == 6) {
			switchToIncreaseDownpush.increaseDecreaseTargetValue(!increasesValue);
		} else {
			switchToIncreaseDownpush.increaseDecreaseTargetValue(increasesValue);
			switchToIncreaseDownpush.increaseDecreaseDisplayValue(increasesValue);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = true;
		Switch switchOnLoaded = ApplicationDataService.getInstance().getSwitchById(switchId);
		if (switchOnLoaded != null) {
			if (switchOnLoaded.getType() == 10) {
				button = (ToggleFunctionButton) v;
				// Masking keeps the pointer index bits out, so only the kind of action is
				// compared.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// While the switch already holds a timer, a further press does not start
						// another one.
						if (!switchOnLoaded.hasTimer()) {
							v.requestFocus();
							// The target is rebuilt from the displayed temperature, so stepping
							// starts from what is shown.
							switchOnLoaded.setTargetValue(switchOnLoaded.targetTemperatureForDisplayedTemperature(switchOnLoaded.getDisplayedValue()));
							startTimer(switchOnLoaded);
							button.setIcon(button.getIcon(), 1.0);
						}
						break;

					case MotionEvent.ACTION_UP:
						stopTimer(switchOnLoaded);
						v.clearFocus();
						// stopTimer runs first, so a held press has already been pushed, and
						// pushOnClickCommands cleared, before onClick runs.
						onClick();
						button.setIcon(button.getIcon(), 0.0);
						break;
					case MotionEvent.ACTION_CANCEL:
						v.clearFocus();
						stopTimer(switchOnLoaded);
						button.setIcon(button.getIcon(), 0.0);
						break;
				}
			} else {
				if (CommonApplication.isZeptrion() && (switchOnLoaded.getType() == 3
						|| switchOnLoaded.getType() == 5 || switchOnLoaded.getType() == 6)) {
					ToggleFunctionButton button = ((ToggleFunctionButton) v);
					boolean onLongClick = button.isLongPressed();
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						if (onLongClick) {
							button.setLongPressed(false);
							Action action = new Action(switchOnLoaded, 0);
							CommonApplication.getInstance().getSynchronizationManager().pushCommand(action);
						}
					}
				}
				// Returning false lets the view's other listeners, such as click or long click,
				// handle the event.
				handled = false;
			}
		} else {
			handled = false;
		}
		ApplicationDataService.getInstance().updateSwitch(switchOnLoaded);
		return handled;
	}

	private void startTimer(Switch switchToPerformCommand) {
		switchToPerformCommand.removeTimer();
		valueTimer = new Timer();
		// The first step comes 300 ms after the press and then every 200 ms, so a 1 s hold gives
		// steps at 300, 500, 700 and 900 ms.
		valueTimer.schedule(new IncreaseDecreaseTimerTask(), 300, 200);
		switchToPerformCommand.addTimer(valueTimer);
	}

	/**
	 * Synchronized because both the UI thread and the timer thread call it.
	 */
	private synchronized void stopTimer(Switch mySwitch) {
		mySwitch.removeTimer();
		if (scheduledPerformed) {
			if (mySwitch.getType() == 5 || mySwitch.getType() == 6) {
				mySwitch.setCommand(1000);
			}
			if (mySwitch.getType() == 10) {
				mySwitch.setCommand(2001);
			}
			ApplicationDataService.getInstance().updateSwitch(mySwitch);
			CommonApplication.getInstance().getSynchronizationManager().pushCommand(mySwitch);
		}
		scheduledPerformed = false;
	}

	class IncreaseDecreaseTimerTask extends TimerTask {

		@Override
		public void run() {
			final Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
			if (mySwitch != null) {
				// Set before stepping, so the stop that follows pushes the final value.
				scheduledPerformed = true;
				pushOnClickCommands = false;
				if (fragment != null) {
					doIncreaseValue(mySwitch);
					if (fragment.getMainActivity() != null) {
						// Saving and the callback are posted to the UI thread because this code
						// runs on the timer thread.
						fragment.getMainActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ApplicationDataService.getInstance().updateSwitch(mySwitch);
								if (callback != null) {
									callback.onDataSaved();
								}
							}
						});
					}
					// The timer stops itself once the target equals the maximum or the minimum
					// exactly.
					if (increasesValue) {
						if (mySwitch.getTargetValue() == mySwitch.getMaximum()) {
							stopTimer(mySwitch);
						}
					} else {
						if (mySwitch.getTargetValue() == mySwitch.getMinimum()) {
							stopTimer(mySwitch);
						}
					}
				} else {
					// Without a fragment nothing is stepped and the timer stops at once;
					// scheduledPerformed was just set, so stopTimer still pushes the switch.
					stopTimer(mySwitch);
				}
			}
		}
	}
}
