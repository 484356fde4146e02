/*
 * Static predicates that test a switch's numeric type code or a menu identifier string, so callers
 * can decide which controls, menus and scheduler actions apply. The type sets overlap. Type 10,
 * for example, passes the changeable-value, increase/decrease, plus/minus and two-button default
 * checks, but not the value-for-action or device-angle checks.
 */
package ch.feller.common.helpers;

import android.content.Context;

import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Switch;
import ch.feller.common.data.menus.CommonMenuItem;

import java.util.Arrays;

public class ConditionsHelper {

    /**
     * Each switch predicate reads only getType() and requires a non-null switch.
     */
    public static boolean getSwitchesWithChangeableValue(Switch mSwitch) {
        return mSwitch.getType() == 3 || mSwitch.getType() == 4 || mSwitch.getType() == 5 || mSwitch.getType() == 6 || mSwitch.getType() == 10;
    }

    public static boolean getSwitchesWithValueIncreaseDecreaseButtons(Switch mSwitch) {
        return mSwitch.getType() == 5 || mSwitch.getType() == 6 || mSwitch.getType() == 10;
    }

    public static boolean getSwitchesShowingValueForAction(Switch mSwitch) {
        return mSwitch.getType() == 1 || mSwitch.getType() == 3 || mSwitch.getType() == 4 || mSwitch.getType() == 5 || mSwitch.getType() == 6 || mSwitch.getType() == 2;
    }

    public static boolean getSwitchesWithPlusMinusButtons(Switch mSwitch) {
        return mSwitch.getType() == 10;
    }

    public static boolean getTargetValueControlByDeviceAngleCondition(Switch mSwitch) {
        return mSwitch.getType() == 3 || mSwitch.getType() == 1 || mSwitch.getType() == 4 || mSwitch.getType() == 5 || mSwitch.getType() == 6;
    }

    /**
     * Overload keyed by screen identifier instead of switch type; it requires a non-null
     * identifier.
     */
    public static boolean getTargetValueControlByDeviceAngleCondition(String identifier) {
        return  identifier.equals("showLights") ||
                identifier.equals("showBlinds") ||
                identifier.equals("showShutters") ||
                identifier.equals("showClimate") ||
                identifier.equals("showSwitchesPerRoom") ||
                identifier.equals("showAllSwitches") ||
                identifier.equals("showFavorites");
    }

    public static boolean getTwoButtonOperationModeDefaultSwitchesCondition(int type) {
        return type == 5 || type == 10;
    }

    /**
     * True only when the identifier is one of the four listed and the app runs in Zeptrion mode. A
     * null identifier gives false.
     */
    public static boolean hideMenuWithoutRealActiveSiteForIdentifer(String identifier){
        String[] identifiers = {"showAllChannelsPerGateway", "showOtauHelp", "showGatewaysWithFrontSet","showMoreSettings"};
        return identifier != null && Arrays.asList(identifiers).contains(identifier) && CommonApplication.isZeptrion();
    }

    /**
     * Both menu item predicates require the item to carry a switch.
     */
    public static boolean isDimmableLight(CommonMenuItem cmi){
        return cmi.getMySwitch().getType() == 4 || cmi.getMySwitch().getType() == 3;
    }

    public static boolean isLight(CommonMenuItem cmi){
        return cmi.getMySwitch().getType() == 4 || cmi.getMySwitch().getType() == 3 || cmi.getMySwitch().getType() == 1;
    }

    /**
     * Returns null when the switch may be added and a localized message otherwise. Only type 1
     * switches are checked, and a null switch returns null without touching the scheduler.
     */
    public static String messageWhenAddingSwitchToScheduler(Switch _switch, Scheduler selectedScheduler, Context context) {
        String message = null;
        if (_switch != null && _switch.getType() == 1) {
            // Switches of type 1 don't support event commands above 2
            for (SchedulerEvent event:selectedScheduler.getEvents()) {
                // Stops at the first offending event. For example, events with commands 1, 2 and 3
                // yield the message when command 3 is reached.
                if (event.getCommand() > 2) {
                    message = context.getString(R.string.str_add_scheduler_not_possible_s1s4);
                    break;
                }
            }
        }
        return message;
    }
}
