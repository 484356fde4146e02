/*
 * Finds gateways on the network, either by a UDP broadcast search or by probing one IP, stores
 * them, then loads their parameter bytes and datapoint values over HTTP in background tasks and
 * reports progress through local broadcasts. For each gateway of the active site it opens an
 * indication session and keeps one long-poll GetIndicationTask running, whose replies come back
 * through the inner callback, which schedules the next poll. Each batch of datapoint values goes
 * through parseDynamicDataResponse, which groups them into 6-datapoint blocks per Switch and
 * writes the decoded values to the switch. A switch commanded within the last 2000 ms has its
 * update held in receiveQueue, and checkReceiveActionQueue applies it after that debounce;
 * pushCommand clears held updates before it sends. Shared state is the taskCount counter, the list
 * of gateway ids with a session start in flight, the list of poll tasks and the receive queue.
 */
package ch.feller.common.communication.knx;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.CommonService;
import ch.feller.common.communication.RestClient;
import ch.feller.common.communication.discovery.KnxDiscoveryResponse;
import ch.feller.common.communication.discovery.UDPReceiver;
import ch.feller.common.communication.discovery.callbacks.DiscoveryDataReceiveTimeoutCallback;
import ch.feller.common.communication.discovery.callbacks.DiscoveryDataReceivedCallback;
import ch.feller.common.communication.discovery.callbacks.UsernameOrPasswordCallback;
import ch.feller.common.communication.discovery.json.KnxJsonResponse;
import ch.feller.common.communication.discovery.json.KnxJsonResponseParser;
import ch.feller.common.communication.discovery.json.KnxJsonServerDetailsResponse;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponse;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponseItem;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponseItemValue;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponseItemValueDeserializer;
import ch.feller.common.communication.indication.StartIndicationSessionResponse;
import ch.feller.common.communication.indication.StopIndicationSessionResponse;
import ch.feller.common.communication.indication.callbacks.IndicationDataReceivedCallback;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.model.AppModel;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import nl.qbusict.cupboard.CupboardFactory;

import org.json.JSONException;

public class KnxService extends CommonService {

    /**
     * Debounce window in milliseconds: indication values for a switch commanded more recently than
     * this are queued instead of applied, and a queued action older than this is flushed by
     * checkReceiveActionQueue.
     */
    private final static long INDICATION_DEBOUNCE_TIME = 2000;

    /**
     * Created anew on each startUdpListening call; stopUdpListening stops whichever receiver was
     * created last, if any.
     */
    private UDPReceiver udpReceiver;

    /**
     * One instance, created in onCreate, is handed to every GetIndicationTask, so all long-poll
     * replies arrive at the same handler.
     */
    private IndicationDataReceivedCallback indicationDataReceivedCallback;

    /**
     * Number of background load tasks still running for the latest loadSiteData or
     * overwriteLocalData call. Each onPostExecute decrements it, and the task that brings it to
     * zero sends the completion broadcast. Both methods reset it to zero, so calls that overlap
     * share one counter.
     */
    private int taskCount;

    /**
     * Long-poll tasks now running; getIndicationSession starts a task only when none is listed for
     * that gateway id.
     */
    private List<GetIndicationTask> getIndicationTasks;
    /**
     * Ids of gateways whose session start has been issued and not yet released;
     * startIndicationSession skips ids already here, so one gateway never gets two parallel
     * starts. Removals box the id to Long so that List.remove(Object) is chosen rather than
     * remove(int index).
     */
    private List<Long> indicationConnectionGateways;

    /**
     * Built in onCreate with the base context; pushCommand hands each Action to it.
     */
    private KnxCommandSender commandSender;

    /**
     * Handles each long-poll reply. It decides whether the gateway is reachable, applies datapoint
     * updates, restarts the session when the gateway reports it stopped, and otherwise schedules
     * the next poll with a delay chosen from the outcome.
     */
    private class KnxServiceIndicationDataReceivedCallback implements IndicationDataReceivedCallback {

        @Override
        public void onDataReceived(String data, Gateway gateway) {
            // Delay before the next poll. It stays at 500 ms after a reply with datapoints or an
            // IndTimeout error, and becomes 10000 ms after empty text, unparsable JSON or a reply
            // without datapoints.
            int timeout = 500;
            boolean indstopped = false;

            // The task that delivered this reply has finished, so it is taken off the list;
            // getIndicationSession can then start a new task for this gateway. If no task matches,
            // remove(null) just returns false.
            GetIndicationTask task = getIndicationTask(gateway);
            getIndicationTasks.remove(task);

            final Gson gson = getGsonWithCustomDeserializer();

            // Empty text means no reply came back from the gateway; any other text counts as proof
            // that the gateway is reachable.
            if (!data.equals("")) {
                gateway.setReachableAndNotify(1);
                ApplicationDataService.getInstance().updateGateway(gateway);

                KnxJsonDynamicDataResponse indicationResponse = null;
                try {
                    // Collapses "]]" to "]" before parsing, the same change getDynamicData makes
                    // to the initial read. Parse errors are logged and leave the response null,
                    // which takes the 10000 ms path.
                    indicationResponse = gson.fromJson(data.replace("]]", "]"),
                            KnxJsonDynamicDataResponse.class);
                } catch (Exception e) {
                    Log.e(CommonApplication.LOG_TAG, "Error receiving GetIndication response: " + data + " -- " + e.toString());
                }
                if (indicationResponse != null) {
                    // An IndTimeout error means the poll ended without changes; nothing is parsed
                    // and the next poll follows after 500 ms.
                    if (indicationResponse.getError() == null || !indicationResponse.getError().equals("IndTimeout")) {
                        // IndStopped means the gateway ended the session. No regular re-poll
                        // follows. Instead, after 500 ms the id is released from the connection
                        // list and a new session is requested, but only while the app model
                        // reports it is resumed.
                        if (indicationResponse.getError() != null && indicationResponse.getError().equals("IndStopped")) {
                            indstopped = true;

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppModel.getInstance().isResumed()) {
                                        indicationConnectionGateways.remove((Long) gateway.getId());
                                        startIndicationSession(gateway);
                                    }
                                }
                            }, 500);

                        } else {
                            // A successful reply with an empty or missing data list is treated
                            // like no change and slows the next poll to 10000 ms.
                            if (indicationResponse.getData() != null) {
                                if (indicationResponse.getData().size() > 0) {
                                    parseDynamicDataResponse(indicationResponse, gateway);
                                } else {
                                    timeout = 10000;
                                }
                            } else {
                                timeout = 10000;
                            }
                        }
                    }
                } else {
                    timeout = 10000;
                }
            } else {
                timeout = 10000;

                // While a discovery runs, a missing reply does not mark the gateway unreachable.
                if (!isDiscoveryInProgress()) {
                    gateway.setReachableAndNotify(0);
                    ApplicationDataService.getInstance().updateGateway(gateway);
                }
            }

            // Re-polls unless the session was stopped or the synchronization manager says to
            // disconnect. getIndicationSession only starts a task while the gateway still holds a
            // positive session id, and otherwise stops any task it has.
            if (!indstopped && CommonApplication.getInstance().getSynchronizationManager().shouldStayConnected()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getIndicationSession(gateway);
                    }
                }, timeout);
            }
        }
    }

    /**
     * Requests 5488 parameter bytes starting at byte 1; getGroupsAndFunctionsForGateway parses the
     * reply. The gateway URL is joined without a separator, so it must end with "/", as discovery
     * sets it.
     */
    public static final String getFunctionsAndGroupsUrl(Gateway gateway) {
        return gateway.getUrl() + "baos/GetParameterByte?ByteStart=1&ByteCount=5488";
    }

    /**
     * Requests 18 server items from item 1; discoverIp reads the hardware type, serial number and
     * firmware version from the reply.
     */
    public static final String getServerItemForGateway(Gateway gateway) {
        return gateway.getUrl() + "baos/GetServerItem?ItemStart=1&ItemCount=18";
    }

    public static final String getServerItemForGateway(String ip) {
        if(ip.startsWith("http://")){
            return ip + "baos/GetServerItem?ItemStart=1&ItemCount=18";
        }
        return "http://" + ip + "/baos/GetServerItem?ItemStart=1&ItemCount=18";
    }

    public static final String getStartIndicationSessionUrl(Gateway gateway) {
        return gateway.getUrl() + "baos/StartIndicationSession";
    }

    /**
     * Uses the session id stored on the gateway at call time; stopIndicationSession calls this
     * only when that id is positive.
     */
    public static final String getStopIndicationSessionUrl(Gateway gateway) {
        return gateway.getUrl() + "baos/StopIndicationSession?SessionId=" + gateway.getSessionId();
    }

    /**
     * Long-poll request for the stored session id; the Timeout parameter asks the gateway to hold
     * the request open before it answers.
     */
    public static final String getIndicationSessionUrl(Gateway gateway) {
        return gateway.getUrl() + "baos/GetIndication?SessionId=" + gateway.getSessionId()
                + "&Timeout=28&Format=Default";
    }

    /**
     * Reads up to 1000 datapoint values starting at datapoint 1, the block layout that
     * parseDynamicDataResponse decodes.
     */
    public static final String getDynamicDataUrl(Gateway gateway) {
        return gateway.getUrl() + "baos/GetDatapointValue?DatapointStart=1&DatapointCount=1000&Format=Default";
    }

    public static final String getSetDataPointUrlBase(Gateway gateway) {
        return gateway.getUrl() + "baos/SetDatapointValue?";
    }

    public static final int USER_NAME_MAX_LENGTH = 10;
    public static final int PASSWORD_NAME_MAX_LENGTH = 10;
    public static final int ROOM_NAME_MAX_LENGTH = 24;
    public static final int SWITCH_NAME_MAX_LENGTH = 20;
    public static final int GATEWAY_NAME_MAX_LENGTH = 30;


    /**
     * Created lazily on the main looper by checkReceiveActionQueue; every check clears its pending
     * callbacks, so at most one follow-up check is scheduled.
     */
    private Handler checkReceiveActionQueueHandler;
    /**
     * Updates held back during the debounce window. Every access to this list runs inside a
     * synchronized block on the list itself.
     */
    private final List<Action> receiveQueue = new ArrayList<>();
    /**
     * Queued action with the earliest receive time, recomputed on each queue check and used to
     * schedule the next one.
     */
    private Action nextAction;


    @Override
    public void onCreate() {
        super.onCreate();

        // The callback, sender and both lists are created here, so no session or indication method
        // may run before onCreate.
        indicationDataReceivedCallback = new KnxServiceIndicationDataReceivedCallback();
        commandSender = new KnxCommandSender(getBaseContext());

        getIndicationTasks = new ArrayList<>();
        indicationConnectionGateways = new ArrayList<>();
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------

    private List<Gateway> getActiveSiteGateway() {

        // Returns the available gateways of the active site. When there is no active site, the
        // site is a demo site or the lookup returns null, it returns an empty list, so callers can
        // iterate without a null check.
        List<Gateway> gateways = null;

        if (ApplicationDataService.getInstance().getActiveSite() != null &&
                !ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
            gateways = ApplicationDataService.getInstance().getAvailableGateways(
                    ApplicationDataService.getInstance().getActiveSite());
        }

        if (gateways == null) {
            gateways = new ArrayList<>();
        }

        return gateways;
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void discover() {
        // With discovery turned off and the licence not accepted, only an error broadcast is sent.
        // With the licence accepted, the network search is skipped and all stored data of the
        // active site is reloaded with indication sessions.
        if (SettingsManager.getInstance().isDiscoveryDisabled()) {
            if (!SettingsManager.getInstance().isLicenceAgreementAccepted()) {
                ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_ERROR_TERMS_NOT_ACCEPTED, this);
            }
            else {
                ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_DISCOVERY_DID_START, this);
                discoveryInProgress = true;
                loadSiteData(true, true, true);
            }
        }
        else {
            ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_DISCOVERY_DID_START, this);
            discoveryInProgress = true;
            // The receiver starts listening before the discovery thread is started. Its timeout
            // callback, not this method, decides how the discovery ends.
            startUdpListening();
            KnxDiscoveryThread knxDiscoveryThread = new KnxDiscoveryThread(this);
            knxDiscoveryThread.start();
        }
    }


    @Override
    public void discoverIp(final String ip) {
        // Probes one address with a single GET of the server items and a 5000 ms timeout. The
        // parse listener checks the reply, and the completion listener loads data only when
        // exactly one matching gateway was found.
        ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_DISCOVERY_DID_START, this);
        discoveryInProgress = true;

        final List<Gateway> discoveredGateways = new ArrayList<>();
        final List<Gateway> addedGateways = new ArrayList<>();

        List<Future<RestClient.RestResult>> results = new ArrayList<>();
        results.add(RestClient.getFutureRestResult(null,getServerItemForGateway(ip),null,5000,true));

        RestClient.ParseListener listener;

        listener = new RestClient.ParseListener() {
            @Override
            public boolean parse(RestClient.RestResult result) {
                // A reply counts only if it parses and its hardware type equals
                // KnxSynchronizationManager.validHardwareType. Parse errors are swallowed, and any
                // mismatch returns false.
                if (result.isSuccess()) {
                    KnxJsonServerDetailsResponse response = null;
                    Gson gson = new Gson();
                    try {
                        response = gson.fromJson(result.getResponse(), KnxJsonServerDetailsResponse.class);
                    } catch (Exception e) {
                    }
                    if (response != null && response.getData() != null
                            && response.getData().getHardwareType() != null){
                        if(response.getData().getHardwareType().equals(KnxSynchronizationManager.validHardwareType))
                        {
                            // The serial bytes become a hex string with space separators, which is
                            // the key used to look up a stored gateway.
                            String serialNumber = StringUtils.getHexString(response.getData().getSerialNumber()," ");
                            Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber(serialNumber);
                            // An unknown serial creates an active gateway with order 0, titled by
                            // the probed address. A known gateway keeps its flags; in both cases
                            // the address, URL and firmware are then updated.
                            if (gateway == null) {
                                gateway = new Gateway();
                                gateway.setOrder(0);
                                gateway.setSerialNumber(serialNumber);
                                gateway.setTitle(ip);
                                gateway.setActive(1);
                                ApplicationDataService.getInstance().insertGateway(gateway);
                                addedGateways.add(gateway);
                            }
                            gateway.setAddress(ip);
                            gateway.setUrl("http://" + ip + "/");
                            gateway.setFirmware(response.getData().getFirmwareVersion());

                            gateway.setReachable(1);

                            // Makes a blocking request to the gateway's root page and may replace
                            // the title with the page's title text before the gateway is saved.
                            getNameForGateway(gateway);

                            ApplicationDataService.getInstance().updateGateway(gateway);

                            ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_DISCOVER_IP_DID_FINISH,
                                    Entity.GATEWAY.getValue(), gateway.getId(), KnxService.this);

                            result.setGateway(gateway);
                            discoveredGateways.add(gateway);
                            return true;
                        }
                    }


                }

                return false;
            }
        };
        final RestClient.CompletionListener completionListener;
        completionListener = new RestClient.CompletionListener() {
            @Override
            public void onCompletion() {
                // Only a single match goes on to loading. Otherwise discovery ends with a
                // gateway-details broadcast that carries the probed ip.
                if(discoveredGateways.size() == 1) {

                    updateSiteAfterDiscovery(discoveredGateways, addedGateways);

                    final Gateway finalGateway = discoveredGateways.get(0);
                    // Loads parameters and datapoint values on the thread pool and swallows
                    // failures, so onPostExecute always runs. It then refreshes default scene
                    // actions, ends discovery, broadcasts completion and opens an indication
                    // session.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {

                            try {
                                getGroupsAndFunctionsForGateway(finalGateway);
                                getDynamicData(finalGateway);
                            } catch (Exception e) {
                            }

                            return null;
                        }

                        @Override
                        public void onPostExecute(Object result) {

                            Site site = finalGateway.getSite();
                            if (site != null) {
                                ApplicationDataService.getInstance().updateDefaultSceneActions(site);
                            }

                            discoveryInProgress = false;

                            ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SYNCHRONIZATION_DID_FINISH, KnxService.this);

                            // Sets the flag before starting the session, so the session's retry
                            // path in startIndicationSession keeps reconnecting on failure.
                            isIndicationSessionRunning = true;
                            startIndicationSession(finalGateway);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);

                }
                else {
                    discoveryInProgress = false;
                    ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_GATEWAY_DETAILS_DID_FINISH, ip, KnxService.this);
                }
            }
        };
        RestClient.waitForFutureResultsAndNotify(RestClient.getExecutor(),results,0,this,listener,completionListener);
    }

    public void stopDiscovery() {
        // Stops the receiver and clears the discovery flag; a discovery thread that is already
        // running is not stopped here.
        stopUdpListening();
        discoveryInProgress = false;
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void startIndicationSessionForActiveSite() {
        // Reloads only datapoint values and opens indication sessions for every active gateway of
        // the active site.
        loadSiteData(false, true, true);
    }

    @Override
    public void stopIndicationSessionForActiveSite() {
        // Clears the flag first, so retries already scheduled in startIndicationSession give up
        // when they run.
        isIndicationSessionRunning = false;
        for (Gateway gateway : getActiveSiteGateway()) {
            // Only gateways with a positive session id get a stop request. Poll tasks of the other
            // gateways are still stopped by the loop below.
            if (gateway != null && gateway.getSessionId() > 0) {
                stopIndicationSession(gateway);
            }
        }

        // Clearing the id list lets a later start open sessions at once, even though the stop
        // requests run on and remove their ids again when they finish.
        indicationConnectionGateways.clear();

        for (GetIndicationTask task : getIndicationTasks) {
            task.stop();
        }
        getIndicationTasks.clear();
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------

    public void startUdpListening() {

        // Shared by the receive callback and the timeout callback of this listening run; a new
        // call gets new lists.
        final List<Gateway> discoveredGateways = new ArrayList<>();
        final List<Gateway> addedGateways = new ArrayList<>();

        udpReceiver = new UDPReceiver(new DiscoveryDataReceivedCallback() {

            @Override
            public void onDataReceived(byte[] buffer, String address) {

                // Only datagrams of exactly 84 bytes are decoded; any other packet is ignored.
                if (buffer.length == 84) {
                    KnxDiscoveryResponse response = new KnxDiscoveryResponse(buffer);

                    // The reply must carry three fixed identification values; any other reply is
                    // ignored.
                    boolean isResponseValid = response.getManufacturerId() == 197
                            && response.getObjectServerProtocol() == 240
                            && response.getObjectServerVersion() == 32;

                    if (isResponseValid) {
                        String serialNumber = response.getSerialString();

                        // A known serial reuses the stored gateway. An unknown one is built in
                        // memory and stored only if loading its firmware succeeds.
                        Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber(serialNumber);
                        boolean isNewGateway = false;
                        if (gateway == null) {
                            isNewGateway = true;
                            gateway = new Gateway();
                            gateway.setOrder(0);
                            gateway.setSerialNumber(serialNumber);
                        }
                        gateway.setTitle(response.getDescString());
                        gateway.setAddress(address);
                        gateway.setUrl("http://" + address + "/");
                        gateway.setMacAddress(response.getMacString());

                        // A gateway whose firmware cannot be loaded is neither stored nor counted
                        // as discovered. New gateways are inserted with active set to -1, and
                        // existing ones are updated with the fresh address, URL, title and MAC.
                        if (((CommonApplication) getApplicationContext()).getSynchronizationManager()
                                .loadVersionFirmwareForGateway(gateway)) {
                            if (isNewGateway) {
                                gateway.setActive(-1);
                                ApplicationDataService.getInstance().insertGateway(gateway);
                                addedGateways.add(gateway);
                            }
                            else {
                                ApplicationDataService.getInstance().updateGateway(gateway);
                            }
                            discoveredGateways.add(gateway);
                        }
                    }
                }
            }
        }, new DiscoveryDataReceiveTimeoutCallback() {
            @Override
            public void onDiscoveryTimeout() {
                // No gateway found and no VPN: listening stops, and 100 ms later a timeout error
                // is broadcast and datapoint values are reloaded without indication sessions. With
                // a VPN, an empty result takes the else branch instead.
                if (discoveredGateways.size() == 0 && !NetworkUtils.isVpnConnected()) {
                    stopUdpListening();
                    new Handler(getBaseContext().getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_ERROR_DISCOVERY_DID_TIMEOUT, KnxService.this);
                            discoveryInProgress = false;
                            loadSiteData(false, false, true);
                        }
                    }, 100);
                } else {
                    // Without an accepted licence, every gateway inserted during this run is
                    // deleted again and discovery ends.
                    if (!SettingsManager.getInstance().isLicenceAgreementAccepted()) {
                        ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_ERROR_TERMS_NOT_ACCEPTED, KnxService.this);
                        for (Gateway gateway : addedGateways) {
                            ApplicationDataService.getInstance().deleteGateway(gateway);
                        }
                        discoveryInProgress = false;
                    }
                    else {
                        new Handler(getBaseContext().getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // When gateways were added, a finish broadcast carries both the
                                // discovered and the added gateways as arrays and discovery ends.
                                // Otherwise all data is reloaded with sessions, and loadSiteData
                                // ends discovery itself.
                                updateSiteAfterDiscovery(discoveredGateways, addedGateways);

                                if (addedGateways.size() > 0) {
                                    discoveryInProgress = false;

                                    Intent intent = ContextUtils.createBroadcastIntent("ch.feller.common.onSynchronizationInfo");
                                    intent.putExtra("infoId", CommonApplication.BUNDLE_INFO_DISCOVERY_DID_FINISH);

                                    intent.putExtra("discoveredGateways",
                                            ApplicationDataService.objectListToArray(discoveredGateways));

                                    intent.putExtra("addedGateways",
                                            ApplicationDataService.objectListToArray(addedGateways));

                                    LocalBroadcastManager.getInstance(KnxService.this).sendBroadcast(intent);
                                }
                                else {
                                    loadSiteData(true, true, true);
                                }
                            }
                        }, 100);
                    }
                }
            }
        }, getBaseContext());

        // The receiver runs on its own thread; its callbacks run on that thread, which is why the
        // follow-up steps are posted to the main looper.
        Thread udpReceiverThread = new Thread(udpReceiver);
        udpReceiverThread.start();
    }

    @Override
    public void loadSiteData(final boolean loadStaticData, final boolean loadDynamicData, boolean isIndicationSessionRunning) {

        // Stored before the loop, so the retry check in startIndicationSession sees the requested
        // state.
        this.isIndicationSessionRunning = isIndicationSessionRunning;

        final Site site = ApplicationDataService.getInstance().getActiveSite();

        // Reset before counting; tasks from an earlier call that are still running will decrement
        // the same counter.
        taskCount = 0;

        if (site != null && !site.isDemoSite()) {

            // One background task per active gateway. startIndicationSession returns at once
            // because its request runs in its own task.
            for (final Gateway gateway : ApplicationDataService.getInstance().getActiveGateways(site)) {
                taskCount++;
                if (isIndicationSessionRunning) {
                    startIndicationSession(gateway);
                }
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {

                        // Exceptions are swallowed so that onPostExecute still decrements the
                        // counter and the completion broadcast is not lost.
                        try {
                            if (loadStaticData) {
                                getGroupsAndFunctionsForGateway(gateway);
                            }
                            if (loadDynamicData) {
                                getDynamicData(gateway);
                            }
                        } catch (Exception e) {
                        }

                        return null;
                    }

                    @Override
                    public void onPostExecute(Object result) {

                        taskCount--;
                        // Only the task that finishes last refreshes default scene actions, ends
                        // discovery and broadcasts completion.
                        if (taskCount == 0) {

                            if (site != null) {
                                ApplicationDataService.getInstance().updateDefaultSceneActions(site);
                            }
                            discoveryInProgress = false;

                            ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SYNCHRONIZATION_DID_FINISH, KnxService.this);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
            }
        }

        // Nothing was started (no active site, a demo site or no active gateways), so completion
        // is broadcast at once.
        if (taskCount == 0) {
            discoveryInProgress = false;
            ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SYNCHRONIZATION_DID_FINISH, this);
        }
    }

    @Override
    public void overwriteLocalData(List<Gateway> gateways) {
        ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_DISCOVERY_DID_START, this);
        // The overwrite flag stays set while the names and parameters are reloaded; the last
        // finishing task clears it and broadcasts completion.
        CommonApplication.getInstance().getSynchronizationManager().setOverwriteLocalData(true);

        taskCount = 0;

        for (final Gateway gateway : gateways) {
            taskCount++;
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {

                    try {
                        getNameForGateway(gateway);
                        getGroupsAndFunctionsForGateway(gateway);
                    } catch (Exception e) {
                    }

                    return null;
                }

                @Override
                public void onPostExecute(Object result) {

                    taskCount--;
                    if (taskCount == 0) {
                        CommonApplication.getInstance().getSynchronizationManager().setOverwriteLocalData(false);
                        ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SYNCHRONIZATION_DID_FINISH, KnxService.this);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------

    private void getNameForGateway(Gateway gateway) {
        try {

            // Fetches the gateway's root page with a 10000 ms timeout and decodes the bytes as
            // ISO-8859-1.
            RestClient.RestResult result = RestClient.getRestResult(gateway.getUrl(), null, 10000, true);
            byte[] data = result.getResponseData();
            String html = new String(data, "ISO-8859-1");
            // Takes the text between the title tags, at most 30 characters. Example: for
            // "<title>Home</title>" at index 0, start is 7 and end is min(11, 37) = 11, giving
            // "Home". If "</title>" is absent, end is -1 and the gateway address becomes the
            // title.
            int startIndex = html.indexOf("<title>") + 7;
            int endIndex = Math.min(html.indexOf("</title>"), startIndex + 30);

            gateway.setTitle(startIndex > 0 && endIndex > startIndex ?
                    html.substring(startIndex, endIndex).trim() : gateway.getAddress());

            // A site that has no title yet takes the gateway's title.
            Site site = gateway.getSite();
            if (site != null && site.getTitle() == null) {
                site.setTitle(gateway.getTitle());
                ApplicationDataService.getInstance().updateSite(site);
            }

            ApplicationDataService.getInstance().updateGateway(gateway);

        } catch (Exception e) {
            // Any failure, network or parsing, is only logged, and the gateway is left unsaved by
            // this method.
            Log.e(CommonApplication.LOG_TAG, "Exception in getNameForGateway(): " + e.getMessage());
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------

    private void getGroupsAndFunctionsForGateway(final Gateway gateway) throws IOException, JSONException {

        long start = System.currentTimeMillis();
        // Blocking read with a 10000 ms timeout; every call in this class comes from a background
        // task.
        String result = RestClient.getResult(getFunctionsAndGroupsUrl(gateway), 10000);

        KnxJsonResponse knxJsonResponse = new Gson().fromJson(result, KnxJsonResponse.class);

        // Gson returns null for empty input. Any parsed reply marks the gateway reachable before
        // the parameters are processed.
        if (knxJsonResponse != null) {

            gateway.setReachable(1);
            ApplicationDataService.getInstance().updateGateway(gateway);

            KnxJsonResponseParser response;
            response = new KnxJsonResponseParser(new UsernameOrPasswordCallback() {
                @Override
                public void onValidationCheck(int responseCodeValidation, Gateway gateway) {
                    boolean isNewSite;
                    // isNewSite is true when an active site exists and either it is the gateway's
                    // site, the licence is not accepted or the code is -1 or lower. When it is
                    // false, the gateway's site becomes the active site.
                    isNewSite = ApplicationDataService.getInstance().getActiveSite() != null
                            && (ApplicationDataService.getInstance().getActiveSiteId() == gateway.getSiteId()
                            || !SettingsManager.getInstance().isLicenceAgreementAccepted() || responseCodeValidation <= -1);
                    if (!isNewSite) {
                        ApplicationDataService.getInstance().setActiveSite(gateway.getSite());
                    }
                    // A code of exactly -1 with the licence accepted triggers an
                    // authentication-required broadcast for this gateway.
                    if (SettingsManager.getInstance().isLicenceAgreementAccepted() && responseCodeValidation == -1) {
                        ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_ERROR_AUTHENTICATION_REQUIRED, Entity.GATEWAY.getValue(), gateway.getId(), KnxService.this);
                    }
                }
            }, getBaseContext());
            response.parseKnxJsonResponse(knxJsonResponse, gateway);
        }
        long end = System.currentTimeMillis();
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------

    public void getDynamicData(final Gateway gateway) throws IOException, JSONException {

        long start = System.currentTimeMillis();
        // Blocking read with a 10000 ms timeout, with the same "]]" to "]" change as the
        // indication replies.
        String result = RestClient.getResult(getDynamicDataUrl(gateway), 10000);
        result = result.replace("]]", "]");

        final Gson gson = getGsonWithCustomDeserializer();
        // An empty data list leaves the switches untouched.
        KnxJsonDynamicDataResponse response = gson.fromJson(result, KnxJsonDynamicDataResponse.class);
        if (response != null && response.getData() != null && response.getData().size() > 0) {
            parseDynamicDataResponse(response, gateway);
        }
        long end = System.currentTimeMillis();
    }

    /**
     * Builds a Gson that decodes item values with the custom deserializer; the initial read and
     * the indication replies both use it.
     */
    private Gson getGsonWithCustomDeserializer() {
        return new GsonBuilder().
                registerTypeAdapter(KnxJsonDynamicDataResponseItemValue.class, new KnxJsonDynamicDataResponseItemValueDeserializer()).create();
    }

    /**
     * Returns response.isResult(), or true for an IndTimeout error, in which case nothing is
     * parsed. It becomes false when any datapoint maps to no stored switch. The callers in this
     * class ignore the return value.
     */
    private boolean parseDynamicDataResponse(KnxJsonDynamicDataResponse response, Gateway gateway) {

        boolean successful = response.isResult();

        if (!successful && response.getError().equals("IndTimeout")) {
            successful = true;
        }
        else {
            if (response == null) {
                Log.e(CommonApplication.LOG_TAG, "Decoding content of GetDatapointValue service failed with error \"%@\"" + response.getError());
            }
            else {
                List<KnxJsonDynamicDataResponseItem> items = response.getData();
                if (items.size() > 0) {
                    // Switches touched by this response, keyed by block start address, so each
                    // switch is looked up and saved once.
                    Map<Integer, Switch> updateDataPoints = new HashMap<>();

                    for (KnxJsonDynamicDataResponseItem item : items) {
                        int functionAddress;
                        int datapointId;
                        boolean addressFound = true;

                        // Example: datapoint 9 gives 9 - (8 % 6) = 7, so datapoints 7 through 12
                        // all belong to the switch at address 7, and datapoints 1 through 6 belong
                        // to address 1.
                        datapointId = item.getDatapoint();
                        // each function occupies a block of 6 datapoints
                        functionAddress = datapointId - (datapointId - 1) % 6;

                        Switch switchObject = updateDataPoints.get(functionAddress);
                        if (switchObject == null) {
                            // Looked up by gateway and by the address as a string. A miss is not
                            // cached, so later items of the same block query again and are skipped
                            // again.
                            switchObject = ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway, "" + functionAddress);
                            if (switchObject != null) {
                                updateDataPoints.put(functionAddress, switchObject);
                            }
                            else {
                                addressFound = false;
                                successful = false;
                            }

                        }
                        if (addressFound) {
                            // Reuses a queued action, so values that arrive during the debounce
                            // window add up in one action. A new action starts from the switch's
                            // current values with command -1.
                            Action action = actionInReceiveQueueForSwitch(switchObject);
                            if (action == null) {
                                action = new Action(switchObject, -1);
                                action.setTargetValue(switchObject.getTargetValue());
                                action.setTargetValue2(switchObject.getTargetValue2());
                                action.setPosition(switchObject.getPosition());
                            }

                            // The debounce window for a queued action is measured from this
                            // receive time.
                            action.setDateReceived(System.currentTimeMillis());

                            //update datapoint values
                            boolean hasValueClass = item.getValue().getValueClassObject() != null;
                            // hasAllBytes is true when the value was decoded as a float array; the
                            // single-byte cases need it to be absent.
                            boolean hasAllBytes = item.getValue().getFloatArrayValue() != null;
                            boolean hasSingleByte = !hasAllBytes;
                            boolean boolValue = false;

                            // Each type reads its value from a fixed offset within its 6-datapoint
                            // block, and functionAddress is moved to that offset before the
                            // comparison. Datapoints at any other offset leave the action's values
                            // as they were.
                            switch (switchObject.getType()) {
                                // Types 1 and 2 read offset +1: true becomes 1.0, anything else
                                // the raw float. Example: in block 7, only datapoint 8 matches.
                                case 1:
                                    functionAddress++;
                                    if (datapointId == functionAddress && hasSingleByte) {
                                        boolValue = item.getValue().getBoolValue();
                                        if (boolValue) {
                                            action.setTargetValue(1.0f);
                                        }
                                        else {
                                            action.setTargetValue(item.getValue().getFloatValue());
                                        }
                                    }
                                    break;
                                case 2:
                                    functionAddress++;
                                    if (datapointId == functionAddress && hasSingleByte) {
                                        boolValue = item.getValue().getBoolValue();
                                        if (boolValue) {
                                            action.setTargetValue(1.0f);
                                        }
                                        else {
                                            action.setTargetValue(item.getValue().getFloatValue());
                                        }
                                    }
                                    break;
                                // Type 3 reads offset +3 and scales it to 0..1 by dividing by 255,
                                // so 128 becomes about 0.502; true becomes 1.0.
                                case 3:
                                    functionAddress = functionAddress + 3;
                                    if (datapointId == functionAddress && hasSingleByte) {
                                        boolValue = item.getValue().getBoolValue();
                                        if (boolValue) {
                                            action.setTargetValue(1.0f);
                                        }
                                        else {
                                            action.setTargetValue(item.getValue().getFloatValue() / 255.0f);
                                        }
                                    }
                                    break;
                                // Type 4 colour arrives either as one three-byte datapoint at
                                // offset +1 or as separate bytes at offsets +3, +4 and +5,
                                // depending on needsMultipleCommandsToSend.
                                case 4:
                                    float onOffDataPoint;
                                    float brightnessAndOrSaturationDataPoint;
                                    float hueDataPoint;
                                    boolean colorUnchanged = false;
                                    if (!switchObject.needsMultipleCommandsToSend()) {
                                        functionAddress++;
                                        if (datapointId == functionAddress && hasAllBytes) {
                                            float[] floatArrayValue = item.getValue().getFloatArrayValue();
                                            if (floatArrayValue.length >= 3) {
                                                // Array element 0 maps to brightness/saturation, 1
                                                // to hue and 2 to on/off. An array shorter than 3
                                                // gives zeros, which reach the zero-brightness
                                                // branch below.
                                                onOffDataPoint = floatArrayValue[2];
                                                hueDataPoint = floatArrayValue[1];
                                                brightnessAndOrSaturationDataPoint = floatArrayValue[0];
                                            }
                                            else {
                                                onOffDataPoint = 0.0f;
                                                hueDataPoint = 0.0f;
                                                brightnessAndOrSaturationDataPoint = 0.0f;
                                            }
                                        }
                                        else {
                                            // Any other datapoint of the block, or a value that is
                                            // not an array, leaves the colour unchanged.
                                            onOffDataPoint = 0.0f;
                                            brightnessAndOrSaturationDataPoint = 0.0f;
                                            hueDataPoint = 0.0f;
                                            colorUnchanged = true;
                                        }
                                    }
                                    else {
                                        //switchObject needs multiple commands to send
                                        float oldColor = action.getTargetValue();
                                        // Unpacks the current target value: bits 16 and up give
                                        // hue scaled to 0..360, bits 8-15 give saturation and bits
                                        // 0-7 give value. HSVToColor then yields an RGB whose red,
                                        // green and blue channels stand for the three datapoints.
                                        // Example: 0x0000FF means hue 0, saturation 0, value 1,
                                        // which is white (255, 255, 255).
                                        int oldColorInt = (int) oldColor;
                                        float[] oldColorHsv = new float[3];
                                        oldColorHsv[0] = (((oldColorInt) >> 16) / 255.0f) * 360;
                                        oldColorHsv[1] = (((oldColorInt) >> 8 & 0xFF) / 255.0f);
                                        oldColorHsv[2] = (((oldColorInt) & 0xFF) / 255.0f);
                                        oldColorInt = Color.HSVToColor(oldColorHsv);

                                        brightnessAndOrSaturationDataPoint = Color.red(oldColorInt);
                                        hueDataPoint = Color.green(oldColorInt);
                                        onOffDataPoint = Color.blue(oldColorInt);

                                        // diff holds the change in the one channel this datapoint
                                        // updates. A change of 3 or less, including a datapoint
                                        // outside offsets +3 to +5 where diff stays 0, counts as
                                        // unchanged.
                                        float diff = 0;

                                        // Offsets +3 and +4 are compared against the block start;
                                        // functionAddress itself is only advanced for offset +5.
                                        if (datapointId == functionAddress + 3 && hasSingleByte) {
                                            diff = brightnessAndOrSaturationDataPoint - item.getValue().getFloatValue();
                                            brightnessAndOrSaturationDataPoint = item.getValue().getFloatValue();
                                        }
                                        if (datapointId == functionAddress + 4 && hasSingleByte) {
                                            diff = hueDataPoint - item.getValue().getFloatValue();
                                            hueDataPoint = item.getValue().getFloatValue();
                                        }
                                        functionAddress = functionAddress + 5;
                                        if (datapointId == functionAddress && hasSingleByte) {
                                            diff = onOffDataPoint - item.getValue().getFloatValue();
                                            onOffDataPoint = item.getValue().getFloatValue();
                                        }
                                        if (Math.abs(diff) <= 3) {
                                            colorUnchanged = true;
                                        }
                                    }
                                    if (!colorUnchanged) {
                                        // Combines the three values as RGB, converts them to HSV
                                        // and repacks them as hue*255/360 in bits 16-23,
                                        // saturation*255 in bits 8-15 and value*255 in bits 0-7.
                                        // Example: rgb(255, 0, 0) gives H 0, S 1, V 1, which is
                                        // 0x00FFFF.
                                        int newColoredValue = Color.rgb(
                                                (int) brightnessAndOrSaturationDataPoint, (int) hueDataPoint, (int) onOffDataPoint);
                                        float[] result = new float[]{0.0F, 0.0F, 1.0f};
                                        Color.colorToHSV(newColoredValue, result);

                                        // Zero brightness keeps the switch's stored hue and
                                        // saturation and only clears the value byte. Example:
                                        // 0x10FF80 becomes 0x10FF00.
                                        if (result[2] > 0) {
                                            newColoredValue = ((int) (result[0] * 255 / 360) << 16
                                                    | (int) (result[1] * 255) << 8
                                                    | (int) (result[2] * 255));
                                            action.setTargetValue(newColoredValue);
                                        }
                                        else {
                                            int oldColor = (int) switchObject.getTargetValue();
                                            oldColor = oldColor & 0xFFFF00;
                                            action.setTargetValue(oldColor);
                                        }
                                        // targetValue2 is taken back from the switch, replacing
                                        // anything a queued action held.
                                        action.setTargetValue2(switchObject.getTargetValue2());
                                    }
                                    break;
                                // Type 5 reads offset +4 as position and target, and offset +5 as
                                // targetValue2, both divided by 255. Example: in block 1,
                                // datapoint 5 sets the position and datapoint 6 sets targetValue2.
                                // Neither offset checks for a single byte or an array.
                                case 5:
                                    functionAddress = functionAddress + 4;
                                    if (datapointId == functionAddress) {
                                        float targetValue = item.getValue().getFloatValue() / 255.0f;
                                        action.setPosition(targetValue);
                                        action.setTargetValue(targetValue);
                                    }
                                    else {
                                        functionAddress = functionAddress + 1;
                                        if (datapointId == functionAddress) {
                                            action.setTargetValue2(item.getValue().getFloatValue() / 255.0f);
                                        }
                                    }
                                    break;
                                // Type 6 reads offset +3 as both position and target, divided by
                                // 255.
                                case 6:
                                    functionAddress = functionAddress + 3;
                                    if (datapointId == functionAddress) {
                                        float targetValue = item.getValue().getFloatValue() / 255.0f;
                                        action.setPosition(targetValue);
                                        action.setTargetValue(targetValue);
                                    }
                                    break;
                                // Type 7 reads the block start itself and needs a structured
                                // value: the control flag gives 1 or 0, and the scene number goes
                                // to targetValue2.
                                case 7:
                                    if (datapointId == functionAddress && hasValueClass) {
                                        boolValue = item.getValue().getValueClassObject() != null && item.getValue().getValueClassObject().getControl();
                                        int scene = 0;
                                        if (item.getValue().getValueClassObject() != null) {
                                            scene = item.getValue().getValueClassObject().getScene();
                                        }
                                        action.setTargetValue(boolValue ? 1 : 0);
                                        action.setTargetValue2(scene);
                                    }
                                    break;
                                // Type 8 takes the block start's double value as the position,
                                // without scaling.
                                case 8:
                                    if (datapointId == functionAddress) {
                                        action.setPosition(item.getValue().getDoubleValue());
                                    }
                                    break;
                                // Type 9 reads offset +1 as a structured value: with control false
                                // the target is 0.5, and with control true it is 1 or 0 depending
                                // on the code flag.
                                case 9: {
                                    boolValue = false;
                                    functionAddress++;
                                    if (datapointId == functionAddress && hasValueClass) {
                                        boolValue = false;
                                        boolean targetValue2Bool = false;
                                        if (item.getValue().getValueClassObject() != null) {
                                            boolValue = item.getValue().getValueClassObject().getControl();
                                            targetValue2Bool = item.getValue().getValueClassObject().getCode();
                                        }
                                        float targetValue = 0.5f;
                                        if (boolValue) {
                                            targetValue = targetValue2Bool ? 1 : 0;
                                        }
                                        action.setTargetValue(targetValue);
                                    }
                                }
                                break;
                                // Type 10: offset +1 sets the displayed value, +2 the position,
                                // and +4 sets targetValue2 from the first array element or the
                                // float, truncated to an int.
                                case 10: {
                                    if (datapointId == functionAddress + 1) {
                                        float position = item.getValue().getFloatValue();
                                        action.setDisplayedValue(position);
                                    }
                                    else if (datapointId == functionAddress + 2) {
                                        float position = item.getValue().getFloatValue();
                                        action.setPosition(position);
                                    }
                                    else {
                                        functionAddress = functionAddress + 4;
                                        if (datapointId == functionAddress) {
                                            action.setTargetValue2((int) (item.getValue().getFloatArrayValue() != null ? item.getValue().getFloatArrayValue()[0] : item.getValue().getFloatValue()));
                                        }
                                    }
                                }
                                break;
                                // Types 11 to 15 read the block start, with true becoming 1.0 and
                                // anything else the raw float.
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                    if (datapointId == functionAddress) {
                                        boolValue = item.getValue().getBoolValue();
                                        if (boolValue) {
                                            action.setTargetValue(1.0f);
                                        }
                                        else {
                                            action.setTargetValue(item.getValue().getFloatValue());
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Time the last command was sent to this switch; the check below
                            // treats 0 as never sent.
                            long lastTimeSent = CommonApplication.getInstance().getSynchronizationManager().getDateOfLastCommandForSwitch(switchObject.getId());
                            // Values apply at once when the switch was never commanded or its last
                            // command is more than 2000 ms old, and for types 5, 6 and 10 in every
                            // case. Example: a command sent 1500 ms ago gives -1500, which is not
                            // below -2000, so the action is queued.
                            if (lastTimeSent == 0 || lastTimeSent - System.currentTimeMillis() < -INDICATION_DEBOUNCE_TIME
                                    || switchObject.getType() == 5
                                    || switchObject.getType() == 6
                                    || switchObject.getType() == 10) {

                                // Multi-command colour switches are queued with a receive time
                                // 1800 ms in the past, so the queue flushes them about 200 ms
                                // later. Until then the separate colour bytes arriving in between
                                // gather into the same action.
                                if (switchObject.getType() == 4 && switchObject.needsMultipleCommandsToSend()) {
                                    action.setDateReceived(System.currentTimeMillis() - INDICATION_DEBOUNCE_TIME + 200);
                                    receiveQueueAddAction(action);
                                }
                                else {
                                    // Float.MAX_VALUE is treated as "not set", so only the fields
                                    // the action carries are copied to the switch.
                                    if (action.getTargetValue() != Float.MAX_VALUE) {
                                        switchObject.setTargetValue(action.getTargetValue());
                                    }
                                    if (action.getTargetValue2() != Float.MAX_VALUE) {
                                        switchObject.setTargetValue2(action.getTargetValue2());
                                    }
                                    if (action.getDisplayedValue() != Float.MAX_VALUE) {
                                        switchObject.setDisplayedValue(action.getDisplayedValue());
                                    }
                                    if (action.getPosition() != Float.MAX_VALUE) {
                                        switchObject.setPosition(action.getPosition());
                                    }
                                    switchObject.setCommand(action.getCommand());
                                }
                            }
                            else {
                                // Recently commanded switch: the action waits in the queue, and
                                // checkReceiveActionQueue applies it once the debounce window has
                                // passed.
                                receiveQueueAddAction(action);
                            }
                        }
                    }

                    // Saves every touched switch in one Cupboard put, including those whose update
                    // went to the queue and were not changed here.
                    if (updateDataPoints.size() > 0) {
                        CupboardFactory.cupboard().withDatabase(ApplicationDataService.getInstance().getDb())
                                .put(updateDataPoints.values());

                        // More than one switch gives a single broadcast with id 0; exactly one
                        // gives a broadcast with that switch's id.
                        if (updateDataPoints.size() > 1) {
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SWITCH.getValue(), 0, getBaseContext());
                        }
                        else {
                            for (Switch switchItem : updateDataPoints.values()) {
                                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SWITCH.getValue(), switchItem.getId(), getBaseContext());
                            }
                        }
                    }
                }
                else {
                    Log.e(CommonApplication.LOG_TAG, "No datapoints found, response: %@" + response);
                }
            }
        }

        return successful;
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------

    private void startIndicationSession(final Gateway gateway) {
        // Skips gateways whose id is already listed and gateways outside the active site.
        if (!indicationConnectionGateways.contains(gateway.getId())
                && gateway.getSiteId() == ApplicationDataService.getInstance().getActiveSiteId()) {
            // The id is recorded before the request starts, so a call made meanwhile does not open
            // a second session.
            indicationConnectionGateways.add(gateway.getId());

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String result = null;
                    try {
                        // An IO failure leaves the result null; Gson then returns null and the
                        // gateway is marked unreachable.
                        result = RestClient.getResult(getStartIndicationSessionUrl(gateway), 10000);
                    } catch (IOException e) {
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {

                    Gson gson = new Gson();

                    StartIndicationSessionResponse indicationSessionResponse = null;
                    try {
                        indicationSessionResponse = gson.fromJson(result,
                                StartIndicationSessionResponse.class);
                    } catch (Exception e) { }

                    // The session id is reset to 0 first. Only a parsed response that carries data
                    // sets a new id.
                    gateway.setSessionId(0);
                    if (indicationSessionResponse != null) {
                        gateway.setReachableAndNotify(1);
                        if (indicationSessionResponse.getData() != null) {
                            gateway.setSessionId(indicationSessionResponse.getData().getSessionId());
                        }
                    }
                    else {
                        gateway.setReachableAndNotify(0);
                    }

                    ApplicationDataService.getInstance().updateGateway(gateway);

                    // A valid session starts the long poll. Otherwise the start is retried every
                    // 10000 ms while the gateway stays in the active site, sessions are wanted and
                    // the manager says to stay connected; if not, the id is released.
                    if (gateway.getSessionId() != 0) {
                        getIndicationSession(gateway);
                    }
                    else {
                        boolean shouldStayConnected = gateway.getSiteId() == ApplicationDataService.getInstance()
                                .getActiveSiteId();
                        shouldStayConnected = shouldStayConnected && KnxService.this
                                .isIndicationSessionRunning();
                        shouldStayConnected = shouldStayConnected && CommonApplication.getInstance()
                                .getSynchronizationManager().shouldStayConnected();

                        if (shouldStayConnected) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Checks the flag again when the retry runs, since
                                    // stopIndicationSessionForActiveSite may have cleared it
                                    // during the wait.
                                    if (KnxService.this.isIndicationSessionRunning) {
                                        indicationConnectionGateways.remove((Long) gateway.getId());
                                        KnxService.this.startIndicationSession(gateway);
                                    }
                                }
                            }, 10000);
                        }
                        else {
                            indicationConnectionGateways.remove((Long) gateway.getId());
                        }
                    }

                    super.onPostExecute(result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    public void stopIndicationSession(final Gateway gateway) {
        // The poll task is stopped first. A gateway without a positive session id only loses its
        // task, and its id stays in the connection list.
        stopGetIndicationTask(gateway);

        if (gateway.getSessionId() > 0) {
            AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String result = "";
                    try {
                        result = RestClient.getResult(getStopIndicationSessionUrl(gateway), 10000);
                    } catch (IOException e) {
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    // Reads the gateway back from storage and clears the session id on that stored
                    // copy; the passed object keeps its old id.
                    long id = gateway.getId();
                    Gateway savedGateway = ApplicationDataService.getInstance().getGatewayById(id);
                    if (savedGateway != null) {
                        savedGateway.setSessionId(0);
                        ApplicationDataService.getInstance().updateGateway(savedGateway);
                    }

                    Gson gson = new Gson();

                    StopIndicationSessionResponse indicationSessionResponse = null;
                    try {
                        indicationSessionResponse = gson.fromJson(result,
                                StopIndicationSessionResponse.class);
                    } catch (Exception e) { }
                    if (indicationSessionResponse != null) {
                        boolean successful = indicationSessionResponse.isResult();
                    }

                    // The id is released last, once the stop request has finished, so a later
                    // startIndicationSession call is no longer skipped for this gateway.
                    indicationConnectionGateways.remove((Long) id);
                }
            };
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    private void stopGetIndicationTask(final Gateway gateway) {
        // Stops the gateway's running poll task, if one is listed, and removes it so
        // getIndicationSession may start a new one.
        GetIndicationTask getIndicationTask = getIndicationTask(gateway);

        if (getIndicationTask != null) {
            getIndicationTask.stop();
            getIndicationTasks.remove(getIndicationTask);
        }
    }

    private GetIndicationTask getIndicationTask(final Gateway gateway) {
        // Linear search by gateway id; returns the first match, or null when none matches or the
        // list does not exist yet.
        if (getIndicationTasks != null) {
            for (GetIndicationTask getIndicationTask : getIndicationTasks) {
                if (gateway.getId() == getIndicationTask.getGatewayId()) {
                    return getIndicationTask;
                }
            }
        }

        return null;
    }

    private void getIndicationSession(final Gateway gateway) {
        // Starts a poll thread only when the gateway holds a positive session id and has no task
        // running; without a session, any running task is stopped.
        if (gateway.getSessionId() > 0) {
            if (getIndicationTask(gateway) == null) {
                GetIndicationTask getIndicationTask = new GetIndicationTask(
                        indicationDataReceivedCallback, getIndicationSessionUrl(gateway),
                        gateway.getId());
                getIndicationTasks.add(getIndicationTask);
                new Thread(getIndicationTask).start();
            }
        }
        else {
            stopGetIndicationTask(gateway);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------

    public void stopUdpListening() {
        // Also clears the discovery flag, so every path that stops listening ends the discovery
        // state as well.
        if (udpReceiver != null) {
            udpReceiver.stop();
        }
        discoveryInProgress = false;
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------

    public void pushCommand(Action action) {
        //remove updates from indication
        receiveActionQueueRemoveItemsForSwitch(action.getActionObject());

        // Held indication updates for this switch are dropped before sending, so values received
        // before the command are not applied to the switch afterwards.
        commandSender.executeCommand(action);
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------

    private Action actionInReceiveQueueForSwitch(Switch switchObject) {
        // Returns the first queued action for the switch. parseDynamicDataResponse reuses this
        // action instead of adding another, so a switch normally has one entry.
        if (receiveQueue != null) {
            synchronized (receiveQueue) {
                for (final Action action : receiveQueue) {
                    if (action.getActionObjectId() == switchObject.getId()) {
                        return action;
                    }
                }
            }
        }
        return null;
    }

    private void receiveActionQueueRemoveItemsForSwitch(Switch switchObject) {
        if (receiveQueue != null) {
            synchronized (receiveQueue) {
                Iterator<Action> it = receiveQueue.iterator();
                while (it.hasNext()) {
                    final Action action = it.next();
                    if (action.getActionObjectId() == switchObject.getId()) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Applies entries that are 2000 ms or more old, or whose receive time is 0, to their switches,
     * saving and broadcasting each one. It then schedules itself for the earliest entry left.
     * Pending callbacks are cleared first, so only one check is scheduled at a time.
     */
    private boolean checkReceiveActionQueue() {
        nextAction = null;

        boolean commandsToSend = false;
        long now = System.currentTimeMillis();
        if (checkReceiveActionQueueHandler != null) {
            checkReceiveActionQueueHandler.removeCallbacksAndMessages(null);
        }

        if (receiveQueue != null) {
            synchronized (receiveQueue) {
                Iterator<Action> it = receiveQueue.iterator();
                while (it.hasNext()) {
                    final Action action = it.next();
                    // Example: an entry received 2100 ms ago gives -2100 <= -2000 and is applied.
                    // Entries whose switch is null stay in the queue.
                    if (action.getDateReceived() == 0 || action.getDateReceived() - now <= -INDICATION_DEBOUNCE_TIME) {
                        //delete old entries
                        Switch switchObject = action.getActionObject();
                        if (switchObject != null) {
                            switchObject.setTargetValue(action.getTargetValue());
                            switchObject.setTargetValue2(action.getTargetValue2());
                            switchObject.setPosition(action.getPosition());
                            switchObject.setCommand(action.getCommand());

                            it.remove();
                            ApplicationDataService.getInstance().updateSwitch(switchObject);
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SWITCH.getValue(), action.getActionObjectId(), getBaseContext());
                        }
                        commandsToSend = true;
                    }
                    else {
                        //find most imminent time
                        if (nextAction == null || action.getDateReceived() - nextAction.getDateReceived() < 0) {
                            nextAction = action;
                        }
                    }
                }
            }
        }

        if (nextAction != null) {
            if (checkReceiveActionQueueHandler == null) {
                checkReceiveActionQueueHandler = new Handler(Looper.getMainLooper());
            }

            // Time until the earliest entry reaches the window. Example: received 1500 ms ago
            // gives -1500 + 2000 = 500 ms.
            long delay = nextAction.getDateReceived() - now + INDICATION_DEBOUNCE_TIME;

            checkReceiveActionQueueHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkReceiveActionQueue();
                }
            }, delay);
        }

        return commandsToSend;
    }

    /**
     * The first entry into an empty queue becomes nextAction. An entry the list already contains
     * is not added again. The check runs after the lock is released and may apply the entry and
     * reschedule.
     */
    private void receiveQueueAddAction(Action action) {
        synchronized (receiveQueue) {
            if (receiveQueue.size() == 0) {
                nextAction = action;
            }
            if (!receiveQueue.contains(action)) {
                receiveQueue.add(action);
            }
        }
        checkReceiveActionQueue();
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------

    public boolean isDiscoveryInProgress() {
        // Reads the shared discovery flag that discovery, loading and stopping methods set and
        // clear; the indication callback uses it to avoid marking gateways unreachable.
        return discoveryInProgress;
    }


}
