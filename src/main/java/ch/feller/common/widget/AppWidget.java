/*
 * Base provider for home-screen widgets whose settings live in one shared preferences file, with
 * keys suffixed by the widget id: entity, item id, title, gateway address and dark theme flag.
 * onUpdate migrates an old scene list key, finds a replacement when the stored scene or switch no
 * longer exists, and then rebuilds each widget through createRemoteViews. createRemoteViews picks
 * its content from the exact runtime class, either SceneAppWidget or AppWidgetLarge, and
 * subclasses may extend it and must supply the layout. All item lookups go through the
 * ApplicationDataService singleton, which initData obtains and loads. blink flashes a widget's
 * symbol and title through partial updates.
 */
package ch.feller.common.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.network.NetworkUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public abstract class AppWidget extends AppWidgetProvider {

    /**
     * Delay in milliseconds between consecutive hide and show steps in blink.
     */
    protected static int WIDGET_BLINK_PERIOD = 100;

    /**
     * Height threshold, in the units of the widget size options, above which high-resolution icon
     * folders are used; a height of 100 gives high-res icons, 90 does not.
     */
    protected static int WIDGET_HEIGHT_FOR_USING_HIGH_RESOLUTION_SYMBOL = 90;

    /**
     * Delay in milliseconds before blink's first hide step.
     */
    protected static int WIDGET_BLINK_DELAY = 100;

    /**
     * Set by initData and cleared in onDisabled; the code below calls
     * ApplicationDataService.getInstance() directly rather than reading this field.
     */
    protected ApplicationDataService dataService;

    /**
     * Intent action for the left button's pending intent; it is sent back to the concrete provider
     * class and handled in its onReceive.
     */
    public static final String WIDGET_LEFT_BUTTON_CLICK = "ch.feller.common.widget.LEFT_BUTTON_CLICK";

    public static final String WIDGET_RIGHT_BUTTON_CLICK = "ch.feller.common.widget.RIGHT_BUTTON_CLICK";

    /**
     * Intent action sent when a scene widget is tapped; its extras carry itemId and appWidgetId.
     */
    public static final String SCENE_SELECTION = "ch.feller.common.widget.SCENE_SELECTION";

    /**
     * Intent action sent when the centre of a switch widget is tapped; its extras carry itemId and
     * appWidgetId.
     */
    public static final String SWITCH_SELECTION = "ch.feller.common.widget.SWITCH_SELECTION";

    @Override
    @SuppressWarnings("deprecation")
    public void onEnabled(Context context) {
    }

    /**
     * Makes sure the data service exists and has loaded its data. It tries the existing singleton
     * first and creates it with the context only when there is none. Call this before any
     * getSceneById or getSwitchById lookup.
     */
    protected void initData(Context context) {
				
        dataService = ApplicationDataService.getInstance();
        if (dataService == null) {
            dataService = ApplicationDataService.getInstance(context);
        }
		
        // Loading happens only once; after that, repeated calls such as one per widget in onUpdate
        // only check isLoaded.
        if (!dataService.isLoaded()) {
            dataService.loadData();
        }
    }

    /**
     * A partial update applies only these two visibility changes to the widget and leaves the rest
     * of its views as they are. Any layout id is enough to build this RemoteViews.
     */
    private void hideSymbolText(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.app_widget_small);
        remoteViews.setViewVisibility(R.id.toggle_button, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.item_title, View.INVISIBLE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        widgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Counterpart of hideSymbolText; it makes the toggle button and title visible again without
     * rebuilding the widget.
     */
    private void showSymbolText(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.app_widget_small);
        remoteViews.setViewVisibility(R.id.toggle_button, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.item_title, View.VISIBLE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        widgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        // Every subclass uses this single preferences file, so each key must carry the widget id
        // to keep instances apart.
        SharedPreferences preferences = context.getSharedPreferences(
                "ch.feller.common.widget.SceneAppWidget", Context.MODE_PRIVATE);

        final int numberAppWidgetIds = appWidgetIds.length;

        for (int i = 0; i < numberAppWidgetIds; i++) {

            // Runs for every widget, but after the first pass it only costs the isLoaded check. It
            // must run before the lookups below.
            initData(context);

            int appWidgetId = appWidgetIds[i];

            // legacy scene id list --> migrate to entity / item id preferences
            String scenesString = preferences.getString("scene_ids_"
                    + appWidgetId, null);
            // Legacy migration. Only the first id in the JSON array is kept: "[12,7]" stores
            // entity SCENE, item id 12 and, if scene 12 exists, its title. The old key is removed
            // even when the array is empty, so the migration runs at most once per widget.
            if (scenesString != null) {

                JsonParser parser = new JsonParser();
                JsonArray scenes = parser.parse(scenesString)
                        .getAsJsonArray();
                if (scenes.size() > 0) {
                    JsonElement element = scenes.get(0);
                    long id = element.getAsLong();

                    Scene scene = ApplicationDataService.getInstance()
                            .getSceneById(id);

                    if (scene != null) {
                        preferences
                                .edit()
                                .putString("widget_title_" + appWidgetId,
                                        scene.getTitle()).apply();
                    }
                    preferences
                            .edit()
                            .putString("widget_entity_" + appWidgetId,
                                    Entity.SCENE.getValue()).apply();
                    preferences.edit()
                            .putLong("widget_item_id_" + appWidgetId, id)
                            .apply();

                }
                preferences.edit().remove("scene_ids_" + appWidgetId).apply();
            }

            // With no stored value the entity is null and the item id is 0, so neither branch
            // below matches and the widget is built in its empty state.
            String entity = preferences.getString("widget_entity_"
                    + appWidgetId, null);
            long itemId = preferences.getLong("widget_item_id_" + appWidgetId,
                    0);

            if (entity != null && entity.equals(Entity.SCENE.getValue())) {
                Scene scene = ApplicationDataService.getInstance()
                        .getSceneById(itemId);
                // The first scene whose title equals the stored one replaces the missing id. The
                // new id is written back so the next update finds it directly. If there is no
                // title or no match, the stale id is passed on and the widget shows its empty
                // content.
                if (scene == null) { // scene not available, check if there is
                                     // another scene with the same title instead

                    String title = preferences.getString("widget_title_"
                            + appWidgetId, null);
                    if (title != null) {
                        // search for scene with the same name
                        for (Scene scene_ : ApplicationDataService
                                .getInstance().getAllScenes()) {
                            if (scene_.getTitle().equals(title)) {
                                scene = scene_;
                                break;
                            }
                        }
                    }

                    if (scene != null) {
                        itemId = scene.getId();
                        preferences
                                .edit()
                                .putLong("widget_item_id_" + appWidgetId, itemId)
                                .apply();
                    }

                }
            } else if (entity != null && entity.equals(Entity.SWITCH.getValue())) {
                Switch sw = ApplicationDataService.getInstance().getSwitchById(
                        itemId);
                // The stored address has the form "S1:::A1", a gateway serial number and a switch
                // address. Only a split into exactly two parts is used; the switch is then looked
                // up on that gateway, and a hit replaces and persists the item id.
                if (sw == null) { // switch not available, check if there is
                                  // another device with the same address instead

                    String address = preferences.getString("widget_address_"
                            + appWidgetId, null);
                    Gateway gw = null;

                    if (address != null) {
                        String[] splitAddress = address.split(":::");

                        if (splitAddress.length == 2) {
                            gw = ApplicationDataService.getInstance()
                                    .getGatewayBySerialNumber(splitAddress[0]);
                            if (gw != null) {
                                sw = ApplicationDataService.getInstance()
                                        .getSwitchByGatewayAndAddress(gw,
                                                splitAddress[1]);
                            }
                        }

                    }

                    if (sw != null) {
                        itemId = sw.getId();
                        preferences
                                .edit()
                                .putLong("widget_item_id_" + appWidgetId, itemId)
                                .apply();
                    }

                }
            }

            // itemId may have been replaced by the fallback lookups above, so the widget is built
            // for the item that was actually found.
            appWidgetManager.updateAppWidget(appWidgetId, createRemoteViews(context,
						appWidgetManager, appWidgetId,
							entity, itemId));

        }

        // trigger that widgets were changed
        ContextUtils.sendBroadcast("ch.feller.common.onWidgetsChanged", context);

        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }

    /**
     * Removes only the dark theme flag for each deleted id. The entity, item id, title and address
     * keys for that id stay in the file.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        final int numberWidgetIds = appWidgetIds.length;
        for (int i = 0; i < numberWidgetIds; i++) {
            int idToRemove = appWidgetIds[i];
            SharedPreferences preferences = context.getSharedPreferences(
                    "ch.feller.common.widget.SceneAppWidget",
                    Context.MODE_PRIVATE);
            String blackBgPreferenceString = "blacktheme_" + idToRemove;
            preferences.edit().remove(blackBgPreferenceString).apply();
        }

        ContextUtils.sendBroadcast("ch.feller.common.onWidgetsChanged", context);

    }

    /**
     * Drops the cached service reference; a later initData fetches the singleton again.
     */
    @Override
    public void onDisabled(Context context) {
        dataService = null;
    }

    /**
     * On a resize, rebuilds the widget from its stored entity and item id. createRemoteViews reads
     * the new size options itself, so the sizes and orientation read here do not affect the
     * result.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
                newOptions);

        // get the width & height of the widget
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        int orientation = context.getResources().getConfiguration().orientation;

        // get parameters from preferences
        SharedPreferences preferences = context.getSharedPreferences(
                "ch.feller.common.widget.SceneAppWidget", Context.MODE_PRIVATE);

        String entity = preferences.getString("widget_entity_" + appWidgetId, null);
        long itemId = preferences.getLong("widget_item_id_" + appWidgetId, 0);
        RemoteViews updateRemoteViews = createRemoteViews(context,
				AppWidgetManager.getInstance(context), appWidgetId, entity, itemId);
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId,
                updateRemoteViews);

    }

    /**
     * Builds the complete widget view for one instance. It works out the effective size, theme and
     * icon resolution, then fills in the symbol, title and click action for a visible scene
     * (SceneAppWidget) or a switch on an active gateway (AppWidgetLarge). Otherwise it shows a red
     * or white "no scenes"/"no consumers" text. The class check uses equality, so subclasses of
     * those two classes fall into neither branch and get no content.
     */
    protected RemoteViews createRemoteViews(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId, String entity,
            long itemId) {
	
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                getLayoutId());
			
        Bundle opts = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int maxWidth = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        int minWidth = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        // portrait: min width and max height, landscape: max width and min height
        if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            maxWidth = minWidth;
        } else {
            maxHeight = minHeight;
        }

        // use high-res icons if height is above defined threshold
        boolean useHighResSymbols = false;
        if (maxHeight > WIDGET_HEIGHT_FOR_USING_HIGH_RESOLUTION_SYMBOL) {
            useHighResSymbols = true;
        }

        // Pads the longer side so the content sits in a centred square: 200 wide by 100 high gives
        // 50 on the left and right, and 100 wide by 160 high gives 30 on the top and bottom.
        if (this.getClass().equals(SceneAppWidget.class)) {
            // set padding for Scene widget
            if (maxWidth > maxHeight) {
                int padding = (maxWidth - maxHeight) / 2;
                remoteViews.setViewPadding(R.id.widget_main, padding, 0, padding,
                        0);

            } else {
                int padding = (maxHeight - maxWidth) / 2;
                remoteViews.setViewPadding(R.id.widget_main, 0, padding, 0,
                        padding);
            }

        }

        SharedPreferences preferences = context.getSharedPreferences(
                "ch.feller.common.widget.SceneAppWidget", Context.MODE_PRIVATE);
        String blackBgPreferenceString = "blacktheme_" + appWidgetId;
        // Dark theme is off unless the widget's configuration stored true for this id.
        boolean blackbg = preferences.getBoolean(blackBgPreferenceString, false);

        String symbol = null;
        String title = null;
        // By default the light theme uses the red "active" icon folder and the dark theme uses the
        // white one. Only the panel switch branch below replaces this with the switch's real
        // state.
        boolean isActive = !blackbg;
        // only needed for Panel, to set the status for the Switch symbols
		
        // true as long as no item is shown
        boolean hideWidget = true;
		
        if (this.getClass().equals(SceneAppWidget.class)) {

            if (entity != null && entity.equals(Entity.SCENE.getValue())) {
                Scene scene = ApplicationDataService.getInstance().getSceneById(
                        itemId);

                if (scene != null) {

                    // The visibility update is made before isHidden is read; a hidden scene leaves
                    // hideWidget true and so gets the "no scenes" content.
                    ApplicationDataService.getInstance().updateSceneVisibility(scene);
                    if (!scene.isHidden()) {
                        symbol = scene.getSymbol();
                        title = scene.getTitle();
							
                        // add pending intent
                        Intent intent = new Intent(context, this.getClass());
                        intent.setAction(SCENE_SELECTION);
                        intent.putExtra("itemId", scene.getId());
                        intent.putExtra("appWidgetId", appWidgetId);

                        // Using the widget id as the request code gives each widget its own
                        // pending intent. FLAG_UPDATE_CURRENT replaces the extras of an existing
                        // matching one, so the latest itemId is used.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                                appWidgetId, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                        remoteViews.setOnClickPendingIntent(R.id.widget_main,
                                pendingIntent);
                        hideWidget = false;
                    }

                }

            }
			
			// Clears the symbol and shows the "no scenes" text, in white on the dark theme and
			// dark red otherwise.
			if (hideWidget) {
				// default content of widget for no scenes
				remoteViews.setImageViewBitmap(R.id.toggle_button, null);
				remoteViews.setTextViewText(R.id.item_title,
                                            context.getString(R.string.str_no_scenes));

				if (blackbg) {
						remoteViews.setTextColor(R.id.item_title, context
																.getResources().getColor(R.color.WHITE));
				} else {
						remoteViews.setTextColor(R.id.item_title, context
																.getResources().getColor(R.color.DARK_RED));
				}
			}
			
        } else if (this.getClass().equals(AppWidgetLarge.class)) {

            if (entity != null && entity.equals(Entity.SWITCH.getValue())) {
                Switch sw = ApplicationDataService.getInstance().getSwitchById(
                        itemId);
                // A switch is shown only if its gateway exists and reports active == 1; otherwise
                // the "no consumers" content is used.
                if (sw != null
                        && sw.getGateway() != null
                        && sw.getGateway()
                                .getActive() == 1) {
                    symbol = sw.getSymbol();
                    title = sw.getTitle();

                    // add pending intent
                    Intent intent = new Intent(context, this.getClass());
                    intent.setAction(SWITCH_SELECTION);
                    intent.putExtra("itemId", sw.getId());
                    intent.putExtra("appWidgetId", appWidgetId);

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                            appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // For switches the tap target is the centre button, so the left and right
                    // buttons added by the subclass keep their own actions.
                    remoteViews.setOnClickPendingIntent(R.id.center_button,
                            pendingIntent);
                    // On a panel the icon colour follows the switch state: the target value for
                    // types 1, 2 and 3, and the RGB value for type 4. A value of 0 picks the
                    // non-red folder. Other types keep the theme default.
                    if (NetworkUtils.isPanel()) {
                        if (sw.getType() == 1
                                || sw.getType() == 3
                                || sw.getType() == 2) {
                            isActive = sw.getTargetValue() > 0;
                        } else if (sw.getType() == 4) {
                            isActive = sw.getRgbSwitchValue() > 0;
                        }
                    }
					hideWidget = false;

                }
				
            }
			
			if (hideWidget) {
				// default content of widget for no consumers
				remoteViews.setImageViewBitmap(R.id.toggle_button, null);
				remoteViews.setTextViewText(R.id.item_title,
                                            context.getString(R.string.str_no_consumers));

				if (blackbg) {
						remoteViews.setTextColor(R.id.item_title, context
																.getResources().getColor(R.color.WHITE));
				} else {
						remoteViews.setTextColor(R.id.item_title, context
																.getResources().getColor(R.color.DARK_RED));
				}
			}
			
        }
			
        // set content to symbol and text
        if (!hideWidget && symbol != null) {
            remoteViews.setImageViewBitmap(
                    R.id.toggle_button,
                    GraphicsUtils.getIconBitmapFromAsset(getFolder(context, blackbg,
                            isActive, useHighResSymbols), symbol, context));
        } else {
            remoteViews.setImageViewBitmap(R.id.toggle_button, null);
        }

        if (!hideWidget && title != null) {
            String localizedTitle = StringUtils.getStringResourceByName(title,
                            context);

            final int color;
            if (blackbg) {
                color = context.getResources().getColor(R.color.WHITE);
            } else {
                color = context.getResources().getColor(R.color.FONT_COLOR);
            }

            remoteViews.setTextViewText(R.id.item_title, localizedTitle);
            remoteViews.setTextColor(R.id.item_title, color);
			
            // The title size grows with height and never drops below 12 sp: a height of 72 gives
            // 12, 180 gives 18, and 40 gives 10, which is raised to 12.
            int fontsize = 8 + (maxHeight / 18); // min 12
            fontsize = Math.max(12, fontsize);

            remoteViews.setTextViewTextSize(R.id.item_title,
                    TypedValue.COMPLEX_UNIT_SP, fontsize);

        }
		
        return remoteViews;
    }

    /**
     * Schedules six alternating steps, hide then show three times. The first runs after
     * WIDGET_BLINK_DELAY and each later one WIDGET_BLINK_PERIOD after the previous, so with the
     * defaults the symbol is visible again after 600 ms. Each step posts the next from inside its
     * run method, which keeps the order fixed. The first Handler needs a Looper on the calling
     * thread.
     */
    protected void blink(final Context context, final int appWidgetId) {

        // hide and show symbol and text three times
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSymbolText(context, appWidgetId);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSymbolText(context, appWidgetId);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideSymbolText(context, appWidgetId);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSymbolText(context, appWidgetId);
                                        new Handler().postDelayed(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideSymbolText(context,
                                                                appWidgetId);
                                                        new Handler()
                                                                .postDelayed(
                                                                        new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                showSymbolText(
                                                                                        context,
                                                                                        appWidgetId);

                                                                            }
                                                                        },
                                                                        WIDGET_BLINK_PERIOD);

                                                    }

                                                }, WIDGET_BLINK_PERIOD);
                                    }
                                }, WIDGET_BLINK_PERIOD);

                            }
                        }, WIDGET_BLINK_PERIOD);
                    }
                }, WIDGET_BLINK_PERIOD);
            }
        }, WIDGET_BLINK_DELAY);
    }

    /**
     * Chooses the asset folder for the symbol icon. Below high screen density the high-res flag
     * picks between the large and normal sets; at high density and above the large set is always
     * used. An active state overrides the theme with the red variant, so a dark, inactive,
     * low-density, high-res widget gets "icons_large_white".
     */
    protected String getFolder(Context context, boolean blackbg,
            boolean isActive, boolean useHighResSymbols) {

        String folder;
        if (context.getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_HIGH) {
            if (useHighResSymbols) {
                folder = blackbg ? "icons_large_white" : "icons_large_dark_gray";

                if (isActive) {
                    folder = "icons_large_red";
                }

            } else {
                folder = blackbg ? "icons_white" : "icons";
                if (isActive) {
                    folder = "icons_red";
                }
            }
        } else {
            folder = blackbg ? "icons_large_white" : "icons_large_gray";
            if (isActive) {
                folder = "icons_large_red";
            }
        }
        return folder;
    }

    /**
     * Layout inflated by createRemoteViews for every widget of the concrete provider.
     */
    protected abstract int getLayoutId();

}
