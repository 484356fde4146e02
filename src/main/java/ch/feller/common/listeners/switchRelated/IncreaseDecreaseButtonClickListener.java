/*
 * Turns a click into one command for a switch, chosen from the Integer view tag and the switch's
 * type, and pushes it only when the synchronization manager reports the switch ready. Tags 6 and 7
 * map to 16 and 17 for any type. Otherwise types 5 and 6, type 9, type 7 and type 4 each have
 * their own tag table, and all other types use tag 3 for command 1 and tag 4 for command 2.
 */
package ch.feller.common.listeners.switchRelated;

import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.data.Action;
import ch.feller.common.data.Switch;

/**
 * For buttons which can increase or decrease values
 * 
 * 
 */
public class IncreaseDecreaseButtonClickListener implements View.OnClickListener {
	/** Identifies the switch this listener will act for */
	protected long	switchId;

	/**
	 * Initialize a new listener for the specified switch
	 * 
	 * @param switchId
	 *            The id of the switch
	 */
	public IncreaseDecreaseButtonClickListener(long switchId) {
		this.switchId = switchId;
	}

	@Override
	public void onClick(View v) {
		// The tag must be an Integer; handleClickForButton can also be called directly with a tag.
		handleClickForButton(((Integer) v.getTag()).intValue());
	}

	public void handleClickForButton(int tag) {
		Switch switchOnLoaded = ApplicationDataService.getInstance().getSwitchById(switchId);
		if (switchOnLoaded != null) {
			Action actionToPush = null;
			// Tags 6 and 7 are checked before the type, so they win over any type-specific
			// mapping.
			if (tag == 6) {
				// Button Toggle Left
				actionToPush = new Action(switchOnLoaded, 16);
			} else if (tag == 7) {
				// Button Toggle Right
				actionToPush = new Action(switchOnLoaded, 17);
			} else if (switchOnLoaded.getType() == 5 || switchOnLoaded.getType() == 6) {
				if (tag == 3) {
					// up
					actionToPush = new Action(switchOnLoaded, 261);
				} else if (tag == 4) {
					// down
					actionToPush = new Action(switchOnLoaded, 262);
				} else if (tag == 8) {
					// sun on
					actionToPush = new Action(switchOnLoaded, 257);
				} else if (tag == 9) {
					// sun oFF
					actionToPush = new Action(switchOnLoaded, 258);
				}
			} else if (switchOnLoaded.getType() == 9) {
				if (tag == 5) {
					actionToPush = new Action(switchOnLoaded, 9000);
				}
				else if (tag == 3) {
					actionToPush = new Action(switchOnLoaded, 1);
				} else if (tag == 4) {
					actionToPush = new Action(switchOnLoaded, 2);
				}
			} else if (switchOnLoaded.getType() == 7) {
				if (tag == 3) {
					actionToPush = new Action(switchOnLoaded, 7000);
				} else if (tag == 4) {
					actionToPush = new Action(switchOnLoaded, 7001);
				}
			} else if (switchOnLoaded.getType() == 4) {
				// Type 4 sends the same command 3000 for both tags and tells them apart by target
				// value: 1.0 for tag 3 and 0.0 for tag 4.
				if (tag == 3) {
					actionToPush = new Action(switchOnLoaded, 3000);
					actionToPush.setTargetValue(1.0F);
				} else if (tag == 4) {
					actionToPush = new Action(switchOnLoaded, 3000);
					actionToPush.setTargetValue(0.0F);
				}
			} else {
				if (tag == 3) {
					actionToPush = new Action(switchOnLoaded, 1);
				}
				if (tag == 4) {
					actionToPush = new Action(switchOnLoaded, 2);
				}
			}
			// A tag with no mapping for the type leaves the action null, and nothing is sent even
			// when the switch is ready.
			if (CommonApplication.getInstance().getSynchronizationManager().isSwitchReady(switchId)) {
				if (actionToPush != null) {
					CommonApplication.getInstance().getSynchronizationManager().pushCommand(actionToPush);
				}
			}
		}
	}
}
