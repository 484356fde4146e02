/*
 * Holds the app-wide constants (asset paths, bundle keys and codes, intent actions, icon names,
 * network and timeout values) and the Application object that starts the shared services. onCreate
 * records the instance, picks the Zeptrion or KNX variant from the package name, creates the data
 * service, settings manager and app model, loads data, and runs a migration whenever the stored
 * version code differs from the installed one. Screens call startActivityTransitionTimer and
 * stopActivityTransitionTimer so that only a gap longer than 2000 ms counts as going to the
 * background, which then broadcasts and pauses the model.
 */
package ch.feller.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.feller.common.communication.CommonService;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.model.AppModel;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;
import ch.feller.common.utils.settings.SettingsManager;

import java.io.File;

/**
 * @brief Application class that initializes shared services and tracks foreground/background state
 */
public class CommonApplication extends Application {

    /**
     * Set in onCreate and returned by getInstance, so it stays null until onCreate has run.
     */
    private static CommonApplication sApplication;

    /**
     * Set in the constructor and returned by getContext, so it is already usable before onCreate
     * runs, unlike sApplication.
     */
    private static CommonApplication instance;

    /**
     * Computed once in onCreate from the package name; every variant-dependent getter below reads
     * it, so they return the KNX values if called before onCreate.
     */
    private static boolean isZeptrion; /* Used for switch features between Knx and Zeptrion */

    public static CommonApplication getInstance() {
        return sApplication;
    }

    public static final String FOLDER_FONT_ASSETS = "fonts";

    public static final String FOLDER_JSON_ASSETS = "json";

    public static final String FOLDER_ICON_ASSETS = "icons";

    public static final String FILE_ASSET_BASE_PATH = "file:///android_asset/";

    public static final String FOLDER_ICONS_LARGE_GRAY = "icons_large_gray";

    public static final String FOLDER_ICONS_LARGE_RED = "icons_large_red";

    public static final String FOLDER_ICONS_LARGE_WHITE = "icons_large_white";
    public static final String FOLDER_ICONS_LARGE_DARK_GRAY = "icons_large_dark_gray";

    public static final String FOLDER_WHITE_ICON_ASSETS = "icons_white";
    public static final String FOLDER_RED_ICON_ASSETS = "icons_red";

    public static final String FOLDER_ICON_DISABLED_STATE_ASSETS = "icons_disabled_states";

    private static final String JSON_FILE_CATEGORIES = "Categories.json";
    private static final String JSON_FILE_SYMBOLS = "Symbols.json";
    private static final String JSON_FILE_DEMO_SITES = "DemoSites.json";
    private static final String JSON_FILE_MAIN_MENU = "MainMenu.json";
    private static final String JSON_FILE_SITE_MENU = "SiteMenu.json";
    private static final String JSON_FILE_INFO_MENU = "InfoMenu.json";
    private static final String JSON_FILE_HELP_MENU = "HelpMenu.json";
    private static final String JSON_FILE_SETTINGS_MENU = "SettingsMenu.json";
    private static final String JSON_FILE_GATEWAY_CONFIGURATION_MENU = "GatewayConfigurationMenu.json";
    private static final String JSON_FILE_FUNCTIONS_MENU = "FunctionsMenu.json";
    private static final String JSON_FILE_AUTHORIZATION_MENU = "AuthorizationMenu.json";
    private static final String JSON_FILE_FUNCTION_TYPES = "FunctionTypes.json";

    /**
     * With the separator "/" these paths resolve relative to the asset root, for example
     * "json/Categories.json".
     */
    public static final String JSON_CATEGORIES = FOLDER_JSON_ASSETS + File.separator + JSON_FILE_CATEGORIES;
    public static final String JSON_SYMBOLS = FOLDER_JSON_ASSETS + File.separator + JSON_FILE_SYMBOLS;
    public static final String JSON_DEMO_SITES = FOLDER_JSON_ASSETS + File.separator + JSON_FILE_DEMO_SITES;
    public static final String JSON_MAIN_MENU = FOLDER_JSON_ASSETS + File.separator + JSON_FILE_MAIN_MENU;
    public static final String JSON_SITE_MENU = FOLDER_JSON_ASSETS + File.separator + JSON_FILE_SITE_MENU;
    public static final String JSON_INFO_MENU = FOLDER_JSON_ASSETS + File.separator + JSON_FILE_INFO_MENU;
    public static final String JSON_HELP_MENU = FOLDER_JSON_ASSETS + File.separator + JSON_FILE_HELP_MENU;
    public static final String JSON_SETTINGS_MENU = FOLDER_JSON_ASSETS + File.separator + JSON_FILE_SETTINGS_MENU;
    public static final String JSON_GATEWAY_CONFIGURATION_MENU = FOLDER_JSON_ASSETS + File.separator + JSON_FILE_GATEWAY_CONFIGURATION_MENU;
    public static final String JSON_FUNCTIONS_MENU = FOLDER_JSON_ASSETS + File.separator + JSON_FILE_FUNCTIONS_MENU;
    public static final String JSON_EDIT_NAME_AND_FUNCTION = FOLDER_JSON_ASSETS + File.separator + "EditNameAndFunction.json";
    public static final String JSON_EDIT_NAME_AND_SYMBOL = FOLDER_JSON_ASSETS + File.separator + "EditNameAndSymbol.json";
    public static final String JSON_AUTHORIZATION_MENU = FOLDER_JSON_ASSETS + File.separator + JSON_FILE_AUTHORIZATION_MENU;
    public static final String JSON_FUNCTION_TYPES = FOLDER_JSON_ASSETS + File.separator + JSON_FILE_FUNCTION_TYPES;
    public static final String JSON_DEFAULT_SCENES = FOLDER_JSON_ASSETS + File.separator + "DefaultScenes.json";

    public static final String JSON_SWITCH_TYPES = FOLDER_JSON_ASSETS + File.separator + "SwitchTypes.json";
    public static final String JSON_VIEW_CONTROLLER_IDENTIFIERS = FOLDER_JSON_ASSETS + File.separator + "ViewControllerIdentifiers.json";

    /**
     * These two file names repeat the names already joined into JSON_SWITCH_TYPES and
     * JSON_VIEW_CONTROLLER_IDENTIFIERS above.
     */
    private static final String JSON_FILE_VIEW_CONTROLLER_IDENTIFIERS = "ViewControllerIdentifiers.json";
    private static final String JSON_FILE_SWITCH_TYPES = "SwitchTypes.json";

    /**
     * A value in dp; getSlidingMenuWidth converts it to pixels for portrait screens.
     */
    private static final int TABLET_SLIDING_MENU_WIDTH = 250;

    // Data base
    public static final String DB_NAME = "Feller.sqlite";

    // LOGGING
    public static final boolean DEBUG_NOTIFICATIONS = false;
    public static final boolean DEBUG_PERFORMANCE = false;

    public static final boolean TESTING_MODE = false;

    public static final String LOG_TAG_KNX = "KNX";
    public static final String LOG_TAG_ZEPTRION = "ZEPTRION";

    /**
     * Not final: setLogTag replaces it with LOG_TAG_ZEPTRION during onCreate, so log calls made
     * earlier use the KNX tag.
     */
    public static String LOG_TAG = LOG_TAG_KNX;

    public static final int LONG_CLICK_EVENT_TIME = 300;

    public static final boolean SYNC_TESTING_MODE = false;
    public static final boolean SYNC_TESTING_VERBOSE_MODE = false;

    public static final String ICON_CLIMATE_COMFORT = "1487_Anwesend";
    public static final String ICON_CLIMATE_STANDBY = "1488_Abwesend";
    public static final String ICON_CLIMATE_NIGHT = "1459_Nacht";
    public static final String ICON_CLIMATE_PROTECTION = "1463_Frostschutz";

    // Bundle command types
    public static final int BUNDLE_INFO_DISCOVERY_DID_START = 1;
    public static final int BUNDLE_INFO_DISCOVERY_DID_FINISH = 2;
    public static final int BUNDLE_INFO_SYNCHRONIZATION_DID_FINISH = 3;
    public static final int BUNDLE_INFO_SMART_BUTTON_PROGRAM_DID_FINISH = 24;
    public static final int BUNDLE_INFO_SCHEDULER_UPDATE_DID_FINISH = 21;
    public static final int BUNDLE_INFO_SET_DATE_DID_FINISH = 22;
    public static final int BUNDLE_INFO_DISCOVER_IP_DID_FINISH = 8;

    public static final int BUNDLE_ERROR_COMMUNICATION = 4;
    public static final int BUNDLE_ERROR_DISCOVERY_DID_TIMEOUT = 5;
    public static final int BUNDLE_ERROR_TERMS_NOT_ACCEPTED = 6;
    public static final int BUNDLE_ERROR_AUTHENTICATION_REQUIRED = 7;
    public static final int BUNDLE_INFO_FIRMWARE_NEEDS_UPDATE = 20;
    public static final int BUNDLE_INFO_SMART_BUTTON_PROGRAM_REQUESTED = 23;
    public static final int BUNDLE_INFO_GATEWAY_DETAILS_DID_FINISH = 27;

    // Bundle commands
    public static final int BUNDLE_INFO_SMART_BUTTON_NOTIFICATION_DID_FINISH = 25;

    public static final int BUNDLE_WARNING_GATEWAY_IS_ACCESS_POINT = 10;
    public static final int BUNDLE_INFO_SMART_BUTTON_STORE_DID_FINISH = 26;
    /**
     * String keys for gateway lists in a bundle, unlike the integer codes above.
     */
    public static final String BUNDLE_INFO_SUCCESS_GATEWAYS = "infoSuccessGateways";
    public static final String BUNDLE_INFO_FAIL_GATEWAYS = "infoFailGateways";
    public static final String BUNDLE_ADDED_GATEWAYS = "addedGateways";

    // Bundle items
    public static final String BUNDLE_COMMAND = "command";
    public static final String BUNDLE_ENTITY = "entity";
    public static final String BUNDLE_INFO_ID = "infoId";
    public static final String BUNDLE_INFO_MESSAGE = "infoMessage";
    public static final String BUNDLE_INFO_TITLE = "bundleInfoTitle";
    public static final String BUNDLE_DISCOVERED_GATEWAYS = "discoveredGateways";
    public static final String BUNDLE_KEY = "key";
    public static final String BUNDLE_HOSTNAME = "hostname";
    public static final String BUNDLE_IDENTIFIER = "identifier";
    public static final String BUNDLE_PROGRESS = "progress";
    public static final String BUNDLE_ITEM_IDS = "itemIds";
    public static final String BUNDLE_ITEM_ID = "itemId";
    public static final String BUNDLE_PARCELABLE_CLICKABLE_ITEM_TAG = "parcelableClickableItemTag";

    public static final String BUNDLE_VIEW_PAGER_PAGE_INDEX = "viewPagerPageIndex";
    public static final String BUNDLE_VIEW_PAGER_ITEM_ID = "viewPagerItemId";
    public static final String BUNDLE_VIEW_PAGER_CATEGORY_STRING_IDENTIFIER = "viewPagerCategoryStringIdentifier";
    public static final String BUNDLE_VIEW_PAGER_CATEGORY_INTEGER_IDENTIFIER = "viewPagerCategoryIntegerIdentifier";
    public static final String BUNDLE_VIEW_PAGER_ENTITY = "viewPagerEntity";

    public static final String CLIP_DATA_ITEM_ID = "clipDataItemId";

    // Intents
    public static final String INTENT_DATA_CHANGED = "ch.feller.common.onDataChanged";
    public static final String INTENT_ACTIVE_SITE_CHANGED = "ch.feller.common.onActiveSiteChanged";
    public static final String INTENT_SETTINGS_CHANGED = "ch.feller.common.settingsChanged";
    public static final String INTENT_PAGER_CLICKED = "ch.feller.common.onPagerClicked";
    public static final String INTENT_SYNCHRONIZATION_INFO = "ch.feller.common.onSynchronizationInfo";
    public static final String INTENT_VIEW_PAGER_DATA_CHANGED = "ch.feller.common.onViewPagerDataChanged";
    public static final String INTENT_APP_BACKGROUND = "ch.feller.common.onAppBackground";
    public static final String INTENT_APP_FOREGROUND = "ch.feller.common.onAppForeground";
    public static final String INTENT_WIDGETS_CHANGED = "ch.feller.common.onWidgetsChanged";

    // ICONS
    public static final String ICON_INCREASE_PLUS = "1403_Plus";
    public static final String ICON_INCREASE_DEFAULT = "1432_Pfeil_Auf";
    public static final String ICON_DECREASE_MINUS = "1404_Minus";
    public static final String ICON_DECREASE_DEFAULT = "1433_Pfeil_Ab";

    public static final String ICON_SWITCH = "1409_Licht";
    public static final String ICON_ANGLE_CONTROLER = "1443_Auf_Ab";
    public static final String ICON_BLINDS = "1465_Rolladen";
    public static final String ICON_RGB_COLOR_SAMPLER = "1410_Deckenleuchte";

    public static final String ICON_LETTER = "1668_Kontakt";
    /**
     * ICON_SITE and ICON_ACTIVE_SITE reuse the same icon names as the standby and comfort climate
     * icons.
     */
    public static final String ICON_SITE = "1488_Abwesend";
    public static final String ICON_ACTIVE_SITE = "1487_Anwesend";

    public static final String ICON_BLINDS_MOVE_OPEN = "1432_Pfeil_Auf";
    public static final String ICON_BLINDS_MOVE_CLOSE = "1433_Pfeil_Ab";
    public static final String ICON_BLINDS_OPEN = "1616_Endlage_Oben";
    public static final String ICON_BLINDS_CLOSE = "1617_Endlage_Unten";

    public static final String ICON_CONFIGURATION = "1658_Konfiguration";
    public static final String ICON_AUTOMATION = "1755_Zeitschaltuhr_Zentral";

    public static final String ICON_DAYS = "1458_Tag";

    public static final String ICON_GATEWAY = "1662_Empfang_4";

    public static final String ICON_AUTO = "1655_Automatikbetrieb";
    public static final String ICON_MANUAL = "1485_Handbetrieb";
    public static final String ICON_FAVORITES = "1656_Favoriten";

    public static final String ICON_WINDOW_CLOSED = "1649_Fenster_geschlossen";
    public static final String ICON_WINDOW_OPEN = "1650_Fenster_offen";
    public static final String ICON_DOOR_CLOSED = "1474_Tuer";
    public static final String ICON_DOOR_OPEN = "1648_Tuer_offen";



    public static final String ICON_ON = "1492_Ein";
    public static final String ICON_OFF = "1493_Aus";

    public static final String ICON_PRESENCE_SIMULATION = "1652_Anwesenheitssimulation";
    public static final String ICON_NEW_SCENE = "1418_Szene_1";
    public static final String ICON_NEW_SCHEDULER = "1651_Zeitschaltuhr";
    public static final String ICON_STORE_SCENE = "1640_Szene_Speichern";

    public static final String ICON_SMOKE = "1665_Rauch";
    /**
     * Same icon name as ICON_DOOR_CLOSED.
     */
    public static final String ICON_ROOM = "1474_Tuer";

    public static final String ICON_MOVEMENT = "1664_Bewegung";
    public static final String ICON_RAIN = "1613_Regen";

    public static final boolean CONTINOUS_SENDING_MODE = true;

    // UDP Multicast group
    public static final String UDP_HOST_SEND = "224.0.23.12";

    // UDP port to receive:51235
    public static final int UDP_PORT_RECEIVE = 51235;

    public static final int UDP_PORT_SEND = 3671;

    public static final int KNX_DISCOVERY_TIMEOUT = 10 * 1000;

    public static final int KNX_INDICATION_TIMEOUT_SECONDS = 28;

    /**
     * 28 seconds times 1000 gives 28000 ms.
     */
    public static final int KNX_INDICATION_TIMEOUT = KNX_INDICATION_TIMEOUT_SECONDS * 1000;

    /**
     * One tenth of the 10000 ms discovery timeout, which is 1000 ms.
     */
    public static final int KNX_DISCOVERY_FOLLOWER_TIMEOUT = KNX_DISCOVERY_TIMEOUT / 10;

    public static final int KNX_DISCOVERY_RESPONSE_SIZE = 84;

    public static final long MIN_TIME_INTERVAL_FOR_SENDING_REQUESTS_WITHOUT_RECEPTION = 2500;

    public static final long MIN_TIME_INTERVAL_FOR_SENDING_REQUESTS = 300;

    public static final boolean DEBUG_FRAGMENT_LIFECYCLE = false;
    public static final boolean DEBUG_DISABLE_INDICATIONS = false;
    public static final boolean ALWAYS_FAIL_WHEN_DOING_DISCOVERY = false;

    public static final int DEFAULT_TIMEOUT = 10000;

    public static final int SMART_BUTTON_NOTIFICATION_TIMEOUT = 60000; // Timeout for SBS notification

    public static final int SCHEDULER_CONNECTION_TIMEOUT = 30000; // Timeout for connect to SBS and send scheduler data

    public static final boolean STOP_INDICATION_WHEN_IN_BACKGROUND = false;

    public static final boolean USE_BITMAP_CACHE = true;

    public static final boolean TFTP_FILL_ZERO_WORKAROUND = true;

    /**
     * MIN_THERMOSTAT_VALUE and MAX_THERMOSTAT_VALUE together bound the thermostat range from 11 to
     * 35 inclusive.
     */
    public static final int MIN_THERMOSTAT_VALUE = 11;

    public static final int MAX_THERMOSTAT_VALUE = 35;

    public static final int REQUEST_CODE_SETTINGS_RESET_CONFIRM_1 = 1;

    public static final int REQUEST_CODE_SETTINGS_RESET_CONFIRM_2 = 2;

    public static final int REQUEST_CODE_DEMO_SITE_RESET_CONFIRM = 3;

    public static final int REQUEST_CODE_PUSH_PASSWORD_ENTERED = 4;

    public static final String FELLER_EXPORTS_DIR = "Feller_exports";

    public static final int MOTION_CONTROL_SENSITIVITY = 4;

    public static boolean isZeptrion() {
        return isZeptrion;
    }

    private static String getHtmlFolderPath() {
        String pathToHTMLFoder = "html/";
        return pathToHTMLFoder;
    }

    /**
     * Builds a relative asset path by joining the html folder, an optional language folder and the
     * template name. A null language drops the language folder, and a null name becomes empty. For
     * example, ("de", "Help.html", true) gives "html/de/help.html", and (null, "Help.html", false)
     * gives "html/Help.html". Only the template part is lowercased, never the language.
     */
    public static String getHtmlTemplateHtmlPath(String language, String templateName, boolean shouldLowerCase) {
        templateName = templateName == null ? "" : templateName;

        String languageSubPath = (language == null ? "" : language + "/");

        String templatePath = templateName;
        if (shouldLowerCase) {
            templatePath = templatePath.toLowerCase();
        }

        return getHtmlFolderPath() + languageSubPath + templatePath;
    }

    public static String getHtmlBasePathForLanguage(String language) {
        return FILE_ASSET_BASE_PATH + getHtmlFolderPath() + language + "/";
    }

    public static Context getContext() {
        return instance;
    }


    /**
     * The framework creates the Application before any component, so assigning here makes
     * getContext available from that point on.
     */
    public CommonApplication() {
        super();

        instance = this;
    }

    /**
     * Both the FileProvider authority and the export extension switch on the variant flag, so they
     * are only correct once onCreate has set it.
     */
    public static String getFileProvider() {
        return isZeptrion() ? "com.feller.zeptrion.fileprovider" : "com.feller.knx.fileprovider";
    }

    public static String getExportsFilenameExtension() {
        return isZeptrion() ? "fezep" : "feknx";
    }

    private static AppModel appModel;
    private static ApplicationDataService applicationDataService;
    private static SettingsManager settingsManager;

    /**
     * Starts as true so that the first stopActivityTransitionTimer call after launch counts as
     * coming to the foreground, which sends the foreground broadcast and resumes the model.
     */
    public boolean wasInBackground = true;
    /**
     * The grace period a screen change may take before the app counts as backgrounded.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    private Handler backgroundDetectionHandler;
    private Runnable backgroundDetectionRunnable;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before the next line, which reaches the package name through getInstance and
        // would otherwise dereference null.
        sApplication = this;

        isZeptrion = CommonApplication.getInstance().getPackageName().contains("zeptrion");

        // Runs after isZeptrion is set, because setLogTag reads it.
        setLogTag();

        // The managers are created before initSynchronizationManager and loadData, which come
        // after them and may rely on them.
        applicationDataService = ApplicationDataService.getInstance(getApplicationContext());
        settingsManager = SettingsManager.getInstance(getApplicationContext());
        appModel = AppModel.getInstance(this);
        initSynchronizationManager();

        applicationDataService.loadData();

        // If looking up the package info fails, pInfo stays null and the whole version check is
        // skipped, so the stored version code is not updated and the check runs again on the next
        // launch.
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (Exception e) {
            Log.e(LOG_TAG, " Getting package info caused exception " + e.getLocalizedMessage());
        }

        if (pInfo != null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            int versionCode = pInfo.versionCode;
            int lastVersionCode = settingsManager.getLastVersionCode();

            // Any difference counts, including a downgrade. For example, a stored 65 and an
            // installed 72 triggers the migration, and the stored value then becomes 72. On a
            // Zeptrion build the stored 65 is also below 70, so the firmware flag is written as
            // well.
            boolean needsUpgrade = versionCode != lastVersionCode;
            if (needsUpgrade) {
                // On a first install the stored code comes from SettingsManager's default, which
                // is not visible here, so whether this branch fires then depends on that value.
                if (isZeptrion() && lastVersionCode < 70) {

                    prefs.edit().putInt("firmwareUpgradeFlag", 1).apply();

                }

                // The migration runs before the new code is saved, so if migrate throws, the
                // stored code stays old and the next launch tries again.
                ApplicationDataService.getInstance().migrate();
                settingsManager.setLastVersionCode(versionCode);
            }
        }
    }

    /**
     * Schedules the background transition on the main looper 2000 ms from now. A call to
     * stopActivityTransitionTimer within that window cancels it, so a quick hand-over between
     * screens never fires. Any timer already pending is removed first, so repeated calls only push
     * the deadline back and never stack several background runs.
     */
    public void startActivityTransitionTimer() {

        if (backgroundDetectionHandler != null) {
            backgroundDetectionHandler.removeCallbacks(backgroundDetectionRunnable);
            backgroundDetectionHandler = null;
            backgroundDetectionRunnable = null;
        }

        backgroundDetectionHandler = new Handler(Looper.getMainLooper());
        backgroundDetectionRunnable = new Runnable() {


            @Override
            public void run() {


                // Setting the flag here is what makes the next stopActivityTransitionTimer call
                // send the foreground broadcast.
                wasInBackground = true;
                Log.v(LOG_TAG, "App goes to background");
                AppModel.getInstance().onPause();
                ContextUtils.sendBroadcast(INTENT_APP_BACKGROUND, getContext());

                ApplicationDataService.getInstance().updateAllWidgets();
            }
        };
        backgroundDetectionHandler.postDelayed(backgroundDetectionRunnable, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Cancels a pending background transition, if there is one. It announces a return to the
     * foreground only when the background runnable actually ran or when this is the first call
     * since launch. In that case the broadcast goes out before AppModel.onResume is called. The
     * flag is cleared at the end, so calling it twice in a row announces the foreground once.
     */
    public void stopActivityTransitionTimer() {


        if (wasInBackground) {
            Log.v(LOG_TAG, "App comes to foreground");
            ContextUtils.sendBroadcast(INTENT_APP_FOREGROUND, getContext());
            AppModel.getInstance().onResume();
        }

        if (backgroundDetectionHandler != null) {

            backgroundDetectionHandler.removeCallbacks(backgroundDetectionRunnable);

            backgroundDetectionHandler = null;
            backgroundDetectionRunnable = null;
        }

        wasInBackground = false;
    }

    private void setLogTag() {

        if (isZeptrion()) {
            LOG_TAG = LOG_TAG_ZEPTRION;
        }
    }

    public static String getExportsFilenameBase() {
        return isZeptrion() ? "ZeptrionSiteInfo_" : "KnxSiteInfo_";
    }

    public static String getExportsFilenameBaseGateway() {
        return isZeptrion() ? "ZeptrionGatewayInfo_" : "KnxGatewayInfo_";
    }

    /**
     * In landscape the width is a quarter of the screen width in pixels, for example 1920 px gives
     * 480 px. In portrait it is 250 dp converted to pixels with the application context rather
     * than the context passed in.
     */
    public static final int getSlidingMenuWidth(Context context) {
        if (!ViewUtils.isPortrait(context)) {
            int screenWidth = GraphicsUtils.getScreenWidth(context);
            return screenWidth / 4;
        } else {
            return GraphicsUtils.getPixelsFromDp(CommonApplication.getContext(), TABLET_SLIDING_MENU_WIDTH);
        }
    }

    /**
     * Returns null in this class, so getCommonService yields null unless an override supplies a
     * manager.
     */
    public SynchronizationManager getSynchronizationManager() {
        return null;
    }

    /**
     * Called once from onCreate after the managers and model are created. It does nothing in this
     * class.
     */
    public void initSynchronizationManager() {
    }

    /**
     * Returns null when there is no synchronization manager, rather than failing.
     */
    public CommonService getCommonService() {
        SynchronizationManager sm = getSynchronizationManager();
        return sm != null ? sm.getService() : null;
    }

    /**
     * Starts discovery only if none is running, so repeated calls while a discovery is active are
     * ignored. The flag chooses KNX discovery or the other kind and is passed on as given.
     */
    public void discover(boolean isKnxDiscovery) {
        if (!getSynchronizationManager().isDiscoveryInProgress()) {
            getSynchronizationManager().discover(isKnxDiscovery);
        }
    }

}
