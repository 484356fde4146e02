package ch.feller.common.data;

import android.content.Context;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.utils.data.ContextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import nl.qbusict.cupboard.annotation.Ignore;

/**
 * Contains all data of one Switch
 * 
 */
public class Switch extends DataObject implements Comparable<Switch> {

	/**
	 * Hash map to hold only one scheduled timer for every switch
	 */
	@Ignore
	private static Map<Integer, Timer> generalPurposeTimers = new HashMap<>();

	/**
	 * Room of the Switch
	 */
	private long roomId;

	/**
	 * Gateway of switch
	 */
	private long gatewayId;

	/**
	 * Title of the Switch
	 */
	private String title;

	/**
	 * Address of the switch
	 */
	private String address;

	/**
	 * A command of the switch
	 */
	private int command;

	/**
	 * A definition of the switch
	 */
	private int definition;

	/**
	 * The target value of the switch
	 */
	private float targetValue;

	/**
	 * Symbol that is displayed for the switch
	 */
	private String symbol;

	/**
	 * The displayed value on the switch
	 */
	private float displayedValue;

	/**
	 * Path of the switch
	 */
	@Ignore
	private String uriPath;

	/**
	 * Holds different information than targetValue
	 */
	private float targetValue2;

	/**
	 * Defines the group title (user defined groups)
	 */
	@SerializedName("group")
	private String groupTitle;

	/**
	 * Order of switch in UI
	 */
	@SerializedName("order")
	private int sortOrder;

	/**
	 * The number of the switch
	 */
	private String serialNumber;

	/**
	 * Type of switch
	 */
	private int type;

	/**
	 * Unit of the switch
	 */
	private String unit;

	/**
	 * Defines if switch is in favorites or not
	 */
	private boolean favorite;

	/**
	 * The order in the favorites
	 */
	private int favoriteOrder;

	/**
	 * The current position of the switch
	 */
	private double position;

	/**
	 * Movement direction of the switch (1 = up, -1 = down)
	 */
	private int upDown;

	/**
	 * Max value for the progress
	 */
	@Ignore
	private int maxValue = 100;

	/**
	 * Min value for the progress
	 */
	@Ignore
	private int minValue = 0;

	/**
	 * The difference between position and target value below which the switch is not moving
	 */
	@Ignore
	private final float DIFFERENCE_TO_POSITION_TO_DETECT_MOVING_STATE = 0.02f;
	/**
	 * Class name of the switch
	 */
	@SerializedName("class")
	@Ignore
	private String classname;

	@Ignore
	private String roomUri;

	@Ignore
	private String gatewayUri;

	@SerializedName("room")
	@Ignore
	private String roomTitle;

	public Switch() {
		super();

		// Float.MAX_VALUE marks a value as not yet received. The movement checks and the demo
		// timer test against it, so a new switch never counts as moving. The position is a double,
		// and float-to-double widening is exact, so the != comparisons still match.
		displayedValue = Float.MAX_VALUE;
		position = Float.MAX_VALUE;
		targetValue = Float.MAX_VALUE;
		targetValue2 = Float.MAX_VALUE;
	}

	/**
	 * Evaluates whether a switch is currently in movement.
	 */
	public boolean isMoving() {
		return (isMovingUp() || isMovingDown());
	}

	/**
	 * Evaluates whether a switch is currently moving up.
	 * 
	 */
	public boolean isMovingUp() {
		// Zeptrion devices report the direction in upDown. Otherwise the direction comes from
		// comparing position with targetValue, which only works once both are set.
		if (CommonApplication.isZeptrion()) {
			return upDown == 1;
		} else {
			if ((position != Float.MAX_VALUE) && (targetValue != Float.MAX_VALUE)) {
				// A gap of 0.02 or less counts as standing still. With target 0.50, position 0.53
				// is moving up, while 0.51 is not moving.
				return (position > targetValue + DIFFERENCE_TO_POSITION_TO_DETECT_MOVING_STATE);
			}
			return false;
		}
	}

	/**
	 * Evaluates whether a switch is currently moving down.
	 * 
	 */
	public boolean isMovingDown() {
		if (CommonApplication.isZeptrion()) {
			return upDown == -1;
		} else {
			if ((position != Float.MAX_VALUE) && (targetValue != Float.MAX_VALUE)) {
				return (position < targetValue - DIFFERENCE_TO_POSITION_TO_DETECT_MOVING_STATE);
			}
			return false;
		}
	}

	/**
	 * Evaluates whether a switch needs multiple commands to be set properly.
	 * 
	 */
	public boolean needsMultipleCommandsToSend() {
		// Holds only for LED switches whose definition has no bits at or above bit 8. For example,
		// 0x0012 >> 8 is 0, but 0x0112 >> 8 is 1.
		return type == SwitchTypes.SwitchTypeLEDs && (getDefinition() >> 8 == 0);
	}

	/**
	 * Evaluates whether a switch supports temperature editing.
	 * 
	 */
	public boolean canEditTemperature() {
		// The low byte of definition must be non-zero, and targetValue2 is compared after
		// truncation, so 33.9f also counts as 33.
		int state = definition & 0xff;
		return ((int) targetValue2 == 33 && state != 0);
	}

	/**
	 * Evaluates whether a thermostat support mode editing.
	 * 
	 */
	public boolean canEditMode() {
		// Any bit set at or above bit 8 of definition enables this. The same test is used by
		// canStoreScene.
		return (definition >> 8) > 0;
	}

	/**
	 * Evaluates whether a thermostat supports storing scenes.
	 * 
	 */
	public boolean canStoreScene() {
		return (definition >> 8) > 0;
	}

	/**
	 * Gets the room ID.
	 * 
	 */
	public long getRoomId() {
		return roomId;
	}

	/**
	 * Sets the room ID.
	 * 
	 * @param roomId
	 *            the new room id
	 */
	public void setRoomId(long roomId) {
		this.roomId = roomId;
	}

	/**
	 * Gets the gateway ID.
	 * 
	 */
	public long getGatewayId() {
		return gatewayId;
	}

	/**
	 * Sets the gateway ID.
	 * 
	 * @param gatewayId
	 *            the new gateway id
	 */
	public void setGatewayId(long gatewayId) {
		this.gatewayId = gatewayId;
	}

	/**
	 * Gets the address.
	 * 
	 */
	public String getAddress() {
		// Never returns null; a missing address comes back as an empty string.
		if (address == null) {
			return "";
		} else {
			return address;
		}
	}

	/**
	 * Sets the address.
	 * 
	 * @param address
	 *            the new address
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Gets the command.
	 * 
	 */
	public int getCommand() {
		return command;
	}

	/**
	 * Sets the command.
	 * 
	 * @param command
	 *            the new command
	 */
	public void setCommand(int command) {
		this.command = command;
	}

	/**
	 * Gets the definition.
	 * 
	 */
	public int getDefinition() {
		return definition;
	}

	/**
	 * Sets the definition.
	 * 
	 * @param definition
	 *            the new definition
	 */
	public void setDefinition(int definition) {
		this.definition = definition;
	}

	/**
	 * Gets the displayed value.
	 * 
	 */
	public float getDisplayedValue() {
		return displayedValue;
	}

	/**
	 * Sets the displayed value.
	 * 
	 * @param displayedValue
	 *            the new displayed value
	 */
	public void setDisplayedValue(float displayedValue) {
		this.displayedValue = displayedValue;

		// Every setter of a displayed or target value may restart the demo-site animation timer.
		startGeneralPurposeTimer();
	}

	/**
	 * Gets the favorite.
	 * 
	 */
	public boolean getFavorite() {
		return favorite;
	}

	/**
	 * Sets the favorite.
	 * 
	 * @param favorite
	 *            the new favorite
	 */
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	/**
	 * Gets the favorite order.
	 * 
	 */
	public int getFavoriteOrder() {
		return favoriteOrder;
	}

	/**
	 * Sets the favorite order.
	 * 
	 * @param favoriteOrder
	 *            the new favorite order
	 */
	public void setFavoriteOrder(int favoriteOrder) {
		this.favoriteOrder = favoriteOrder;
	}

	/**
	 * Gets the group.
	 * 
	 */
	public String getGroup() {
		if (groupTitle == null) {
			// if no group has been set, the default group name will be returned
			return SwitchTypes.getGroupName(type);
		}

		return groupTitle;
	}

	/**
	 * Sets the group.
	 * 
	 * @param group
	 *            the new group
	 */
	public void setGroup(String group) {
		this.groupTitle = group;
	}

	/**
	 * Gets the order.
	 * 
	 */
	public int getOrder() {
		return sortOrder;
	}

	/**
	 * Sets the order.
	 * 
	 * @param order
	 *            the new order
	 */
	public void setOrder(int order) {
		this.sortOrder = order;
	}

	/**
	 * Gets the position.
	 * 
	 */
	public double getPosition() {
		return position;
	}

	/**
	 * Gets the serial number.
	 * 
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Sets the serial number.
	 * 
	 * @param serialNumber
	 *            the new serial number
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Gets the symbol.
	 * 
	 */
	public String getSymbol() {
		if (type == SwitchTypes.SwitchTypeClimate) {
			// Only the low four bits of targetValue2 are used, and they are compared for equality,
			// not tested bit by bit. So 0x03 matches none of the four values and falls through to
			// the stored symbol.
			int switchInfo = ((int) targetValue2) & 0x00f;
			if (switchInfo == 0x01)
				return "1487_Anwesend";
			if (switchInfo == 0x04)
				return "1459_Nacht";
			if (switchInfo == 0x08)
				return "1463_Frostschutz";
			if (switchInfo == 0x02)
				return "1488_Abwesend";
		} else if (type == SwitchTypes.SwitchTypeWindows) {
			// Any targetValue above 0 picks the first symbol. The unset marker Float.MAX_VALUE is
			// also above 0.
			if (targetValue > 0)
				return "1650_Fenster_offen";
			return "1649_Fenster_geschlossen";
		} else if (type == SwitchTypes.SwitchTypeDoors) {
			if (targetValue > 0)
				return "1648_Tuer_offen";
			return "1474_Tuer";
		} else if (type == SwitchTypes.SwitchTypeRain) {
			return "1613_Regen";
		} else if (type == SwitchTypes.SwitchTypeMovement) {
			return "1664_Bewegung";
		} else if (type == SwitchTypes.SwitchTypeSmoke) {
			return "1665_Rauch";
		}
		return symbol;
	}

	/**
	 * Sets the symbol.
	 * 
	 * @param symbol
	 *            the new symbol
	 */
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	/**
	 * Gets the target value.
	 * 
	 */
	public float getTargetValue() {
		return targetValue;
	}

	/**
	 * Gets the RGB values of the switch value...which is a part of targetValue
	 * 
	 */
	public float getRgbSwitchValue() {
		// Takes the low byte of the truncated targetValue and scales it to 0..1. For example,
		// 0x1280 gives 0x80 = 128, and 128 / 255 ≈ 0.502.
		int rgbValue = ((int) targetValue) & 0x000000ff;
		return rgbValue / 255.0f;
	}

	/**
	 * Sets the target value.
	 * 
	 * @param targetValue
	 *            the new target value
	 */
	public void setTargetValue(float targetValue) {
		this.targetValue = targetValue;

		startGeneralPurposeTimer();
	}

	public void setTargetValue(double targetValue) {
		setTargetValue((float) targetValue);
	}

	public float displayedTemperatureForTargetTemperature(float temperature) {
		// Uses the same low four bits of targetValue2 as getSymbol. For example, 21.0 becomes 19.0
		// for mode 0x02 and 17.0 for 0x04. Mode 0x08 always shows 7.0, whatever the input.
		int switchInfo = ((int) targetValue2) & 0x00f;
		if (switchInfo == 0x02) {
			return temperature - 2;
		} else if (switchInfo == 0x04) {
			return temperature - 4;
		} else if (switchInfo == 0x08) {
			return 7.0f;
		}
		return temperature;
	}

	public float targetTemperatureForDisplayedTemperature(float temperature) {
		// No mode offset is applied in this direction; the input is returned as is.
		return temperature;
	}

	/**
	 * Increases or decreases the target value of the switch.
	 * 
	 * @param increase
	 *            flag, if a value should be increased or decreased
	 */
	public void increaseDecreaseTargetValue(boolean increase) {
		// The cast truncates toward zero, whereas the display and position variants use
		// Math.round. The field is written directly, so no demo timer starts. For LED switches the
		// scaled low-byte fraction replaces the whole targetValue.
		int absoluteTargetValue = (int) (targetValue * 100);
		// Scaling the target value to an absolute value

		if (type == SwitchTypes.SwitchTypeLEDs) {
			// SwitchTypeLEDs uses the lowest 8 bits of targetValue
			absoluteTargetValue = (int) (getRgbSwitchValue() * 100);
		}

		absoluteTargetValue = recalculateIncreasedDecreasedValue(increase, absoluteTargetValue);

		targetValue = absoluteTargetValue / 100f;
	}

	/**
	 * Increases or decreases the displayed value of the switch.
	 * 
	 * @param increase
	 *            flag, if a value should be increased or decreased
	 */
	public void increaseDecreaseDisplayValue(boolean increase) {
		int absoluteTargetValue = Math.round(displayedValue * 100);

		absoluteTargetValue = recalculateIncreasedDecreasedValue(increase, absoluteTargetValue);

		displayedValue = absoluteTargetValue / 100f;
	}

	/**
	 * Increases or decreases the position value of the switch.
	 * 
	 * @param increase
	 *            flag, if a value should be increased or decreased
	 */
	public void increaseDecreasePositionValue(boolean increase) {
		int absolutePosition = (int) Math.round(position * 100);

		absolutePosition = recalculateIncreasedDecreasedValue(increase, absolutePosition);

		// Goes through setPosition, unlike the other two variants, which write their fields
		// directly.
		setPosition(absolutePosition / 100f);
	}

	/**
	 * Recalculates the value for increased / decreased
	 * 
	 * @param increase
	 *            flag, if a value should be increased or decreased
	 * @param inputValue
	 *            the input value to increase or decrease
	 */
	private int recalculateIncreasedDecreasedValue(boolean increase, int inputValue) {
		// Both directions are clamped to the type's range. A climate value of 3480 + 50 becomes
		// 3500, and a default value of 0 - 1 becomes 0.
		int outputValue = 0;
		// increase or decrease the position value within given limits
		if (increase) {
			outputValue = inputValue + getIncreaseDecreaseStep();
			if (outputValue > getMaxValue())
				outputValue = getMaxValue();
		} else {
			outputValue = inputValue - getIncreaseDecreaseStep();
			if (outputValue < getMinValue())
				outputValue = getMinValue();
		}

		return outputValue;
	}

	private int getMaxValue() {
		// The climate bound is written into the field, so it remains after the type changes.
		// getMinValue works the same way.
		if (type == SwitchTypes.SwitchTypeClimate) {
			// for climate, 3500 means 35.00
			maxValue = 3500;
		}
		return maxValue;
	}

	public float getMaximum() {
		// Scales back from hundredths: climate gives 35.0, and other types give 1.0. Non-climate
		// values therefore run from 0 to 1.
		return getMaxValue() / 100f;
	}

	private int getMinValue() {
		if (type == SwitchTypes.SwitchTypeClimate) {
			// for climate, 1100 means 11.00
			minValue = 1100;
		}
		return minValue;
	}

	public float getMinimum() {
		return getMinValue() / 100f;
	}

	private int getIncreaseDecreaseStep() {
		// One step is 50 hundredths (0.5 degrees) for climate and 1 hundredth (0.01) otherwise.
		if (type == SwitchTypes.SwitchTypeClimate) {
			return 50;
		}
		return 1;
	}

	/**
	 * Starts a timer which simulates the value changes on the demo site.
	 * 
	 */
	private void startGeneralPurposeTimer() {
		// Only runs on the active demo site. It animates position toward displayedValue for
		// climate switches and toward targetValue for blinds and shutters.
		if (ApplicationDataService.getInstance().getActiveSite() != null
				&& ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
			if (getType() == SwitchTypes.SwitchTypeClimate) {
				if (getDisplayedValue() != getPosition()) {
					synchronized (generalPurposeTimers) {
						// Cancels any earlier timer first, so at most one timer runs per switch id.
						this.removeTimer();

						if (getDisplayedValue() != Float.MAX_VALUE) {
							Timer repetitiveTimer = new Timer();
							TimerTask repetitiveTask = new RefreshDemoSiteTemperatureTimerTask();
							// Starts after 500 ms, then moves one 0.5-degree step per second.
							repetitiveTimer.schedule(repetitiveTask, 500, 1000);
							addTimer(repetitiveTimer);
						}
					}
				}
			}

			if (getType() == SwitchTypes.SwitchTypeBlinds || getType() == SwitchTypes.SwitchTypeShutters) {
				if (getPosition() != getTargetValue()) {
					synchronized (generalPurposeTimers) {
						this.removeTimer();

						if (getTargetValue() != Float.MAX_VALUE) {
							Timer repetitiveTimer = new Timer();
							TimerTask repetitiveTask = new RefreshDemoSiteBlindsTimerTask();
							// Starts after 500 ms, then moves one 0.01 step every 100 ms, so a full 0
							// to 1 travel takes about 10 s.
							repetitiveTimer.schedule(repetitiveTask, 500, 100);
							addTimer(repetitiveTimer);
						}
					}
				}
			}
		}
	}

	/**
	 * Add a timer for the current switch
	 * 
	 * @param timer
	 *            the timer to add
	 */
	public void addTimer(Timer timer) {
		// put the new timer into the static Hash Map
		synchronized (generalPurposeTimers) {
			generalPurposeTimers.put((int) this.getId(), timer);
		}
	}

	/**
	 * Cancel the existing timer for the switch and remove the timer
	 */
	public void removeTimer() {
		synchronized (generalPurposeTimers) {
			// remove the old timer from the static Hash Map
			Timer oldTimer = generalPurposeTimers.get((int) this.getId());
			// The map key is the id cast to int. Ids that differ only above the low 32 bits share one
			// timer slot.
			if (oldTimer != null) {
				// cancel old timer
				oldTimer.cancel();
				// Cancel stops future runs. It may be called from inside a running task, and that run
				// still finishes.
				oldTimer.purge();
				// remove old timer
				generalPurposeTimers.remove((int) this.getId());
			}
		}
	}

	/**
	 * Check if the switch has a timer in the HashMap
	 */
	public boolean hasTimer() {
		synchronized (generalPurposeTimers) {
			Timer timer = generalPurposeTimers.get((int) this.getId());
			return timer != null;
		}
	}

	/**
	 * Gets the target value2.
	 * 
	 */
	public float getTargetValue2() {
		return targetValue2;
	}

	/**
	 * Sets the target value2.
	 * 
	 * @param targetValue2
	 *            the new target value2
	 */
	public void setTargetValue2(float targetValue2) {
		this.targetValue2 = targetValue2;

		startGeneralPurposeTimer();
	}

	/**
	 * Gets the title.
	 * 
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title.
	 * 
	 * @param title
	 *            the new title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Gets the type.
	 * 
	 */
	public int getType() {
		return type;
	}

	/**
	 * Sets the type.
	 * 
	 * @param type
	 *            the new type
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Gets the unit.
	 * 
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * Sets the unit.
	 * 
	 * @param unit
	 *            the new unit
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * Sets the position.
	 * 
	 * @param position
	 *            the new position
	 */
	public void setPosition(double position) {
		this.position = position;
	}

	/**
	 * Gets the movement direction of the switch.
	 * 
	 */
	public int isUpDown() {
		return upDown;
	}

	/**
	 * Sets the movement direction of the switch.
	 * 
	 * @param upDown
	 *            the movement direction
	 */
	public void setUpDown(int upDown) {
		this.upDown = upDown;
	}

	/**
	 * Gets the gateway associated to switch
	 */
	public Gateway getGateway() {
		return ApplicationDataService.getInstance().getGatewayById(gatewayId);
	}

	/**
	 * Sets the gateway
	 * 
	 * @param gateway
	 *            the new gateway
	 */
	public void setGateway(Gateway gateway) {
		// The gateway must not be null; only its id is kept.
		this.gatewayId = gateway.getId();
	}

	/**
	 * Gets the room associated to switch
	 */
	public Room getRoom() {
		return ApplicationDataService.getInstance().getRoomById(roomId);
	}

	/**
	 * Sets the room of a switch.
	 * 
	 * @param room
	 *            the new room
	 */
	public void setRoom(Room room) {
		// The room must not be null; only its id is kept.
		this.roomId = room.getId();
	}

	/**
	 * Gets the classname of 'switch'.
	 */
	public String getClassname() {
		return classname;
	}

	/**
	 * Sets the classname of the switch.
	 * 
	 * @param classname
	 *            the new classname
	 */
	public void setClassname(String classname) {
		this.classname = classname;
	}

	@Override
	public int compareTo(Switch obj) {
		// Sorts in ascending order of sortOrder.
		return getOrder() - obj.getOrder();
	}

	public boolean isFavorite() {
		return favorite;
	}

	public String getRoomTitle() {
		return roomTitle;
	}

	public void setRoomTitle(String roomTitle) {
		this.roomTitle = roomTitle;
	}

	public String getRoomUri() {
		return roomUri;
	}

	public void setRoomUri(String roomUri) {
		this.roomUri = roomUri;
	}

	public String getGatewayUri() {
		return gatewayUri;
	}

	public void setGatewayUri(String gatewayUri) {
		this.gatewayUri = gatewayUri;
	}

	/**
	 * Gets the uri path.
	 */

	public String getUriPath() {
		return uriPath;
	}

	/**
	 * Sets the uri path.
	 * 
	 * @param uriPath
	 *            the new uri path
	 */

	public void setUriPath(String uriPath) {
		this.uriPath = uriPath;
	}

	private class RefreshDemoSiteTemperatureTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's background thread, not the UI thread. It steps position toward
			// displayedValue and clamps any overshoot. For example, 21.3 minus 0.5 gives 20.8,
			// which is clamped to a target of 21.0.
			if (position != displayedValue) {
				if (position > displayedValue) {
					increaseDecreasePositionValue(false);
					if (position < displayedValue) {
						setPosition(displayedValue);
					}
				} else {
					increaseDecreasePositionValue(true);
					if (position > displayedValue) {
						setPosition(displayedValue);
					}
				}

				ApplicationDataService.getInstance().updateSwitch(Switch.this);
			} else {
				// Once the target is reached, the timer removes itself. A broadcast is still sent
				// on every tick, including this last one.
				synchronized (generalPurposeTimers) {
					if (position == displayedValue) {
						removeTimer();
					}
				}
			}

			Context context = CommonApplication.getContext();
			ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged",
					"Switch", getId(), context);
		}
	}

	private class RefreshDemoSiteBlindsTimerTask extends TimerTask {
		@Override
		public void run() {
			// Same stepping as the temperature task, but toward targetValue. Here the change
			// broadcast is sent only once, when the target is reached.
			if (getPosition() != getTargetValue()) {
				if (getPosition() > getTargetValue()) {
					increaseDecreasePositionValue(false);
					if (getPosition() < getTargetValue()) {
						setPosition(getTargetValue());
					}
				} else {
					increaseDecreasePositionValue(true);
					if (getPosition() > getTargetValue()) {
						setPosition(getTargetValue());
					}
				}

				ApplicationDataService.getInstance().updateSwitch(Switch.this);
			} else {
				synchronized (generalPurposeTimers) {
					if (getPosition() == getTargetValue()) {
						removeTimer();
					}
				}

				Context context = CommonApplication.getContext();
				ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged",
						"Switch", getId(), context);
			}
		}
	}
}
