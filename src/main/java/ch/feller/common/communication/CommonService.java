/*
 * Base for a bound background service that decides when discovery and the indication session for
 * the active site should run. On creation it registers one receiver for screen, network, app
 * foreground/background and widget-change broadcasts. Each broadcast updates one flag, after which
 * the receiver weighs all flags and either starts work or stops the running session. The first
 * time the start conditions hold it calls discover(), and later times it calls
 * startIndicationSessionForActiveSite(). isIndicationSessionRunning and discoveryInProgress are
 * only read in this class, so they change only through subclasses; updateSiteAfterDiscovery links
 * online gateways to sites once discovery has found them.
 */
package ch.feller.common.communication;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.widget.AppWidgetLarge;

import java.util.List;

public abstract class CommonService extends Service {
    protected IBinder binder;
    /**
     * Screen and network start as true so the first check is not blocked before any broadcast
     * arrives; onCreate replaces the network value at once.
     */
    protected boolean isNetworkAvailable = true;
    protected boolean isScreenOn = true;
    protected boolean isIndicationSessionRunning = false;
    protected boolean hasConsumerWidgets = false;
    protected boolean isAppInForeground = false;
    /**
     * Set on the first discover() call and never reset here, so every later qualifying broadcast
     * goes straight to the indication session.
     */
    protected boolean hasRunDiscovery = false;
    protected boolean discoveryInProgress = false;

    /**
     * Indicate a start of the discovery.
     */
    public abstract void discover();

    /**
     * @param discoveredPanels
     */
    public abstract void overwriteLocalData(List<Gateway> discoveredPanels);

    public abstract void discoverIp(String ip);

    public abstract void stopIndicationSessionForActiveSite();

    public abstract void startIndicationSessionForActiveSite();

    public abstract void loadSiteData(boolean delayed, boolean showMessage, boolean isSpecificIp);

    /**
     * Handed to clients in onBind; getService returns the outer service instance so bound clients
     * can call its methods directly.
     */
    public class CommonServiceBinder extends Binder {
        public CommonService getService() {
            return CommonService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it; it
        // lives through binding or a new start.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before the receiver is registered, so onBind always has a binder to return.
        binder = new CommonServiceBinder();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("ch.feller.common.onAppBackground");
        intentFilter.addAction("ch.feller.common.onAppForeground");
        intentFilter.addAction("ch.feller.common.onWidgetsChanged");

        registerReceiver(broadcastReceiver, intentFilter);

        // The network counts as available when an IP address can be read; the widget check also
        // runs here so the first broadcast already has both values.
        isNetworkAvailable = NetworkUtils.getIPAddress(true) != null;
        hasConsumerWidgets = checkConsumerWidgets(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The session is stopped before the receiver is removed; once unregistered, no broadcast
        // can start it again.
        stopIndicationSessionForActiveSite();
        unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                isScreenOn = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                isScreenOn = false;
            } else if (intent.getAction().equals("ch.feller.common.onAppForeground")) {
                isAppInForeground = true;
            } else if (intent.getAction().equals("ch.feller.common.onAppBackground")) {
                isAppInForeground = false;
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    || intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                isNetworkAvailable = NetworkUtils.getIPAddress(true) != null;
            } else if (intent.getAction().equals("ch.feller.common.onWidgetsChanged")) {
                hasConsumerWidgets = checkConsumerWidgets(context);
            }

            // Whether the device is a panel is read fresh on every broadcast rather than stored.
            boolean isOnPanel = NetworkUtils.isPanel();

            // Starting needs no running session, screen on, network up, and either a large widget
            // showing a switch while on a panel or the app in the foreground. Example: screen on,
            // network up, app in background, widget showing a switch but not on a panel gives
            // nothing to start.
            if (!isIndicationSessionRunning && isScreenOn && isNetworkAvailable
                    && ((hasConsumerWidgets && isOnPanel) || isAppInForeground)) {
                // While discovery is in progress, qualifying broadcasts do nothing, so discovery
                // is not started twice and no session begins before it ends.
                if(!discoveryInProgress) {
                    if(!hasRunDiscovery) {
                        hasRunDiscovery = true;
                        discover();
                    } else {
                        startIndicationSessionForActiveSite();
                    }
                }
            } else if (isIndicationSessionRunning
                    && (!isScreenOn || !isNetworkAvailable
                     || !(hasConsumerWidgets && isOnPanel) && !isAppInForeground)) {
                stopIndicationSessionForActiveSite();
            }
        }
    };

    /**
     * Determines if a large widget shows an existing switch, in which case the service
     * has to keep an indication session running.
     */
    private boolean checkConsumerWidgets(Context context) {
        boolean conditionToKeepIndicationSessionMet = false;
        SharedPreferences widgetPreferences = context.getSharedPreferences("ch.feller.common.widget.SceneAppWidget",
                Context.MODE_PRIVATE);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, AppWidgetLarge.class));

        // Only widgets of the AppWidgetLarge provider are checked; each one's entity type and item
        // id come from preferences keyed by its widget id, with item id 0 when unset.
        for (int appWidgetId : appWidgetIds) {
            String itemTypeString = widgetPreferences.getString("widget_entity_" + appWidgetId, null);
            long itemId = widgetPreferences.getLong("widget_item_id_" + appWidgetId, 0);

            if (itemTypeString != null) {
                // Only switch entities count, and only when that switch still exists; the loop
                // stops at the first match, and no large widgets at all gives false.
                if (itemTypeString.equals(Entity.SWITCH.getValue())) {
                    if (ApplicationDataService.getInstance().getSwitchById(itemId) != null) {
                        conditionToKeepIndicationSessionMet = true;
                        break;
                    }
                }
            }
        }

        return conditionToKeepIndicationSessionMet;
    }

    /**
     * Marks the online panels reachable. Outside Zeptrion mode, it gives each panel without a site
     * a new site with default scenes. In Zeptrion mode, a device without a site joins the active
     * site, or one new site with default scenes while the demo site (or no site) is active. Then it
     * deletes every available gateway still without a site.
     */
    public void updateSiteAfterDiscovery(List<Gateway> onlinePanels, List<Gateway> discoveredPanels) {
        Site createdSite = null;
        // Every online panel is marked reachable and saved first, whether or not it ends up linked
        // to a site.
        for (Gateway panel : onlinePanels) {
            // Whatever linking could be done (matching gateway), gateway can be reported as being online:
            panel.setReachable(1);
            ApplicationDataService.getInstance().updateGateway(panel);
        }

        Site activeSite = ApplicationDataService.getInstance().getActiveSite();
        boolean joinActiveSite = CommonApplication.isZeptrion() && activeSite != null && !activeSite.isDemoSite();

        // For all gateways (or panels) that are online and have no site yet, create a site.
        // Zeptrion devices join the active site instead, or all share one new site.
        for (Gateway panel : onlinePanels) {
            if (panel.getSite() == null && joinActiveSite) {
                panel.setSiteId(activeSite.getId());
                ApplicationDataService.getInstance().updateGateway(panel);
            } else if (panel.getSite() == null) {
                // Outside Zeptrion mode each unlinked panel gets its own new site; in Zeptrion
                // mode one site is made for the first unlinked panel and reused for the rest.
                // Example: three unlinked panels outside Zeptrion mode give three sites, and only
                // the last becomes active.
                if (!CommonApplication.isZeptrion() || createdSite == null) {
                    createdSite = new Site();
                    // The panel's title is used only when it is non-empty and differs from its
                    // address; otherwise the site keeps its default title.
                    if (panel.getTitle() != null && panel.getTitle().length() != 0
                            && !panel.getTitle().equals(panel.getAddress())) {
                        createdSite.setTitle(panel.getTitle());
                    }
                    // The site is inserted before its id is copied to the panel below.
                    ApplicationDataService.getInstance().insertSite(createdSite);
                    ApplicationDataService.getInstance()
                            .fillDefaultScenesToSite(createdSite);
                }

                panel.setSiteId(createdSite.getId());
                ApplicationDataService.getInstance().updateGateway(panel);
            }
        }
        // Only a site created in this call becomes active; panels that joined the existing active
        // site leave the active site unchanged.
        if (createdSite != null) {
            ApplicationDataService.getInstance().setActiveSite(createdSite);
        }

        // Clean up gateways that are not linked to any site:
        List<Gateway> availablePanels = ApplicationDataService.getInstance().getAvailableGateways();
        // Every online gateway has a site now; any other gateway without one is deleted.
        for (Gateway panel : availablePanels) {
            if (panel.getSite() == null) {
                ApplicationDataService.getInstance().deleteGateway(panel);
            }
        }
    }

    public boolean isIndicationSessionRunning() {
        return isIndicationSessionRunning;
    }
}
