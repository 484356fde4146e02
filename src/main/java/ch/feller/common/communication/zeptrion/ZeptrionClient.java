/*
 * Fetches a gateway's network info, channel descriptions and channel states over HTTP and turns
 * them into gateway, room and switch records in ApplicationDataService, then may keep polling the
 * gateway for state changes. run makes every network request on the calling thread but posts all
 * XML parsing and the callback to the main looper, so database updates and broadcasts come from
 * the main thread. The static clients map, guarded by its own lock, decides which client per
 * gateway owns the polling loop. stop and the shouldStop flag end that loop at its next check.
 * Reachability is tracked on the gateway: a state parse sets it and a failed request clears it.
 */
package ch.feller.common.communication.zeptrion;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.RestClient;
import ch.feller.common.communication.discovery.callbacks.DiscoveryDataReceivedCallback;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.XmlUtils;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The {@link ZeptrionClient} is an implementation of the {@link Runnable}
 * interface that loads the data of an assigned {@link Gateway} and maintains
 * the synchronization of an indication session on it. The interaction with the
 * gateway is implemented in the {@link ZeptrionService}. Retry logic for the
 * connection is also implemented here.
 */
public class ZeptrionClient implements Runnable {

    /**
     * Counts failed requests in the polling loop; it is set back to 0 before the loop starts and
     * after every request that succeeds.
     */
    int retryCount;
    /**
     * The three load flags select what run does: static fetches network info and channel
     * descriptions, dynamic fetches channel states, and indication enters the polling loop after
     * loading.
     */
    private boolean shouldLoadStatic = true;
    private boolean shouldLoadDynamic = true;
    private boolean shouldStartIndication = true;
    /**
     * Set by stop and by the loop's own checks, and cleared by a newer client that finds this one
     * still running.
     */
    private boolean shouldStop = false;
    /**
     * True from registration in clients until keepIndicationRunning sees shouldStop or the loop
     * unregisters; it is read and written under the clients lock.
     */
    private boolean running = false;
    private long gatewayId;
    private ZeptrionService service;
    /**
     * Called with two nulls after each load attempt, successful or not, on the main thread; it may
     * be null.
     */
    private DiscoveryDataReceivedCallback callback;

    public ZeptrionClient(long gatewayId, ZeptrionService service,
                          boolean loadStatic,
                          boolean loadDynamic,
                          boolean startIndication,
                          DiscoveryDataReceivedCallback callback) {
        this.callback = callback;
        this.gatewayId = gatewayId;
        this.service = service;
        this.shouldLoadStatic = loadStatic;
        this.shouldLoadDynamic = loadDynamic;
        this.shouldStartIndication = startIndication;
        this.shouldStop = false;
    }

    /**
     * One entry per gateway id for the client whose indication loop runs. A client adds itself
     * when its loop starts and removes itself when the loop ends, unless a newer client has
     * taken its place.
     */
    private static final Map<Long, ZeptrionClient> clients = new HashMap<Long, ZeptrionClient>();

    /**
     * Method that stop ALL current active indication sessions from the client
     * stack.
     */
    public static void stopAllClients() {
        // Only raises each client's stop flag. Each loop notices it at its next check, which may
        // follow a pending request of up to 40 seconds.
        synchronized (clients) {
            Iterator<Long> keys = clients.keySet().iterator();
            while (keys.hasNext()) {
                Long key = keys.next();
                clients.get(key).stop();
            }
        }
    }

    /**
     * Parameter: long id - the id of the gateway / client to query<br/>
     * returns: true if there is an active indication session
     */
    public static boolean indicationsActiveForGatewayId(long id) {
        synchronized (clients) {
            ZeptrionClient client = clients.get(id);
            // A client stays in the map until its loop has ended, so this turns false as soon as
            // stop is requested, even while the loop is still finishing.
            if (client != null) {
                return !client.shouldStop();
            }
            return false;
        }
    }

    private final void parseNetInfoWithData(final String netData,
                                            final Gateway gateway) {
        try {

            Document doc = XmlUtils.loadXMLFromString(netData);
            NodeList nodesIp = doc.getElementsByTagName("ip");
            // Each item(0) lookup throws when its tag is absent, which jumps to the catch. Setters
            // already applied stay on the in-memory gateway, but nothing is saved.
            String ip = nodesIp.item(0).getTextContent();
            gateway.setAddress(ip);
            NodeList nodesMac = doc.getElementsByTagName("mac");
            String mac = nodesMac.item(0).getTextContent();
            gateway.setMacAddress(mac);

            NodeList nodesGw = doc.getElementsByTagName("gw");
            NodeList nodesSsid = doc.getElementsByTagName("ssid");
            String ssid = nodesSsid.item(0).getTextContent();
            // The ssid is stored in the gateway's username field.
            gateway.setUsername(ssid);

            NodeList nodesMode = doc.getElementsByTagName("mode");

            // determine type of network interface (internal, external)
            String internalGwNAT = nodesMode.item(0).getTextContent();

            String externalGwStation = nodesGw.item(0).getTextContent().trim();

            // Mode 0 means the trimmed gw text equals the ip text; for example, gw " X " with ip X
            // gives 0, while any other gw value gives 1. Only mode 0 triggers the access-point
            // warning broadcast.
            int modeAffiliation = 0;
            if (!externalGwStation.equals(ip)) {
                modeAffiliation = 1;
            }

            gateway.setMode(modeAffiliation);

            ApplicationDataService.getInstance().updateGateway(gateway);

            if (modeAffiliation == 0) {
                ContextUtils.sendLocalBroadcastForSyncInfo(
                        CommonApplication.BUNDLE_WARNING_GATEWAY_IS_ACCESS_POINT,
                        Entity.GATEWAY.getValue(), gateway.getId(), service);
            }
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG,
                    "XML Error while parsing zrap/net: " + e.toString());
        }
    }

    private final void parseChannelDescriptionsWithData(
            final String chdesData, final Gateway gateway) {

        long firstTime, secondTime;

        firstTime = System.currentTimeMillis();
        // xml with device and channel information
        try {
            Document doc = XmlUtils.loadXMLFromString(chdesData);
            org.w3c.dom.Node groupFieldNode = doc.getFirstChild();
            NodeList channelList = groupFieldNode.getChildNodes();
            // Every child of the root is cast to Element, so a non-element child raises an
            // exception that ends the loop. Channels handled before it stay saved.
            for (int i = 0; i < channelList.getLength(); i++) {
                Switch switc;
                boolean isNew = false;
                Element channelNode = (Element) channelList.item(i);
                // The address is the tag name without its first two characters, so a tag ab12
                // yields address 12. Together with the gateway, it finds an existing switch.
                String address = channelNode.getTagName().substring(2);
                switc = ApplicationDataService.getInstance()
                        .getSwitchByGatewayAndAddress(gateway, address);
                if (switc == null) {
                    isNew = true;
                    switc = new Switch();
                    // Order -1 marks the new switch for placement at the end of its room further
                    // down.
                    switc.setOrder(-1);
                    switc.setAddress(address);
                    switc.setGatewayId(gateway.getId());
                }
                NodeList nameNodeList = channelNode
                        .getElementsByTagName("name");
                Element nameElement = (Element) nameNodeList.item(0);
                if (nameElement != null)
                    switc.setTitle(nameElement.getTextContent());

                NodeList groupNodeList = channelNode
                        .getElementsByTagName("group");
                Element groupElement = (Element) groupNodeList.item(0);
                String group = "";
                if (groupElement != null) {
                    group = groupElement.getTextContent();
                }

                NodeList catNodeList = channelNode.getElementsByTagName("cat");
                Element catNode = (Element) catNodeList.item(0);
                if (catNode != null) {
                    switc.setType(Integer.valueOf(catNode.getTextContent()));
                    // A default group from the channel category is applied only while the switch
                    // has none, so a group stored earlier survives later syncs. Categories not
                    // listed leave the group null.
                    if (switc.getGroup() == null) {
                        switch (switc.getType()) {
                            case 1:
                            case 3:
                                switc.setGroup("Lights");
                                break;
                            case 6:
                                switc.setGroup("Shutters");
                                break;
                            case 5:
                                switc.setGroup("Blinds");
                                break;

                            default:
                                break;
                        }
                    }
                }

                NodeList symbolNodeList = channelNode
                        .getElementsByTagName("icon");
                Element symbolElement = (Element) symbolNodeList.item(0);
                // The gateway's icon is used only if JsonUtils accepts it. Otherwise the symbol
                // comes from the defaults for the switch type, and it stays unchanged when no
                // defaults exist.
                if (symbolElement != null
                        && JsonUtils.isValidSymbol(symbolElement
                        .getTextContent()))
                    switc.setSymbol(symbolElement.getTextContent());
                else {
                    JsonObject functionProperties = JsonUtils
                            .settingsForFunctionTypes(switc.getType());
                    if (functionProperties != null)
                        switc.setSymbol(functionProperties.getAsJsonPrimitive(
                                "symbol").getAsString());
                }

                // Rooms are matched by title within the gateway's site, using the channel's group
                // text as the title. A missing room is created with the next order after the
                // site's highest and is inserted right away.
                Room room = ApplicationDataService.getInstance()
                        .getRoomWithTitle(group, gateway.getSite());
                if (room == null) {
                    room = new Room();
                    room.setTitle(group);
                    room.setOrder(ApplicationDataService.getInstance()
                            .getMaxOrderForRooms(gateway.getSite()) + 1);
                    room.setAccessible(1);
                    room.setSiteId(gateway.getSiteId());
                    room.setSymbol("1474_Tuer");
                    room.setAddress(address);
                    ApplicationDataService.getInstance().insertRoom(room);
                }

                // This also applies to a room that already existed; updateRoom below saves the -1.
                if (group.length() == 0) // for group names that are empty
                    // strings ensure they go on the
                    // last place in the overview
                    // screen
                    room.setOrder(-1);

                switc.setRoomId(room.getId());

                // A new switch gets the room's current switch count plus one, so three switches
                // already in the room give order 4. Existing switches keep their order even if
                // their room changed.
                if (switc.getOrder() == -1)
                    switc.setOrder(ApplicationDataService.getInstance()
                            .getSwitchCountPerRoom(room.getId()) + 1);

                ApplicationDataService.getInstance().updateRoom(room);
                if (isNew)
                    ApplicationDataService.getInstance().insertSwitch(switc);
                else
                    ApplicationDataService.getInstance().updateSwitch(switc);
            }
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG,
                    "XML Error while parsing zrap/chdes: " + e.toString());
        }
        secondTime = System.currentTimeMillis();
    }

    private final void parseStateData(final String stateData, final Gateway gateway) {
        long firstTime, secondTime;

        firstTime = System.currentTimeMillis();
        boolean didChange = false;

        // xml with state information
        try {
            // once the gateway becomes reachable again all of its channels get refreshed
            boolean becameReachable = false;
            // Reachability is restored before parsing, so even a response that then fails to parse
            // leaves the gateway marked reachable.
            if (gateway.getReachable() == 0) {
                gateway.setReachable(1);
                ApplicationDataService.getInstance().updateGateway(gateway);
                becameReachable = true;
            }

            Document doc = XmlUtils.loadXMLFromString(stateData);
            org.w3c.dom.Node zs = doc.getFirstChild();
            NodeList stateList = zs.getChildNodes();
            for (int i = 0; i < stateList.getLength(); i++) {
                Element channelNode = (Element) stateList.item(i);
                String address = channelNode.getTagName().substring(2);
                Switch switc = ApplicationDataService.getInstance()
                        .getSwitchByGatewayAndAddress(gateway, address);
                if (switc != null) {
                    // didChange starts each known switch at becameReachable, so after the gateway
                    // comes back every known switch is saved and broadcast even if its value is
                    // unchanged.
                    didChange = becameReachable;
                    NodeList nodeList = channelNode.getElementsByTagName("val");
                    Element node = (Element) nodeList.item(0);
                    if (node != null) {
                        // check if value changed and update channel value
                        float val = Float.valueOf(node.getTextContent());
                        // Positive values are divided by 100, so 75 becomes 0.75 while 0 stays 0.
                        // The result is then compared exactly with the stored target value.
                        if (val > 0)
                            val = val / 100;
                        if (switc.getTargetValue() != val) {
                            switc.setTargetValue(val);
                            didChange = true;
                        }
                    } else {
                        // A value from state is stored as read, without scaling, and does not mark
                        // a change. It is therefore saved and broadcast only when the gateway just
                        // became reachable.
                        nodeList = channelNode.getElementsByTagName("state");
                        Element state = (Element) nodeList.item(0);
                        if (state != null) {
                            switc.setTargetValue(Float.valueOf(state
                                    .getTextContent()));
                        }
                    }
                    if (didChange) {
                        // update state values and refresh ui
                        ApplicationDataService.getInstance().updateSwitch(
                                switc);
                        ContextUtils.sendLocalBroadcastForObject(
                                "ch.feller.common.onDataChanged",
                                "Switch", switc.getId(),
                                service);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG,
                    "XML Error while parsing state data: " + e.toString());
        }

        secondTime = System.currentTimeMillis();
    }

    /**
     * Requests this client to stop its indication session.
     */
    public void stop() {
        // Only sets a flag; the loop in run ends at its next keepIndicationRunning check.
        shouldStop = true;
    }

    public boolean shouldStop() {
        return shouldStop;
    }

    private boolean keepIndicationRunning() {
        // Clearing running under the same lock lets a client that starts later see this loop as
        // finished, so it starts its own loop instead of reviving this one.
        synchronized (clients) {
            if (shouldStop)
                running = false;
            return !shouldStop;
        }
    }

    @Override
    public void run() {
        // Without a gateway or a URL, run returns at once and the callback is not called.
        final Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
        if (gateway == null || gateway.getUrl() == null)
            return;

        String chdesData = null;
        String netData = null;
        String stateData = null;
        try {
            // Network info is requested first, then channel descriptions, each with a 10 s
            // timeout. An IOException in any request skips all parsing and only posts the
            // callback.
            if (shouldLoadStatic) {
                // get chdesData and netData to initialize overview screen
                netData = RestClient.getResult(
                        ZeptrionService.getNetInfoUrl(gateway.getUrl()),
                        10000);

                chdesData = RestClient.getResult(ZeptrionService
                        .getChannelDescriptionsUrl(gateway.getUrl()),
                        10000);
            }
            if (shouldLoadDynamic) {
                stateData = RestClient.getResult(ZeptrionService
                        .getChannelScanUrl(gateway.getUrl()),
                        10000);
            }

            final String finalNetData = netData;
            final String finalChdesData = chdesData;
            final String finalStateData = stateData;
            // Parsing runs later on the main thread, so run may already be in the polling loop
            // when these updates land.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    if (shouldLoadStatic) {
                        long firstTime = System.currentTimeMillis();
                        parseNetInfoWithData(finalNetData, gateway);
                        parseChannelDescriptionsWithData(finalChdesData, gateway);
                        long secondTime = System.currentTimeMillis();
                    }
                    if (shouldLoadDynamic) {
                        long firstTime = System.currentTimeMillis();
                        parseStateData(finalStateData, gateway);
                        long secondTime = System.currentTimeMillis();
                    }
                    if (callback != null)
                        callback.onDataReceived(null, null);
                }
            });
        } catch (IOException e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    if (callback != null) {
                        callback.onDataReceived(null, null);
                    }
                }
            });
        }


        // If a client for the same gateway still has its loop running, it is revived by clearing
        // its stop flag and this client skips the loop. For example, after stopAllClients, a new
        // client that arrives before the old loop's next check keeps the old loop going.
        synchronized (clients) {
            // an already running client keeps the indication session
            ZeptrionClient existingClient = clients.get(gatewayId);
            if (existingClient != null && existingClient.running) {
                existingClient.shouldStop = false;
                this.shouldStartIndication = false;
            }
        }

        // we reset retry count just in case its other than 0
        retryCount = 0;

        if (shouldStartIndication) {
            int timeoutCount = 0;
            synchronized (clients) {
                // Registering replaces any earlier entry for the gateway; an entry found by the
                // check above was not running at that moment.
                clients.put(gatewayId, this);
                this.running = true;
            }
            while (keepIndicationRunning()) {
                Gateway finalGateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
                // The stop condition is recomputed on every pass: the gateway was deleted, it
                // belongs to a site other than the active one, the service's indication session
                // ended, or the synchronization manager no longer wants connections. continue
                // returns to keepIndicationRunning, which then ends the loop.
                shouldStop = finalGateway == null
                        || finalGateway.getSiteId() != ApplicationDataService.getInstance().getActiveSiteId()
                        || !service.isIndicationSessionRunning()
                        || !CommonApplication.getInstance()
                        .getSynchronizationManager().shouldStayConnected();

                if (shouldStop)
                    continue;

                long waitTime = 10000L;
                if (finalGateway != null && finalGateway.getUrl() != null) {
                    String response = null;
                    final Gateway finalGateway2 = finalGateway;

                    try {
                        // While the firmware status is 3, the counter is reset to 4 on every pass,
                        // so no requests are made. Once the status changes, requests resume after
                        // about four 10 s waits, roughly 40 s after the last pass that saw it.
                        if (finalGateway2.getFirmwareStatus() == 3) {
                            timeoutCount = 4;
                        }

                        // no requests while the timeout count is running down
                        if (timeoutCount == 0) {
                            // A reachable gateway is long-polled on the indication URL with a 40 s
                            // timeout and polled again after only 10 ms. An unreachable one gets a
                            // channel scan with a 10 s timeout every 10 s, and parsing a
                            // successful scan marks it reachable again.
                            if (finalGateway2.getReachable() == 1) {
                                response = RestClient
                                        .getResult(
                                                ZeptrionService
                                                        .getIndicationSessionUrl(finalGateway2
                                                                .getUrl()),
                                                40000);
                                waitTime = 10L;
                            } else {
                                response = RestClient.getResult(ZeptrionService
                                        .getChannelScanUrl(finalGateway.getUrl()),
                                        10000);
                            }

                            final String finalResponse = response;
                            // Each polled response is parsed on the main thread, as in the initial
                            // load.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {
                                    parseStateData(finalResponse, finalGateway2);
                                }
                            });

                            retryCount = 0;
                        }
                    } catch (Exception e) {
                        // The gateway is reloaded, since the copy used for the request may be
                        // stale. It is marked unreachable and listeners are notified only when it
                        // was reachable and no stop is pending. A connect timeout shortens the
                        // next wait to 1 s, and a deleted gateway ends the loop.
                        final Gateway finalGateway3 = ApplicationDataService.getInstance().getGatewayById(gatewayId);

                        if (finalGateway3 != null) {
                            if (!shouldStop && finalGateway3.getReachable() == 1) {
                                finalGateway3.setReachableAndNotify(0);
                            }
                            retryCount++;

                            if (e instanceof ConnectTimeoutException)
                                waitTime = 1000L;
                        } else {
                            shouldStop = true;
                        }
                    }
                } else if (finalGateway != null) {
                    // A gateway without a URL is marked unreachable again on every pass for as
                    // long as it has none.
                    finalGateway.setReachableAndNotify(0);
                }

                try {
                    // timeoutCount counts down only after a full, uninterrupted sleep. An
                    // interrupt is ignored and the loop goes on.
                    Thread.sleep(waitTime);

                    if (timeoutCount > 0)
                        timeoutCount--;
                } catch (InterruptedException e) {
                }

                // Checked again after the wait, so a disconnect request ends the loop without
                // another request.
                if (!CommonApplication.getInstance()
                        .getSynchronizationManager().shouldStayConnected())
                    shouldStop = true;
            }


            synchronized (clients) {
                // remove the client once it has terminated
                if (clients.get(gatewayId) == this)
                    clients.remove(gatewayId);
                this.running = false;
            }
        }
    }
}
