/*
 * Holds a wireless network for a gateway, linked by gatewayId and resolved through
 * ApplicationDataService. symbolForRssi maps a signal strength to a symbol name and is also used
 * by Gateway.getSymbol. compareTo orders networks strongest signal first.
 */
package ch.feller.common.data;

import ch.feller.common.ApplicationDataService;

import com.google.gson.annotations.SerializedName;

public class Network extends DataObject implements Comparable<Network> 
{
	/**
	 * The encryption kinds are distinct single-bit values.
	 */
	public static final int NO_ENCRYPTION 	= 0x01;
	public static final int WEP_ENCRYPTION 	= 0x02;
	public static final int WPA_ENCRYPTION 	= 0x04;
	public static final int WPA2_ENCRYPTION = 0x08;

	private String title;
	private int encryption;
	private String macAddress;
	@SerializedName("order") private int sortOrder;
	private String symbol;
	private int showPasswords;
	private int storeCredentials;

	private long gatewayId;
	private String password;
	private int rssi;
	private boolean usesPasswordFromStorage;

	public int getEncryption() 
	{
		return encryption;
	}

	public void setEncryption(int encryption) 
	{
		this.encryption = encryption;
	}

	public int getOrder() 
	{
		return sortOrder;
	}

	public void setOrder(int order) 
	{
		this.sortOrder = order;
	}

	public String getPassword() 
	{
		return password;
	}

	public void setPassword(String password) 
	{
		this.password = password;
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

	public int getShowPasswords() 
	{
		return showPasswords;
	}

	public void setShowPasswords(int showPasswords) 
	{
		this.showPasswords = showPasswords;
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
	 * @return the gatewayId
	 */
	public long getGatewayId() 
	{
		return gatewayId;
	}

	/**
	 * @param gatewayId the gatewayId to set
	 */
	public void setGatewayId(long gatewayId)
	{
		this.gatewayId = gatewayId;
	}

	public String getSymbol() 
	{
		return symbol;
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

	public String getMacAddress() 
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress) 
	{
		this.macAddress = macAddress;
	}

	
	public Gateway getGateway() 
	{
		return ApplicationDataService.getInstance().getGatewayById(gatewayId);
	}

	public void setGateway(Gateway gateway) 
	{
		// Only the id is kept; getGateway reads the gateway from ApplicationDataService again on
		// each call, and gateway must be non-null.
		this.gatewayId = gateway.getId();
	}

	public boolean isUsesPasswordFromStorage() 
	{
		return usesPasswordFromStorage;
	}

	public void setUsesPasswordFromStorage(boolean usesPasswordFromStorage) 
	{
		this.usesPasswordFromStorage = usesPasswordFromStorage;
	}

	public static String symbolForRssi(int rssi)
	{
		// -1000 and below means no signal value is known
		if (rssi > -1000)
		{
			// Bands, checked from the weakest: below -75, -75 to -71, -70 to -61, and -60 or
			// stronger. Example: -72 fails the first test and passes rssi < -70, giving the yellow
			// symbol, while -70 falls into the next band.
			if (rssi < -75)
			{
				return "1659_Empfang_1_rot";
			}
			else if (rssi < -70)
			{
				return "1660_Empfang_2_gelb";
			}
			else if (rssi < -60)
			{
				return "1661_Empfang_3_gruen";
			}
			else
			{
				return "1662_Empfang_4_gruen";
			}
		}
		return null;
	}

	@Override
	public int compareTo(Network another) 
	{
		// Sorts descending by rssi, so -50 comes before -80; equal values compare as 0.
		return getRssi() > another.getRssi() ? -1 : getRssi() == another.getRssi() ? 0 : 1;
	}
}
