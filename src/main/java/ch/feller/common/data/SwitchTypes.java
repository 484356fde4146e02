package ch.feller.common.data;

import ch.feller.common.CommonApplication;
import ch.feller.common.utils.units.KnxApplicationUnit;

import java.util.HashMap;

/**
 * Contains types for switches
 * 
 */
public class SwitchTypes {

	/**
	 * These numbers are stored in Switch.type and used as map keys. -1 and 0 have no label and no
	 * unit.
	 */
	public static final int SwitchTypeUnused = -1;

	public static final int SwitchTypeUnknown = 0;

	public static final int SwitchTypeLights = 1; // lights without dimm function

	public static final int SwitchTypePlugs = 2; // plugs for household equipment

	public static final int SwitchTypeDimLights = 3; // lights with dimm function

	public static final int SwitchTypeLEDs = 4; // LED-Lights

	public static final int SwitchTypeBlinds = 5; // blinds

	public static final int SwitchTypeShutters = 6; // shutters

	public static final int SwitchTypeScenes = 7; // execution of different scenes (special type)

	public static final int SwitchTypeValues = 8; // input of values (special type)

	public static final int SwitchTypePriorityControl = 9; // priority to one control

	public static final int SwitchTypeClimate = 10;

	public static final int SwitchTypeWindows = 11;

	public static final int SwitchTypeDoors = 12;

	public static final int SwitchTypeRain = 13;

	public static final int SwitchTypeMovement = 14;

	public static final int SwitchTypeSmoke = 15;

	/**
	 * Built per instance, with one entry each for types 1 to 15. The getters hand out these same
	 * maps, so changes made by a caller are seen by every later lookup.
	 */
	HashMap<Integer, String> switchTypes;
	HashMap<Integer, KnxApplicationUnit> switchUnits;

	public SwitchTypes() {
		initSwitchTypes();
		initSwitchUnits();
	}

	private void initSwitchTypes() {
		switchTypes = new HashMap<Integer, String>();

		switchTypes.put(SwitchTypeClimate, "Climate");
		switchTypes.put(SwitchTypePlugs, "Plugs");
		switchTypes.put(SwitchTypeSmoke, "Smoke");

		switchTypes.put(SwitchTypeDimLights, "DimLights");
		switchTypes.put(SwitchTypeWindows, "Windows");
		switchTypes.put(SwitchTypeLEDs, "LEDs");

		switchTypes.put(SwitchTypeBlinds, "Blinds");
		switchTypes.put(SwitchTypeDoors, "Doors");
		switchTypes.put(SwitchTypeShutters, "Shutters");

		switchTypes.put(SwitchTypeRain, "Rain");

		switchTypes.put(SwitchTypeScenes, "Scenes");
		switchTypes.put(SwitchTypeValues, "Values");

		switchTypes.put(SwitchTypeMovement, "Movement");
		switchTypes.put(SwitchTypeLights, "Lights");

		switchTypes.put(SwitchTypePriorityControl, "PriorityControl");
	}

	/**
	 * Gets the group name for the current switch type
	 * 
	 * @param type
	 *            the type of the switch
	 * @return the group name for the type of the switch
	 */
	public static String getGroupName(int type) {
		// These group names differ from the labels in switchTypes. Lights, dim lights and LEDs
		// share one group. Any type not listed, including -1 and 0, gives an empty string.
		if (type == SwitchTypeLights)
			return "Lights";

		if (type == SwitchTypePlugs)
			return "Plugs";

		if (type == SwitchTypeDimLights)
			return "Lights";

		if (type == SwitchTypeLEDs)
			return "Lights";

		if (type == SwitchTypeBlinds)
			return "Blinds";

		if (type == SwitchTypeShutters) {
			// Shutters form their own group only for Zeptrion; otherwise they join the blinds
			// group.
			if (CommonApplication.isZeptrion()) {
				return "Shutters";
			} else {
				return "Blinds";
			}
		}

		if (type == SwitchTypeScenes)
			return "Others";

		if (type == SwitchTypeValues)
			return "Others";

		if (type == SwitchTypePriorityControl)
			return "Others";

		if (type == SwitchTypeClimate)
			return "Climate";

		if (type == SwitchTypeWindows)
			return "Security";

		if (type == SwitchTypeDoors)
			return "Security";

		if (type == SwitchTypeRain)
			return "Security";

		if (type == SwitchTypeMovement)
			return "Security";

		if (type == SwitchTypeSmoke)
			return "Security";

		return "";
	}

	/**
	 * Gets the selected symbol variation for the given switch type.
	 * 
	 * @param keyNumber
	 *            the switch type
	 * @return the selected symbol name
	 * */
	public static String getSelectedSymbol(int keyNumber) {
		String symbol;
		switch (keyNumber) {
		// Windows and doors get the symbol that Switch.getSymbol uses when targetValue is above 0.
		// All other types fall back to the default symbol.
		case SwitchTypeWindows:
			symbol = "1650_Fenster_offen";
			break;
		case SwitchTypeDoors:
			symbol = "1648_Tuer_offen";
			break;
		default:
			symbol = getDefaultSymbol(keyNumber);
		}
		return symbol;
	}

	/**
	 * Inits the units belonging to the switch types.
	 */
	private void initSwitchUnits() {
		switchUnits = new HashMap<Integer, KnxApplicationUnit>();
		// Only climate uses Celsius. Types without an entry, such as -1 and 0, make
		// getUnitOfTheSwitch return null.
		switchUnits.put(SwitchTypeClimate, KnxApplicationUnit.CELSIUS);
		switchUnits.put(SwitchTypePlugs, KnxApplicationUnit.PERCENT);
		switchUnits.put(SwitchTypeSmoke, KnxApplicationUnit.PERCENT);

		switchUnits.put(SwitchTypeDimLights, KnxApplicationUnit.PERCENT);
		switchUnits.put(SwitchTypeWindows, KnxApplicationUnit.PERCENT);
		switchUnits.put(SwitchTypeLEDs, KnxApplicationUnit.PERCENT);

		switchUnits.put(SwitchTypeBlinds, KnxApplicationUnit.PERCENT);
		switchUnits.put(SwitchTypeDoors, KnxApplicationUnit.PERCENT);
		switchUnits.put(SwitchTypeShutters, KnxApplicationUnit.PERCENT);

		switchUnits.put(SwitchTypeRain, KnxApplicationUnit.PERCENT);

		switchUnits.put(SwitchTypeScenes, KnxApplicationUnit.PERCENT);
		switchUnits.put(SwitchTypeValues, KnxApplicationUnit.PERCENT);

		switchUnits.put(SwitchTypeMovement, KnxApplicationUnit.PERCENT);
		switchUnits.put(SwitchTypeLights, KnxApplicationUnit.PERCENT);

		switchUnits.put(SwitchTypePriorityControl, KnxApplicationUnit.PERCENT);
	}

	/**
	 * Returns a hash map between all possible switch types and their English readable label
	 */
	public HashMap<Integer, String> getSwitchTypes() {
		return switchTypes;
	}

	/**
	 * Returns a hash map between all possible switch types and their units
	 */
	public HashMap<Integer, KnxApplicationUnit> getSwitchUnits() {
		return switchUnits;
	}

	/**
	 * Returns the type of the switch as an English string.
	 * 
	 * @param s
	 *            the switch
	 * @return the type of the switch
	 */
	public String getTypeOfTheSwitch(Switch s) {
		// Returns null for any type that has no label in the map.
		return switchTypes.get(s.getType());
	}

	/**
	 * Returns the switch type as an English string for a given switch type number
	 * 
	 * @param switchType
	 *            the switch type
	 * @return the type of the switch
	 */
	public String getTypeOfTheSwitch(int switchType) {
		return switchTypes.get(switchType);
	}

	/**
	 * Returns the unit of the type of the given switch.
	 * 
	 * @param s
	 *            the switch
	 */
	public KnxApplicationUnit getUnitOfTheSwitch(Switch s) {
		return switchUnits.get(s.getType());
	}

	/**
	 * Gets the default symbol variation for the given switch type.
	 * 
	 * @param keyNumber
	 *            the switch type
	 * @return the symbol name
	 * */
	public static String getDefaultSymbol(int keyNumber) {
		String symbol;
		switch (keyNumber) {
		// Unused, unknown and unlisted types all yield an empty symbol name rather than null.
		case SwitchTypeUnused:
		case SwitchTypeUnknown:
			symbol = "";
			break;
		case SwitchTypeClimate:
			symbol = "1490_Kalt";
			break;
		case SwitchTypePlugs:
			symbol = "1415_Ein_Aus";
			break;
		case SwitchTypeLights:
		case SwitchTypeDimLights:
		case SwitchTypeLEDs:
			symbol = "1409_Licht";
			break;
		case SwitchTypeBlinds:
			symbol = "1465_Rolladen";
			break;
		case SwitchTypeShutters:
			symbol = "1468_Markise";
			break;
		case SwitchTypeDoors:
			symbol = "1474_Tuer";
			break;
		case SwitchTypeWindows:
			symbol = "1649_Fenster_geschlossen";
			break;
		case SwitchTypeSmoke:
			symbol = "1665_Rauch";
			break;
		case SwitchTypeScenes:
			symbol = "1418_Szene_1";
			break;
		case SwitchTypeValues:
			symbol = "1486_Plus_Minus";
			break;
		case SwitchTypeRain:
			symbol = "1613_Regen";
			break;
		case SwitchTypeMovement:
			symbol = "1664_Bewegung";
			break;
		case SwitchTypePriorityControl:
			symbol = "1425_Aussenleuchte_Garten";
			break;
		default:
			symbol = "";
		}
		return symbol;
	}
}
