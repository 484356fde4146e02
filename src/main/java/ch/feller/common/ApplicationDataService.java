/*
 * Keeps an in-memory copy of each of ten tables (sites, gateways, rooms, scenes, networks,
 * switches, actions, schedulers, scheduler actions and scheduler events) and writes every change
 * through to SQLite with Cupboard. One shared instance is created by getInstance(Context). Its
 * constructor prepares the JSON-backed services and the database. loadData then fills the cached
 * lists, seeds demo sites and default scenes and picks the active site, so it must run before any
 * lookup, insert or delete. Insert and delete methods change the table and the matching list
 * together, and deletes cascade from sites through gateways, rooms, scenes and schedulers down to
 * their actions and events. On top of the cache sit query filters, builders of CommonMenuItem
 * lists for screens, name-based reflective access to entity properties, widget refresh broadcasts
 * and an HTML diagnosis report.
 */
package ch.feller.common;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import ch.feller.common.data.Action;
import ch.feller.common.data.DataObject;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerAction;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.data.SwitchTypes;
import ch.feller.common.data.categories.Categories;
import ch.feller.common.data.database.DatabaseHelper;
import ch.feller.common.data.functionsMenu.FunctionsMenuItem;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.data.services.CategoriesService;
import ch.feller.common.data.services.DefaultScenesService;
import ch.feller.common.data.services.DemoSitesService;
import ch.feller.common.data.services.FunctionsMenuService;
import ch.feller.common.data.services.MainMenuService;
import ch.feller.common.data.services.SettingsMenuService;
import ch.feller.common.data.services.SymbolsService;
import ch.feller.common.data.services.ViewControlIdentifiersService;
import ch.feller.common.helpers.ApplicationDataServiceJsonHelper;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;
import ch.feller.common.widget.AppWidgetLarge;
import ch.feller.common.widget.SceneAppWidget;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * Most methods read the cached lists rather than the database, so rows written by other code are
 * not seen until loadData runs again. Several methods call getInstance() instead of using this, so
 * they act on the shared instance even when they are invoked on an object made with the public
 * constructor.
 */
public class ApplicationDataService {
    /**
     * Set once by getInstance(Context) and never cleared in this class; getInstance() hands it out
     * as it is, including null.
     */
    private static ApplicationDataService instance;
    /**
     * SharedPreferences key whose true value records that migrateDatabase has already rewritten
     * the switch groups; once it is set, the migration is skipped on every later call.
     */
    public static final String DID_MIGRATION_TO_DATA_SERVICE_11 = "DidMigrationToDataService11";
    /**
     * Used for preferences, string resources and broadcasts. Through getInstance it is always the
     * context given on the first call.
     */
    private Context context;
    /**
     * Current site or null. It is changed only through setActiveSite, which compares by id and
     * runs side effects on a change; many menu builders read it.
     */
    private Site activeSite;
    /**
     * This and the following lists are cached copies of the tables, each null until loadData
     * assigns it. Insert methods append and delete methods remove by equals, which keeps each list
     * in step with its table. Getters such as getAllSites and getAvailableSwitches() return these
     * lists themselves, not copies.
     */
    private List<Site> allSites;
    private List<Gateway> allGateways;
    private List<Room> allRooms;
    private List<Scene> allScenes;
    private List<Network> allNetworks;
    private List<Switch> allSwitches;
    private List<Action> allActions;
    private List<Scheduler> allSchedulers;
    private List<SchedulerAction> allSchedulerActions;
    private List<SchedulerEvent> allSchedulerEvents;
    /**
     * Scene chosen for the smart button; it is held only in memory and never written to the
     * database here.
     */
    private Scene sceneForSmartButton;

    /**
     * Created once in the constructor; getSwitchTypesKnx returns this same object on every call.
     */
    private SwitchTypes switchTypesKnx;
    /**
     * Becomes true at the end of loadData and is never set back to false in this class.
     */
    private boolean isLoaded;

    /**
     * Source of the writable database that every Cupboard call in this class goes through, via
     * getDb.
     */
    private DatabaseHelper databaseHelper;


    // Helpers
    private ApplicationDataServiceJsonHelper applicationDataServiceJsonHelper;
    // End JSONHelpers

    // Static Initializer
    public static ApplicationDataService getInstance(Context context) {
        // Creates the shared instance on the first call; later calls return it and ignore their
        // context. The null check and the assignment take no lock.
        if (instance == null) {
            instance = new ApplicationDataService(context);
        }

        return instance;
    }

    /**
     * Returns the shared instance without creating it, so the result is null until
     * getInstance(Context) has run once.
     */
    public static ApplicationDataService getInstance() {
        return instance;
    }
    // End Static Initializer

    // Constructor
    public ApplicationDataService(final Context context) {
        // The order matters. The JSON helper is loaded before any service getter hands out its
        // objects. The global Cupboard is configured with annotations before the first database
        // call, because every later query goes through CupboardFactory.cupboard().
        super();

        this.context = context;

        switchTypesKnx = new SwitchTypes();


        // Helpers
        applicationDataServiceJsonHelper = new ApplicationDataServiceJsonHelper(context);
        applicationDataServiceJsonHelper.loadJsonData();
        // End JSONHelpers

        Cupboard cupboard = new CupboardBuilder().useAnnotations().build();
        // Replaces the process-wide Cupboard. Every CupboardFactory.cupboard() call in this class
        // depends on this having run first.
        CupboardFactory.setCupboard(cupboard);

        this.databaseHelper = new DatabaseHelper(context);

        // Opens the writable database during construction and logs its path.
        String dbPath = getDb().getPath();
        Log.v(CommonApplication.LOG_TAG, "Database opened: " + dbPath);
    }
    // End Constructor






    // region Active site
    // ---------------------------------------------------------------
    public long getActiveSiteId() {
        // Gives -1 when no site is active. For example, getRoomsForMenu passes it to
        // updateRoomVisibility, which then finds no rooms.
        return (activeSite != null )?activeSite.getId() : -1;
    }




    public Site getActiveSite() {
        return activeSite;
    }



    /**
     * Acts only when the site really changes, judged by id: null to a site, a site to null, or two
     * sites with different ids. Passing the same site, or another object with the same id, does
     * nothing, not even the broadcast. On a change it saves the choice, stops indications for the
     * old non-demo site, swaps the field, refreshes the gateway firmware state, restarts
     * indications and can broadcast.
     */
    public void setActiveSite(Site site, boolean sendNotification) {
        boolean siteChanged = false;

        if (activeSite == null && site != null) {
            siteChanged = true;
        } else if (activeSite != null && site == null) {
            siteChanged = true;
        } else if (activeSite != null && site != null) {
            if (activeSite.getId() != site.getId()) {
                siteChanged = true;
            }
        }

        if (siteChanged) {
            // Save to settings
            SettingsManager.getInstance().setCurrentSite(site, CommonApplication.getContext());

            // Indications are stopped before activeSite is replaced, so they end for the old site.
            // This method starts them only for non-demo sites, so demo sites are skipped here too.
            if (this.activeSite != null) {
                if (!this.activeSite.isDemoSite()) {
                    CommonApplication.getInstance().getSynchronizationManager().stopIndications();
                }
            }

            activeSite = site;

            // For each visible gateway of the new site, a firmware status of 3 or more forces
            // reachable back to 0 and saves the gateway. updateFirmwareStatus then runs on every
            // gateway, not only those. The list is read through getInstance(), so it comes from
            // the shared instance.
            if (this.activeSite != null) {
                // reset otau status of all gateways (otau only for active reachable gateways)
                List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways(activeSite);
                for (Gateway gateway : gateways) {
                    if (gateway.getFirmwareStatus() >= 3) {
                        gateway.setReachable(0);
                        ApplicationDataService.getInstance().updateGateway(gateway);
                    }
                    gateway.updateFirmwareStatus();
                }
            }

            if (this.activeSite != null) {
                if (!this.activeSite.isDemoSite()) {
                    // Starting indications is skipped while discovery is in progress.
                    if (!CommonApplication.getInstance().getSynchronizationManager().isDiscoveryInProgress()) {
                        CommonApplication.getInstance().getSynchronizationManager().startIndications();
                    }
                }
            }

            // loadData passes false, so choosing the site at startup does not send
            // onActiveSiteChanged.
            if (sendNotification) {
                ContextUtils.sendLocalBroadcast("ch.feller.common.onActiveSiteChanged", CommonApplication.getContext());
            }
        }
    }


    /**
     * Same as setActiveSite(site, true): every real change is broadcast.
     */
    public void setActiveSite(Site site) {
        setActiveSite(site, true);
    }
    // ---------------------------------------------------------------
    // endregion








    public SQLiteDatabase getDb() {
        // Every Cupboard call asks the helper for the writable database again instead of keeping
        // it in a field.
        return this.databaseHelper.getWritableDatabase();
    }

    /**
     * Replaces all ten cached lists with fresh reads from the tables. Then, under the same lock,
     * it seeds the demo sites when none exists, chooses the active site, seeds default scenes when
     * the scene table is empty, and resets reachable values above 1 to 0. Calling it again builds
     * new lists with new objects, so objects handed out earlier are no longer the ones in the
     * cache.
     */
    public void loadData() {
        synchronized (this) {
            long start = System.nanoTime();

            // Every list is assigned before any seeding step below, because insertSite,
            // insertRoom, insertScene and the other insert methods append to these lists.
            this.allSites = CupboardFactory.cupboard().withDatabase(this.getDb()).query(Site.class).list();
            List<Gateway> allGateways = CupboardFactory.cupboard().withDatabase(this.getDb()).query(Gateway.class).list();
            this.allGateways = allGateways;
            List<Switch> allSwitches = CupboardFactory.cupboard().withDatabase(this.getDb()).query(Switch.class).list();
            this.allSwitches = allSwitches;
            List<Room> allRooms = CupboardFactory.cupboard().withDatabase(this.getDb()).query(Room.class).list();
            this.allRooms = allRooms;
            List<Network> allNetworks = CupboardFactory.cupboard().withDatabase(this.getDb()).query(Network.class).list();
            this.allNetworks = allNetworks;
            List<Scene> allScenes = CupboardFactory.cupboard().withDatabase(this.getDb()).query(Scene.class).list();
            this.allScenes = allScenes;
            List<Action> allActions = CupboardFactory.cupboard().withDatabase(this.getDb()).query(Action.class).list();
            this.allActions = allActions;
            List<Scheduler> allSchedulers = CupboardFactory.cupboard().withDatabase(this.getDb()).query(Scheduler.class).list();
            this.allSchedulers = allSchedulers;
            List<SchedulerAction> allSchedulerActions = CupboardFactory.cupboard().withDatabase(this.getDb()).query(SchedulerAction.class).list();
            this.allSchedulerActions = allSchedulerActions;
            List<SchedulerEvent> allSchedulerEvents = CupboardFactory.cupboard().withDatabase(this.getDb()).query(SchedulerEvent.class).list();
            this.allSchedulerEvents = allSchedulerEvents;

            long st = System.nanoTime();


            // Fill Store db with data if necessary
            boolean hasDemoSite = false;
            for (Site site: this.allSites) {
                // OR-accumulates the flag, so one demo site anywhere in the list is enough to skip
                // seeding.
                hasDemoSite |= site.isDemoSite();
            }
            if (!hasDemoSite) {
                fillStoreWithTemplate();
            }
            // end fill Store db

            Site currentSite = SettingsManager.getInstance().getCurrentSite(context);

            // Without a saved site, the first loaded site in table order is used; an empty site
            // table leaves currentSite null.
            if (currentSite == null && this.allSites.size() > 0) {
                currentSite = this.allSites.get(0);
            }

            // Only an unset active site is filled in here, so a reload keeps the active site
            // already chosen.
            if (this.getActiveSite() == null && currentSite != null) {
                // A demo site is not activated while settings say demo sites are hidden.
                // setActiveSite(null, false) then changes nothing, because activeSite is already
                // null.
                if (currentSite.isDemoSite() && !SettingsManager.getInstance().isDemoSiteShown()) {
                    currentSite = null;
                }

                // Passes false so startup sends no onActiveSiteChanged; the other side effects of
                // setActiveSite still run.
                setActiveSite(currentSite, false);
            }


            // Fill scenes with data if necessary
            if (this.allScenes.size() == 0) {
                for (Scene scene : this.applicationDataServiceJsonHelper.getDefaultScenesKnxService().getDefaultScenes()) {
                    insertScene(scene);
                }
            }
            // end fill scenes


            // Update gateway isReachable
            List<Gateway> gateways = getAvailableGateways();
            for (Gateway gateway : gateways) {
                if (gateway.getReachable() > 1) {
                    gateway.setReachable(0);
                    updateGateway(gateway);
                }
            }
            // end Update gateway isReachable



            this.isLoaded = true;
        }
    }

    /**
     * loadData must run first: migrateDatabase walks the cached switch list and the loop below
     * walks allGateways, and both are null before then. The URL step runs on every call.
     */
    public void migrate() {
        this.migrateDatabase();
        // make sure we have proper URL for Gateway

        List<Gateway> gateways = this.allGateways;
        for (Gateway gateway : gateways) {
            if (gateway.getUrl() != null && !gateway.getUrl().contains("http://")) {
                gateway.setUrl("http://" + gateway.getUrl() + "/");
                ApplicationDataService.getInstance().updateGateway(gateway);
            }
        }
        // end make sure we have proper URL for Gateway
    }

    /**
     * Loads the demo site templates and inserts each site with its rooms, gateways, switches,
     * scenes and actions. Every parent is inserted before its children copy its id with getId(),
     * so each child row points at the stored parent. Unless isZeptrion() is true, each site then
     * also gets copies of the default scenes and their default actions.
     */
    public void fillStoreWithTemplate() {
        // region: fill Store db
        this.applicationDataServiceJsonHelper.getDemoSitesKnxService().loadData();

        List<Site> demoSites = this.applicationDataServiceJsonHelper.getDemoSitesKnxService().getDemoSitesKnx();
        for (Site site : demoSites) {


            this.insertSite(site);


            // Rooms are inserted before gateways because the switch loop below matches switches to
            // these rooms and reads their ids.
            if (site.getRooms() != null) {
                for (Room room : site.getRooms()) {
                    room.setSiteId(site.getId());

                    this.insertRoom(room);
                }
            }

            if (site.getGateways() != null) {
                for (Gateway gateway : site.getGateways()) {
                    gateway.setSiteId(site.getId());

                    this.insertGateway(gateway);

                    // Each switch takes its gateway's id, which insertGateway has just set.
                    if (gateway.getSwitches() != null) {
                        for (Switch consumer : gateway.getSwitches()) {
                            consumer.setGatewayId(gateway.getId());

                            // Compares the switch's room title with each room's getUriPath, both
                            // trimmed and lower-cased. For example, " Kitchen" matches "kitchen ".
                            // The first match wins, and a switch with no match keeps its room id.
                            String roomTitle = consumer.getRoomTitle().trim().toLowerCase();
                            Room currentRoom = null;
                            for (Room room : site.getRooms()) {
                                if (room.getUriPath().trim().toLowerCase().equals(roomTitle)) {
                                    currentRoom = room;
                                    break;
                                }
                            }
                            if (currentRoom != null) {
                                consumer.setRoomId(currentRoom.getId());
                            }


                            // Inserted after the room lookup so the stored row already carries the
                            // room id.
                            this.insertSwitch(consumer);
                        }
                    }
                }
            }

            if (site.getScenes() != null) {
                for (Scene scene : site.getScenes()) {
                    scene.setSiteId(site.getId());
                    this.insertScene(scene);


                    // Actions are inserted after their scene so setSceneId reads the id of the
                    // stored scene.
                    if (scene.getActions() != null) {
                        for (Action action : scene.getActions()) {
                            action.setSceneId(scene.getId());

                            this.insertAction(action);
                        }
                    }
                }
            }

            // Default scenes and their default actions are added only when isZeptrion() is false,
            // and after the template scenes.
            if (!CommonApplication.isZeptrion()) {
                fillDefaultScenesToSite(site);
                updateDefaultSceneActions(site);
            }


        }
        // endregion
    }

    /**
     * Creates new Scene objects that copy only the title, symbol and order of each default scene
     * and binds them to the site, so the default objects themselves are never stored by this
     * method. Existing titles are not checked, so each call adds a full set.
     */
    public void fillDefaultScenesToSite(Site site) {
        List<Scene> defaultScenes = getDefaultScenesKnxService().getDefaultScenes();
        for (Scene defaultScene : defaultScenes) {
            Scene scene = new Scene();
            scene.setTitle(defaultScene.getTitle());
            scene.setSymbol(defaultScene.getSymbol());
            scene.setOrder(defaultScene.getOrder());
            scene.setSiteId(site.getId());
            insertScene(scene);
        }
    }


    /**
     * Asks every scene of the site, including scenes that came from the template, to set its own
     * default actions for that site.
     */
    public void updateDefaultSceneActions(Site site) {
        List<Scene> scenes = getAvailableScenesForSite(site.getId());
        for (Scene scene : scenes) {
            scene.setDefaultActions(this.context, site);
        }
    }


    /**
     * Runs once per installation. The preference flag is checked first and written only after
     * every switch has been converted and saved, so an exception midway leaves the flag unset and
     * the conversion repeats on the next call. Under isZeptrion() the groups are set from switch
     * types; otherwise group values that equal the Categories.CategoryKnx strings are renamed to
     * fixed English names.
     */
    private void migrateDatabase() {
        // One time migration to version 11

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean didMigrationToDataService11 = prefs.getBoolean(DID_MIGRATION_TO_DATA_SERVICE_11, false);
        if (!didMigrationToDataService11) {
            if (CommonApplication.isZeptrion()) {
                for (Switch consumer : this.getAvailableSwitches()) {
                    // convert switch category to zeptrion categories
                    int consumerType = consumer.getType();
                    // Types 1 and 3 become Lights and type 5 becomes Blinds. Any other type keeps
                    // its group, but every switch is still saved.
                    switch (consumerType) {
                        case 1:
                        case 3:
                            consumer.setGroup("Lights");
                            break;
                        case 5:
                            consumer.setGroup("Blinds");
                            break;
                        default:
                            break;
                    }

                    // Update consumer
                    this.updateSwitch(consumer);

                }
            } else {
                for (Switch consumer : this.getAvailableSwitches()) {
                    // convert switch category to KNX categories
                    if (consumer.getGroup().equals(Categories.CategoryKnx.LIGHTS.getCategory())) {
                        consumer.setGroup("Lights");
                    }
                    if (consumer.getGroup().equals(Categories.CategoryKnx.BLINDS.getCategory())) {
                        consumer.setGroup("Blinds");
                    }
                    if (consumer.getGroup().equals(Categories.CategoryKnx.PLUGS.getCategory())) {
                        consumer.setGroup("Plugs");
                    }
                    if (consumer.getGroup().equals(Categories.CategoryKnx.CLIMATE.getCategory())) {
                        consumer.setGroup("Climate");
                    }
                    if (consumer.getGroup().equals(Categories.CategoryKnx.SECURITY.getCategory())) {
                        consumer.setGroup("Security");
                    }
                    if (consumer.getGroup().equals(Categories.CategoryKnx.OTHERS.getCategory())) {
                        consumer.setGroup("Others");
                    }

                    // Update consumer
                    this.updateSwitch(consumer);

                }
            }

            // Update migration flag
            prefs.edit().putBoolean(DID_MIGRATION_TO_DATA_SERVICE_11, true).apply();


        }
        // endoneTimeMigrationToVersion11
    }


    // region:// Utils
    public static long[] objectListToArray(final List<? extends DataObject> objects) {
        // Copies the ids in list order; for example, objects with ids 4, 9 and 2 give {4, 9, 2}.
        // An empty list gives an empty array.
        long array[];
        array = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            array[i] = objects.get(i).getId();
        }
        return array;
    }
    // endregion // utils





    public void dumpDatabase() {
        // Logs a count per table at debug level and each list's toString at verbose level, read
        // from the cache. Gateways are limited to visible ones and scenes to those with a site id
        // other than 0; the other lists are logged in full.
        List allSites = getAvailableSites();
        Log.d(CommonApplication.LOG_TAG, "Sites (" + allSites.size() + ")");
        Log.v(CommonApplication.LOG_TAG, allSites.toString());

        List allGateways = getAvailableGateways();
        Log.d(CommonApplication.LOG_TAG, "Gateways (" + allGateways.size() + ")");
        Log.v(CommonApplication.LOG_TAG, allGateways.toString());

        List allRooms = getAvailableRooms();
        Log.d(CommonApplication.LOG_TAG, "Rooms (" + allRooms.size() + ")");
        Log.v(CommonApplication.LOG_TAG, allRooms.toString());

        List allScenes = getAvailableScenes();
        Log.d(CommonApplication.LOG_TAG, "Scenes (" + allScenes.size() + ")");
        Log.v(CommonApplication.LOG_TAG, allScenes.toString());

        List allSwitches = getAvailableSwitches();
        Log.d(CommonApplication.LOG_TAG, "Switches (" + allSwitches.size() + ")");
        Log.v(CommonApplication.LOG_TAG, allSwitches.toString());

        List allActions = getAvailableActions();
        Log.d(CommonApplication.LOG_TAG, "Actions (" + allActions.size() + ")");
        Log.v(CommonApplication.LOG_TAG, allActions.toString());

        List allNetworks = getAvailableNetworks();
        Log.d(CommonApplication.LOG_TAG, "Networks (" + allNetworks.size() + ")");
        Log.v(CommonApplication.LOG_TAG, allNetworks.toString());

        List allSchedulers = getAvailableSchedulers();
        Log.d(CommonApplication.LOG_TAG, "Schedulers (" + allSchedulers.size() + ")");
        Log.v(CommonApplication.LOG_TAG, allSchedulers.toString());

        List allSchedulerActions = getAvailableSchedulerActions();
        Log.d(CommonApplication.LOG_TAG, "SchedulerActions (" + allSchedulerActions.size() + ")");
        Log.v(CommonApplication.LOG_TAG, allSchedulerActions.toString());

        List allSchedulerEvents = getAvailableSchedulerEvents();
        Log.d(CommonApplication.LOG_TAG, "Schedulers (" + allSchedulerEvents.size() + ")");
        Log.v(CommonApplication.LOG_TAG, allSchedulerEvents.toString());
    }














    // region Scene implementation
    // ---------------------------------------------------------------
    public Scene getSceneById(final long id) {
        // Linear scan of the cached scenes under the lock; gives null for an id that is not
        // cached.
        synchronized (this) {
            for (Scene scene : this.allScenes) {
                if (scene.getId() == id) {
                    return scene;
                }
            }

            return null;
        }
    }

    /**
     * Writes first, then appends to the cache. Inserting a scene that is already cached puts it in
     * the list twice. allScenes must be loaded.
     */
    public synchronized void insertScene(final Scene scene) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(scene);
        this.allScenes.add(scene);
    }

    /**
     * Only the database row is written and the result is always 1. The cache stays in step only
     * when the caller edited the cached object itself.
     */
    public synchronized int updateScene(final Scene scene) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(scene);

        return 1;
    }

    /** @noinspection WeakerAccess*/
    public int deleteScene(final Scene scene) {
        // Deletes the scene's actions first so no action is left pointing at a removed scene, then
        // the scene row. Returns 1 when Cupboard reports the row deleted, 0 otherwise, and removes
        // the scene from the cache in both cases.
        synchronized (this) {
            List<Action> actions = this.getActionsForScene(scene.getId());
            for (Action action : actions) {
                this.deleteAction(action);
            }


            final int retval = CupboardFactory.cupboard().withDatabase(this.getDb()).delete(scene) ? 1 : 0;
            this.allScenes.remove(scene);


            return retval;
        }
    }

    /**
     * Scenes of the site with no cached action, found through getActionCountPerScene; a null site
     * gives an empty list.
     */
    public List<Scene> getEmptyScenes(final Site site) {
        List<Scene> scenes = new ArrayList<>();
        if (site != null) {
            List<Scene> allScenes = getAvailableScenesForSite(site.getId());
            for (Scene scene : allScenes) {
                int count = getActionCountPerScene(scene.getId());
                if (count == 0) {
                    scenes.add(scene);
                }
            }
        }

        return scenes;
    }

    /**
     * getEmptyScenes builds a new list, so deleteScene removing from allScenes does not disturb
     * this loop.
     */
    public void deleteEmptyScenes(final Site site) {
        synchronized (this) {
            for (Scene scene : getEmptyScenes(site)) {
                // standard scenes are kept even when empty
                if (scene.getTitle().equals("STR_COMFORT") ||
                        scene.getTitle().equals("STR_STANDBY") ||
                        scene.getTitle().equals("STR_NIGHT") ||
                        scene.getTitle().equals("STR_PROTECTION")) {
                    continue;
                }


                deleteScene(scene);
            }
        }
    }

    /**
     * Recomputes the hidden flag for every scene of the site, visible or not.
     */
    public void updateSceneVisibility(final long siteId) {
        List<Scene> scenes = getAvailableScenesForSite(siteId);
        for (Scene scene : scenes) {
            updateSceneVisibility(scene);
        }
    }


    /**
     * A scene stays shown when at least one action has a switch whose gateway is null or has
     * getActive() equal to 1. Example: two actions on gateways with active 0 and 1 keep it shown;
     * if both are 0 it is hidden. Only the in-memory flag is set, and updateScene is not called.
     */
    public void updateSceneVisibility(final Scene scene) {
        boolean show = false;
        List<Action> actions = getActionsForScene(scene.getId());
        for (Action action : actions) {
            if (action.getActionObject() != null) {
                if (action.getActionObject().getGateway() != null && action.getActionObject().getGateway().getActive() != 1) {
                    continue;
                }
                show = true;
                break;
            }
        }
        scene.setHidden(!show);
    }


    // ---------------------------------------------------------------
    // endregion // Scene


    // region Site implementation
    // ---------------------------------------------------------------
    public Site getSiteById(final long id) {
        // Linear scan of the cached sites under the lock; null when no site has the id.
        synchronized (this) {
            for (final Site p : this.allSites) {
                if (p.getId() == id) {
                    return p;
                }
            }
        }

        return null;
    }

    /**
     * Writes the site, then caches it. fillStoreWithTemplate depends on site.getId() being
     * readable right after this call.
     */
    public synchronized void insertSite(final Site site) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(site);
        this.allSites.add(site);
    }

    /**
     * Only the database row is written; the result is always 1.
     */
    public synchronized int updateSite(final Site site) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(site);

        return 1;
    }

    /**
     * Cascades in a fixed order: rooms, then the gateways from getAvailableGateways(site) with
     * their switches, actions and networks, then scenes with their actions, then schedulers with
     * their events and actions, and finally the site row. The result reflects only the site row's
     * deletion; results from the cascade are dropped.
     */
    public int deleteSite(final Site site) {
        synchronized (this) {
            // Delete all rooms in the site
            List<Room> siteRooms = this.getAvailableRooms(site.getId());
            for (Room p : siteRooms) {
                this.deleteRoom(p);
            }

            // Delete all gateways in the site
            List<Gateway> allSiteGateways = this.getAvailableGateways(site);
            for (Gateway g: allSiteGateways) {
                this.deleteGateway(g);
            }

            // Delete all scenes in the site
            List<Scene> allSiteScenes = this.getAvailableScenesForSite(site.getId());
            for (Scene s: allSiteScenes) {
                this.deleteScene(s);
            }

            // Delete all schedulers in the site
            List<Scheduler> allSiteSchedulers = this.getAvailableSchedulers(site.getId());
            for (Scheduler s: allSiteSchedulers) {
                this.deleteScheduler(s);
            }

            // Site
            final int retval = CupboardFactory.cupboard().withDatabase(this.getDb()).delete(site) ? 1 : 0;
            this.allSites.remove(site);


            return retval;
        }
    }


    /**
     * Returns the first cached site whose ssid equals the name exactly, with case, or null. Unlike
     * getSiteByWifiName, it can return demo sites and uses getSsid rather than containsSsid. It
     * runs without taking the lock.
     */
    public Site siteForSsid(final String siteName) {
        for (Site siteIterator : this.allSites) {
            boolean siteFound = siteIterator.getSsid().equals(siteName);

            if (siteFound) {
                return siteIterator;
            }
        }

        return null;
    }

    // ---------------------------------------------------------------
    // endregion // Site


    // region Gateway implementation
    // ---------------------------------------------------------------
    public Gateway getGatewayById(final long id) {
        // Linear scan of the cached gateways under the lock; null for an unknown id.
        synchronized (this) {
            for (Gateway gateway : this.allGateways) {
                if (gateway.getId() == id) {
                    return gateway;
                }
            }

            return null;
        }
    }

    /**
     * Case-insensitive match, so a stored serial AB12 matches ab12. Gateways without a serial are
     * skipped; the argument itself must not be null.
     */
    public Gateway getGatewayBySerialNumber(final String serialNumber) {
        synchronized (this) {
            for (Gateway gateway : this.allGateways) {
                if (gateway.getSerialNumber() != null && gateway.getSerialNumber().toLowerCase().equals(serialNumber.toLowerCase())) {
                    return gateway;
                }
            }

            return null;
        }
    }


    /**
     * Exact, case-sensitive address match; gateways with a null address are skipped.
     */
    public Gateway getGatewayByAddress(final String address) {
        synchronized (this) {
            for (Gateway gateway : this.allGateways) {
                if (gateway.getAddress() != null && gateway.getAddress().equals(address)) {
                    return gateway;
                }
            }

            return null;
        }
    }


    /**
     * Writes, then appends to the cache; allGateways must be loaded.
     */
    public synchronized void insertGateway(final Gateway gateway) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(gateway);
        this.allGateways.add(gateway);
    }

    /**
     * Writes only when the gateway is in the cache by equals, so a gateway already removed by
     * deleteGateway is not written back. The result is 1 either way.
     */
    public synchronized int updateGateway(final Gateway gateway) {
        if (this.allGateways.contains(gateway)) {
            CupboardFactory.cupboard().withDatabase(this.getDb()).put(gateway);
        }

        return 1;
    }

    /**
     * Deletes the gateway's switches (each with its scene actions) and its networks before the
     * gateway row. Returns 1 when the gateway row was deleted, else 0.
     */
    public int deleteGateway(final Gateway gateway) {
        synchronized (this) {
            // Delete all consumers in the gateway
            List<Switch> allGatewayConsumers = this.getAvailableSwitches(gateway);
            for (Switch s: allGatewayConsumers) {
                this.deleteSwitch(s);
            }

            // Delete all networks in the gateway
            List<Network> allGatewayNetworks = this.getNetworksForGateway(gateway);
            for (Network n: allGatewayNetworks) {
                this.deleteNetwork(n);
            }

            // Gateway
            int retval = CupboardFactory.cupboard().withDatabase(this.getDb()).delete(gateway) ? 1 : 0;
            this.allGateways.remove(gateway);


            return retval;
        }
    }

    /**
     * Joins serial numbers, not titles, of the gateways found by id. Unknown ids add nothing, and
     * a separator is written only before an entry that follows another. Example: ids [4, 99, 7]
     * where 99 is unknown give "SN4, SN7".
     */
    public String gatewayTitlesFromIdArray(final List<Integer> gatewayIdArray) {
        StringBuilder result = new StringBuilder();
        String separator = "";

        for (int gatewayId : gatewayIdArray) {
            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
            if (gateway != null) {
                result.append(separator);
                result.append(gateway.getSerialNumber());
                separator = ", ";
            }
        }

        return (result.toString());
    }


    /**
     * Deletes every cached gateway that is flagged hidden, together with its switches, their
     * actions and its networks.
     */
    public void removeHiddenGateways() {
        // iterate over a copy, deleteGateway removes from allGateways
        List<Gateway> allGateways = new ArrayList<>(this.allGateways);
        for (Gateway gateway : allGateways) {
            if (gateway.isHidden()) {
                this.deleteGateway(gateway);
            }
        }
    }

    /**
     * Moves a gateway, with its switches and their scene actions, to the site with siteId. Rooms
     * and scenes of the source site are matched by exact title to those of the destination, and
     * missing ones are created there. Old and new ids are recorded in two maps. Empty rooms and
     * non-standard empty scenes are then removed from both sites, and the source site is deleted
     * when no visible gateway remains. The gateway must have a site.
     */
    public void moveGatewayToSite(Gateway gateway, long siteId) {
        long start = System.currentTimeMillis();
        Site sourceSite = gateway.getSite();
        Site destSite = getInstance().getSiteById(siteId);

        // add rooms in dest site
        Map<Long, Long> convertRoomIds = new HashMap<>();
        List<Room> sourceRooms = getInstance().getAvailableRooms(sourceSite.getId());
        for (Room sourceRoom : sourceRooms) {
            Room destRoom = null;
            for (Room d : allRooms) {
                if (d.getSiteId() != siteId) {
                    continue;
                }
                if (d.getTitle().equals(sourceRoom.getTitle())) {
                    destRoom = d;
                    break;
                }
            }
            if (destRoom == null) {
                destRoom = new Room();
                destRoom.setSiteId(siteId);
                destRoom.setAccessible(sourceRoom.getAccessible());
                destRoom.setAddress(sourceRoom.getAddress());
                destRoom.setOrder(sourceRoom.getOrder());
                destRoom.setSymbol(sourceRoom.getSymbol());
                destRoom.setTitle(sourceRoom.getTitle());
                insertRoom(destRoom);
            }
            convertRoomIds.put(sourceRoom.getId(), destRoom.getId());
        }
        // end add rooms in dest site

        // add scenes in dest site
        Map<Long, Long> convertSceneIds = new HashMap<>();
        List<Scene> sourceScenes = getInstance().getAvailableScenesForSite(sourceSite.getId());
        for (Scene sourceScene : sourceScenes) {
            Scene destScene = null;
            for (Scene d : allScenes) {
                if (d.getSiteId() != siteId) {
                    continue;
                }
                if (d.getTitle().equals(sourceScene.getTitle())) {
                    destScene = d;
                    break;
                }
            }
            if (destScene == null) {
                destScene = new Scene();
                destScene.setSiteId(siteId);
                destScene.setOrder(sourceScene.getOrder());
                destScene.setSymbol(sourceScene.getSymbol());
                destScene.setTitle(sourceScene.getTitle());
                destScene.setFavorite(sourceScene.isFavorite());
                insertScene(destScene);
            }
            convertSceneIds.put(sourceScene.getId(), destScene.getId());
        }
        // end add scenes in dest site

        // move devices in gateway
        List<Switch> allGatewaySwitches = getInstance().getAvailableSwitches(gateway);
        for (Switch d : allGatewaySwitches) {
            // Only switches with a positive room id that has a mapping are changed; the rest keep
            // their room id. The whole list is then written in one put.
            if (d.getRoomId() > 0) {
                if (convertRoomIds.containsKey(d.getRoomId())) {
                    d.setRoomId(convertRoomIds.get(d.getRoomId()));
                }
            }
        }
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(allGatewaySwitches);
        // end move devices in gateway

        // move scene actions
        List<Scene> allSourceScenes = getInstance().getAvailableScenesForSite(sourceSite.getId());
        for (Scene sourceScene : allSourceScenes) {
            List<Action> allScenActions = getInstance().getActionsForScene(sourceScene.getId());
            if (allScenActions.size() > 0) {
                for (Action action : allScenActions) {
                    // Only actions whose switch is on this gateway move to the mapped scene. Every
                    // action of each scene is written back, changed or not, and each action must
                    // have a switch.
                    if (action.getActionObject().getGatewayId() == gateway.getId()) {
                        action.setSceneId(convertSceneIds.get(sourceScene.getId()));
                    }
                }
                CupboardFactory.cupboard().withDatabase(this.getDb()).put(allScenActions);
            }
        }

        // end move scene actions

        // update gateway site id
        gateway.setSiteId(siteId);
        // Saved through updateGateway, which writes because the gateway is still in the cache.
        updateGateway(gateway);
        // end update gateway site id

        // cleanup source site
        deleteEmptyRooms(sourceSite);
        deleteEmptyScenes(sourceSite);
        deleteEmptyRooms(destSite);
        deleteEmptyScenes(destSite);
        // end cleanup source site

        // delete source site if it is not used anymore
        if (sourceSite != null) {
            // The source site, with its remaining rooms, scenes and schedulers, is deleted when it
            // has no visible gateway; hidden gateways do not count here.
            List<Gateway> allUsedGateways = getInstance().getAvailableGateways(sourceSite);
            if (allUsedGateways.size() == 0) {
                getInstance().deleteSite(sourceSite);
            }
        }
        // end delete source site if it is not used anymore
    }

    // ---------------------------------------------------------------
    // endregion // Gateway


    // region Network implementation
    // ---------------------------------------------------------------
    public Network getNetworkById(final long id) {
        // Linear scan of the cached networks under the lock; null for an unknown id.
        synchronized (this) {
            for (Network network : this.allNetworks) {
                if (network.getId() == id) {
                    return network;
                }
            }

            return null;
        }
    }

    /**
     * A new list of the networks whose gateway id equals the gateway's id, in cache order.
     */
    public List<Network> getNetworksForGateway(final Gateway gateway) {
        synchronized (this) {
            List<Network> retval = new ArrayList<>();

            for (Network n: this.allNetworks) {
                if (n.getGatewayId() == gateway.getId()) {
                    retval.add(n);
                }
            }

            return retval;
        }
    }

    /**
     * Networks follow the same pattern as the other entities. Insert writes and appends; update
     * only writes and returns 1; delete removes both the row and the cached entry and returns 1 or
     * 0.
     */
    public synchronized void insertNetwork(final Network network) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(network);
        this.allNetworks.add(network);
    }

    public synchronized int updateNetwork(final Network network) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(network);

        return 1;
    }

    public synchronized int deleteNetwork(final Network network) {
        int retval = CupboardFactory.cupboard().withDatabase(this.getDb()).delete(network) ? 1 : 0;
        this.allNetworks.remove(network);

        return retval;
    }
    // ---------------------------------------------------------------
    // endregion // Network


    // region Room implementation
    // ---------------------------------------------------------------
    public Room getRoomById(final long id) {
        // Linear scan of the cached rooms under the lock; null for an unknown id.
        synchronized (this) {
            for (Room room : this.allRooms) {
                if (room.getId() == id) {
                    return room;
                }
            }

            return null;
        }
    }

    public synchronized void insertRoom(final Room room) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(room);
        this.allRooms.add(room);
    }

    public synchronized int updateRoom(final Room room) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(room);

        return 1;
    }

    /**
     * Deletes only the room row; switches that point at the room keep their room id.
     */
    public synchronized int deleteRoom(final Room room) {
        int retval = CupboardFactory.cupboard().withDatabase(this.getDb()).delete(room) ? 1 : 0;
        this.allRooms.remove(room);

        return retval;
    }

    /**
     * Removes the site's rooms that no cached switch points to, counting switches on any gateway.
     * A null site removes nothing.
     */
    public void deleteEmptyRooms(final Site site) {
        synchronized (this) {
            for (Room room : this.getEmptyRooms(site)) {
                this.deleteRoom(room);
            }
        }
    }

    /**
     * A room is shown when at least one of its switches is on a gateway with getActive() equal to
     * 1; otherwise it is hidden. Every switch must have a gateway. Only the in-memory flag
     * changes, which is why the room menus call this right before filtering on it.
     */
    public void updateRoomVisibility(final long siteId) {
        List<Room> rooms = this.getAvailableRooms(siteId);
        for (Room room : rooms) {
            List<Switch> consumers = this.getSwitchesPerRoom(room);
            boolean show = false;

            for (Switch consumer : consumers) {
                if (consumer.getGateway().getActive() == 1) {
                    show = true;
                    break;
                }
            }

            room.setHidden(!show);
        }
    }

    // ---------------------------------------------------------------
    // endregion // Room


    // region Action implementation
    // ---------------------------------------------------------------
    public Action getActionById(final long id) {
        // Linear scan of the cached actions under the lock; null for an unknown id.
        synchronized (this) {
            for (Action action : this.allActions) {
                if (action.getId() == id) {
                    return action;
                }
            }

            return null;
        }
    }

    /**
     * Writes, then appends to the cache; allActions must be loaded.
     */
    public synchronized void insertAction(final Action action) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(action);
        this.allActions.add(action);
    }

    public synchronized int updateAction(final Action action) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(action);

        return 1;
    }

    public synchronized int deleteAction(final Action action) {
        int retval = CupboardFactory.cupboard().withDatabase(this.getDb()).delete(action) ? 1 : 0;
        this.allActions.remove(action);

        return retval;
    }

    /**
     * Returns a symbol name only when isZeptrion() is true. Commands 1 and 2 pick one pair of
     * symbols for switch types 5 and 6, and another pair for all other types. Any other command,
     * or isZeptrion() false, gives null. The action must have a switch.
     */
    public String getSymbolForAction(Action action) {
        if (CommonApplication.isZeptrion()) {

            int consumerType = action.getActionObject().getType();

            if (action.getCommand() == 1 && (consumerType == 5 || consumerType == 6)) {
                return "1616_Endlage_Oben";
            } else if (action.getCommand() == 2 && (consumerType == 5 || consumerType == 6)) {
                return "1617_Endlage_Unten";
            } else if (action.getCommand() == 1) {
                return "1492_Ein";
            } else if (action.getCommand() == 2) {
                return "1493_Aus";
            }
        }

        return null;
    }

    /**
     * Maps commands 16 to 19 to the labels S1 to S4; for example, 18 gives S3. Any other command
     * gives null.
     */
    public String getTitleForAction(Action action) {
        if (action.getCommand() == 16) {
            return "S1";
        } else if (action.getCommand() == 17) {
            return "S2";
        } else if (action.getCommand() == 18) {
            return "S3";
        } else if (action.getCommand() == 19) {
            return "S4";
        }

        return null;
    }

    // ---------------------------------------------------------------
    // endregion // Action


    // region Switch implementation
    // ---------------------------------------------------------------

    /** @noinspection WeakerAccess*/
    public Switch getSwitchById(final long id) {
        // Linear scan of the cached switches under the lock; null for an unknown id.
        synchronized (this) {
            for (Switch consumer : this.allSwitches) {
                if (consumer.getId() == id) {
                    return consumer;
                }
            }

            return null;
        }
    }

    /** @noinspection WeakerAccess*/
    public synchronized void insertSwitch(final Switch consumer) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(consumer);
        this.allSwitches.add(consumer);
    }

    /** @noinspection WeakerAccess*/
    public synchronized int updateSwitch(final Switch consumer) {
        // Only the database row is written; the result is always 1.
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(consumer);

        return 1;
    }

    /** @noinspection WeakerAccess*/
    public int deleteSwitch(final Switch consumer) {
        // Deletes the switch's scene actions first, then the switch. Scheduler actions that name
        // the switch stay until normalizeSchedulerData, which drops actions whose switch no longer
        // resolves.
        synchronized (this) {
            List<Action> actions = this.getActionsForSwitch(consumer.getId());
            for (Action action : actions) {
                this.deleteAction(action);
            }

            int retval = CupboardFactory.cupboard().withDatabase(this.getDb()).delete(consumer) ? 1 : 0;
            this.allSwitches.remove(consumer);


            return retval;
        }
    }

    /** @noinspection WeakerAccess*/
    public Switch getSwitchByGatewayAndAddress(final Gateway gateway, final String address) {
        // Scans the whole list without stopping, so when several switches on the gateway share the
        // address, the last one in cache order is returned; null if none matches. Every switch on
        // that gateway needs a non-null address.
        synchronized (this) {
            Switch retval = null;

            for (Switch consumer : this.allSwitches) {
                if (consumer.getGatewayId() == gateway.getId() && consumer.getAddress().equals(address)) {
                    retval = consumer;
                }
            }

            return retval;
        }
    }

    // ---------------------------------------------------------------
    // endregion // Switch
    // ---------------------------------------------------------------


    // region // Scheduler implementation
    // ---------------------------------------------------------------
    public Scheduler getSchedulerById(final long id) {
        // Linear scan of the cached schedulers under the lock; null for an unknown id.
        synchronized (this) {
            for (Scheduler scheduler : allSchedulers) {
                if (scheduler.getId() == id) {
                    return scheduler;
                }
            }

            return null;
        }
    }

    public synchronized void insertScheduler(final Scheduler scheduler) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(scheduler);
        this.allSchedulers.add(scheduler);
    }

    public synchronized int updateScheduler(final Scheduler scheduler) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(scheduler);

        return 1;
    }

    /**
     * Deletes whatever events and actions the scheduler object returns from getEvents and
     * getActions, then its row, and removes it from the cache. The result reflects only the
     * scheduler row.
     */
    public int deleteScheduler(final Scheduler scheduler) {
        synchronized (this) {
            List<SchedulerEvent> events = scheduler.getEvents();
            for (SchedulerEvent event : events) {
                this.deleteSchedulerEvent(event);
            }

            List<SchedulerAction> actions = scheduler.getActions();
            for (SchedulerAction action : actions) {
                this.deleteSchedulerAction(action);
            }

            int retval = CupboardFactory.cupboard().withDatabase(this.getDb()).delete(scheduler) ? 1 : 0;


            this.allSchedulers.remove(scheduler);


            return retval;
        }
    }


    /**
     * Matches site id first and then the key exactly, so only schedulers in that site need a
     * non-null key.
     */
    public Scheduler getSchedulerBySiteAndKey(final long siteId, final String uuid) {
        synchronized (this) {
            for (Scheduler scheduler : this.allSchedulers) {
                if (scheduler.getSiteId() == siteId && scheduler.getKey().equals(uuid)) {
                    return scheduler;
                }
            }

            return null;
        }
    }

    /**
     * Returns the cached list itself; changes made by callers change the cache.
     */
    public List<Scheduler> getAvailableSchedulers() {
        return this.allSchedulers;
    }

    /**
     * A new list of the schedulers whose site id matches, in cache order.
     */
    public List<Scheduler> getAvailableSchedulers(final long siteId) {
        List<Scheduler> retval = new ArrayList<>();

        for (final Scheduler scheduler : this.allSchedulers) {
            if (scheduler.getSiteId() == siteId) {
                retval.add(scheduler);
            }
        }

        return retval;
    }

    /**
     * Works in two passes. The first deletes scheduler actions that are inactive or whose switch
     * id no longer resolves. The second looks at each scheduler: one with no event whose command
     * is above 0 is deleted; otherwise its command-0 events are deleted; and a scheduler whose
     * getActions() is empty is deleted. Both passes iterate copies, because every delete removes
     * from the cached lists.
     */
    public void normalizeSchedulerData() {
        // Remove all unused actions
        List<SchedulerAction> actions = new ArrayList<>(ApplicationDataService.getInstance().getAvailableSchedulerActions());
        for (SchedulerAction action : actions) {
            // Example: an inactive action is removed even when its switch exists, and an active
            // action whose switch was deleted is removed as well.
            if (!action.isActive() || getSwitchById(action.getActionObjectId()) == null) {
                ApplicationDataService.getInstance().deleteSchedulerAction(action);
            }
        }
        // End Remove all unused actions


        // Remove all unused events
        List<Scheduler> schedulers = new ArrayList<>(this.allSchedulers);
        for (final Scheduler scheduler : schedulers) {
            List<SchedulerEvent> events = ApplicationDataService.getInstance().getUsedSchedulerEvents(scheduler);
            if (events.size() == 0) {
                ApplicationDataService.getInstance().deleteScheduler(scheduler);
            } else {
                List<SchedulerEvent> toDeleteEvents = ApplicationDataService.getInstance().getUnusedSchedulerEvents(scheduler);
                for (SchedulerEvent toDeleteEvent : toDeleteEvents) {
                    ApplicationDataService.getInstance().deleteSchedulerEvent(toDeleteEvent);
                }
            }
            // End delete all unused schedulerEvents

            // Delete schedulers without actions
            if (scheduler.getActions().size() == 0) {
                ApplicationDataService.getInstance().deleteScheduler(scheduler);
            }
        }
    }

    // ---------------------------------------------------------------
    // endregion // Scheduler
    // ---------------------------------------------------------------


    // region // SchedulerAction implementation
    // ---------------------------------------------------------------
    public SchedulerAction getSchedulerActionById(final long id) {
        // Linear scan of the cached scheduler actions under the lock; null for an unknown id.
        synchronized (this) {
            for (SchedulerAction schedulerAction : this.allSchedulerActions) {
                if (schedulerAction.getId() == id) {
                    return schedulerAction;
                }
            }

            return null;
        }
    }

    public synchronized void insertSchedulerAction(final SchedulerAction schedulerAction) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(schedulerAction);
        this.allSchedulerActions.add(schedulerAction);
    }

    public synchronized int updateSchedulerAction(final SchedulerAction schedulerAction) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(schedulerAction);

        return 1;
    }

    public synchronized int deleteSchedulerAction(final SchedulerAction schedulerAction) {
        int retval = CupboardFactory.cupboard().withDatabase(this.getDb()).delete(schedulerAction) ? 1 : 0;

        this.allSchedulerActions.remove(schedulerAction);


        return retval;
    }

    /**
     * First scheduler action for the given scheduler and switch pair in cache order, or null.
     */
    public SchedulerAction schedulerActionForSchedulerAndActionObject(final long schedulerId, final long actionObjectId) {
        synchronized (this) {
            for (SchedulerAction action : this.allSchedulerActions) {
                if (action.getSchedulerId() == schedulerId && action.getActionObjectId() == actionObjectId) {
                    return action;
                }
            }

            return null;
        }
    }

    /**
     * The cached list itself; normalizeSchedulerData copies it before deleting from it.
     */
    public List<SchedulerAction> getAvailableSchedulerActions() {
        return this.allSchedulerActions;
    }

    /**
     * A null actionObject returns every action of the scheduler; otherwise only the actions for
     * that switch are returned.
     */
    public List<SchedulerAction> getAvailableSchedulerActions(final Scheduler scheduler, final @Nullable Switch actionObject) {

        final List<SchedulerAction> actions = new ArrayList<>();
        for (final SchedulerAction schedulerAction : this.allSchedulerActions) {
            if (schedulerAction.getSchedulerId() == scheduler.getId()) {
                if (actionObject == null || schedulerAction.getActionObjectId() == actionObject.getId()) {
                    actions.add(schedulerAction);
                }
            }
        }

        return actions;
    }

    // ---------------------------------------------------------------
    // // endregion // SchedulerAction
    // ---------------------------------------------------------------


    // region // SchedulerEvent implementation
    // ---------------------------------------------------------------
    public SchedulerEvent getSchedulerEventById(final long id) {
        // Linear scan of the cached scheduler events under the lock; null for an unknown id.
        synchronized (this) {
            for (SchedulerEvent schedulerEvent : this.allSchedulerEvents) {
                if (schedulerEvent.getId() == id) {
                    return schedulerEvent;
                }
            }

            return null;
        }
    }

    public synchronized void insertSchedulerEvent(final SchedulerEvent schedulerEvent) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(schedulerEvent);
        this.allSchedulerEvents.add(schedulerEvent);
    }

    public synchronized int updateSchedulerEvent(final SchedulerEvent schedulerEvent) {
        CupboardFactory.cupboard().withDatabase(this.getDb()).put(schedulerEvent);

        return 1;
    }

    public synchronized int deleteSchedulerEvent(final SchedulerEvent schedulerEvent) {
        int retval = CupboardFactory.cupboard().withDatabase(this.getDb()).delete(schedulerEvent) ? 1 : 0;
        this.allSchedulerEvents.remove(schedulerEvent);

        return retval;
    }

    /**
     * Returns the cached list itself.
     */
    public List<SchedulerEvent> getAvailableSchedulerEvents() {
        return this.allSchedulerEvents;
    }

    /**
     * Every event of the scheduler, whatever its command.
     */
    public List<SchedulerEvent> getSchedulerEvents(final Scheduler scheduler) {
        final List<SchedulerEvent> events = new ArrayList<>();

        for (final SchedulerEvent event : this.allSchedulerEvents) {
            if (event.getSchedulerId() == scheduler.getId()) {
                events.add(event);
            }
        }

        return events;
    }

    /**
     * An event counts as used when its command is above 0. getUnusedSchedulerEvents takes exactly
     * the command-0 events, so negative commands fall into neither list.
     */
    public List<SchedulerEvent> getUsedSchedulerEvents(final Scheduler scheduler) {
        final List<SchedulerEvent> events = new ArrayList<>();

        for (SchedulerEvent event : this.allSchedulerEvents) {
            if (event.getSchedulerId() == scheduler.getId() && event.getCommand() > 0) {
                events.add(event);
            }
        }

        return events;
    }

    public List<SchedulerEvent> getUnusedSchedulerEvents(final Scheduler scheduler) {
        final List<SchedulerEvent> events = new ArrayList<>();

        for (SchedulerEvent event : this.allSchedulerEvents) {
            if (event.getSchedulerId() == scheduler.getId() && event.getCommand() == 0) {
                events.add(event);
            }
        }

        return events;
    }


    /**
     * For each active scheduler action of the scheduler, appends the title of its switch, resolved
     * as a string resource name, with comma separators.
     */
    public String stringWithActionObjectsForScheduler(final Scheduler scheduler) {
        StringBuilder result = new StringBuilder();
        String separator = "";

        for (SchedulerAction sa : this.allSchedulerActions) {
            if (sa.getSchedulerId() == scheduler.getId() && sa.isActive()) {
                result.append(separator);

                Switch co = getInstance().getSwitchById(sa.getActionObjectId());
                if (co != null) {
                    result.append(StringUtils.getStringResourceByName(co.getTitle(), this.context));
                    separator = ", ";
                }
            }

        }

        return (result.toString());
    }


    /**
     * Returns the smallest job number from 1 upward that no event in the site's schedulers uses
     * with a command above 0. The array holds size + 2 slots, so n events can take at most n of
     * the slots 1 to n + 1, and a free slot always exists there. Example: three events, two of
     * them in the site using jobs 1 and 2, give an array of length 5 and the result 3. Each
     * event's scheduler must exist.
     */
    public int generateJobIdForSchedulerEventInSite(long siteId) {
        synchronized (this) {
            boolean[] usedJobs = new boolean[this.allSchedulerEvents.size() + 2];

            // Mark all used events as true
            for (int i = 0; i < this.allSchedulerEvents.size(); ++i) {
                SchedulerEvent schedulerEvent = this.allSchedulerEvents.get(i);
                Scheduler scheduler = this.getSchedulerById(schedulerEvent.getSchedulerId());
                if (scheduler.getSiteId() == siteId) {
                    int eventNumber = schedulerEvent.getJob();
                    int command = schedulerEvent.getCommand();
                    // Only events with a command above 0 reserve their job, and jobs at or beyond
                    // the array length are not marked. Slot 0 is never returned because the search
                    // below starts at 1.
                    if (eventNumber < usedJobs.length && command > 0) {
                        usedJobs[eventNumber] = true;
                    }
                }
            }

            // Find first free eventNumber
            for (int i = 1; i < usedJobs.length; ++i) {
                if (!usedJobs[i]) {
                    return i;
                }
            }

            return 0;
        }
    }


    /**
     * The full command list. In the mapping methods below, a command number is its index here plus
     * one: off is 1, down is 4 and S1 is 5.
     */
    public String[] schedulerCommands() {
        return new String[]{
                this.context.getString(R.string.str_off),
                this.context.getString(R.string.str_on),
                this.context.getString(R.string.str_up),
                this.context.getString(R.string.str_down),
                "S1",
                "S2",
                "S3",
                "S4",
        };
    }

    /**
     * Per-group subsets of schedulerCommands, keeping the same relative order. A null or unknown
     * group gets the full list.
     */
    public String[] schedulerCommandsForGroup(final String group) {
        if (group != null && group.equals("DimLights")) {
            return new String[]{
                    this.context.getString(R.string.str_off),
                    this.context.getString(R.string.str_on),
                    "S1",
                    "S2",
                    "S3",
                    "S4",
            };
        } else if (group != null && group.equals("Lights")) {
            return new String[]{
                    this.context.getString(R.string.str_off),
                    this.context.getString(R.string.str_on),
            };
        } else if (group != null && (group.equals("Blinds") || group.equals("Shutters"))) {
            return new String[]{
                    this.context.getString(R.string.str_up),
                    this.context.getString(R.string.str_down),
                    "S1",
                    "S2",
                    "S3",
                    "S4",
            };
        } else {
            return getInstance().schedulerCommands();
        }
    }

    /**
     * Converts a command number into a position in the list from schedulerCommandsForGroup. Lights
     * and unknown groups subtract 1. Blinds and Shutters subtract 3, so up (3) maps to 0 and S1
     * (5) to 2. DimLights subtracts 1 for off and on and 3 above that, so S1 (5) also maps to 2.
     */
    public int schedulerIndexForCommandInGroup(final String group, final int number) {
        if (group != null && group.equals("Lights")) {
            return number - 1;
        } else if (group != null && group.equals("DimLights")) {
            return (number > 2) ? number - 3 : number - 1;
        } else if (group != null && (group.equals("Blinds") || group.equals("Shutters"))) {
            return number - 3;
        } else {
            return number - 1;
        }
    }

    /**
     * Inverse of schedulerIndexForCommandInGroup for valid positions. For example, DimLights
     * position 2 gives 5 and position 1 gives 2; Blinds position 1 gives 4.
     */
    public int schedulerCommandForIndexInGroup(final String group, final int index) {
        if (group != null && group.equals("Lights")) {
            return index + 1;
        } else if (group != null && group.equals("DimLights")) {
            return (index > 1) ? index + 3 : index + 1;
        } else if (group != null && (group.equals("Blinds") || group.equals("Shutters"))) {
            return index + 3;
        } else {
            return index + 1;
        }
    }


    /**
     * Counts the groups of the switches behind the scheduler's actions, counting type 3 switches
     * as DimLights under isZeptrion(), then picks a group. Blinds wins only when it is above both
     * Shutters and all lights combined; Shutters then needs more than all lights combined;
     * otherwise Lights comes before DimLights. Example: 2 Blinds and 2 Lights give Lights, because
     * the tie fails the strict test. With no counted switch the group is unchanged, and the
     * scheduler is saved either way.
     */
    public void updateSchedulerGroup(final Scheduler scheduler) {
        Map<String, Integer> groupCount = new HashMap<>();
        List<SchedulerAction> actions = scheduler.getActions();
        for (SchedulerAction a : actions) {
            Switch co = getInstance().getSwitchById(a.getActionObjectId());

            if (co != null) {
                int inc = 1;
                String group = co.getGroup();

                // Under isZeptrion(), type 3 overrides the stored group, so such a switch counts
                // only toward DimLights.
                if (CommonApplication.isZeptrion() && co.getType() == 3) {
                    group = "DimLights";
                }

                if (group != null) {
                    if (groupCount.containsKey(group)) {
                        inc += groupCount.get(group);
                    }

                    groupCount.put(group, inc);
                }
            }
        }

        int blinds = groupCount.containsKey("Blinds") ? groupCount.get("Blinds") : 0;
        int shutters = groupCount.containsKey("Shutters") ? groupCount.get("Shutters") : 0;
        int lights = groupCount.containsKey("Lights") ? groupCount.get("Lights") : 0;
        int lightsDim = groupCount.containsKey("DimLights") ? groupCount.get("DimLights") : 0;

        if (blinds > shutters && blinds > lights + lightsDim) {
            scheduler.setGroup("Blinds");
        } else if (shutters > lights + lightsDim) {
            scheduler.setGroup("Shutters");
        } else if (lights > 0) {
            scheduler.setGroup("Lights");
        } else if (lightsDim > 0) {
            scheduler.setGroup("DimLights");
        }

        getInstance().updateScheduler(scheduler);
    }

    // ---------------------------------------------------------------
    // // endregion // SchedulerEvent
    // ---------------------------------------------------------------


    // region Query implementation
    // ---------------------------------------------------------------

    public List<Site> getAllSites() {
        // Both getAllSites and getAvailableSites return the cached list itself, so sorting or
        // editing the result changes the cache.
        return allSites;
    }

    public List<Site> getAvailableSites() {
        return this.allSites;
    }

    /**
     * A new list of the non-demo sites in cache order; callers can sort it without reordering the
     * cache.
     */
    public List<Site> getRealSites() {
        List<Site> sites = new ArrayList<>();

        for (Site site : this.allSites) {
            if (!site.isDemoSite()) {
                sites.add(site);
            }
        }

        return sites;
    }

    /**
     * A new list of the demo sites in cache order.
     */
    public List<Site> getDemoSites() {
        List<Site> sites = new ArrayList<>();

        for (Site site : this.allSites) {
            if (site.isDemoSite()) {
                sites.add(site);
            }
        }

        return sites;
    }

    /**
     * Sites with no visible gateway; hidden gateways do not count.
     */
    public List<Site> getEmptySites() {
        List<Site> sites = new ArrayList<>();

        List<Site> allSites = getAvailableSites();
        for (Site s : allSites) {
            List<Gateway> gateways = getInstance().getAvailableGateways(s);
            if (gateways.size() == 0) {
                sites.add(s);
            }
        }

        return sites;
    }

    /** @noinspection unused*/
    public Site getSiteByWifiName(final String ssid, final Context context) {
        // First non-demo site whose containsSsid accepts the name, or null.
        List<Site> allSites = getAvailableSites();
        for (Site site : allSites) {
            if (site.containsSsid(ssid)) {
                if (!site.isDemoSite()) {
                    return site;
                }
            }
        }

        return null;
    }

    /**
     * Includes hidden gateways, unlike getAvailableGateways(site); the site must not be null.
     */
    public List<Gateway> getAllGateways(Site site) {
        List<Gateway> retVal = new ArrayList<>();
        for (Gateway g : this.allGateways) {
            if (g.getSiteId() == site.getId()) {
                retVal.add(g);
            }
        }
        return retVal;
    }

    /**
     * Gateways of the site that are not hidden, in cache order; the site must not be null.
     */
    public List<Gateway> getAvailableGateways(Site site) {
        List<Gateway> retval = new ArrayList<>();

        for (Gateway g : this.allGateways) {
            if (g.getSiteId() == site.getId() && g.isHidden() == false) {
                retval.add(g);
            }
        }

        return retval;
    }

    /**
     * Visible gateways of the site with getActive() equal to 1. A null site gives an empty list
     * instead of an exception.
     */
    public List<Gateway> getActiveGateways(Site site) {
        List<Gateway> retval = new ArrayList<>();

        for (Gateway g : this.allGateways) {
            if (site != null && g.getSiteId() == site.getId() && g.getActive() == 1 && g.isHidden() == false) {
                retval.add(g);
            }
        }

        return retval;
    }

    /**
     * Visible gateways of every site, including gateways not assigned to any site.
     */
    public List<Gateway> getAvailableGateways() {
        List<Gateway> retval = new ArrayList<>();

        for (Gateway g : this.allGateways) {
            if (g.isHidden() == false) {
                retval.add(g);
            }
        }

        return retval;
    }


    /**
     * Returns the cached list itself.
     */
    public List<Network> getAvailableNetworks() {
        return this.allNetworks;
    }


    /**
     * Every cached scene, including those with site id 0; this is the cached list itself.
     */
    public List<Scene> getAllScenes() {
        return this.allScenes;
    }


    /**
     * A new list of the scenes bound to a site; scenes whose site id is 0 are left out.
     */
    public List<Scene> getAvailableScenes() {
        List<Scene> retval = new ArrayList<>();

        for (Scene s : this.allScenes) {
            if (s.getSiteId() != 0) {
                retval.add(s);
            }
        }

        return retval;
    }

    /**
     * All scenes of the site, hidden ones included, in cache order.
     */
    public List<Scene> getAvailableScenesForSite(final long siteId) {
        List<Scene> scenes = new ArrayList<>();
        for (Scene scene : this.allScenes) {
            if (scene.getSiteId() == siteId) {
                scenes.add(scene);
            }
        }
        return scenes;
    }

    /**
     * Depends on the hidden flags from the last updateSceneVisibility run.
     */
    public List<Scene> getVisibleScenesForSite(final long siteId) {
        List<Scene> scenes = new ArrayList<>();
        for (Scene scene : this.allScenes) {
            if (scene.getSiteId() == siteId && !scene.isHidden()) {
                scenes.add(scene);
            }
        }

        return scenes;
    }


    /**
     * Scenes of the site that are favorite and not hidden.
     */
    public List<Scene> getVisibleFavoriteScenesForSite(final long siteId) {
        List<Scene> scenes = new ArrayList<>();
        for (Scene scene : this.allScenes) {
            if (scene.getSiteId() == siteId && scene.isFavorite() && !scene.isHidden()) {
                scenes.add(scene);
            }
        }

        return scenes;
    }


    public List<Room> getAvailableRooms() {
        return this.allRooms;
    }

    /**
     * Rooms of the site in cache order, hidden and inaccessible ones included.
     */
    public List<Room> getAvailableRooms(final long siteId) {
        List<Room> retval = new ArrayList<>();

        for (Room r : this.allRooms) {
            if (r.getSiteId() == siteId) {
                retval.add(r);
            }
        }

        return retval;
    }

    /**
     * A null site is treated as site id 0. Keeps rooms whose accessible value is nonzero and that
     * are not hidden, so the result depends on the last updateRoomVisibility run.
     */
    public List<Room> getAccessibleRooms(final Site site) {
        long siteId = (site == null)?0:site.getId();

        List<Room> retval = new ArrayList<>();
        for (Room r : this.allRooms) {
            if (r.getSiteId() == siteId && r.getAccessible() != 0 && r.isHidden() == false) {
                retval.add(r);
            }
        }

        return retval;
    }

    /**
     * Rooms of the site with no switch pointing at them; a null site gives an empty list.
     */
    public List<Room> getEmptyRooms(final Site site) {
        List<Room> rooms = new ArrayList<>();
        if (site != null) {
            List<Room> allRooms = getAvailableRooms(site.getId());
            for (Room room : allRooms) {
                int count = getSwitchCountPerRoom(room.getId());
                if (count == 0) {
                    rooms.add(room);
                }
            }
        }

        return rooms;
    }

    /** @noinspection unused*/
    public Room getRoomWithTitle(final String title, final Site site) {
        // Exact title match within the site; the site must not be null.
        for (final Room room : this.allRooms) {
            if (room.getSiteId() == site.getId() && room.getTitle().equals(title)) {
                return room;
            }
        }

        return null;
    }

    /**
     * Highest room order in the site, or -1 for a null site or a site without rooms. Example:
     * orders 0, 3 and 1 give 3.
     */
    public int getMaxOrderForRooms(final Site site) {
        int order = -1;
        if (site != null) {
            List<Room> allRooms = this.getAvailableRooms(site.getId());
            for (Room room : allRooms) {
                order = Math.max(order, room.getOrder());
            }
        }

        return order;
    }


    /**
     * Returns the cached list itself; the lock covers only reading the field.
     */
    public synchronized List<Switch> getAvailableSwitches() {
        return this.allSwitches;
    }

    /**
     * Switches on the site's active, visible gateways whose room is missing or has accessible
     * above 0. The result is grouped by gateway in gateway cache order, then in switch cache
     * order. It is a new list, so callers sort it without reordering the cache.
     */
    public List<Switch> getAvailableSwitches(final Site site) {
        synchronized (this) {
            List<Switch> consumers = new ArrayList<>();
            List<Gateway> allSiteGateways = this.getActiveGateways(site);

            for (Gateway gateway : allSiteGateways) {
                for (Switch p : this.allSwitches) {
                    if (p.getGatewayId() == gateway.getId()) {
                        if (p.getRoom() == null || p.getRoom().getAccessible() > 0) {
                            consumers.add(p);
                        }
                    }
                }
            }

            return consumers;
        }
    }


    /**
     * Every switch of the gateway, whatever its room or the gateway's state.
     */
    public List<Switch> getAvailableSwitches(final Gateway gateway) {
        synchronized (this) {
            List<Switch> consumers = new ArrayList<>();

            for (Switch p : this.allSwitches) {
                if (p.getGatewayId() == gateway.getId()) {
                    consumers.add(p);
                }
            }

            return consumers;
        }
    }

    /**
     * Switches whose room id equals the room's id, across all gateways.
     */
    public List<Switch> getSwitchesPerRoom(final Room room) {
        synchronized (this) {
            List<Switch> retval = new ArrayList<>();

            for (Switch c : this.allSwitches) {
                if (c.getRoomId() == room.getId()) {
                    retval.add(c);
                }
            }

            return retval;
        }
    }

    /**
     * Counts across all gateways and sites; a count of 0 is what marks a room as empty for
     * getEmptyRooms.
     */
    public int getSwitchCountPerRoom(final long roomId) {
        synchronized (this) {
            int count = 0;

            for (Switch c : this.allSwitches) {
                if (c.getRoomId() == roomId) {
                    ++count;
                }
            }

            return count;
        }

    }

    public List<Action> getAvailableActions() {
        return this.allActions;
    }

    /**
     * A new list of the scene's actions in cache order, so deleteScene can delete actions while
     * iterating it.
     */
    public List<Action> getActionsForScene(final long sceneId) {
        List<Action> actions = new ArrayList<>();
        for (final Action a: this.allActions) {
            if (a.getSceneId() == sceneId) {
                actions.add(a);
            }
        }
        return actions;
    }

    /**
     * Counts without building a list; a count of 0 is what marks a scene as empty for
     * getEmptyScenes.
     */
    public int getActionCountPerScene(final long sceneId) {
        int count = 0;
        for (final Action a: this.allActions) {
            if (a.getSceneId() == sceneId) {
                ++count;
            }
        }
        return count;
    }


    /**
     * Actions that target the switch, across all scenes.
     */
    public List<Action> getActionsForSwitch(final long consumerId) {
        List<Action> retval = new ArrayList<>();

        for (Action s: this.allActions) {
            if (s.getActionObjectId() == consumerId) {
                retval.add(s);
            }
        }

        return retval;
    }

    // ---------------------------------------------------------------
    // endregion // Query


    // region ApplicationDataServiceJsonHelper services
    // ---------------------------------------------------------------
    public CategoriesService getCategoriesKnxService() {
        // These getters pass through to the helper's services, which the constructor loaded.
        return this.applicationDataServiceJsonHelper.getCategoriesKnxService();
    }

    /** @noinspection WeakerAccess*/
    public DefaultScenesService getDefaultScenesKnxService() {
        return this.applicationDataServiceJsonHelper.getDefaultScenesKnxService();
    }

    /** @noinspection WeakerAccess*/
    public DemoSitesService getDemoSitesKnxService() {
        return this.applicationDataServiceJsonHelper.getDemoSitesKnxService();
    }

    public FunctionsMenuService getFunctionsMenuKnxService() {
        return this.applicationDataServiceJsonHelper.getFunctionsMenuKnxService();
    }

    public MainMenuService getMainMenuService() {
        return this.applicationDataServiceJsonHelper.getMainMenuService();
    }

    public SettingsMenuService getSettingsMenuKnxService() {
        return this.applicationDataServiceJsonHelper.getSettingsMenuKnxService();
    }

    public SymbolsService getSymbolsService() {
        return this.applicationDataServiceJsonHelper.getSymbolsService();
    }

    public ViewControlIdentifiersService getViewControlIdentifiersService() {
        return this.applicationDataServiceJsonHelper.getViewControlIdentifiersService();
    }

    // ---------------------------------------------------------------
    // endregion // ApplicationDataServiceJsonHelper


    // region SwitchTypes services
    public SwitchTypes getSwitchTypesKnx() {
        return this.switchTypesKnx;
    }
    // ---------------------------------------------------------------
    // endregion // SwitchTypes services


    // region Menu generation services
    // ---------------------------------------------------------------

    public List<CommonMenuItem> getSitesForSiteConfigurationMenu() {
        // Menu of real sites, sorted by Site's natural order, each with the same fixed symbol;
        // demo sites are left out.
        List<CommonMenuItem> items = new ArrayList<>();
        List<Site> sites = this.getRealSites();

        Collections.sort(sites);
        for (Site site : sites) {
            CommonMenuItem item = new CommonMenuItem();

            item.setItemId(site.getId());
            item.setTitle(site.getTitle());
            item.setEntity(Entity.SITE.getValue());
            item.setOrder(site.getOrder());
            item.setSymbol("1488_Abwesend");

            items.add(item);
        }

        return items;
    }

    /**
     * Marks the gateway's current site as selected, and the active site gets a different symbol
     * from the others. Both the gateway id and the active site must exist, because both are
     * dereferenced.
     */
    public List<CommonMenuItem> getSitesForGatewayMenu(final long gatewayId) {

        Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
        long gatewaySiteId = gateway.getSiteId();


        List<CommonMenuItem> items = new ArrayList<>();
        List<Site> sites = this.getRealSites();

        Collections.sort(sites);
        for (Site site : sites) {
            CommonMenuItem item = new CommonMenuItem();


            item.setItemId(site.getId());
            item.setSelected(site.getId() == gatewaySiteId);
            item.setTitle(site.getTitle());
            item.setEntity(Entity.SITE.getValue());
            item.setOrder(site.getOrder());
            item.setSymbol(site.getId() == ApplicationDataService.getInstance().getActiveSite().getId() ? "1487_Anwesend" : "1488_Abwesend");

            items.add(item);
        }

        return items;
    }




    /**
     * Refreshes the hidden flags for the active site first, because getAccessibleRooms filters on
     * them. Rooms with an empty title are left out of the menu.
     */
    public List<CommonMenuItem> getRoomsForMenu() {
        updateRoomVisibility(this.getActiveSiteId());

        List<CommonMenuItem> items = new ArrayList<>();
        List<Room> rooms = this.getAccessibleRooms(this.getActiveSite());

        Collections.sort(rooms);
        for (Room room : rooms) {
            CommonMenuItem item = new CommonMenuItem();


            item.setItemId(room.getId());

            if (room.getTitle().length() > 0) {
                item.setTitle(room.getTitle());
                item.setEntity(Entity.ROOM.getValue());
                item.setOrder(room.getOrder());
                item.setSymbol(room.getSymbol());

                items.add(item);
            }
        }

        return items;
    }

    // TODO: Two very similar methods. Check this later
    public List<CommonMenuItem> getRoomsForConfigurationForMenu(long switchId) {
        // Unlike getRoomsForMenu, rooms with an empty title are kept and labeled from the
        // STR_NO_ROOM resource, and the room that holds the switch is marked selected. The switch
        // id must exist.
        updateRoomVisibility(this.getActiveSiteId());

        Switch s = ApplicationDataService.getInstance().getSwitchById(switchId);
        long switchRoomId = s.getRoomId();


        List<CommonMenuItem> items = new ArrayList<>();
        List<Room> rooms = this.getAccessibleRooms(this.getActiveSite());


        Collections.sort(rooms);
        for (Room room : rooms) {
            CommonMenuItem item = new CommonMenuItem();


            item.setItemId(room.getId());
            item.setSelected(room.getId() == switchRoomId);

            if (room.getTitle().length() > 0) {
                item.setTitle(room.getTitle());
            } else {
                item.setTitle(StringUtils.getStringResourceByName("STR_NO_ROOM", context));
            }
            item.setEntity(Entity.ROOM.getValue());
            item.setOrder(room.getOrder());
            item.setSymbol(room.getSymbol());

            items.add(item);
        }

        return items;
    }

    /**
     * Switches of the active site in the room, sorted by Switch's natural order; type -1 switches
     * are left out.
     */
    public List<CommonMenuItem> getSwitchesForRoomMenu(long roomId) {
        List<CommonMenuItem> items = new ArrayList<>();
        List<Switch> availableSwitches = this.getAvailableSwitches(this.getActiveSite());

        // sort it
        Collections.sort(availableSwitches);
        for (Switch s : availableSwitches) {
            if (s.getRoomId() == roomId && s.getType() != -1) {
                items.add(this.getPopulatedFunctionItem(s));
            }
        }

        return items;
    }


    /**
     * Type -1 switches are included only when showHidden is true; a null site gives an empty list.
     */
    public List<CommonMenuItem> getAllSwitchesForMenu(final Site site, boolean showHidden) {
        List<CommonMenuItem> items = new ArrayList<>();

        if (site != null) {
            List<Switch> availableSwitches = this.getAvailableSwitches(site);

            // sort it
            Collections.sort(availableSwitches);
            for (Switch s : availableSwitches) {
                if (s.getType() == -1 && !showHidden) {
                    continue;
                }
                items.add(this.getPopulatedFunctionItem(s));
            }
        }

        return items;
    }

    /**
     * Lists every switch of the gateway regardless of the gateway's active state or room access,
     * unlike the site-based menus. The gateway id must exist.
     */
    public List<CommonMenuItem> getAllSwitchesPerGatewayForMenu(final long gatewayId, boolean showHidden) {
        Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);

        List<CommonMenuItem> items = new ArrayList<>();
        List<Switch> availableSwitches = this.getAvailableSwitches(gateway);

        // sort it
        Collections.sort(availableSwitches);
        for (Switch s : availableSwitches) {
            if (s.getType() == -1 && !showHidden) {
                continue;
            }
            items.add(this.getPopulatedFunctionItem(s));
        }

        return items;
    }



    /**
     * Keeps the children of the first top-level functions menu entry whose value equals the group
     * of at least one switch of the site with a type other than -1, in menu order. Example: if
     * every switch is in group Lights, only the entry with value Lights is kept. The menu must
     * have at least one top-level item.
     */
    public List<CommonMenuItem> getFunctionsForSite(final Site site) {
        long start = System.nanoTime();

        List<Switch> availableSwitches = this.getAvailableSwitches(site);

        List<CommonMenuItem> retval = new ArrayList<>();
        List<FunctionsMenuItem> allMenuItems = this.getFunctionsMenuKnxService().getItems().get(0).getItems();

        for (FunctionsMenuItem f : allMenuItems) {
            boolean add = false;

            for (Switch s : availableSwitches) {
                if (s.getType() != -1 && s.getGroup() != null && s.getGroup().equals(f.getValue())) {
                    add = true;
                    break;
                }
            }

            if (add) {
                retval.add(f);
            }
        }

        return retval;
    }

    /**
     * One item per visible gateway of the site, sorted. The subtitle reads active or inactive,
     * plus the username when there is one. An item is enabled only when reachable is above 0.
     */
    public List<CommonMenuItem> getGatewaysForSiteConfigurationMenu(Site activeSite) {
        List<CommonMenuItem> items = new ArrayList<>();
        List<Gateway> gateways = this.getAvailableGateways(activeSite);

        // sort it
        Collections.sort(gateways);
        for (Gateway gateway : gateways) {
            CommonMenuItem item = new CommonMenuItem();

            item.setItemId(gateway.getId());
            item.setTitle(gateway.getTitle());
            String titleValue =
                    this.context.getString((gateway.getActive() == 1) ? R.string.str_active : R.string.str_inactive);
            if (gateway.getUsername() != null && gateway.getUsername().length() > 0) {
                titleValue += " - " + gateway.getUsername();
            }
            item.setSubtitle(titleValue);
            item.setEntity(Entity.GATEWAY.getValue());
            item.setOrder(gateway.getOrder());
            item.setEnabled(gateway.getReachable() > 0);
            item.setSymbol(gateway.getSymbol());
            item.setCellReuseIdentifier("gateway");
            item.setEditLayoutId(R.layout.list_item_gateway);

            int rssi = gateway.getRssi();

            // Example: rssi -55 on an enabled item gives the label -55db. Rssi values of 0 or
            // -1000, or a disabled item, give no label.
            if (rssi != -1000 && item.isEnabled() && rssi != 0) {
                item.setSymbolTitle(rssi + "db");
            } else {
                item.setSymbolTitle(null);
            }


            items.add(item);
        }

        return items;
    }


    /**
     * Visible gateways of all sites whose active value is -1, sorted.
     */
    public List<CommonMenuItem> getGatewaysForAddedGatewaysMenu() {
        List<CommonMenuItem> items = new ArrayList<>();
        List<Gateway> gateways = this.getAvailableGateways();


        // sort it
        Collections.sort(gateways);
        for (Gateway gateway : gateways) {
            if (gateway.getActive() == -1) {
                CommonMenuItem item = new CommonMenuItem();


                item.setItemId(gateway.getId());
                item.setTitle(gateway.getTitle());
                item.setEntity(Entity.GATEWAY.getValue());
                item.setOrder(gateway.getOrder());
                item.setEnabled(gateway.getReachable() > 0);
                item.setSymbol(gateway.getSymbol());
                item.setCellReuseIdentifier("gateway");
                item.setEditLayoutId(R.layout.list_item_gateway);


                items.add(item);
            }
        }

        return items;
    }






    /**
     * Considers gateways of the site or with site id 0 whose firmware status is above 0 and that
     * either have reachable equal to 1 or a firmware status of 3 or more. Of those, sorted, only
     * gateways whose firmwareNeedsUpdate is true become items. Example: status 3 with reachable 0
     * passes the filter; status 2 with reachable 0 does not.
     */
    public List<CommonMenuItem> getGatewaysForFirmwareUpdateMenu(final Site site) {
        List<CommonMenuItem> items = new ArrayList<>();
        List<Gateway> gateways = new ArrayList<>();

        for (Gateway gateway: this.allGateways) {
            if (gateway.getSiteId() != site.getId() && gateway.getSiteId() != 0) {
                continue;
            }

            if (gateway.getFirmwareStatus() <= 0) {
                continue;
            }
            if (gateway.getReachable() != 1 && gateway.getFirmwareStatus() < 3) {
                continue;
            }
            gateways.add(gateway);
        }


        // sort it
        Collections.sort(gateways);
        for (Gateway gateway : gateways) {

            if (gateway.firmwareNeedsUpdate()) {
                CommonMenuItem item = new CommonMenuItem();


                item.setItemId(gateway.getId());
                item.setTitle(gateway.getTitle());
                item.setEntity(Entity.GATEWAY.getValue());
                item.setOrder(gateway.getOrder());
                item.setSymbol(gateway.getSymbol());
                item.setCellReuseIdentifier("gateway_otau");

                int rssi = gateway.getRssi();

                if (rssi != -1000 && item.isEnabled() && rssi != 0) {
                    item.setSymbolTitle(rssi + "db");
                } else {
                    item.setSymbolTitle(null);
                }

                items.add(item);
            }
        }

        return items;
    }


    /**
     * Gateways of the site or with site id 0 that have a front set and reachable equal to 1.
     * Hidden gateways are included, since it reads allGateways directly. Each item follows the
     * same rssi label rule as the other gateway menus.
     */
    public List<CommonMenuItem> getGatewaysForFrontSetMenu(final Site s) {
        List<CommonMenuItem> items = new ArrayList<>();
        List<Gateway> gateways = new ArrayList<>();

        for (Gateway gateway: this.allGateways) {
            if (gateway.getSiteId() != s.getId() && gateway.getSiteId() != 0) {
                continue;
            }

            if (gateway.getFrontSet() == null) {
                continue;
            }
            if (gateway.getReachable() != 1) {
                continue;
            }
            gateways.add(gateway);
        }


        // sort it
        Collections.sort(gateways);
        for (Gateway gateway : gateways) {
            CommonMenuItem item = new CommonMenuItem();


            item.setItemId(gateway.getId());
            item.setTitle(gateway.getTitle());
            item.setEntity(Entity.GATEWAY.getValue());
            item.setOrder(gateway.getOrder());
            item.setSymbol(gateway.getSymbol());
            item.setCellReuseIdentifier("gateway_otau");

            int rssi = gateway.getRssi();

            if (rssi != -1000 && item.isEnabled() && rssi != 0) {
                item.setSymbolTitle(rssi + "db");
            } else {
                item.setSymbolTitle(null);
            }

            items.add(item);
        }

        return items;
    }



    /**
     * Visible gateways of the site whose reachable value is not 0, each with its date as the
     * value. Negative reachable values are listed but disabled, because enabled needs a value
     * above 0.
     */
    public List<CommonMenuItem> getGatewaysForDateTime(Site activeSite) {
        List<CommonMenuItem> items = new ArrayList<>();
        List<Gateway> gateways = this.getAvailableGateways(activeSite);


        // sort it
        Collections.sort(gateways);
        for (Gateway gateway : gateways) {
            if (gateway.getReachable() != 0) {
                CommonMenuItem item = new CommonMenuItem();

                item.setItemId(gateway.getId());
                item.setTitle(gateway.getTitle());
                item.setEntity(Entity.GATEWAY.getValue());
                item.setOrder(gateway.getOrder());
                item.setEnabled(gateway.getReachable() > 0);
                item.setSymbol(gateway.getSymbol());
                item.setValue(gateway.getDate());
                item.setLayoutId(R.layout.settings_dual_label);

                items.add(item);
            }
        }

        return items;
    }

    /**
     * Networks of the gateway, except those NetworkUtils treats as access point SSIDs. The order
     * is the negated rssi, so -40 gives 40. The label is hidden for rssi 0 or -1000.
     */
    public List<CommonMenuItem> getNetworksForShowNetworksPerGatewayMenu(Gateway activeScannedGateway) {
        List<CommonMenuItem> items = new ArrayList<>();
        List<Network> networks = this.getNetworksForGateway(activeScannedGateway);

        // sort it
        Collections.sort(networks);
        for (Network network : networks) {
            if (!NetworkUtils.isAccessPointSsid(network.getTitle())) {
                CommonMenuItem item = new CommonMenuItem();

                item.setItemId(network.getId());
                item.setTitle(network.getTitle());
                item.setEntity("Network");
                item.setOrder(-network.getRssi());
                item.setSymbol(Network.symbolForRssi(network.getRssi()));
                item.setCellReuseIdentifier("gateway");

                int rssi = network.getRssi();

                if (rssi == -1000 || rssi == 0) {
                    item.setSymbolTitle(null);
                } else {
                    item.setSymbolTitle(rssi + "db");
                }

                items.add(item);
            }
        }

        return items;
    }


    /**
     * Refreshes the scene hidden flags for the site first, because getVisibleScenesForSite filters
     * on them.
     */
    public List<CommonMenuItem> getScenesForShowScenesScreen(final long siteId) {
        updateSceneVisibility(siteId);

        List<CommonMenuItem> items = new ArrayList<>();
        List<Scene> scenes = this.getVisibleScenesForSite(siteId);


        // sort it
        Collections.sort(scenes);
        for (Scene scene: scenes) {
            if (!scene.isHidden()) {
                CommonMenuItem item = new CommonMenuItem();


                item.setItemId(scene.getId());
                item.setOrder(scene.getOrder());
                item.setTitle(scene.getTitle());
                item.setSymbol(scene.getSymbol());
                item.setEntity(Entity.SCENE.getValue());


                items.add(item);
            }
        }

        return items;
    }

    /**
     * Switches of the site in the given group, sorted, with type -1 left out; a null group matches
     * nothing.
     */
    public List<CommonMenuItem> getSwitchesForMenu(final Site site, final String group) {
        List<CommonMenuItem> items = new ArrayList<>();
        List<Switch> availableSwitches = this.getAvailableSwitches(site);

        // sort it
        Collections.sort(availableSwitches);
        for (Switch s : availableSwitches) {
            if (s.getType() != -1 && s.getGroup() != null && s.getGroup().equals(group)) {
                items.add(this.getPopulatedFunctionItem(s));
            }
        }

        return items;
    }


    /**
     * Switches that can still be added to the scene. Because && binds tighter than ||, the
     * condition below accepts types 1 to 6 outright and type 10 only when canEditMode is true.
     * Switches already used by an action of the scene are left out; a null scene excludes none.
     */
    public List<CommonMenuItem> getSwitchesForAddFunctionToScene(final Site site, final Scene scene) {
        List<CommonMenuItem> items = new ArrayList<>();
        List<Switch> availableSwitches = this.getAvailableSwitches(site);

        // sort it
        Collections.sort(availableSwitches);
        for (Switch s : availableSwitches) {
            Room room = s.getRoom();
            Gateway gateway = s.getGateway();
            if (room != null && room.getAccessible() <= 0) {
                continue;
            }
            if (gateway.getActive() != 1) {
                continue;
            }
            if (s.getType() == 1 ||
                    s.getType() == 2 ||
                    s.getType() == 3 ||
                    s.getType() == 4 ||
                    s.getType() == 5 ||
                    s.getType() == 6 ||
                    s.getType() == 10 && s.canEditMode()) {

                boolean hasAction = false;
                if (scene != null) {
                    List<Action> allActions = getActionsForScene(scene.getId());
                    for (Action action : allActions) {
                        if (action.getActionObjectId() == s.getId()) {
                            hasAction = true;
                            break;
                        }
                    }
                }
                if (!hasAction) {
                    CommonMenuItem item = this.getPopulatedFunctionItem(s);
                    items.add(item);
                }
            }

        }

        return items;
    }

    /**
     * One item per action of the scene whose switch has a room and an active gateway, where the
     * gateway belongs to the given site and the room is accessible. An unknown scene id gives an
     * empty list.
     */
    public List<CommonMenuItem> getSwitchMenuItemsForScene(final long sceneId, final Site site) {
        List<CommonMenuItem> items = new ArrayList<>();
        Scene scene = getInstance().getSceneById(sceneId);
        if (scene == null) {
            return items;
        }

        List<Action> actions = getInstance().getActionsForScene(scene.getId());
        for (Action action : actions) {
            Switch currentSwitch = action.getActionObject();
            if (currentSwitch == null) {
                continue;
            }

            Room room = action.getActionObject().getRoom();
            Gateway gateway = currentSwitch.getGateway();
            if (room == null || gateway == null || gateway.getActive() != 1) {
                continue;
            }
            if (gateway.getSiteId() != site.getId() || room.getAccessible() <= 0) {
                continue;
            }

            CommonMenuItem item = this.getPopulatedFunctionItem(currentSwitch);

            // The item is relabeled as an action: it carries the action id and the action's symbol
            // instead of the switch's.
            item.setEntity(Entity.ACTION_OBJECT.getValue());
            item.setItemId(action.getId());
            item.setSymbol(action.getSymbol());

            items.add(item);
        } // end foreach action


        return items;
    }

    /**
     * Non-demo sites for export. getAvailableSites returns the cached list, so this sort reorders
     * allSites itself.
     */
    public List<CommonMenuItem> getSitesForExport() {
        List<CommonMenuItem> items = new ArrayList<>();
        List<Site> sites = this.getAvailableSites();

        Collections.sort(sites);
        for (Site site : sites) {
            if (!site.isDemoSite()) {
                CommonMenuItem item = new CommonMenuItem();

                item.setEntity(Entity.SITE.getValue());
                item.setItemId(site.getId());
                item.setOrder(site.getOrder());
                item.setTitle(site.getTitle());
                item.setSymbol("1488_Abwesend");

                items.add(item);
            }
        }

        return items;
    }


    /**
     * Copies the switch's display fields into the item and stores the switch itself on it.
     */
    public void populateFunctionItem(final CommonMenuItem target, final Switch consumer) {
        target.setTitle(consumer.getTitle());
        target.setSymbol(consumer.getSymbol());
        target.setMySwitch(consumer);
        target.setOrder(consumer.getOrder());
        target.setEntity(Entity.SWITCH.getValue());
        target.setItemId(consumer.getId());
    }

    public CommonMenuItem getPopulatedFunctionItem(final Switch consumer) {
        CommonMenuItem item = new CommonMenuItem();

        this.populateFunctionItem(item, consumer);

        return item;
    }


    /**
     * Favorite switches of the active site, sorted ascending by favorite order with a subtraction
     * comparator, so order 2 comes before order 5.
     */
    public List<CommonMenuItem> getFavoritesForMenu() {
        List<CommonMenuItem> items = new ArrayList<>();
        List<Switch> availableSwitches = this.getAvailableSwitches(this.getActiveSite());

        // sort it
        Collections.sort(availableSwitches, new Comparator<Switch>() {
            @Override
            public int compare(final Switch lhs, final Switch rhs) {
                return (lhs.getFavoriteOrder() - rhs.getFavoriteOrder());
            }
        });

        for (Switch s : availableSwitches) {
            if (s.isFavorite()) {
                CommonMenuItem item = this.getPopulatedFunctionItem(s);
                item.setEntity(Entity.SWITCH.getValue());

                items.add(item);
            }
        }

        return items;
    }
    /**
     * Non-favorite switches with a type above 0, left in the order getAvailableSwitches returns.
     */
    public List<CommonMenuItem> getNonFavoritesForMenu() {
        List<CommonMenuItem> items = new ArrayList<>();

        List<Switch> availableSwitches = this.getAvailableSwitches(this.getActiveSite());
        for (Switch s : availableSwitches) {
            if (!s.isFavorite() && s.getType() > 0) {
                CommonMenuItem item = this.getPopulatedFunctionItem(s);
                item.setEntity(Entity.SWITCH.getValue());

                items.add(item);
            }
        }

        return items;
    }

    /**
     * Visible schedulers of the site, sorted, with their orders renumbered 0, 1, 2 and so on over
     * the shown ones only, so hidden schedulers leave no gaps.
     */
    public List<CommonMenuItem> getSchedulersForSiteId(final long siteId) {
        List<CommonMenuItem> items = new ArrayList<>();
        List<Scheduler> schedulers = this.getAvailableSchedulers(siteId);

        // sort it
        Collections.sort(schedulers);
        int order = 0;
        for (final Scheduler scheduler: schedulers) {
            if (!scheduler.isHidden()) {
                CommonMenuItem item = new CommonMenuItem();


                item.setItemId(scheduler.getId());
                item.setOrder(order++);
                item.setTitle(scheduler.getTitle());
                item.setSymbol(scheduler.getSymbol());
                item.setEntity(Entity.SCHEDULER.getValue());
                item.setLayoutId(R.layout.list_item_scheduler);
                item.setEditLayoutId(R.layout.list_item_editable);


                items.add(item);
            }
        }

        return items;
    }

    /**
     * Switches of the scheduler's site that match its group, with DimLights treated as Lights. A
     * null group matches every switch except type -1. An item is selected when an active scheduler
     * action links the switch to this scheduler. An unknown scheduler or site gives an empty list.
     */
    public List<CommonMenuItem> getAllSwitchesForScheduler(final long schedulerId) {
        List<CommonMenuItem> items = new ArrayList<>();
        Scheduler scheduler = getSchedulerById(schedulerId);
        if (scheduler != null) {
            Site site = getSiteById(scheduler.getSiteId());
            if (site != null) {
                List<Switch> availableSwitches = getAvailableSwitches(site);
                for (Switch s : availableSwitches) {
                    String group = scheduler.getGroup();
                    if (group != null && group.equals("DimLights")) {
                        group = "Lights";
                    }
                    if (s.getType() == -1 || group != null && !group.equals(s.getGroup())) {
                        continue;
                    }

                    CommonMenuItem item = this.getPopulatedFunctionItem(s);

                    boolean isSelected = false;
                    for (SchedulerAction action : this.allSchedulerActions) {
                        if (action.getSchedulerId() == schedulerId && action.getActionObjectId() == s.getId()) {
                            if (action.isActive()) {
                                isSelected = true;
                                break;
                            }
                        }
                    }

                    item.setSelected(isSelected);

                    items.add(item);
                } // endforeach
            }
        }

        return items;
    }

    // ---------------------------------------------------------------
    // endregion // Menu generation services

    // region Reflections
    // ---------------------------------------------------------------
    public DataObject getObjectWithEntityById(String entityName, long itemId) {
        // Builds the getter name from the entity name, so Gateway gives getGatewayById(long), and
        // calls it on this object. An unknown name or any failure gives null.
        Method method;

        String methodName = "get" + entityName + "ById";
        try {
            method = this.getClass().getMethod(methodName, long.class);
            if (method != null) {
                return (DataObject)method.invoke(this, itemId);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Finds the getter named from key on the class named ch.feller.common.data plus entityName,
     * looks up the object by id, and casts the getter's result to Integer. A missing class, getter
     * or object, or a result that is not an Integer, all end as 0, so a real 0 cannot be told
     * apart from a failure.
     */
    public int getIntegerForEntityWithIdAndKey(String entityName, long itemId, String key) {
        try {
            int retVal;
            String methodName = "get" + StringUtils.capitalize(key);

            Class<?> clazz = Class.forName("ch.feller.common.data." + entityName);

            Method method = clazz.getMethod(methodName);

            DataObject object = getObjectWithEntityById(entityName, itemId);
            if (object != null) {
                retVal = (Integer) method.invoke(object);
                return retVal;
            }
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "Exception in getStringForEntityWithIdAndKey: " + e.toString());
        }

        return 0;
    }


    /**
     * Same lookup as the integer version, but returns the getter result's toString. A null result,
     * a missing object or any failure gives null.
     */
    public String getStringForEntityWithIdAndKey(String entityName, long itemId, String key) {
        try {
            String methodName = "get" + StringUtils.capitalize(key);

            Class<?> clazz = Class.forName("ch.feller.common.data." + entityName);

            Method method = clazz.getMethod(methodName);

            DataObject object = getObjectWithEntityById(entityName, itemId);
            if (object != null) {
                Object retVal = method.invoke(object);
                if (retVal != null) {
                    return retVal.toString();
                }
            }
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "Exception in getStringForEntityWithIdAndKey: " + e.toString());
        }

        return null;
    }

    /**
     * A key without a dot goes straight to getStringForEntityWithIdAndKey.
     */
    public String getStringForEntityWithIdAndKeyPath(String entityName, long itemId, String keyPath) {
        if (keyPath.indexOf('.') < 0) {
            return getStringForEntityWithIdAndKey(entityName, itemId, keyPath);
        }


        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('.');
        splitter.setString(keyPath);
        Iterator<String> iterator = splitter.iterator();

        String ret = getStringForEntityWithIdAndKey(entityName, itemId, keyPath);
        while (iterator.hasNext()) {
            iterator.next();
        }

        return ret;
    }

    /**
     * Calls the int setter named from key on the object found by id, then writes that object with
     * Cupboard. Failures are logged, not thrown.
     */
    public void setIntegerForEntityWithIdAndKey(String entityName, long itemId, int value, String key) {
        try {
            String methodName = "set" + StringUtils.capitalize(key);

            Class<?> clazz = Class.forName("ch.feller.common.data." + entityName);

            Method method = clazz.getMethod(methodName, int.class);

            DataObject object = getObjectWithEntityById(entityName, itemId);
            if (object != null) {
                method.invoke(object, value);
            }

            CupboardFactory.cupboard().withDatabase(this.getDb()).put(object);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "Exception in setIntegerForEntityWithIdAndKey: " + e.toString());
        }

    }

    /**
     * String counterpart of setIntegerForEntityWithIdAndKey: it needs a setter that takes a
     * String, and errors are logged in the same way.
     */
    public void setStringForEntityWithIdAndKey(String entityName, long itemId, String value, String key) {
        try {
            String methodName = "set" + StringUtils.capitalize(key);

            Class<?> clazz = Class.forName("ch.feller.common.data." + entityName);

            Method method = clazz.getMethod(methodName, String.class);

            DataObject object = getObjectWithEntityById(entityName, itemId);
            if (object != null) {
                method.invoke(object, value);
            }

            CupboardFactory.cupboard().withDatabase(this.getDb()).put(object);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "Exception in setStringForEntityWithIdAndKey: " + e.toString());
        }

    }

    /**
     * Saves the cached object through the update method matching the exact entity name. Any other
     * name, such as Scheduler, saves nothing, but the onDataChanged broadcast is still sent when
     * requested.
     */
    public void updateEntityWithId(String entityName, long itemId, final boolean sendNotification) {
        DataObject object = getObjectWithEntityById(entityName, itemId);
        if (entityName.equals("Site")) {
            updateSite((Site)object);
        } else if (entityName.equals("Scene")) {
            updateScene((Scene)object);
        } else if (entityName.equals("Gateway")) {
            updateGateway((Gateway)object);
        } else if (entityName.equals("Room")) {
            updateRoom((Room)object);
        } else if (entityName.equals("Switch")) {
            updateSwitch((Switch)object);
        } else if (entityName.equals("Action")) {
            updateAction((Action)object);
        } else if (entityName.equals("Network")) {
            updateNetwork((Network)object);
        }

        if (sendNotification) {
            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", entityName, itemId, this.context);
        }
    }
    // ---------------------------------------------------------------
    // endregion // Reflections



    // region Property getters and setters
    // ---------------------------------------------------------------
    /** @noinspection WeakerAccess*/
    public boolean isLoaded() {
        // True once loadData has finished at least once.
        return isLoaded;
    }
    // ---------------------------------------------------------------
    // endregion // Property getters and setters


    // region Widgets
    // ---------------------------------------------------------------
    public void updateAllWidgets() {
        // Sends an update broadcast to each widget provider only when it has placed widgets,
        // passing all of that provider's ids.
        CommonApplication commonApplication = CommonApplication.getInstance();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(commonApplication);
        ComponentName componentSceneAppWidget = new ComponentName(commonApplication, SceneAppWidget.class);
        ComponentName componentAppWidgetLarge = new ComponentName(commonApplication, AppWidgetLarge.class);

        int SceneAppWidgetIds[] = appWidgetManager.getAppWidgetIds(componentSceneAppWidget);
        if (SceneAppWidgetIds.length > 0) {
            // Update widget
            Intent intent = new Intent(this.context, SceneAppWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, SceneAppWidgetIds);
            this.context.sendBroadcast(intent);
            // End update widget
        }

        int AppWidgetLargeIds[] = appWidgetManager.getAppWidgetIds(componentAppWidgetLarge);
        if (AppWidgetLargeIds.length > 0) {
            // Update widget
            Intent intent = new Intent(this.context, AppWidgetLarge.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetLargeIds);
            this.context.sendBroadcast(intent);
            // End update widget
        }
    }

    /**
     * Sends the single id to both widget providers without checking which one owns it.
     */
    public void updateWidgetsWithId(int widgetId) {
        CommonApplication commonApplication = CommonApplication.getInstance();

        int[] ids = {widgetId};

        // Update Scene Widget
        Intent intent = new Intent(this.context, SceneAppWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        this.context.sendBroadcast(intent);


        // Update App Widget Large
        Intent intent2 = new Intent(this.context, AppWidgetLarge.class);
        intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        this.context.sendBroadcast(intent2);
    }
    // ---------------------------------------------------------------
    // endregion // Widgets








    // region SmartButton
    // ---------------------------------------------------------------
    public Scene getSceneForSmartButton() {
        return this.sceneForSmartButton;
    }

    public void setSceneForSmartButton(Scene sceneForSmartButton) {
        this.sceneForSmartButton = sceneForSmartButton;
    }
    // ---------------------------------------------------------------
    // endregion // SmartButton





    public String dataDiagnosis() {
        // Builds an HTML report for each site in sorted order, listing each visible gateway's
        // fields and each of that gateway's switches. Titles are resolved as string resource
        // names. Sorting a copy of allSites leaves the cache order unchanged.
        StringBuilder retVal = new StringBuilder();

        List<Site> allSites = new ArrayList<>(this.allSites);
        Collections.sort(allSites);
        for (Site s : allSites) {
            retVal.append(String.format("<h2>%s (%s)</h2>", StringUtils.getStringResourceByName(s.getTitle(), context), this.context.getString(R.string.str_sites)));
            retVal.append(String.format("creationDate %s<br>", s.getCreationDate()));
            retVal.append(String.format("ssid %s<br>", s.getSsid()));
            retVal.append(String.format("Has %d gateways, %d rooms, %d scenes and %d schedulers.<br>", getAvailableGateways(s).size(), getAvailableRooms(s.getId()).size(),  getAvailableScenesForSite(s.getId()).size(), getAvailableSchedulers(s.getId()).size()));

            List<Gateway> allGateways = getAvailableGateways(s);
            Collections.sort(allGateways);
            for (Gateway g : allGateways) {
                retVal.append(String.format("<h3>%s (%s)</h3>", StringUtils.getStringResourceByName(g.getTitle(), this.context), this.context.getString(R.string.str_gateways)));
                retVal.append(String.format("address %s<br>", g.getAddress()));
                retVal.append(String.format("bootloader %s<br>", g.getBootloader()));
                retVal.append(String.format("firmware %s<br>", g.getFirmware()));
                retVal.append(String.format("firmwareStatus %d<br>", g.getFirmwareStatus()));
                retVal.append(String.format("frontSet %s<br>", g.getFrontSet()));
                retVal.append(String.format("hardwareType %s<br>", g.getHardwareType()));
                retVal.append(String.format("macAddress %s<br>", g.getMacAddress()));
                retVal.append(String.format("mode %d<br>", g.getMode()));
                retVal.append(String.format("order %d<br>", g.getOrder()));
                retVal.append(String.format("password %s<br>", g.getPassword()));
                retVal.append(String.format("reachable %d<br>", g.getReachable()));
                retVal.append(String.format("rssi %d<br>", g.getRssi()));
                retVal.append(String.format("serialNumber %s<br>", g.getSerialNumber()));
                retVal.append(String.format("symbol %s<br>", g.getSymbol()));
                retVal.append(String.format("url %s<br>", g.getUrl()));
                retVal.append(String.format("username %s<br>", g.getUsername()));

                List<Switch> allSwitches = getAvailableSwitches(g);
                Collections.sort(allSwitches);
                for (Switch p : allSwitches) {
                    retVal.append(String.format("<h3>%s (%s)</h3>", StringUtils.getStringResourceByName(p.getTitle(), this.context), this.context.getString(R.string.str_consumers)));
                    retVal.append(String.format("group %s<br>", p.getGroup()));
                    retVal.append(String.format("order %d<br>", p.getOrder()));
                    retVal.append(String.format("symbol %s<br>", p.getSymbol()));
                    retVal.append(String.format("type %d<br>", p.getType()));
                }
            }
        }




        return retVal.toString();

    }
}
