/*
 * Sets the visibility and icons of the on, off and optional center toggle buttons of a switch row
 * from the switch type and its current value; the two symbol methods supply icon names when the
 * mode flag read from CommonApplication is set.
 */
package ch.feller.common.utils.graphics;

import android.view.View;

import ch.feller.common.CommonApplication;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Switch;

public class KnxViewUtils {

	public static void setOnOffIcon( ToggleFunctionButton onButton, ToggleFunctionButton offButton, ToggleFunctionButton centerButton, Switch knxSwitch ) {
		// View with two buttons (on/off)
		int[] requiredTypes = { 5, 6, 10, 15, 11, 12, 13, 8, 14};
		boolean complexFunctionType = false;

		// Types listed here hide both the on and off buttons and get no icons.
		for (int requiredType : requiredTypes) {
			if (requiredType == knxSwitch.getType())
				complexFunctionType = true;
		}

		// The center button starts hidden and is shown again only for type 9 when the mode flag is
		// not set.
		if (centerButton != null) {
			centerButton.setVisibility(View.GONE);
		}

		// Type 4 drives the icon state from its RGB switch value, every other type from its target
		// value.
		double valueForIcon = 0;
		if (knxSwitch.getType() == 4)
			valueForIcon = knxSwitch.getRgbSwitchValue();
		else
			valueForIcon = knxSwitch.getTargetValue();

		if( complexFunctionType ) {
			onButton.setVisibility( View.GONE );
			offButton.setVisibility( View.GONE );
		} else {
			onButton.setVisibility( View.VISIBLE );
			offButton.setVisibility( View.VISIBLE );

			if( CommonApplication.isZeptrion() ) {
				offButton.setIcon(KnxViewUtils.getDecreaseSymbolZeptrion(knxSwitch), (valueForIcon <= 0 ? 1 : 0));
				onButton.setIcon(KnxViewUtils.getIncreaseSymbolZeptrion(knxSwitch), (valueForIcon > 0 ? 1 : 0));
			} else {
				if( knxSwitch.getType() == 9 ) {
					centerButton.setVisibility( View.VISIBLE);
					// Type 9 marks at most one of three: value 0.5 gives center 1 and both others
					// 0, value 0 only off, value 1 or more only on.
					centerButton.setIcon("1655_Automatikbetrieb",(valueForIcon > 0 && valueForIcon < 1) ? 1 : 0);
					offButton.setIcon("1493_Aus", (valueForIcon <= 0 ? 1 : 0));
					onButton.setIcon("1492_Ein", (valueForIcon >= 1 ? 1 : 0));
				} else if( knxSwitch.getType() == 7 ) {
					if ( knxSwitch.canStoreScene () ) {
						offButton.setIcon("1640_Szene_Speichern", 0);
					} else {
						// INVISIBLE rather than GONE keeps the space the off button takes in the
						// layout.
						offButton.setVisibility(View.INVISIBLE);
					}
					onButton.setIcon("1492_Ein", 0);
				} else {
					offButton.setIcon("1493_Aus", (valueForIcon <= 0 ? 1 : 0));
					onButton.setIcon("1492_Ein", (valueForIcon > 0 ? 1 : 0));
				}
			}
		}
	}
	
	public static String getDecreaseSymbolZeptrion( Switch zepSwitch ) {
		// Types 1, 3, 5 and 6 map to a symbol name; any other type yields an empty string.
		return zepSwitch.getType() == 1 ? "1493_Aus" :
			zepSwitch.getType() == 3 ? "1404_Minus" :
				zepSwitch.getType() == 5 ? "1433_Pfeil_Ab" :
					zepSwitch.getType() == 6 ? "1433_Pfeil_Ab" : "";
	}

	public static String getIncreaseSymbolZeptrion( Switch zepSwitch ) {
		return zepSwitch.getType() == 1 ? "1492_Ein" :
			zepSwitch.getType() == 3 ? "1403_Plus" :
				zepSwitch.getType() == 5 ? "1432_Pfeil_Auf" :
					zepSwitch.getType() == 6 ? "1432_Pfeil_Auf" : "";
	}
}
