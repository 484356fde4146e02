/*
 * Runs one mDNS scan for zeptrion gateways on the local network; run makes blocking network calls.
 * It holds a Wi-Fi multicast lock, lists HTTP services for up to two seconds, fetches each
 * matching device's identity XML and merges it into stored Gateway records, creating records for
 * unknown serial numbers. Found and newly created gateways go into two lists that are passed to
 * the callback on the main thread with a success flag. setCancelled stops the scan between
 * services. The service's firmware-update flag is recomputed from the gateways found.
 */
package ch.feller.common.communication.zeptrion;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.RestClient;
import ch.feller.common.communication.discovery.callbacks.DiscoveryFinishedCallback;
import ch.feller.common.data.Gateway;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.data.XmlUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.w3c.dom.Document;

public class ZeptrionDiscovery implements Runnable {

    /**
     * Acquired at the start of run and released at its end, so multicast packets are received
     * during the scan.
     */
    WifiManager.MulticastLock lock;
    private JmDNS jmdns = null;
    private String type = "_http._tcp.local.";

    private boolean cancelled;
    private ArrayList<Gateway> discoveredGateways = null;
    private ArrayList<Gateway> addedGateways = null;
    private ZeptrionService service = null;

    private DiscoveryFinishedCallback callback = null;

    public ZeptrionDiscovery(DiscoveryFinishedCallback callback, ZeptrionService service) {
        discoveredGateways = new ArrayList<Gateway>();
        addedGateways = new ArrayList<Gateway>();
        this.callback = callback;
        this.service = service;
    }

    /**
     * Copies serial, title, hardware type, firmware and bootloader from the identity XML into the
     * gateway and stores it. Firmware and bootloader are cut before " (", so "2.1 (abc)" becomes
     * "2.1". A missing element makes item(0) null and throws.
     */
    public void parseGatewayIdWithData(Document xml, Gateway gateway, Context context) {
        String serial = xml.getElementsByTagName("sn").item(0).getTextContent();
        gateway.setSerialNumber(serial);
        gateway.setTitle("zApp-" + serial);

        String hardwareType = xml.getElementsByTagName("type").item(0).getTextContent();
        if (hardwareType != null) {
            gateway.setHardwareType(hardwareType);
        }

        String firmware = xml.getElementsByTagName("sw").item(0).getTextContent();
        int spaceIndex = firmware.indexOf(" (");
        if (spaceIndex > 0) {
            firmware = firmware.substring(0, spaceIndex);
        }
        gateway.setFirmware(firmware);

        String bootloader = xml.getElementsByTagName("boot").item(0).getTextContent();
        spaceIndex = bootloader.indexOf(" (");
        if (spaceIndex > 0) {
            bootloader = bootloader.substring(0, spaceIndex);
        }
        gateway.setBootloader(bootloader);

        gateway.updateFirmwareStatus();

        ApplicationDataService.getInstance().updateGateway(gateway);
    }

    /**
     * Returns the stored gateway with the XML's serial, first inserting a new one and recording it
     * in addedGateways if none exists. Any parse or lookup failure is logged and yields null,
     * which run treats as skipping that service.
     */
    public Gateway parseGatewayIdWithData(String data, Context context) {

        Gateway gateway = null;

        try {
            Document xml = XmlUtils.loadXMLFromString(data);
            String serial = xml.getElementsByTagName("sn").item(0).getTextContent();

            gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber(serial);
            if (gateway == null) {
                gateway = new Gateway();
                gateway.setSerialNumber(serial);
                ApplicationDataService.getInstance().insertGateway(gateway);

                addedGateways.add(gateway);
            }
            parseGatewayIdWithData(xml, gateway, context);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "Parsing XML error: " + e.toString());
            return null;
        }

        return gateway;
    }

    public void run() {

        WifiManager wifi = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
        lock = wifi.createMulticastLock("zeptrionMulticastLock");
        lock.setReferenceCounted(true);
        lock.acquire();

        boolean success = false;
        try {
            String mdnsAddress = SettingsManager.getInstance().getMdnsAddress();
            // An empty mDNS address setting uses the device's own IP address; otherwise the
            // configured host is resolved.
            InetAddress inetAddress = mdnsAddress.isEmpty() ? NetworkUtils.getIPAddress(true) : InetAddress.getByName(mdnsAddress);
            if (inetAddress != null) {

                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDiscoveryStarted();
                        }
                    });
                }

                // Reset before scanning so the flag reflects only gateways found in this run.
                service.setNeedsFirmwareUpdate(false);

                jmdns = JmDNS.create(inetAddress);
                // Waits up to 2000 ms for services. Only names accepted by isAccessPointSsid are
                // probed, each through its first address.
                ServiceInfo services[] = jmdns.list(type, 2000);
                for (ServiceInfo si : services) {
                    if (cancelled)
                        break;

                    String name = si.getName();
                    if (NetworkUtils.isAccessPointSsid(name)) {
                        InetAddress[] ipv4Addrs = si.getInetAddresses();
                        if (ipv4Addrs.length > 0) {
                            String address = ipv4Addrs[0].getHostAddress();
                            String url = "http://" + address + "/";

                            String urlString = ZeptrionService.getGatewayIdUrl(url);
                            // A request failure throws out of the loop to the outer catch, which
                            // ends the scan for the remaining services with success false.
                            String response = RestClient.getResult(urlString, 10 * 1000);

                            Gateway gateway = parseGatewayIdWithData(response, service);
                            if (gateway == null)
                                continue;
                            gateway.setUrl(url);
                            gateway.setAddress(address);
                            gateway.setReachable(1);

                            ApplicationDataService.getInstance().updateGateway(gateway);

                            discoveredGateways.add(gateway);

                            // A versionCompare result of -1 means the firmware is older than
                            // 01.08.10. One such gateway keeps the flag true for the rest of the
                            // run.
                            service.setNeedsFirmwareUpdate(service.isNeedsFirmwareUpdate() || StringUtils.versionCompare(gateway.getFirmware(), "01.08.10") == -1);
                        }
                    }
                }
                success = true;
            } else {
                // Without a usable address, every reachable gateway outside the demo site is
                // marked unreachable and saved.
                List gateways = ApplicationDataService.getInstance().getAvailableGateways();
                Iterator it = gateways.iterator();
                while (it.hasNext()) {
                    Gateway gateway = (Gateway) it.next();
                    if (!gateway.getSite().isDemoSite() && gateway.getReachable() == 1) {
                        gateway.setReachable(0);
                        ApplicationDataService.getInstance().updateGateway(gateway);
                    }
                }

                Log.e(CommonApplication.LOG_TAG, "No suitable network interface for discovery found");
            }
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "Discovery exception " + e.toString());
        }

        // Posted whether or not discovery succeeded, so the caller always receives
        // onDiscoveryFinished.
        if (callback != null) {
            final boolean finalSuccess = success;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onDiscoveryFinished(finalSuccess, discoveredGateways, addedGateways);
                }
            });
        }

        // JmDNS exists only if creation was reached. Close errors are logged and do not prevent
        // the lock release.
        if (jmdns != null) {
            try {
                jmdns.close();
            } catch (Exception e) {
                Log.e(CommonApplication.LOG_TAG, "Discovery close exception " + e.toString());
            }
        }

        lock.release();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Checked only between listed services, so a call already inside jmdns.list or a gateway
     * request finishes that step first.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
