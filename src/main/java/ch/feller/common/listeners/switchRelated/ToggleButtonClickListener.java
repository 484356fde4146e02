/*
 * Turns a short click on a switch button into one device Action, chosen by the switch's type
 * number and current value. On Zeptrion, a long press and its release on a type 3 switch push a
 * matching pair of Actions. Each handler fetches the switch again by its stored id and does
 * nothing if it is gone.
 */
package ch.feller.common.listeners.switchRelated;

import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.data.Action;
import ch.feller.common.data.Switch;

// handles short and long clicks of switches having a toggle button behavior
public class ToggleButtonClickListener extends CommonSwitchButtonClickListener {

	public ToggleButtonClickListener(long switchId) {
		super(switchId);
	}

	@Override
	public void onClick(View v) {
		Switch switche = ApplicationDataService.getInstance().getSwitchById(switchId);
		if (switche != null) {
			Action pushCommand = null;

			// get value
			double value;
			// Type 4 reads its RGB switch value instead of the target value, and negatives are
			// then clamped to 0, so the checks below only ever see 0 or more.
			if (switche.getType() == 4) {
				value = switche.getRgbSwitchValue();
			} else {
				value = switche.getTargetValue();
			}

			if (value < 0) {
				value = 0;
			}

			// calculate push command value
			float commandValue = 0;
			// Type 9 maps a value of 0 to code 9000, a value strictly between 0 and 1 to code 1,
			// and 1 or more to code 2; the construction block below skips type 9.
			if (switche.getType() == 9) {
				if (value <= 0)// it is off - turn on
				{
					Action command = new Action(switche, 9000);
					pushCommand = command;
				} else if (value > 0 && value < 1) // if between presets, new
				// direction is up
				{
					commandValue = 1;
					Action command = new Action(switche, 1);
					pushCommand = command;
				} else if (value >= 1) // new direction down
				{
					Action command = new Action(switche, 2);
					pushCommand = command;
				}
			} else {
				// Other types toggle: a value of 0 yields target 1 and any positive value yields
				// 0, so a current target of 0.4 sends 0.
				if (value == 0) {
					commandValue = 1;
				} else if (value > 0) {
					commandValue = 0;
				} else {
					commandValue = 0;
				}
			}

			// construct the push command
			if (switche.getType() == 4) {
				Action command = new Action(switche, 3000);
				command.setTargetValue(commandValue);
				pushCommand = command;
			} else if (switche.getType() == 7) {
				Action command = new Action(switche, 7000);
				pushCommand = command;
			} else if (switche.getType() != 9) {
				Action command = new Action(switche, 1000);
				command.setTargetValue(commandValue);
				pushCommand = command;
			}

			// send command to device
			if (pushCommand != null) {
				// A command for a switch that the synchronization manager does not report as ready
				// is dropped without any feedback.
				if (CommonApplication.getInstance().getSynchronizationManager().isSwitchReady(switche.getId())) {
					CommonApplication.getInstance().getSynchronizationManager().pushCommand(pushCommand);
				}
			}
		}
	}

	/**
	 * On Zeptrion, a long click on a type 3 switch pushes command 7; releasing it pushes command 0.
	 */
	@Override
	public boolean onLongClick(View v) {
		Switch switche = ApplicationDataService.getInstance().getSwitchById(switchId);
		if (switche != null && CommonApplication.isZeptrion() && switche.getType() == 3) {
			Action cmd = new Action(switche, 7);
			cmd.setTargetValue(1);
			CommonApplication.getInstance().getSynchronizationManager().pushCommand(cmd);
			return true;
		}
		return false;
	}

	@Override
	public void onLongClickRelease(View v) {
		Switch switche = ApplicationDataService.getInstance().getSwitchById(switchId);
		if (switche != null && CommonApplication.isZeptrion() && switche.getType() == 3) {
			Action cmd = new Action(switche, 0);
			cmd.setTargetValue(1);
			CommonApplication.getInstance().getSynchronizationManager().pushCommand(cmd);
		}
	}

}
