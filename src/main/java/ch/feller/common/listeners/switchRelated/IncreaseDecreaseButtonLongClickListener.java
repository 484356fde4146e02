package ch.feller.common.listeners.switchRelated;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Action;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.CommonFragment;

/**
 * Pushes the long press commands of increase or decrease buttons
 * 
 */
public class IncreaseDecreaseButtonLongClickListener implements View.OnLongClickListener {

	/** Identifies the switch this listener will act for */
	protected long		switchId;
	/** Needed by all listeners to allow easy access to controls */
	protected CommonFragment	fragment;

	/**
	 * Initialize a new listener for the specified switch
	 * 
	 * @param switchId
	 *            The id of the switch
	 * @param fragment
	 *            The fragment used to access the activity
	 */
	public IncreaseDecreaseButtonLongClickListener(long switchId, CommonFragment fragment) {
		this.switchId = switchId;
		this.fragment = fragment;
	}

	/**
	 * Returns true on every path, so a long press is consumed even when no command fits.
	 */
	@Override
	public boolean onLongClick(View v) {
		Switch switchOnLoaded = ApplicationDataService.getInstance().getSwitchById(switchId);
		if (switchOnLoaded != null) {
			Action actionToPush = null;
			((ToggleFunctionButton) v).setLongPressed(true);
			if (((Integer) v.getTag()).intValue() == 6) {
				actionToPush = new Action(switchOnLoaded, 32);
				((ToggleFunctionButton) v).blink(3, 100);
				vibrate(500);
			} else if (((Integer) v.getTag()).intValue() == 7) {
				actionToPush = new Action(switchOnLoaded, 33);
				((ToggleFunctionButton) v).blink(3, 100);
				vibrate(500);
			} else if (switchOnLoaded.getType() == 5 || switchOnLoaded.getType() == 6) {
				if (((Integer) v.getTag()).intValue() == 3) {
					// up
					actionToPush = new Action(switchOnLoaded, 257);
				} else if (((Integer) v.getTag()).intValue() == 4) {
					// down
					actionToPush = new Action(switchOnLoaded, 258);
				}
			} else if (switchOnLoaded.getType() == 3) {
				if (((Integer) v.getTag()).intValue() == 3) {
					// up
					actionToPush = new Action(switchOnLoaded, 5);
				} else if (((Integer) v.getTag()).intValue() == 4) {
					// down
					actionToPush = new Action(switchOnLoaded, 6);
				}
			}
			if (actionToPush != null) {
				// The blink and vibration run before this check, so they happen even when nothing
				// is pushed.
				if (CommonApplication.getInstance().getSynchronizationManager().isSwitchReady(switchId)) {
					CommonApplication.getInstance().getSynchronizationManager().pushCommand(actionToPush);
				}

				return true;
			}
		}
		return true;
	}

	/**
	 * Used for 500 ms on toggle tags 6 and 7.
	 */
	private void vibrate(int duration) {
		Vibrator v = (Vibrator) fragment.getMainActivity().getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(duration);
	}

}
