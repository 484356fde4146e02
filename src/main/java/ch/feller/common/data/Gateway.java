/*
 * Models a gateway record that Gson reads from JSON and Cupboard stores. The Ignore fields (class
 * name, site URI, switch and network lists) are kept out of the table. Besides plain accessors, it
 * derives display state: getSymbol picks an icon name from firmware status, reachability and rssi,
 * and updateFirmwareStatus sets firmwareStatus from SettingsManager values and the firmware
 * string, which firmwareNeedsUpdate then reads. setReachableAndNotify saves a reachability change
 * through ApplicationDataService and broadcasts data-changed events for the gateway and its
 * switches.
 */
package ch.feller.common.data;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.settings.SettingsManager;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

public class Gateway extends DataObject implements Comparable<Gateway>
{
	@Ignore
	@SerializedName("class") private String classname;

	private String title;

	private String url;

	private String bootloader;

	private String firmware;

	private String address;

	private String hardwareType;

	private String serialNumber;

	@SerializedName("order")
	private int sortOrder;

	/**
	 * Starts as GATEWAY_ACTIVE, so a new record counts as active until set otherwise.
	 */
	private int active = GATEWAY_ACTIVE;

	private int mode;
	private int reachable;
	private long siteId;
	private String symbol;
	/**
	 * -1000 is the no-signal value; Network.symbolForRssi returns null for it, so getSymbol yields
	 * no signal symbol until a real reading is set.
	 */
	private int rssi = -1000;
	private String username;
	private String password;
	private int storeCredentials;
	private int useAutoIp;
	
	private String macAddress;

	@Ignore
	private String siteUri;
	@Ignore
	private List<Switch> switches;
	@Ignore
	private List<Network> networks;

	private int sessionId;
	/**
	 * Stays -1 until a progress value is set.
	 */
	private int progress = -1;
	/**
	 * Holds one of the GATEWAY_FIRMWARE_STATUS_* codes; updateFirmwareStatus writes it, and
	 * getSymbol and firmwareNeedsUpdate compare it by numeric order.
	 */
	private int firmwareStatus;
	private String date;
	private boolean hidden;
	private int color;
	private int intensity;
	private String frontSet;
	
	@Override
	public int compareTo(Gateway another) 
	{
		// When this application check is true, gateways sort by title, and getTitle must then be
		// non-null; otherwise they sort by ascending order value, e.g. orders 2 and 5 give -1.
		if (CommonApplication.isZeptrion())
		{
			return getTitle().compareTo(another.getTitle());
		}
		return getOrder() < another.getOrder() ? -1 : getOrder() == another.getOrder() ? 0 : 1;
	}

	
	public String getAddress() 
	{
		return address;
	}

	public void setAddress(String address) 
	{
		this.address = address;
	}

	public String getMacAddress() 
	{
		// Returns "" rather than null, so callers need no null check.
		return macAddress == null ? "" : macAddress;
	}

	public void setMacAddress(String macAddress) 
	{
		this.macAddress = macAddress;
	}

	public int getMode() 
	{
		return mode;
	}

	public void setMode(int mode) 
	{
		this.mode = mode;
	}

	public int getOrder() 
	{
		return sortOrder;
	}

	public void setOrder(int order) 
	{
		this.sortOrder = order;
	}

	public long getSiteId() 
	{
		return siteId;
	}

	public void setSiteId(long siteId) 
	{
		this.siteId = siteId;
	}
	
	public String getPassword() 
	{
		return password;
	}

	public void setPassword(String password) 
	{
		this.password = password;
	}

	public String getSerialNumber() 
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) 
	{
		this.serialNumber = serialNumber;
	}

	public int getSessionId() 
	{
		return sessionId;
	}

	public void setSessionId(int sessionId) 
	{
		this.sessionId = sessionId;
	}

	public int getStoreCredentials() 
	{
		return storeCredentials;
	}

	public void setStoreCredentials(int storeCredentials) 
	{
		this.storeCredentials = storeCredentials;
	}

	/**
	 * The stored symbol field is not read here; the result is computed on each call.
	 */
	public String getSymbol() 
	{
		if (CommonApplication.isZeptrion())
		{
			// Status 3 and 4 (upgrading and upgrade failed) both take the configuration symbol,
			// ahead of any reachability check.
			if (firmwareStatus >= GATEWAY_FIRMWARE_STATUS_UPGRADE)
			{
				return "1658_Konfiguration";
			}
			// Only a reachable gateway gets a signal symbol from its rssi; an unreachable one, or
			// a reachable one with rssi at or below -1000, yields null.
			return reachable == GATEWAY_REACHABLE_OK ? Network.symbolForRssi(rssi) : null;
		}
		return "1662_Empfang_4";
	}

	public void setSymbol(String symbol) 
	{
		this.symbol = symbol;
	}

	public String getTitle() 
	{
		return title;
	}

	public void setTitle(String title) 
	{
		this.title = title;
	}

	public String getUrl() 
	{
		return url;
	}

	public void setUrl(String url) 
	{
		this.url = url;
	}

	public int getUseAutoIp() 
	{
		return useAutoIp;
	}

	public void setUseAutoIp(int useAutoIp) 
	{
		this.useAutoIp = useAutoIp;
	}

	public String getUsername() 
	{
		return username == null ? "" : username;
	}

	public void setUsername(String username) 
	{
		this.username = username;
	}
	
	public int getReachable() 
	{
		return reachable;
	}

	public void setReachable(int reachable) 
	{
		this.reachable = reachable;
	}

	public void setReachableAndNotify(int reachable)
	{
		// The change is measured before assigning, so broadcasts fire only when the value differs,
		// while the record is saved either way.
		boolean sendNotification = this.reachable != reachable;
		this.reachable = reachable;

		ApplicationDataService.getInstance().updateGateway(this);

		if (sendNotification)
		{
			List<Switch> switches = ApplicationDataService.getInstance().getAvailableSwitches(this);
			// Each switch from getAvailableSwitches(this) is broadcast before the gateway itself,
			// so listeners refresh the switch rows as well as the gateway.
			for (Switch s : switches)
			{
				ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", s.getId(), CommonApplication.getInstance());
			}
			ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", getId(), CommonApplication.getInstance());
		}
	}

	/**
	 * @return the rssi
	 */
	public int getRssi() 
	{
		return rssi;
	}
	/**
	 * @param rssi the rssi to set
	 */
	public void setRssi(int rssi)
	{
		this.rssi = rssi;
	}

	public boolean firmwareHigher1dot7()
	{
		// True unless StringUtils.versionCompare reports -1, so firmware equal to "01.07.00"
		// counts as higher; needsInvalidCharactersWorkaround returns the inverse.
		return StringUtils.versionCompare(getFirmware(), "01.07.00") != -1;
	}

	public static String firmwareVersion()
	{
		// TemporaryFirmwareValidity is compared with System.currentTimeMillis, so the temporary
		// version applies only while that stored time lies in the future; after that, the built-in
		// "01.08.16" is used.
		boolean tempFirmwareAvailable = SettingsManager.getInstance().getLongForKey("TemporaryFirmwareValidity") - System.currentTimeMillis() > 0;
		if (tempFirmwareAvailable)
		{
			return SettingsManager.getInstance().getStringForKey("TemporaryFirmwareVersion");
		}
		else
		{
			return "01.08.16";
		}
	}

	public boolean firmwareNeedsUpdate() 
	{
		// Refreshes firmwareStatus first; any code above OK counts, including upgrading and
		// upgrade failed.
		updateFirmwareStatus();
		return firmwareStatus > GATEWAY_FIRMWARE_STATUS_OK;
	}

	public String firmwareName() 
	{
		// Example: hardwareType "3340-2A" and version "01.08.16" first give
		// "3340-2A_01-08-16.a43", and the replace then yields "3340-2-A_01-08-16.a43".
		return String.format("%s_%s.a43", hardwareType, firmwareVersion().replace(".", "-")).replace("3340-2A", "3340-2-A").replace("3340-4A", "3340-4-A");
	}
	
	public boolean firmwareIsUpgrading()
	{
		return firmwareStatus == 3;
	}
	
	public void updateFirmwareStatus()
	{
		// While an upgrade is running, the status is left untouched so the upgrade state is not
		// overwritten.
		if (!firmwareIsUpgrading())
		{
			// A forced flag of 1 takes precedence over both the temporary offer and the version
			// check.
			boolean updateForced = SettingsManager.getInstance().getFirmwareUpgradeFlag() == 1;
			if(updateForced)
			{
				firmwareStatus = GATEWAY_FIRMWARE_STATUS_PERMANENT_UPDATE_READY;
			}
			else
			{
				boolean isTempUpdateOk = SettingsManager.getInstance().getLongForKey("TemporaryFirmwareValidity") - System.currentTimeMillis() > 0;
				if (isTempUpdateOk)
				{
					String modulesAllowed = SettingsManager.getInstance().getStringForKey("TemporaryFirmwareModules");
					firmwareStatus = GATEWAY_FIRMWARE_STATUS_OK;
					// The hardware type is matched as a substring of the allowed-modules string; a
					// null hardware type leaves the status OK.
					if (hardwareType != null && modulesAllowed.contains(hardwareType))
					{
						firmwareStatus = GATEWAY_FIRMWARE_STATUS_TEMPORARY_UPDATE_READY;
					}
				}
				else if (getFirmware() != null)
				{
					// Without a valid temporary offer, a known firmware older than "01.08.16"
					// (versionCompare -1) needs the permanent update; a null firmware leaves the
					// status unchanged.
					int cmp = StringUtils.versionCompare(getFirmware(), "01.08.16");
					firmwareStatus = cmp == -1 ? GATEWAY_FIRMWARE_STATUS_PERMANENT_UPDATE_READY : GATEWAY_FIRMWARE_STATUS_OK;
				}
			}
		}
	}

	public boolean needsInvalidCharactersWorkaround()
	{
		return !firmwareHigher1dot7();
	}
	
	
	/**
	 * @return the networks
	 */
	public List<Network> getNetworks() 
	{
		return networks;
	}
	/**
	 * @param networks the networks to set
	 */
	public void setNetworks(List<Network> networks)
	{
		this.networks = networks;
	}


	public Site getSite() 
	{
		// Looks the site up by siteId through ApplicationDataService on every call; nothing is
		// cached.
		return ApplicationDataService.getInstance().getSiteById(this.siteId);
	}
	public void setSite(Site site) 
	{
		// Only the id is kept, and site must be non-null.
		this.siteId = site.getId();
	}


	/**
	 * @return the switches
	 */
	public List<Switch> getSwitches() 
	{
		return switches;
	}

	/**
	 * @param switches the switches to set
	 */
	public void setSwitches(List<Switch> switches)
	{
		this.switches = switches;
	}

	public String getClassname() 
	{
		return classname;
	}

	public void setClassname(String classname) 
	{
		this.classname = classname;
	}

	public String getFirmware() 
	{
		return firmware;
	}

	public void setFirmware(String firmware) 
	{
		this.firmware = firmware;
	}

	public String getBootloader() 
	{
		return bootloader;
	}

	public void setBootloader(String bootloader) 
	{
		this.bootloader = bootloader;
	}

	public String getSiteUri() 
	{
		return siteUri;
	}

	public void setSiteUri(String siteUri) 
	{
		this.siteUri = siteUri;
	}


	public String getHardwareType() 
	{
		return hardwareType;
	}


	public void setHardwareType(String hardwareType) 
	{
		this.hardwareType = hardwareType;
	}

	/**
	 * @return the progress
	 */
	public int getProgress() 
	{
		return progress;
	}

	/**
	 * @param progress the progress to set
	 */
	public void setProgress(int progress) 
	{
		this.progress = progress;
	}

	public String getDate() 
	{
		return date;
	}

	public void setDate(String date) 
	{
		this.date = date;
	}

	public boolean isHidden() 
	{
		return hidden;
	}

	public void setHidden(boolean hidden) 
	{
		this.hidden = hidden;
	}
	
	public int getColor()
	{
		return color;
	}
	
	public void setColor(int color)
	{
		this.color = color;
	}
	
	public int getIntensity()
	{
		return intensity;
	}
	
	public void setIntensity(int intensity)
	{
		this.intensity = intensity;
	}
	
	public String getFrontSet()
	{
		return frontSet;
	}
	
	public void setFrontSet(String frontSet)
	{
		this.frontSet = frontSet;
	}
	
	
	public int getFirmwareStatus()
	{
		return firmwareStatus;
	}
	
	public void setFirmwareStatus(int firmwareStatus)
	{
		this.firmwareStatus = firmwareStatus;
	}

	public static final int GATEWAY_ACTIVE = 1;
	public static final int GATEWAY_INACTIVE = 0;
	public static final int GATEWAY_ACTIVITY_UNKNOWN = -1;

	/**
	 * getSymbol compares reachable against this value; only GATEWAY_REACHABLE_OK shows a signal
	 * symbol.
	 */
	public static final int GATEWAY_REACHABLE_OK = 1;
	public static final int GATEWAY_REACHABLE_FAIL = 0;

	/**
	 * These codes are ordered: getSymbol treats 3 and above as upgrade states, firmwareNeedsUpdate
	 * treats anything above 0 as needing action, and firmwareIsUpgrading tests for exactly 3.
	 */
	public static final int GATEWAY_FIRMWARE_STATUS_OK = 0;
	public static final int GATEWAY_FIRMWARE_STATUS_TEMPORARY_UPDATE_READY = 1;
	public static final int GATEWAY_FIRMWARE_STATUS_PERMANENT_UPDATE_READY = 2;
	public static final int GATEWAY_FIRMWARE_STATUS_UPGRADE = 3;
	public static final int GATEWAY_FIRMWARE_STATUS_UPGRADE_FAILED = 4;
	
	public int getActive()
	{
		return active;
	}
	
	public void setActive(int active)
	{
		this.active = active;
	}
}
