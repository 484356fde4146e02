/*
 * Drives the gateways over HTTP as an Android service. It finds gateways by a network-wide
 * discovery or at one given IP address, merges them into the active site, and starts one
 * ZeptrionClient thread per gateway for settings, channels and indication listening. It also sends
 * requests for gateway settings, schedulers, firmware, smart front LEDs and smart buttons. Network
 * work runs on worker threads or RestClient futures, and results that change stored data are
 * mostly applied through a main-looper Handler. The shared statistics map gathers vote counts
 * while scheduler data is parsed, and postSynchronization settles them, so preSynchronization,
 * parsing and postSynchronization must run in that order.
 */
package ch.feller.common.communication.zeptrion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.communication.CommonService;
import ch.feller.common.communication.OrderingExecutorCompletionService;
import ch.feller.common.communication.RestClient;
import ch.feller.common.communication.RestClient.ParseListener;
import ch.feller.common.communication.RestClient.RestResult;
import ch.feller.common.communication.discovery.callbacks.DiscoveryDataReceivedCallback;
import ch.feller.common.communication.discovery.callbacks.DiscoveryFinishedCallback;
import ch.feller.common.communication.indication.callbacks.IndicationDataReceivedCallback;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerAction;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.model.SmartFrontLedColor;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.FileUtils;
import ch.feller.common.utils.data.XmlUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The service is its own DiscoveryFinishedCallback: the ZeptrionDiscovery started in discover()
 * reports its results back through onDiscoveryFinished on this object.
 */
public class ZeptrionService extends CommonService implements DiscoveryFinishedCallback {

    /**
     * Largest body that requestSmartButtonStore posts in one request; a longer JSON body is cut
     * into pieces of this many characters and sent to numbered sub-paths.
     */
    public static final int HTTP_MAX_BODY_LENGTH = 350;
    /**
     * Length at which requestUpdateScheduler sends the form body built so far as its own request
     * and starts a new one for the same gateway.
     */
    public static final int HTTP_MAX_BODY_LENGTH_FOR_REQUEST_UPDATE_SCHEDULER = 150;
    /**
     * Timeout passed to RestClient by the requests in this class; requestSmartButtonNotification
     * uses six times this value, and non-forced scheduler updates pass 30000 instead.
     */
    public static final int ZEPTRION_CONNECTION_TIMEOUT = 10000;
    public static final int ZEPTRION_INDICATION_TIMEOUT = 40000;

    private IndicationDataReceivedCallback indicationDataReceivedCallback;

    private ZeptrionDeviceManager zeptrionDeviceManager;
    private ZeptrionDiscovery zeptrionDiscovery;
    private Thread zeptrionDiscoveryThread;

    private ZeptrionCommandSender commandSender;
    /**
     * Actions waiting to be sent; pushCommand appends to this list and hands the same list object
     * to commandSender.
     */
    private List<Action> sendQueue = new ArrayList<Action>();

    private int discoveryCount;
    /**
     * Number of ZeptrionClient tasks started by loadSiteData that have not reported back yet; the
     * callback that brings it to zero triggers postSynchronization and the finish broadcast.
     */
    private int taskCount;
    /**
     * Vote counts keyed by dotted strings such as "<event entity>.<event id>.command.<n>";
     * incrementStatisticsForKey adds to them and getKeyExtensionForMaximum reads them. The map is
     * created in onCreate, so it is null before that.
     */
    private Map<String, Integer> statistics;
    /**
     * Read in onDiscoveryFinished to decide whether to prompt for a firmware update; written only
     * through setNeedsFirmwareUpdate.
     */
    protected boolean needsFirmwareUpdate;

    /**
     * One pending timeout Handler per gateway id while a firmware update waits for its transfer to
     * start; an entry leaves the map when its timeout fires or when the TFTP start notification
     * arrives.
     */
    private Map<Long, Handler> otauTimeoutHandlers = new HashMap<>();
    /**
     * Version requested by the latest requestUpdateFirmwareForGateway call. There is one value for
     * the whole service, and the finish receiver stores it on whichever gateway reports a finished
     * transfer.
     */
    String firmwareVersionForUpgrade;

    @Override
    public void onCreate() {
        super.onCreate();

        // The three TFTP receivers move the firmware update state forward; they live only between
        // onCreate and onDestroy, so a notification sent outside that span is not handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(tftpDidStartReceiver, new IntentFilter("TftpStreamDidStartNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tftpDidFailReceiver, new IntentFilter("TftpStreamDidFailNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tftpDidFinishReceiver, new IntentFilter("TftpStreamDidFinishNotification"));

        // Sender used by pushCommand to deliver queued actions.
        commandSender = new ZeptrionCommandSender(getBaseContext());

        discoveryInProgress = false;
        // statistics must exist before any synchronization, because preSynchronization and
        // postSynchronization call clear() on it without a null check.
        statistics = new HashMap<>();
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy mirrors the registration in onCreate; a receiver
        // left registered would keep the destroyed service referenced from LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tftpDidStartReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tftpDidFailReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tftpDidFinishReceiver);

        super.onDestroy();
    }

    // ################################ Discovery ##################################
    @Override
    public void overwriteLocalData(List<Gateway> discoveredGateways) {
    }

    @Override
    public void discover() {
        // Sent before any work so listeners can show progress; the matching finish or error
        // broadcast comes later from onDiscoveryFinished.
        ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_DISCOVERY_DID_START, this);

        // Clears the vote counts so numbers from an earlier sync do not mix into this run's
        // scheduler results.
        preSynchronization();

        discoveryInProgress = true;
        // Discovery runs on its own thread; its result comes back through onDiscoveryFinished,
        // which also clears discoveryInProgress on every branch.
        zeptrionDiscovery = new ZeptrionDiscovery(this, this);
        zeptrionDiscoveryThread = new Thread(zeptrionDiscovery);
        zeptrionDiscoveryThread.start();
    }

    @Override
    public void discoverIp(final String ip) {

        ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_DISCOVERY_DID_START, this);

        discoveryInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                preSynchronization();

                try {
                    final String xml = RestClient.getResult(getGatewayIdUrl(String.format(Locale.US, "http://%s/", ip)), ZEPTRION_CONNECTION_TIMEOUT);

                    // Parsing and storing are posted to the main looper, so data-service changes
                    // happen on the same thread as the other main-thread updates in this class.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // This ZeptrionDiscovery instance is used only for
                            // parseGatewayIdWithData and is never started as a thread.
                            ZeptrionDiscovery zeptrionDiscovery = new ZeptrionDiscovery(null, ZeptrionService.this);

                            final Gateway gateway = zeptrionDiscovery.parseGatewayIdWithData(xml, ZeptrionService.this);
                            // An unparsable reply ends with the same details-finished broadcast
                            // for this ip as the exception path, so listeners get one signal for
                            // both failures.
                            if (gateway == null) {
                                ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_GATEWAY_DETAILS_DID_FINISH, ip, ZeptrionService.this);
                                return;
                            }
                            // The base URL keeps the trailing slash that every get...Url helper
                            // below appends its path to.
                            gateway.setUrl(String.format(Locale.US, "http://%s/", ip));
                            gateway.setAddress(ip);
                            gateway.setReachable(1);
                            ApplicationDataService.getInstance().updateGateway(gateway);

                            List<Gateway> discoveredGateways = new ArrayList<Gateway>();
                            discoveredGateways.add(gateway);
                            // The single gateway serves as both the discovered list and the
                            // updated list.
                            updateSiteAfterDiscovery(discoveredGateways, discoveredGateways);

                            ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_DISCOVER_IP_DID_FINISH, Entity.GATEWAY.getValue(), gateway.getId(), ZeptrionService.this);

                            //Now, also start the discovery/download for the single gateway
                            new Thread(new ZeptrionClient(gateway.getId(), ZeptrionService.this, true,
                                    true,
                                    !ZeptrionClient.indicationsActiveForGatewayId(gateway.getId()),
                                    new DiscoveryDataReceivedCallback() {
                                        // Callback of the ZeptrionClient started here, which
                                        // fetches settings and channels for the new gateway and
                                        // starts an indication listener only if none runs for it
                                        // yet; when it reports back, discovery is marked done and
                                        // synchronization finished is broadcast.
                                        @Override
                                        public void onDataReceived(byte[] result, String requestType) {
                                            discoveryInProgress = false;
                                            ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SYNCHRONIZATION_DID_FINISH, ZeptrionService.this);
                                        }
                                    })).start();
                        }
                    });

                } catch (Exception e) {
                    // Reached when the zrap/id request fails; parsing problems on the main looper
                    // take the null-gateway path above instead.
                    Log.e(CommonApplication.LOG_TAG, "discoverIp() caused exception " + e.toString());
                    ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_GATEWAY_DETAILS_DID_FINISH, ip, ZeptrionService.this);
                }
            }
        }).start();
    }

    public void stopDiscovery() {
        // Only sets the cancel flag on the running discovery; its thread is not joined, and
        // discoveryInProgress is cleared right away.
        if (zeptrionDiscovery != null) {
            zeptrionDiscovery.setCancelled(true);
        }
        discoveryInProgress = false;
    }

    @Override
    public void onDiscoveryStarted() {
    }

    @Override
    public void onDiscoveryFinished(boolean success, ArrayList<Gateway> discoveredGateways, ArrayList<Gateway> updatedGateways) {
        // Number of gateways found by this discovery run.
        discoveryCount = discoveredGateways.size();

        //Check discovery results and prepare for site update
        if (discoveryCount == 0 && !NetworkUtils.isVpnConnected()) {
            // With nothing found and no VPN, the timeout error is sent and the stored gateways of
            // the active site are still contacted, but loadSiteData(false, false, true) only
            // starts indication listeners and skips settings and channels. With a VPN, an empty
            // result falls through to the later branches.
            ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_ERROR_DISCOVERY_DID_TIMEOUT, this);

            discoveryInProgress = false;
            loadSiteData(false, false, true);
        } else if (!SettingsManager.getInstance().isLicenceAgreementAccepted()) {

            //Show Licence Agreement
            ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_ERROR_TERMS_NOT_ACCEPTED, this);
            // Discovery stops here without updating the site or contacting any gateway while the
            // licence agreement is not accepted.
            discoveryInProgress = false;

        } else {
            // Merges the results into the site first, so the loadSiteData call below reaches newly
            // found gateways too.
            updateSiteAfterDiscovery(discoveredGateways, updatedGateways);

            ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_DISCOVERY_DID_FINISH, this);

            discoveryInProgress = false;
            // Full synchronization: settings, channels and indication listeners for each gateway
            // of the active site.
            loadSiteData(true, true, true);

            if (isNeedsFirmwareUpdate() && !NetworkUtils.isVpnConnected()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // 0 means no prompt was ever shown.
                long lastPromptTime = prefs.getLong("LastNeedsFirmwareUpdatePromptTime", 0);

                //Send information stating that user needs a firmware upgrade only if we have
                //not shown a prompt in the last 24 hours
                if (lastPromptTime == 0 ||
                        ((lastPromptTime - System.currentTimeMillis()) < -DateUtils.DAY_IN_MILLIS)) {
                    // Example: a prompt stored at time t and now at t + 25 h gives a difference of
                    // -25 h, below -24 h, so the broadcast is sent and the time is stored again;
                    // at t + 23 h the prompt is suppressed.
                    ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_FIRMWARE_NEEDS_UPDATE, this);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("LastNeedsFirmwareUpdatePromptTime", System.currentTimeMillis()).apply();
                }
            }
        }
    }

    // ############################## Synchronisation ##############################

    @Override
    public void startIndicationSessionForActiveSite() {
        // Contacts each gateway of the active site again for channels and the indication listener
        // only, without settings.
        loadSiteData(false, true, true);
    }

    @Override
    public void stopIndicationSessionForActiveSite() {
        // Flag inherited from CommonService; cleared before the clients are stopped.
        isIndicationSessionRunning = false;
        ZeptrionClient.stopAllClients();
    }

    private void preSynchronization() {
        // Vote counts belong to one sync run; clearing them here keeps a previous run out of
        // postSynchronization.
        statistics.clear();
    }

    private void postSynchronization() {
        // Works only when some scheduler job was parsed since the last clear, because
        // parseSchedulerData counts the bare scheduler entity key for each 13-character job;
        // otherwise the counts are just dropped.
        if (statistics == null || !statistics.containsKey(Entity.SCHEDULER.getValue())) {
            statistics.clear();
            return;
        }

        Site activeSite = ApplicationDataService.getInstance().getActiveSite();
        if (activeSite != null) {
            for (Scheduler scheduler : ApplicationDataService.getInstance().getAvailableSchedulers(activeSite.getId())) {
                int on = -1;

                for (SchedulerEvent schedulerEvent : scheduler.getEvents()) {
                    // The suffix after this prefix with the most votes becomes the event's
                    // command. Example: suffix "3" counted twice and "1" once give command 3.
                    String countSchedulerEventCommand = Entity.SCHEDULER_EVENT.getValue() + "." + schedulerEvent.getId() + ".command.";
                    String key = getKeyExtensionForMaximum(countSchedulerEventCommand);
                    // An event with no command vote gets command 0 and is deleted just below.
                    int command = key != null ? Integer.parseInt(key) : 0;

                    schedulerEvent.setCommand(command);
                    if (schedulerEvent.getCommand() == 0) {
                        ApplicationDataService.getInstance().deleteSchedulerEvent(schedulerEvent);
                    } else {
                        ApplicationDataService.getInstance().updateSchedulerEvent(schedulerEvent);
                        // The on-state of the last kept event that has an on vote decides the
                        // scheduler's type and enabled flag.
                        String countSchedulerEventOn = Entity.SCHEDULER_EVENT.getValue() + "." + schedulerEvent.getId() + ".on.";
                        key = getKeyExtensionForMaximum(countSchedulerEventOn);
                        if (key != null) {
                            on = Integer.parseInt(key);
                        }
                    }
                }

                // on stays -1 when no kept event had an on vote, which leaves type and enabled
                // unchanged.
                if (on >= 0) {
                    int type = 0;
                    // Maps on-states in pairs: 0 and 1 give type 1, 2 and 3 give type 2, 4 and 5
                    // give type 3, any other value leaves type 0. The low bit is the enabled flag,
                    // so on 5 gives type 3 enabled and on 4 gives type 3 disabled;
                    // requestUpdateScheduler builds the reverse value.
                    switch (on) {
                        case 0:
                        case 1:
                            type = 1;
                            break;
                        case 2:
                        case 3:
                            type = 2;
                            break;
                        case 4:
                        case 5:
                            type = 3;
                            break;
                    }
                    scheduler.setType(type);
                    scheduler.setEnabled((on & 1) != 0);
                }

                boolean deleteSchedulerAction = true;
                // A scheduler with no scheduler actions left is deleted unless it is hidden; one
                // with actions has its group and itself stored.
                List<SchedulerAction> availableSchedulerActions = ApplicationDataService.getInstance().getAvailableSchedulerActions(scheduler, null);
                if (availableSchedulerActions.size() > 0) {
                    deleteSchedulerAction = false;
                }

                if (!deleteSchedulerAction) {
                    // The group is stored before the scheduler itself.
                    ApplicationDataService.getInstance().updateSchedulerGroup(scheduler);
                    ApplicationDataService.getInstance().updateScheduler(scheduler);
                } else if (!scheduler.isHidden()) {
                    ApplicationDataService.getInstance().deleteScheduler(scheduler);
                }
            }
        }

        // Counts are dropped after use so the next run starts with an empty map.
        statistics.clear();
    }

    @Override
    public void loadSiteData(final boolean isGetSetting, final boolean isGetChannel, boolean bStartListener) {
        // The flag follows bStartListener even when the active site is null and no client is
        // started.
        isIndicationSessionRunning = bStartListener;

        Site activeSite = ApplicationDataService.getInstance().getActiveSite();
        if (activeSite != null) {
            List<Gateway> availableGateways = ApplicationDataService.getInstance().getAvailableGateways(activeSite);
            ZeptrionClient indicationClient;
            // Reset before the loop; each gateway adds one and each client callback subtracts one.
            taskCount = 0;
            for (Gateway gateway : availableGateways) {
                taskCount++;
                // The listener is started only when bStartListener is set and no indication
                // session is active for this gateway, so a gateway never gets a second listener
                // from here.
                indicationClient = new ZeptrionClient(gateway.getId(), this, isGetSetting,
                        isGetChannel,
                        bStartListener && !ZeptrionClient.indicationsActiveForGatewayId(gateway.getId()),
                        new DiscoveryDataReceivedCallback() {
                            @Override
                            public void onDataReceived(byte[] result, String requestType) {
                                // Callbacks run on the client threads; only the one that brings
                                // the count to zero posts the finish to the main looper. With no
                                // gateways no client runs and no finish broadcast is sent.
                                taskCount--;
                                if (taskCount == 0) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Scheduler votes gathered during this round are
                                            // settled before synchronization is announced as
                                            // finished.
                                            postSynchronization();
                                            ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SYNCHRONIZATION_DID_FINISH, ZeptrionService.this);
                                        }
                                    });
                                }
                            }
                        });
                new Thread(indicationClient).start();
            }
        }
    }

    // ============================== Command ================================
    public void pushCommand(final Action action) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one. Only a push that finds the list holding just its own action schedules a
        // send 10 ms later; actions pushed meanwhile join the same list and go out in that one
        // call.
        sendQueue.add(action);
        if (sendQueue.size() == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    commandSender.sendActionsInQueue(sendQueue);
                }
            }, 10);
        }
    }

    // ============================== Gateway ================================

    public int requestRssiForGateway(final Gateway gateway) {

        // Reads the signal strength reported by the gateway itself.
        String url = getRssiUrl(gateway.getUrl());

        String result = null;

        try {
            // Runs the request and returns its body directly; an IOException is swallowed and
            // leaves result null.
            result = RestClient.getResult(url, null, ZEPTRION_CONNECTION_TIMEOUT, true);
        } catch (IOException e) {
        }

        if (result != null) {
            return parseRssiWithDataForGateway(result, gateway);
        } else {
            // -1000 is also what parseRssiWithDataForGateway returns when parsing fails, so both
            // failures give the same value.
            return -1000;
        }
    }

    private final int parseRssiWithDataForGateway(String xml, Gateway gateway) {
        Integer rssi = -1000;
        try {
            Document doc = XmlUtils.loadXMLFromString(xml);

            NodeList nodes = doc.getElementsByTagName("rssi");
            // Text of the first <rssi> element; a missing element or non-numeric text throws, is
            // logged, and keeps -1000.
            rssi = Integer.valueOf(nodes.item(0).getTextContent());
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/rssi: " + e.toString());
        }
        return rssi;
    }

    public boolean requestUpdateWlanSettingsForGateway(final Gateway gateway, String ssid, String password, int encryption) {

        String url = getNetInfoUrl(gateway.getUrl());

        try {
            // A failed encoding leaves the raw value; Java guarantees UTF-8 support, so the catch
            // does not run in practice.
            ssid = URLEncoder.encode(ssid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            password = URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Example: ssid "My Net", password "a&b" and encryption 8 give
        // "ssid=My+Net&pw=a%26b&enc=08"; the literal 0 is placed in front of the number.
        // parseNetScanWithDataForGateway produces the values 8, 4, 2 and 1.
        String body = String.format(Locale.US, "ssid=%s&pw=%s&enc=0%d", ssid, password, encryption);
        try {
            RestClient.getResult(url, body, ZEPTRION_CONNECTION_TIMEOUT, false);
            // The new settings are followed by a reboot; only when the reboot request succeeds is
            // the gateway marked unreachable (0) locally and true returned.
            if (requestSystemCommandForGateway("reboot", gateway)) {
                gateway.setReachable(0);
                ApplicationDataService.getInstance().updateGateway(gateway);

                return true;
            }
        } catch (IOException e) {
            return false;
        }

        // Reached when the reboot request fails; the settings request may still have gone through.
        return false;
    }

    public boolean requestSystemCommandForGateway(final String cmdCode, final Gateway gateway) {

        String url = getSystemUrl(gateway.getUrl());

        // Form body such as "cmd=reboot".
        String body = String.format("cmd=%s", cmdCode);

        try {
            RestClient.getResult(url, body, ZEPTRION_CONNECTION_TIMEOUT, false);
        } catch (IOException e) {
            // Only a thrown IOException counts as failure; the response content is not examined.
            return false;
        }

        // These two commands also remove the gateway from local data, on the main looper, followed
        // by a data-changed broadcast.
        if (cmdCode.equals("factory-default") || cmdCode.equals("network-default")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ApplicationDataService.getInstance().deleteGateway(gateway);
                    ContextUtils.sendLocalBroadcast("ch.feller.common.onDataChanged", ZeptrionService.this);
                }
            });
        }

        return true;
    }

    public boolean requestUpdateFirmwareForGateway(final Gateway gateway) {
        String url = getOtauUrl(gateway.getUrl());
        // This device's own address, sent to the gateway in the body as ip=; without it the update
        // is abandoned below.
        InetAddress ip = NetworkUtils.getIPAddress(true);

        // Now set  status to: Updating gateway
        gateway.setFirmwareStatus(3);
        // rssi -1000 and progress -1 clear stale values while the update runs; the data-changed
        // broadcast lets the UI show status 3 right away.
        gateway.setRssi(-1000);
        gateway.setProgress(-1);
        ApplicationDataService.getInstance().updateGateway(gateway);
        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gateway.getId(), this);

        // Kept in the field so the TFTP finish receiver can store it on the gateway.
        firmwareVersionForUpgrade = Gateway.firmwareVersion();

        // Example: hardware type "3340-2A" and version "1.2.3" give "3340-2A_1-2-3.a43", and the
        // replacement below turns it into "3340-2-A_1-2-3.a43"; only these two hardware types get
        // the extra hyphen.
        String firmwareFileName = String.format(Locale.US, "%s_%s.a43", gateway.getHardwareType(), firmwareVersionForUpgrade.replace(".", "-"));
        firmwareFileName = firmwareFileName.replace("3340-2A", "3340-2-A");
        firmwareFileName = firmwareFileName.replace("3340-4A", "3340-4-A");

        boolean fileExists = true;
        // While TemporaryFirmwareValidity lies in the future, the file must exist in the cache
        // directory; otherwise it must exist in the bundled "firmware" assets folder. Only
        // existence is checked here.
        if (SettingsManager.getInstance().getLongForKey("TemporaryFirmwareValidity") - System.currentTimeMillis() > 0) {
            String path = getCacheDir().getPath() + "/" + firmwareFileName;
            File file = new File(path);
            fileExists = file.exists();
        } else {
            fileExists = FileUtils.assetFileExists(this, "firmware", firmwareFileName);
        }
        // No data-changed broadcast is sent on this path or the missing-IP path below; only the
        // stored status changes.
        if (!fileExists) {
            Log.e(CommonApplication.LOG_TAG, String.format("Error in request firmware update. Illegal firmware filename %s in firmware update request detected!", firmwareFileName));

            // set status
            gateway.setFirmwareStatus(4);
            ApplicationDataService.getInstance().updateGateway(gateway);

            return false;
        }

        if (ip == null) {
            Log.i(CommonApplication.LOG_TAG, "Error in request firmware update. Could not retrieve own IP address!");

            // set status
            gateway.setFirmwareStatus(4);
            ApplicationDataService.getInstance().updateGateway(gateway);

            return false;
        }

        StringBuilder body = new StringBuilder();
        body.append(String.format(Locale.US, "ip=%s", ip.getHostAddress()));
        body.append("&");
        body.append("port=10069&");
        body.append(String.format(Locale.US, "fn=%s&", firmwareFileName));
        body.append("upgr=update");

        try {
            RestResult result = RestClient.getRestResult(url, body.toString(), ZEPTRION_CONNECTION_TIMEOUT, false);
            // Both the update request and the reboot must succeed; the reboot is not sent when the
            // first request failed.
            if ((result.isSuccess()) && requestSystemCommandForGateway("reboot", gateway)) {
                Handler handler = new Handler(Looper.getMainLooper());
                // A Handler on the main looper holds a timeout of 50000 ms; if no TFTP start
                // notification cancels it first, firmware status 4 is stored and broadcast and the
                // map entry is removed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Set to complete failure if not changed already
                        gateway.setFirmwareStatus(4);
                        otauTimeoutHandlers.remove(gateway.getId());
                        ApplicationDataService.getInstance().updateGateway(gateway);
                        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gateway.getId(), ZeptrionService.this);
                    }
                }, 50000);
                // Set timeout handler. Will be removed once we receive notification that GW starts the TFTP Stream
                otauTimeoutHandlers.put(gateway.getId(), handler);

                // Success here only means the gateway accepted the request; the outcome arrives
                // later through the TFTP receivers or the timeout.
                return true;
            } else {
                Log.i(CommonApplication.LOG_TAG, String.format("Firmware update failed for gateway %s", gateway.getTitle()));
            }
        } catch (IOException e) {
        }

        // set status
        gateway.setFirmwareStatus(4);
        // Reached after a rejected update, a failed reboot or an IOException; the status is stored
        // and broadcast so the UI leaves the updating state.
        ApplicationDataService.getInstance().updateGateway(gateway);
        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gateway.getId(), this);

        return false;
    }

    // ============================== Scheduler ================================
    public void requestSchedulerMode(int mode) {
        // Sends the form body "on=<mode>", e.g. mode 1 gives "on=1", to each gateway of the active
        // site in parallel; once all finish, postSynchronization runs on whatever counts are
        // present. Without an active site nothing is sent and nothing is broadcast.
        List<Future<RestResult>> tasks = new ArrayList<>();
        Site activeSite = ApplicationDataService.getInstance().getActiveSite();
        if (activeSite != null) {
            List<Gateway> availableGateways = ApplicationDataService.getInstance().getAvailableGateways(activeSite);
            for (final Gateway gateway : availableGateways) {

                String url = gateway.getUrl() + "zrap/scheduler";
                String body = "on=" + mode;

                tasks.add(RestClient.getFutureRestResult(gateway, url, body, ZEPTRION_CONNECTION_TIMEOUT, true));
            }

            RestClient.waitForFutureResultsAndNotify(RestClient.getExecutor(), tasks, CommonApplication.BUNDLE_INFO_SCHEDULER_UPDATE_DID_FINISH, this, null, new RestClient.CompletionListener() {
                @Override
                public void onCompletion() {
                    postSynchronization();
                }
            });
        }
    }

    public void requestUpdateScheduler(final Scheduler singleScheduler, boolean force) {
        List<Future<RestResult>> tasks = new ArrayList<>();

        List<Scheduler> schedulers;
        // A given scheduler limits the update to it; otherwise every scheduler of the active site
        // is sent, and without an active site both lists stay empty and no request is made.
        if (singleScheduler != null) {
            schedulers = new ArrayList<>(1);
            schedulers.add(singleScheduler);
        } else {
            schedulers = ApplicationDataService.getInstance().getActiveSite() != null ? ApplicationDataService.getInstance().getAvailableSchedulers(ApplicationDataService.getInstance().getActiveSiteId()) : new ArrayList<Scheduler>();
        }

        // A fresh cached pool for each call; its idle threads end on their own after the requests.
        final ExecutorService restExecutor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        final OrderingExecutorCompletionService<RestResult> executor = new OrderingExecutorCompletionService<RestResult>(restExecutor);

        List<Gateway> availableGateways = ApplicationDataService.getInstance().getActiveSite() != null ? ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite()) : new ArrayList<Gateway>();

        for (final Gateway gateway : availableGateways) {
            // Each gateway gets its own body over all schedulers and events, filled only with
            // channels of switches that belong to that gateway.
            String url = getSchedulerUrl(gateway.getUrl());
            StringBuilder body = new StringBuilder();
            String delim = "";
            int schedulerIndex = 0;

            for (Scheduler scheduler : schedulers) {
                List<SchedulerEvent> events = scheduler.getEvents();
                int eventIndex = 0;
                List<SchedulerAction> actions = scheduler.getActions();

                for (SchedulerEvent event : events) {

                    // Four slots for channel addresses "1" to "4"; a switch with address "2"
                    // writes index 1. Addresses outside that range are skipped but still set
                    // hasAction.
                    int[] actValue = new int[4];
                    boolean hasAction = false;
                    boolean on = false;

                    for (SchedulerAction action : actions) {
                        // An inactive action sends command 0 for its channel, which clears that
                        // channel in the job.
                        int actionCommand = action.isActive() ? event.getCommand() : 0;

                        Switch theSwitch = ApplicationDataService.getInstance().getSwitchById(action.getActionObjectId());
                        if (theSwitch != null && theSwitch.getGatewayId() == gateway.getId()) {
                            int channelNumber = Integer.parseInt(theSwitch.getAddress()) - 1;
                            if (channelNumber >= 0 && channelNumber < actValue.length) {
                                actValue[channelNumber] = actionCommand;
                                // on becomes true once at least one channel of this gateway gets a
                                // non-zero command.
                                on |= actionCommand > 0;
                            }
                            hasAction = true;
                        }
                    }

                    body.append(delim);

                    // Example: type 3 and enabled give s = 5, type 1 and disabled give 0;
                    // postSynchronization maps these values back.
                    int s = 0;
                    if (scheduler.getType() == 2)
                        // daytime, summer
                        s = 2;
                    if (scheduler.getType() == 3)
                        // solartime
                        s = 4;
                    if (scheduler.isEnabled())
                        s++;
                    event.setOn(s);
                    // Stored locally on every gateway pass, before any request result is known.
                    ApplicationDataService.getInstance().updateSchedulerEvent(event);

                    // A forced update of a job that has an action rewrites only its on flag, e.g.
                    // "on3=5".
                    if (force && hasAction) {
                        body.append(String.format(Locale.US, "on%d=%d", event.getJob(), event.getOn()));
                        delim = "&";
                    } else if (event.getCommand() > 0 && on) {
                        // Full job example: job 3 at 07:30, days 0x7f, command 1 on channel 1, on
                        // 1 and key "ab" give "tm3=0730&day3=7f&act3=1000&on3=1&id3=ab".
                        body.append(String.format(Locale.US, "tm%d=%02d%02d", event.getJob(), event.getSwitchTimeHours(), event.getSwitchTimeMinutes()));
                        body.append(String.format(Locale.US, "&day%d=%02x", event.getJob(), scheduler.getDays()));
                        body.append(String.format(Locale.US, "&act%d=%d%d%d%d", event.getJob(), actValue[0], actValue[1], actValue[2], actValue[3]));
                        body.append(String.format(Locale.US, "&on%d=%d", event.getJob(), event.getOn()));
                        body.append(String.format(Locale.US, "&id%d=%s", event.getJob(), scheduler.getKey()));
                        delim = "&";
                    } else if (hasAction) {
                        // A job that has actions but no live command is cleared on the gateway
                        // with "act3=0000&on3=0".
                        body.append("act");
                        body.append(event.getJob());
                        body.append("=0000&on");
                        body.append(event.getJob());
                        body.append("=0");
                        delim = "&";
                    }

                    // Flushes when the body passes 150 characters or after the last event of the
                    // last scheduler; a rest left when the last scheduler has no events is sent
                    // after the loop. The length is checked after appending, so a chunk can exceed
                    // 150. An empty body is never sent. Forced updates use the 10 s timeout, all
                    // others 30 s.
                    if ((body.length() > HTTP_MAX_BODY_LENGTH_FOR_REQUEST_UPDATE_SCHEDULER || (eventIndex == events.size() - 1 && schedulerIndex == schedulers.size() - 1)) && body.length() > 0) {
                        // Each chunk becomes its own request, submitted with the gateway id as
                        // key.
                        tasks.add(executor.submit(RestClient.getCallableRestResult(gateway, url, body.toString(), force ? ZEPTRION_CONNECTION_TIMEOUT : 30000, false), gateway.getId()));
                        body.delete(0, body.length());
                        delim = "";
                    }

                    eventIndex++;
                }

                schedulerIndex++;
            }

            // A rest can be left here when the last scheduler has no events.
            if (body.length() > 0) {
                tasks.add(executor.submit(RestClient.getCallableRestResult(gateway, url, body.toString(), force ? ZEPTRION_CONNECTION_TIMEOUT : 30000, false), gateway.getId()));
            }
        }

        final List<Future<RestResult>> futures = tasks;
        final List<Scheduler> finalSchedulers = schedulers;
        // Waiting runs on a separate thread so the caller returns right after submitting.
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder notReachableGateways = new StringBuilder();
                String delim = "";

                // Takes exactly as many results as were submitted; take() blocks until the next
                // request completes.
                for (int i = 0; i < futures.size(); i++) {
                    try {
                        RestResult result = executor.take().get();
                        if (!result.isSuccess()) {
                            notReachableGateways.append(delim);
                            // Failed requests add their gateway's serial number, e.g. "A1, B2"; a
                            // gateway with several failed chunks appears once per chunk.
                            notReachableGateways.append(result.getGateway().getSerialNumber());
                            delim = ", ";
                        }
                    } catch (Exception e) {
                        Log.e(CommonApplication.LOG_TAG, "requestUpdateScheduler() caused exception " + e.toString());
                    }
                }

                // The finish broadcast is sent even when some gateways failed; the error broadcast
                // follows separately.
                ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SCHEDULER_UPDATE_DID_FINISH, ZeptrionService.this);
                if (notReachableGateways.length() > 0) {
                    String msg = getString(R.string.str_msg_gateway_not_reachable) + " (" + notReachableGateways.toString() + ")";

                    ContextUtils.sendBroadcastForError(singleScheduler != null ? singleScheduler.getTitle() : getString(R.string.str_scheduler), msg, ZeptrionService.this);
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main looper after every request completed, before hidden
                        // schedulers are removed.
                        postSynchronization();

                        for (Scheduler scheduler : finalSchedulers) {
                            if (scheduler.isHidden()) {
                                // Hidden schedulers are deleted only here, after their requests
                                // completed.
                                ApplicationDataService.getInstance().deleteScheduler(scheduler);
                            }
                        }

                        ApplicationDataService.getInstance().normalizeSchedulerData();

                        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCHEDULER.getValue(), 0, ZeptrionService.this);
                    }
                });
            }
        }).start();

    }

    public void requestGetAllSchedulers(Site site) {
        // Clearing first lets the counts parseSchedulerData adds for every gateway be settled
        // together in postSynchronization once all gateways answered.
        preSynchronization();

        List<Future<RestResult>> tasks = new ArrayList<>();

        List<Gateway> availableGateways = ApplicationDataService.getInstance().getAvailableGateways(site);
        for (final Gateway gateway : availableGateways) {
            // Packed form: one element per job, decoded in parseSchedulerData.
            String url = gateway.getUrl() + "zrap/scheduler-packed";
            tasks.add(RestClient.getFutureRestResult(gateway, url, null, ZEPTRION_CONNECTION_TIMEOUT, true));
        }

        RestClient.waitForFutureResultsAndNotify(RestClient.getExecutor(), tasks, CommonApplication.BUNDLE_INFO_SYNCHRONIZATION_DID_FINISH, this, new ParseListener() {
            @Override
            public boolean parse(RestResult result) {
                // Each reply is parsed as it arrives and always reported as handled, whatever
                // happened inside parsing.
                parseSchedulerData(result.getResponse(), result.getGateway());
                return true;
            }
        }, new RestClient.CompletionListener() {
            @Override
            public void onCompletion() {
                postSynchronization();

                ApplicationDataService.getInstance().normalizeSchedulerData();

                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCHEDULER.getValue(), 0, ZeptrionService.this);
            }
        });
    }

    private final void parseSchedulerData(String xml, Gateway gateway) {

        // <zrap_scheduler_packed><jC>...</jC></zrap_scheduler_packed>
        // Each job element holds 13 characters:
        // timer = hhmm
        // day = days (hex)
        // act = one command nibble per channel
        // on = state (hex)
        // ena = scheduler key, empty or "00" means the job is not used
        // command
        // 0 0x3f == -1.. TOGGLE
        // 1 0x00 == 0.. TOGGLE
        // 2 0x1f == 1.. ON
        // 3 0x1f == 1.. ON
        // 4 0x3f == 0.. OFF
        // 5 0x2f == 0.. OFF
        // 8 step
        // 9 step
        // a sun
        // b GOA- Grossoeffnung
        // c GOZ Grossoeffnung bis Ziel
        // d feinjustage
        // e GSA Grossschluss
        // f GSZ grosschluss bis Ziel

        // on = 0x00  Alle deaktiviert
        // on = 0x01  Zeit aktiv
        // on = 0x02  Sommerzeit deaktiv
        // on = 0x03  Sommerzeit aktiv
        // on = 0x04  Sonnenzeit deaktiv
        // on = 0x05  Sonnezeit aktiv

        try {
            // Schedulers are looked up and created in the active site.
            long activeSiteIdentifier = ApplicationDataService.getInstance().getActiveSiteId();
            // Ids of schedulers this gateway still reports; actions of its switches that point to
            // other schedulers are deleted at the end.
            Set<Long> schedulerIds = new HashSet<>();

            Document doc = XmlUtils.loadXMLFromString(xml);

            // Children of the root element, one per job.
            NodeList nodes = doc.getFirstChild().getChildNodes();

            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                // Tag "j" plus one letter; the letter gives the job number, so "jA" is 1 and "jC"
                // is 3.
                if (element.getTagName().length() == 2 && element.getTagName().startsWith("j")) {
                    int job = element.getTagName().charAt(1) - 'A' + 1;
                    String string = element.getTextContent();
                    // Elements of any other length are ignored and not counted.
                    if (string.length() == 13) {
                        // Example text "07307f10001ab" gives timer "0730", day "7f", act "1000",
                        // on "1" and ena "ab".
                        String timer = string.substring(0, 4);
                        String day = string.substring(4, 6);
                        String act = string.substring(6, 10);
                        String on = string.substring(10, 11);
                        String ena = string.substring(11, 13);

                        // shall we remove it?
                        if (ena.equals("") || ena.equals("00") || act.equals("") || act.equals("00") || act.equals("0000")) {
                            ena = "";
                        }

                        boolean enabled = !ena.equals("");

                        if (enabled) {
                            Scheduler sch = null;
                            // Found by key among the active site's schedulers, so the same key
                            // reported by several gateways maps to one scheduler that collects
                            // actions from each.
                            for (Scheduler scheduler : ApplicationDataService.getInstance().getAvailableSchedulers(activeSiteIdentifier)) {
                                if (scheduler.getKey().equals(ena)) {
                                    sch = scheduler;
                                    break;
                                }
                            }

                            if (sch == null) {
                                sch = new Scheduler();
                                sch.setKey(ena);
                                sch.setSiteId(activeSiteIdentifier);
                                // Inserted first so the scheduler has an id for its actions and
                                // events; the title set after insertion is stored by the
                                // updateScheduler call at the end.
                                ApplicationDataService.getInstance().insertScheduler(sch);

                                sch.setTitle(getString(R.string.str_scheduler));
                            }
                            // set active
                            sch.setHidden(false);
                            schedulerIds.add(sch.getId());

                            int maxCommand = 0;

                            act = act.toLowerCase();
                            // Each act character is one channel, position 0 being address "1".
                            // '0'-'9' give 0-9, 'a'-'f' give 10-15, other characters give 0 or a
                            // negative value, both ignored. Example "1a00": channel 1 gets 1,
                            // channel 2 gets 10, and maxCommand ends as 10.
                            for (int ci = 0; ci < act.length(); ci++) {
                                int a = act.charAt(ci) - '0';
                                if (a > 9) {
                                    a = act.charAt(ci) - 'a' + 10;
                                    if (a > 15) {
                                        a = 0;
                                    }
                                }
                                if (a > 0) {
                                    // last non-zero command wins
                                    maxCommand = a;
                                }
                                Switch sw = ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway, String.valueOf(ci + 1));
                                if (sw != null && a > 0) {
                                    SchedulerAction si = null;
                                    // The scan keeps the last matching action.
                                    for (SchedulerAction schedulerAction : ApplicationDataService.getInstance().getAvailableSchedulerActions()) {
                                        if (schedulerAction.getSchedulerId() == sch.getId() && schedulerAction.getActionObjectId() == sw.getId()) {
                                            si = schedulerAction;
                                        }
                                    }
                                    if (si == null) {
                                        si = new SchedulerAction();
                                        si.setActionObjectId(sw.getId());
                                        si.setSchedulerId(sch.getId());

                                        ApplicationDataService.getInstance().insertSchedulerAction(si);
                                    }
                                    // An existing action is set active again, since this job still
                                    // commands the switch.
                                    si.setActive(true);
                                    ApplicationDataService.getInstance().updateSchedulerAction(si);
                                    incrementStatisticsForKey(Entity.SCHEDULER.getValue() + "." + sch.getId() + ".action." + si.getId());
                                }
                            }
                            SchedulerEvent sei = null;
                            // The event is matched by job number and scheduler; the first match is
                            // used.
                            for (SchedulerEvent schedulerEvent : ApplicationDataService.getInstance().getAvailableSchedulerEvents()) {
                                if (schedulerEvent.getJob() == job && schedulerEvent.getSchedulerId() == sch.getId()) {
                                    sei = schedulerEvent;
                                    break;
                                }
                            }

                            if (sei == null) {
                                sei = new SchedulerEvent();
                                sei.setSchedulerId(sch.getId());
                                sei.setJob(job);
                                ApplicationDataService.getInstance().insertSchedulerEvent(sei);
                            }
                            if (maxCommand > 0) {
                                // Vote for this event's command; postSynchronization picks the
                                // most-voted value across all gateways.
                                incrementStatisticsForKey(Entity.SCHEDULER_EVENT.getValue() + "." + sei.getId() + ".command." + maxCommand);
                            }
                            sei.setSwitchTimeHours(Integer.parseInt(timer.substring(0, 2)));
                            sei.setSwitchTimeMinutes(Integer.parseInt(timer.substring(2, 4)));
                            // Day bits in hex, e.g. "7f" gives 127; stored on the scheduler, so
                            // the last job parsed for it sets the days.
                            sch.setDays(Integer.parseInt(day, 16));

                            int state = Integer.parseInt(on, 16);

                            // The on character in hex, e.g. "5" gives 5, masked to its low three
                            // bits.
                            sei.setOn(state & 0x07);
                            // Vote for this event's on-state, settled in postSynchronization.
                            incrementStatisticsForKey(Entity.SCHEDULER_EVENT.getValue() + "." + sei.getId() + ".on." + sei.getOn());
                            ApplicationDataService.getInstance().updateSchedulerEvent(sei);
                            ApplicationDataService.getInstance().updateScheduler(sch);
                        }
                        // Counted for every 13-character job, used or not; postSynchronization
                        // only does its work when this key exists.
                        incrementStatisticsForKey(Entity.SCHEDULER.getValue());
                    }
                }
            }

            // Cleanup over this gateway's switches only.
            List<Switch> switches = ApplicationDataService.getInstance().getAvailableSwitches(gateway);
            for (Switch sw : switches) {
                List<SchedulerAction> schedulerActions = new ArrayList<>();
                for (SchedulerAction sia : ApplicationDataService.getInstance().getAvailableSchedulerActions()) {
                    if (sia.getActionObjectId() == sw.getId()) {
                        schedulerActions.add(sia);
                    }
                }
                for (SchedulerAction sia : schedulerActions) {
                    // Example: a switch has an action for scheduler 7, and this gateway no longer
                    // reports scheduler 7, so the action is deleted.
                    if (!schedulerIds.contains(sia.getSchedulerId())) {
                        ApplicationDataService.getInstance().deleteSchedulerAction(sia);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends parsing; rows stored so far stay, and the cleanup above is
            // skipped.
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing scheduler data: " + e.toString());
        }
    }

    // ============================== NetScan ================================
    public void requestNetscanForGateway(final Gateway gateway) {

        // Old networks are removed first so the list only shows this scan; the broadcast lets the
        // UI clear it before the reply arrives.
        List<Network> networks = ApplicationDataService.getInstance().getNetworksForGateway(gateway);
        for (Network network : networks) {
            ApplicationDataService.getInstance().deleteNetwork(network);
        }
        gateway.setNetworks(null);
        // send an update before waiting for the response
        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gateway.getId(), this);

        String url = getNetScanUrl(gateway.getUrl());

        String body = null;

        try {
            // The body is returned directly; parsing and the finish broadcast are then posted to
            // the main looper.
            final String result = RestClient.getResult(url, body, ZEPTRION_CONNECTION_TIMEOUT, true);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    parseNetScanWithDataForGateway(result, gateway);
                    ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SYNCHRONIZATION_DID_FINISH, ZeptrionService.this);
                }
            });
        } catch (IOException e) {
            // The error broadcast replaces the finish broadcast, and the old networks are already
            // gone.
            ContextUtils.sendBroadcastForError(gateway.getTitle(), getString(R.string.str_msg_gateway_not_reachable), this);
        }
    }

    private final void parseNetScanWithDataForGateway(String xml, Gateway gateway) {
        try {
            Document doc = XmlUtils.loadXMLFromString(xml);

            // One <net> element per network found by the scan.
            NodeList nwNodes = doc.getElementsByTagName("net");

            for (int i = 0; i < nwNodes.getLength(); i++) {
                Element netAttributes = (Element) nwNodes.item(i);
                String ssid = netAttributes.getElementsByTagName("ssid").item(0).getTextContent();

                // Entries with an empty ssid are skipped.
                if (ssid != null && ssid.length() > 0) {
                    Network nwi = new Network();
                    nwi.setTitle(ssid);

                    String enc = netAttributes.getElementsByTagName("enc").item(0).getTextContent();
                    // WPA2 must be tested before WPA, because "WPA2..." also starts with "WPA" and
                    // would otherwise get 4 instead of 8.
                    if (enc.startsWith("WPA2")) {
                        nwi.setEncryption(8);
                    } else if (enc.startsWith("WPA")) {
                        nwi.setEncryption(4);
                    } else if (enc.startsWith("WEP")) {
                        nwi.setEncryption(2);
                    } else {
                        nwi.setEncryption(1);
                    }

                    int rssi = Integer.valueOf(netAttributes.getElementsByTagName("rssi").item(0).getTextContent());

                    nwi.setRssi(rssi);
                    nwi.setSymbol(Network.symbolForRssi(rssi));

                    // A password saved before under "SsidPassword" for this ssid is filled in and
                    // marked as coming from storage.
                    String stored = SettingsManager.getPasswordForService("SsidPassword", nwi.getTitle());
                    if (stored != null) {
                        nwi.setPassword(stored);
                        nwi.setStoreCredentials(1);
                        nwi.setUsesPasswordFromStorage(true);
                    }

                    nwi.setGatewayId(gateway.getId());

                    ApplicationDataService.getInstance(this).insertNetwork(nwi);
                }
            }
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/netscan: " + e.toString());
        }
    }

    public void requestGatewayDetailsForGateway(final Gateway gateway) {

        // The date is cleared and broadcast so the UI shows it as pending until the reply.
        gateway.setDate(null);
        ApplicationDataService.getInstance().updateGateway(gateway);

        // send an update before waiting for the response
        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), gateway.getId(), this);

        String getDateUrl = getDateUrl(gateway.getUrl());

        Future<RestResult> future = RestClient.getFutureRestResult(gateway, getDateUrl, null, ZEPTRION_CONNECTION_TIMEOUT, true);
        // The completion listener chains the smart front id request, so the two requests run one
        // after the other.
        RestClient.waitForFutureResultAndNotify(future, 0, this, new ParseListener() {
            @Override
            public boolean parse(RestResult result) {
                if (result.isSuccess()) {
                    parseGetDateForGateway(result.getResponse(), gateway);
                } else {
                    ContextUtils.sendBroadcastForError(gateway.getTitle(), getString(R.string.str_msg_gateway_not_reachable), ZeptrionService.this);
                }
                // The parse result reports success to RestClient; failures also produce an error
                // broadcast here.
                return result.isSuccess();
            }
        }, new RestClient.CompletionListener() {
            @Override
            public void onCompletion() {
                requestSmartFrontIdForGateway(gateway);
            }
        });
    }

    public void requestSmartFrontIdForGateway(final Gateway gateway) {
        String url = getSmartFrontIdUrl(gateway.getUrl());
        Future<RestResult> future = RestClient.getFutureRestResult(gateway, url, null, ZEPTRION_CONNECTION_TIMEOUT, true);
        RestClient.waitForFutureResultAndNotify(future, 0, this, new ParseListener() {
            @Override
            public boolean parse(RestResult result) {
                if (result.isSuccess()) {
                    parseSmartFrontIdForGateway(result.getResponse(), result.getGateway());
                } else {
                    // 404 sets the front set to null; other errors keep the stored value but still
                    // store the gateway.
                    if (result.getResponseCode() == 404) {
                        gateway.setFrontSet(null);
                    }
                    ApplicationDataService.getInstance().updateGateway(gateway);
                }
                return result.isSuccess();
            }
        }, new RestClient.CompletionListener() {
            @Override
            public void onCompletion() {
                // Send message to update UI even if we received an error back meaning the SmartFrontID is not defined yet, but the transaction is completed
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), gateway.getId(), ZeptrionService.this);
            }
        });
    }

    public void requestSmartFrontLedForGateway(final Gateway gateway) {
        String url = getSmartFrontLedUrl(gateway.getUrl());
        Future<RestResult> future = RestClient.getFutureRestResult(gateway, url, null, ZEPTRION_CONNECTION_TIMEOUT, true);
        RestClient.waitForFutureResultAndNotify(future, 0, this, new ParseListener() {
            @Override
            public boolean parse(RestResult result) {
                if (result.isSuccess()) {
                    parseSmartFrontLedForGateway(result.getResponse(), result.getGateway());
                }
                return result.isSuccess();
            }
        }, new RestClient.CompletionListener() {
            @Override
            public void onCompletion() {
                // Broadcast after the request completes, with the LED values parsed into the
                // gateway when the request succeeded.
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), gateway.getId(), ZeptrionService.this);
            }
        });
    }

    private final void parseGetDateForGateway(String xml, Gateway gateway) {
        try {
            Document doc = XmlUtils.loadXMLFromString(xml);

            // The first <rfc1123> element's text is stored as is.
            NodeList rfc1123Nodes = doc.getElementsByTagName("rfc1123");
            if (rfc1123Nodes.getLength() > 0) {
                gateway.setDate(((Element) rfc1123Nodes.item(0)).getTextContent());
                ApplicationDataService.getInstance().updateGateway(gateway);

                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), gateway.getId(), this);
            }
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/date: " + e.toString());
        }
    }

    private final void parseSmartFrontIdForGateway(String json, Gateway gateway) {
        // There is no try block here, so a reply that is not a JSON object throws to the caller.
        JsonObject root = (JsonObject) new JsonParser().parse(json);
        if (root.has("type")) {
            String smartfrontId = root.get("type").getAsString();

            if (smartfrontId != null) {
                gateway.setFrontSet(smartfrontId);
                ApplicationDataService.getInstance().updateGateway(gateway);
            }
        }
    }

    private final void parseSmartFrontLedForGateway(String json, Gateway gateway) {
        // A JSON array of LED objects; only the first object with id 3 is read.
        JsonArray root = (JsonArray) new JsonParser().parse(json);
        int i;
        String bgstring;
        for (i = 0; i < root.size(); i++) {
            JsonObject jo = root.get(i).getAsJsonObject();
            if (jo.has("id")) {
                // retrieve the first LED with id 3. Here, all 4 LEDs have the same color and intensity
                if (jo.get("id").getAsInt() == 3) {
                    if (jo.has("bg")) {
                        bgstring = jo.get("bg").getAsString();
                        if (bgstring != null) {
                            if (bgstring.equals("#000000")) {
                                // if the LEDs are off there is no way to retrieve color so we set intensity 0 and the actual color once they are set in future
                                gateway.setIntensity(0);
                                ApplicationDataService.getInstance().updateGateway(gateway);
                                return;
                            }
                            int c, i1;
                            boolean match = false;
                            // we loop through all rgb combination for color and intensity to see if one matches the bgstring
                            // if no combination matches, the current values are kept
                            for (c = 0; c < SmartFrontLedColor.ledColorCount(); c++) {
                                // Colors run from 0 below ledColorCount and intensities from 0 up
                                // to and including ledIntensityCount. Example: red 255, green 128,
                                // blue 0 format as "#ff8000"; the comparison is case-sensitive
                                // against lowercase hex.
                                for (i1 = 0; i1 <= SmartFrontLedColor.ledIntensityCount(); i1++) {
                                    int color = SmartFrontLedColor.getLedColorIntensity(c, i1);
                                    int red = Color.red(color);
                                    int blue = Color.blue(color);
                                    int green = Color.green(color);
                                    String rgbString = String.format(Locale.US, "#%02x%02x%02x", red, green, blue);
                                    if (rgbString.equals(bgstring)) {
                                        gateway.setColor(c);
                                        gateway.setIntensity(i1);
                                        ApplicationDataService.getInstance().updateGateway(gateway);
                                        match = true;
                                        break;
                                    }
                                }
                                if (match) break;
                            }
                            return;
                        }
                        // Reached only when the bg value is null; it ends the search.
                        break;
                    }
                }
            }
        }
    }

    public void requestSetSmartFrontLedForGateway(final Gateway gateway) {
        List<Future<RestResult>> tasks = new ArrayList<>();

        // we always set all 4 leds to the same color and intensity
        int rgb = SmartFrontLedColor.getLedColorIntensity(gateway.getColor(), gateway.getIntensity());
        int red = Color.red(rgb);
        int blue = Color.blue(rgb);
        int green = Color.green(rgb);
        // The string is built in red, green, blue order, e.g. "#ff8000".
        String rgbString = String.format(Locale.US, "#%02x%02x%02x", red, green, blue);

        String url = getSmartFrontLedUrl(gateway.getUrl());
        // LEDs 3, 4, 5 and 7 get the same value; parseSmartFrontLedForGateway reads back only id
        // 3.
        String json = "[" +
                "{\"id\":3,\"bg\":\"" + rgbString + "\"}, " +
                "{\"id\":4,\"bg\":\"" + rgbString + "\"}, " +
                "{\"id\":5,\"bg\":\"" + rgbString + "\"}, " +
                "{\"id\":7,\"bg\":\"" + rgbString + "\"}" +
                "]";
        tasks.add(RestClient.getFutureRestResult(gateway, url, json, ZEPTRION_CONNECTION_TIMEOUT, false));

        RestClient.waitForFutureResultsAndNotify(RestClient.getExecutor(), tasks, 0, this, new ParseListener() {
            @Override
            public boolean parse(RestResult result) {
                // A failed request only triggers an error broadcast; the stored color and
                // intensity stay as set.
                if (!result.isSuccess()) {
                    ContextUtils.sendBroadcastForError(gateway.getTitle(), getString(R.string.str_msg_gateway_not_reachable), ZeptrionService.this);
                }
                return result.isSuccess();
            }
        });
    }

    public void requestSmartButtonProgram(Site site, boolean on) {
        List<Future<RestResult>> tasks = new ArrayList<>();

        List<Gateway> availableGateways = ApplicationDataService.getInstance().getAvailableGateways(site);
        for (final Gateway gateway : availableGateways) {
            // Skips gateways not marked reachable (1), without hardware type, or with a hardware
            // type ending in "-A".
            if (gateway.getReachable() != 1 || gateway.getHardwareType() == null || gateway.getHardwareType().endsWith("-A")) {
                continue;
            }

            String url = gateway.getUrl() + "zapi/smartbt/prgm";
            // Enabling sends {"ntm":60,"on":true}, disabling sends {"on":false}.
            String json = on ? "{" +
                    "\"ntm\":60," +
                    "\"on\":true}" : "{" +
                    "\"on\":false}";
            tasks.add(RestClient.getFutureRestResult(gateway, url, json, ZEPTRION_CONNECTION_TIMEOUT, false));
        }

        // The finish broadcast is requested only when enabling; disabling passes 0.
        RestClient.waitForFutureResultsAndNotify(RestClient.getExecutor(), tasks, on ? CommonApplication.BUNDLE_INFO_SMART_BUTTON_PROGRAM_DID_FINISH : 0, this, null);
    }

    public void requestSmartButtonNotificationTest(List<Integer> gatewayIds) {

        List<Future<RestResult>> tasks = new ArrayList<>();

        // Sends the notification-finished broadcast for each id without contacting any gateway.
        for (int gatewayId : gatewayIds) {

            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
            ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SMART_BUTTON_NOTIFICATION_DID_FINISH, Entity.GATEWAY.getValue(), gateway.getId(), this);
        }
    }

    public void requestSmartButtonNotification(List<Integer> gatewayIds) {

        // One thread per pending gateway request. Idle threads end on their own.
        ExecutorCompletionService executor = new ExecutorCompletionService(Executors.newCachedThreadPool(Executors.defaultThreadFactory()));

        List<Future<RestResult>> tasks = new ArrayList<>();

        for (int gatewayId : gatewayIds) {

            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);

            // Ids with no stored gateway are skipped.
            if (gateway == null) continue;

            String url = gateway.getUrl() + "zapi/smartbt/prgn";
            // 60000 here, six times the usual timeout, for each gateway.
            tasks.add(RestClient.getFutureRestResult(executor, gateway, url, null, ZEPTRION_CONNECTION_TIMEOUT * 6, true));
        }

        RestClient.waitForFutureResultsAndNotify(executor, tasks, CommonApplication.BUNDLE_INFO_SMART_BUTTON_NOTIFICATION_DID_FINISH, this, new ParseListener() {
            @Override
            public boolean parse(RestResult result) {
                if (result.isSuccess()) {
                    // evaluate "prg" status
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject root = (JsonObject) parser.parse(result.getResponse());
                        if (root.has("prg")) {
                            boolean prg = root.get("prg").getAsBoolean();
                            // A per-gateway broadcast when "prg" is true; the helper also sends
                            // the overall finish broadcast.
                            if (prg) {
                                // send show notification for this gateway
                                ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SMART_BUTTON_NOTIFICATION_DID_FINISH, Entity.GATEWAY.getValue(), result.getGateway().getId(), ZeptrionService.this);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zapi/smartbt/prgn: " + e.toString());
                    }
                }
                return result.isSuccess();
            }
        });

    }

    public void requestSmartButtonStore(final Gateway gateway, Scene scene) {
        List<Future<RestResult>> tasks = new ArrayList<>();

        String url = gateway.getUrl() + "zapi/smartbt/prgs";

        StringBuilder body = new StringBuilder();
        boolean needsMerging = false;

        body.append("[");

        String delim = "";
        OrderingExecutorCompletionService executor = new OrderingExecutorCompletionService(Executors.newCachedThreadPool(Executors.defaultThreadFactory()));

        List<Action> actions = ApplicationDataService.getInstance().getActionsForScene(scene.getId());

        boolean first = true;
        // Each gateway of the scene's site adds one element when at least one scene action belongs
        // to it, and all pieces go to the gateway passed in.
        List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways(scene.getSite());

        for (Gateway mygateway : gateways) {

            String ch = "";
            String chDelim = "";

            for (Action action : actions) {

                if (action.getActionObject().getGatewayId() == mygateway.getId()) {
                    ch += chDelim;
                    // Commands for one gateway are joined with "&", e.g. "x&y".
                    ch += ZeptrionCommandSender.commandForAction(action);
                    chDelim = "&";
                }
            }

            if (ch.length() > 0) {

                // separator before every element but the first
                body.append(delim);

                body.append("{");
                body.append("\"sn\":\"" + mygateway.getSerialNumber() + "\",");

                // Only the first element carries the "pth" field.
                if (first) {
                    body.append("\"pth\":\"/zrap/chctrl\",");
                }

                // FIXME url escape here
                body.append("\"bdy\":\"" + ch + "\"");

                body.append("}");

                delim = ",\n";

                first = false;
            }
        }

        body.append("]");

        // Example of a two-gateway body:
        // [{"sn":"A","pth":"/zrap/chctrl","bdy":"x&y"},\n{"sn":"B","bdy":"z"}]. With no matching
        // actions the body is "[]" and is still sent.
        if (body.length() > HTTP_MAX_BODY_LENGTH) {
            needsMerging = true;
        } else {
            String trimmedBody = body.toString();

            tasks.add(executor.submit(RestClient.getCallableRestResult(gateway, url, trimmedBody, ZEPTRION_CONNECTION_TIMEOUT, false), gateway.getId()));
        }

        if (needsMerging) {
            int index = 0;
            // Example: 800 characters go to url/0 (0 to 349), url/1 (350 to 699) and url/2 (700 to
            // 799), then an empty body goes to url/3. Cuts fall at fixed positions, even inside a
            // JSON token.
            for (int i = 0; i < body.length(); i += HTTP_MAX_BODY_LENGTH) {
                String merging = url + "/" + index;
                String trimmedBody = body.substring(i, Math.min(i + HTTP_MAX_BODY_LENGTH, body.length()));

                tasks.add(executor.submit(RestClient.getCallableRestResult(gateway, merging, trimmedBody, ZEPTRION_CONNECTION_TIMEOUT, false), gateway.getId()));
                index++;
            }
            tasks.add(executor.submit(RestClient.getCallableRestResult(gateway, url + "/" + index, "", ZEPTRION_CONNECTION_TIMEOUT, false), gateway.getId()));

            RestClient.waitForFutureResultsAndNotify(executor, tasks, CommonApplication.BUNDLE_INFO_SMART_BUTTON_STORE_DID_FINISH, this, null);
        } else {
            RestClient.waitForFutureResultsAndNotify(executor, tasks, CommonApplication.BUNDLE_INFO_SMART_BUTTON_STORE_DID_FINISH, this, null);
        }
    }

    // ============================== Helper ================================
    public void incrementStatisticsForKey(String key) {
        int count;
        // A missing key starts at 0, so the first call stores 1.
        if (statistics.containsKey(key)) {
            Integer countInteger = statistics.get(key);
            count = countInteger;
        } else {
            count = 0;
        }
        count++;
        statistics.put(key, count);
    }

    /**
     * Returns the suffix after inputKey of the matching key with the highest count, or null when
     * no key matches.
     */
    public String getKeyExtensionForMaximum(String inputKey) {
        String maximumKey = null;
        int maximumValue = 0;

        for (String key : statistics.keySet()) {
            if (key.startsWith(inputKey)) {
                // Strict > keeps the key met first on a tie, and HashMap iteration has no fixed
                // order.
                if (statistics.get(key) > maximumValue) {
                    maximumKey = key;
                    maximumValue = statistics.get(key);
                }
            }
        }

        // Example: "E.5.command.3" counted 2 and "E.5.command.1" counted 1, with inputKey
        // "E.5.command.", give "3".
        return maximumKey != null ? maximumKey.substring(inputKey.length()) : maximumKey;
    }

    public static final String getGatewayIdUrl(String url) {
        // http://192.168.1.34/zrap/id
        return url + "zrap/id";
    }

    public static final String getNetInfoUrl(String url) {
        // http://10.0.2.113/zrap/net
        return url + "zrap/net";
    }

    public static final String getChannelDescriptionsUrl(String url) {
        // http://192.168.1.34/zrap/chdes
        return url + "zrap/chdes";
    }

    public static final String getChannelScanUrl(String url) {
        // http://192.168.1.34/zrap/chscan
        return url + "zrap/chscan";
    }

    public static final String getIndicationSessionUrl(String url) {
        // http://192.168.1.34/zrap/chnotify
        return url + "zrap/chnotify";
    }

    public static final String getChannelControlUrl(String url) {
        // http://192.168.1.34/zrap/chctrl
        return url + "zrap/chctrl";
    }

    public static final String getSystemUrl(String url) {
        // http://10.0.2.113/zrap/sys
        return url + "zrap/sys";
    }

    public static final String getNetScanUrl(String url) {
        // http://10.0.2.113/zrap/netscan
        return url + "zrap/netscan";
    }

    public static final String getRssiUrl(String url) {
        return url + "zrap/rssi";
    }

    public static final String getOtauUrl(String url) {
        return url + "zrap/otau";
    }

    public static final String getSchedulerUrl(String url) {
        return url + "zrap/scheduler";
    }

    public static final String getDateUrl(String url) {
        return url + "zrap/date";
    }

    public static final String getSmartFrontIdUrl(String url) {
        // http://10.0.2.113/zapi/smartfront/id
        return url + "zapi/smartfront/id";
    }

    public static final String getSmartFrontLedUrl(String url) {
        // http://10.0.2.113/zapi/smartfront/led
        return url + "zapi/smartfront/led";
    }

    public boolean isDiscoveryInProgress() {
        return discoveryInProgress;
    }

    public boolean isNeedsFirmwareUpdate() {
        return needsFirmwareUpdate;
    }

    public void setNeedsFirmwareUpdate(boolean needsFirmwareUpdate) {
        this.needsFirmwareUpdate = needsFirmwareUpdate;
    }

    // ========================== Notification Observer:: TFTP =============================

    // Notification that a firmware transfer has finished; it is treated as success.
    // Otherwise the update runs into the timeout set when the update was requested.
    private BroadcastReceiver tftpDidFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The hostname extra is matched against stored gateway addresses; an unknown hostname
            // is ignored.
            String hostname = intent.getExtras().getString("hostname");
            Gateway gateway = ApplicationDataService.getInstance().getGatewayByAddress(hostname);
            if (gateway != null) {
                //Check if gateway has a site assigned. Otherwise delete gateway
                if (gateway.getSite() == null) {
                    // The deleted gateway's id is still broadcast below, so listeners refresh in
                    // both branches.
                    ApplicationDataService.getInstance().deleteGateway(gateway);
                } else {
                    // Now set  status to: Transfer done, Restarting gateway
                    gateway.setReachable(1);
                    // Status 0 and progress -1 end the updating state shown since the request.
                    gateway.setFirmwareStatus(0);
                    gateway.setProgress(-1);

                    // Store the firmware version that was just transferred
                    gateway.setFirmware(firmwareVersionForUpgrade);
                    ApplicationDataService.getInstance().updateGateway(gateway);
                }
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gateway.getId(), ZeptrionService.this);
            }
        }
    };

    // Call back from GW whenever it starts streaming data, meaning it has successfully downloaded the firmware binar from the app. We remove the timer on the app side and wait for any failure message, otherwise wait for finish notification
    private BroadcastReceiver tftpDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String hostname = intent.getExtras().getString("hostname");
            Gateway gateway = ApplicationDataService.getInstance().getGatewayByAddress(hostname);
            if (gateway != null) {
                // Present only while the 50 s timeout from requestUpdateFirmwareForGateway is
                // still pending.
                Handler handler = otauTimeoutHandlers.get(gateway.getId());
                if (handler != null) {
                    // All good. GW started streaming - cancel the timeout
                    handler.removeCallbacksAndMessages(null);
                    otauTimeoutHandlers.remove(gateway.getId());
                }
            }
        }
    };

    // Direct notification about failure to start firmware binary transfer
    private BroadcastReceiver tftpDidFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String hostname = intent.getExtras().getString("hostname");
            Gateway gateway = ApplicationDataService.getInstance().getGatewayByAddress(hostname);
            if (gateway != null) {

                // The failure is recorded right away with status 4 and progress reset, then
                // broadcast.
                gateway.setFirmwareStatus(4);
                gateway.setProgress(-1);
                ApplicationDataService.getInstance().updateGateway(gateway);

                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gateway.getId(), ZeptrionService.this);
            }
        }
    };
}
