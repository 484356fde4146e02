/*
 * Maps the four blind buttons, identified by Integer view tags 1 to 4, to commands pushed for the
 * switch loaded by id. When isZeptrion holds, tags 3 and 4 start on touch down with commands 5 and
 * 6, which also keeps the base class from scheduling a long press, and the following click sends
 * command 0 to end that movement. Tags 1 and 2 send 1 and 2 on click and blink the button.
 * Otherwise all four tags are sent only on click as 258, 257, 261 and 262, and touch down is left
 * to the base class.
 */
package ch.feller.common.listeners.switchRelated;

import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Action;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.listeners.ItemSavedCallback;

/**
 * Works through the inherited touch handling, which calls onTouchDown on press and onClick on
 * release or cancel.
 */
public class BlindsButtonsSetButtonClickListener extends CommonSwitchButtonClickListener {

	private ItemSavedCallback	callback;

	public BlindsButtonsSetButtonClickListener(long switchId, CommonFragment fragment, ItemSavedCallback callback) {
		super(switchId);
		this.callback = callback;
	}

	@Override
	public boolean onTouchDown(View v) {
		// The switch is read fresh on every touch, so the target value copied into the action is
		// current.
		Switch switchOnLoaded = ApplicationDataService.getInstance().getSwitchById(switchId);
		boolean handled = false;
		// Outside isZeptrion, or when no switch is found, the base behaviour decides and may
		// schedule a long press.
		if (switchOnLoaded != null && CommonApplication.isZeptrion()) {
			Action actionToPush = null;
			if (((Integer) v.getTag()) == 3) {
				actionToPush = new Action(switchOnLoaded, 5);
				actionToPush.setTargetValue(switchOnLoaded.getTargetValue());
				// Returning true tells the base listener the press was handled, so no long press
				// timer is started.
				handled = true;
			} else if (((Integer) v.getTag()) == 4) {
				actionToPush = new Action(switchOnLoaded, 6);
				actionToPush.setTargetValue(switchOnLoaded.getTargetValue());
				handled = true;
				
			}
			if (actionToPush != null) {
				CommonApplication.getInstance().getSynchronizationManager().pushCommand(actionToPush);
			}
		} else {
			handled = super.onTouchDown(v);
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		Switch switchOnLoaded = ApplicationDataService.getInstance().getSwitchById(switchId);
		if (switchOnLoaded != null) {
			Action actionToPush = null;
			if (CommonApplication.isZeptrion()) {
				if (((Integer) v.getTag()) == 1) {
					actionToPush = new Action(switchOnLoaded, 1);
					actionToPush.setTargetValue(0.0F);
					((ToggleFunctionButton) v).blink(1, 300);
				} else if (((Integer) v.getTag()) == 2) {
					actionToPush = new Action(switchOnLoaded, 2);
					actionToPush.setTargetValue(0.0F);
					((ToggleFunctionButton) v).blink(1, 300);
				} else if (((Integer) v.getTag()) == 3 || ((Integer) v.getTag()) == 4) {// long press already handled this, stop commands here!
					// Releasing tag 3 or 4 sends command 0 with the current target value,
					// following the command sent on touch down.
					actionToPush = new Action(switchOnLoaded, 0);
					actionToPush.setTargetValue(switchOnLoaded.getTargetValue());
				}
			} else {
				if (((Integer) v.getTag()) == 1) {
					actionToPush = new Action(switchOnLoaded, 258);
					actionToPush.setTargetValue(0.0F);
				} else if (((Integer) v.getTag()) == 2) {
					actionToPush = new Action(switchOnLoaded, 257);
					actionToPush.setTargetValue(0.0F);
				} else if (((Integer) v.getTag()) == 3) {
					actionToPush = new Action(switchOnLoaded, 261);
					actionToPush.setTargetValue(switchOnLoaded.getTargetValue());
				} else if (((Integer) v.getTag()) == 4) {
					actionToPush = new Action(switchOnLoaded, 262);
					actionToPush.setTargetValue(switchOnLoaded.getTargetValue());
				}
			}
			// A tag outside 1 to 4 leaves the action null, and nothing is sent.
			if (actionToPush != null) {
				CommonApplication.getInstance().getSynchronizationManager().pushCommand(actionToPush);
			}
		}
	}

}
