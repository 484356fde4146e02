/*
 * Gathers network helpers: finding a local address from the interface list, telling whether Wi-Fi,
 * Ethernet or a tunnel-like interface is up, building HTML diagnostic text for interfaces and for
 * an mDNS service lookup, and reading, scanning and switching Wi-Fi networks. discoveryDiagnosis
 * relies on getIPAddress when no mDNS address is configured, and checkConnection combines the two
 * connectivity checks. Interface and discovery failures are caught and turned into null, false or
 * a report line.
 */
package ch.feller.common.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.utils.settings.SettingsManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class NetworkUtils {

	static List<String> validInterfaces;
	
	/**
	 * Accepts names starting with wlan, eth or ppp, so wlan0 and eth1 pass while lo and tun0 do
	 * not.
	 */
	public static boolean isValid(String name) {
		return name.startsWith("wlan") ||
				name.startsWith("eth") ||
				name.startsWith("ppp");
	}
	
	/**
	 * Returns the first address of the first up interface that passes isValid, in system
	 * enumeration order; with useIPv4 only 4-byte addresses count, otherwise the first address of
	 * any family wins. No match or any exception gives null.
	 */
	public static InetAddress getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

			for (NetworkInterface intf : interfaces) {
				if (intf.isUp() && isValid(intf.getName())) {
					List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

					for (InetAddress addr : addrs) {
						if (!useIPv4 || (useIPv4 && addr.getAddress().length == 4)) {
							return addr;
						}
					}
				}
			}
		} catch (Exception ex) {
		} // eat exceptions

		return null;
	}
	
	/**
	 * True only when the manufacturer equals one of two fixed strings and the model equals the
	 * fixed model string exactly, including its trailing inch quote.
	 */
	public static boolean isPanel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL; 
		
		return (manufacturer.equals("DIVUS") || manufacturer.equals("Feller")) && model.equals("Home-Panel 7\"");
	}
	
	public static boolean checkConnection( Context context ) {
		return NetworkUtils.checkWiFiConnection( context ) || NetworkUtils.checkEthernetConnection( context );
	}

	/**
	 * Returns true if a WiFi connection is available
	 * 
	 * @return true if a WiFi connection is available
	 */
	public static boolean checkWiFiConnection( Context context ) {
		// A null context gives false, as does a missing or disconnected network info for that
		// type.
		if (context != null) {
			ConnectivityManager connectionManager = 
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo wifi = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null && wifi.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if an Ethernet connection is available
	 * 
	 * @return true if an Ethernet connection is available
	 */
	private static boolean checkEthernetConnection( Context context ) {
		if (context != null) {
			ConnectivityManager connectionManager = 
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo ethernet = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			if (ethernet != null && ethernet.isConnected()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isVpnConnected() {
		try {
		    for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
		    {
		        // An interface counts as a tunnel when it is up, has at least one address and its
		        // name contains tap, tun or ppp anywhere; the first such interface returns true.
		        if (networkInterface.isUp() && (networkInterface.getInterfaceAddresses().size() != 0) &&
		        		( networkInterface.getName().contains( "tap" ) || networkInterface.getName().contains( "tun" ) || networkInterface.getName().contains( "ppp" ))) {
		            return true;
		        }
		    }
		}
		catch(Exception ignored) {}

		return false;
	}

	public static String vpnDiagnosis() {
		StringBuilder builder = new StringBuilder();

		try {
		    for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
		    {
		        // Same rule as isVpnConnected, but every qualifying interface adds one HTML line
		        // ending in <br>; an exception keeps the lines written so far.
		        if (networkInterface.isUp() && (networkInterface.getInterfaceAddresses().size() != 0)) {
		        	String iName = networkInterface.getName();
		        	if( iName.contains( "tap" ) || iName.contains( "tun" ) || iName.contains( "ppp" )) {
		        		builder.append( String.format( "Interface %s --> VPN<br>", iName ));
		        	} else {
		        		builder.append( String.format( "Interface %s --> not VPN<br>", iName ));
		        	}
		        }
		    }
		}
		catch(Exception ignored) {}

		return builder.toString();
	}

	public static String discoveryDiagnosis() {
		StringBuilder builder = new StringBuilder();
		JmDNS jmdns;
		// Every report line is prefixed with the milliseconds elapsed since this start time.
		long startTime = System.currentTimeMillis();
		builder.append( System.currentTimeMillis() - startTime + "ms Discovery started<br>" );

		WifiManager wifiManager = (WifiManager) CommonApplication.getContext().getSystemService(Context.WIFI_SERVICE);

		WifiManager.MulticastLock lock = wifiManager.createMulticastLock("zeptrionMulticastLock");
		// The multicast lock is acquired before discovery and released once at the end; exceptions
		// from the lookup and from closing are caught, so the release is reached.
		lock.setReferenceCounted(true);
		lock.acquire();
		builder.append( System.currentTimeMillis() - startTime + "ms Lock acquired<br>" );

		jmdns = null;
		try {
			// Get IPv4 address
			String mdnsAddress = SettingsManager.getInstance().getMdnsAddress();
			// A non-empty configured mDNS address is resolved and used; otherwise the own IPv4
			// address from getIPAddress is taken, and null there ends with the no-IP line.
			InetAddress deviceIp = mdnsAddress.isEmpty() ? NetworkUtils.getIPAddress( true ) : InetAddress.getByName( mdnsAddress );
			if( deviceIp != null ) {
				builder.append( System.currentTimeMillis() - startTime + "ms Own IP received<br>" );
				jmdns = JmDNS.create( deviceIp );
				// Lists HTTP services over TCP, waiting up to 2000 ms.
				ServiceInfo[] serviceInfos = jmdns.list("_http._tcp.local.", 2000);
				builder.append( System.currentTimeMillis() - startTime + "ms MDNS finished, " + serviceInfos.length + " services found<br><ol>" );
				for( ServiceInfo info : serviceInfos ) {
					InetAddress[] addresses = info.getInetAddresses();
					// Only the first address of each service is reported; services without an
					// address are left out of the list.
					if( addresses.length > 0 ) {
						InetAddress address = addresses[0];
						String ipAddress = address.getHostAddress();
						builder.append( "<li>" + info.getName() + " -> " + ipAddress + "</li>" );
					}
				}
				builder.append( "</ol>" );
			} else {
				builder.append( System.currentTimeMillis() - startTime + "ms Own IP address not found (probably no WiFi network)<br>" );
			}
		} catch (Exception e) {
			builder.append( System.currentTimeMillis() - startTime + "ms Discovery exception " + e.toString() + "<br>" );
		}

		// jmdns stays null when no IP was found or creation failed, so close is only tried on an
		// instance that exists.
		if (jmdns != null) {
			try {
				jmdns.close();
			} catch (Exception e) {
				builder.append( System.currentTimeMillis() - startTime + "ms Discovery close exception " + e.toString() + "<br>" );
			}
		}
		builder.append( System.currentTimeMillis() - startTime + "ms MDNS closed<br>" );

		lock.release();

		builder.append( System.currentTimeMillis() - startTime + "ms Lock released<br>" );
		builder.append( System.currentTimeMillis() - startTime + "ms Discovery finished<br>" );

		return builder.toString();
	}

	/**
	 * Return true if the given SSID is a ZAPP access point SSID
	 * 
	 * @param ssid
	 * @return
	 */
	public static boolean isAccessPointSsid( String ssid ) {
		// The lowered SSID must be zapp- followed by exactly eight digits, so ZAPP-12345678
		// matches while zapp-1234567 does not; null gives false.
		return ssid != null && ssid.toLowerCase().matches( "^zapp-[0-9]{8}$" );
	}

	/**
	 * Return all available network names
	 * 
	 * @param context
	 * @return
	 */
	public static ArrayList<String> getAvailableSsids( Context context ) {
		ArrayList<String> availableNetworks = new ArrayList<String>();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> scanResults = wifiManager.getScanResults();

		// Reads the results of the last scan without starting a new one, one entry per result, so
		// an SSID seen from several access points appears several times.
		for( ScanResult netRes : scanResults ) {
			availableNetworks.add( netRes.SSID );
		}

		return availableNetworks;
	}

	/**
	 * Switch to a given network SSID
	 * 
	 * @param context
	 * @param sSID
	 * @return
	 */
	public static boolean switchToSsid( Context context, String sSID ) {
		boolean success = false;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		if (configuredNetworks != null) {
			for ( WifiConfiguration i : configuredNetworks ) {
				// Configured networks store SSIDs in double quotes, so the name is quoted before
				// comparing; the first match is used.
				if (i.SSID != null && i.SSID.equals("\"" + sSID + "\"")) {
					// The chain stops at the first step that returns false, leaving success false.
					success = wifiManager.disconnect()
							&& wifiManager.enableNetwork(i.networkId, true)
							&& wifiManager.reconnect();
					break;
				}
			}
		}

		// Logged both when no configured network matches and when a switch step fails.
		if (!success) {
			Log.e(CommonApplication.LOG_TAG, "Could not switch to SSID " + sSID);
		}

		return success;
	}

	/**
	 * Try to switch to the Zeptrion network
	 * 
	 * @param context
	 * @param networkSSID
	 * @return
	 */
	public static boolean switchToZeptrionSsid( Context context, String networkSSID ) {
		boolean success = false;
		String networkPass = "password";

		// Set the correct WiFi settings
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"" + networkSSID + "\"";
		conf.preSharedKey = "\"" + networkPass + "\"";
		conf.hiddenSSID = true;
		conf.status = 2;
		conf.allowedGroupCiphers.set(2);
		conf.allowedGroupCiphers.set(3);
		conf.allowedKeyManagement.set(1);
		conf.allowedPairwiseCiphers.set(1);
		conf.allowedPairwiseCiphers.set(2);
		conf.allowedProtocols.set(1);

		// Connect
		int networkId = wifiManager.addNetwork(conf);
		// When adding with the quoted SSID is rejected with a negative id, the same configuration
		// is retried with the bare SSID.
		if (networkId < 0) {
			conf.SSID = networkSSID;
			networkId = wifiManager.addNetwork(conf);
		}
		// A negative id after both attempts leaves success false without touching the current
		// connection.
		if (networkId >= 0) {
			success = wifiManager.disconnect();
			success = success && wifiManager.enableNetwork(networkId, true);
			success = success && wifiManager.reconnect();
		}

		return success;
	}
	
	/**
	 * Returns true if this code is running on an emulator.
	 * 
	 * @return
	 */
	public static boolean isEmulator() {
	    // Compares build fingerprint, model, manufacturer, brand, device and product against fixed
	    // prefixes and substrings; any single match returns true.
	    return Build.FINGERPRINT.startsWith("generic")
	            || Build.FINGERPRINT.startsWith("unknown")
	            || Build.MODEL.contains("google_sdk")
	            || Build.MODEL.contains("Emulator")
	            || Build.MODEL.contains("Android SDK built for x86")
	            || Build.MANUFACTURER.contains("Genymotion")
	            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
	            || "google_sdk".equals(Build.PRODUCT);
	}

	/**
	 * The SSID of the WiFi network the phone is connected to, without the double quotes Android
	 * puts around it, or null without a WiFi connection.
	 */
	public static String getCurrentSsid(Context context) {
		if (context != null) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// A network id of -1 means no network is associated, giving null; replace removes
			// every double quote, not only the outer pair.
			if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
				return wifiInfo.getSSID().replace("\"", "");
			}
		}
		return null;
	}
}
