/*
 * Drives the home-screen widgets that trigger a scene or operate a single switch. It reacts to
 * three broadcast actions. A scene selection pushes the scene's runnable actions to the
 * synchronization manager. A switch selection either toggles the switch directly or opens
 * WidgetDetailActivity. A data-change broadcast rebuilds every widget of this provider whose
 * stored entity and item id match the changed item. Per-widget settings are read from the
 * preferences written by SceneAppWidgetConfigureActivity, keyed by the widget id suffix.
 */
package ch.feller.common.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Switch;
import ch.feller.common.listeners.switchRelated.ToggleButtonClickListener;

import java.util.List;

public class SceneAppWidget extends AppWidget {

    @Override
    protected RemoteViews createRemoteViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String entity, long itemId) {
        RemoteViews views = super.createRemoteViews(context, appWidgetManager, appWidgetId, entity, itemId);

        // The theme flag is stored per widget under the key suffixed with appWidgetId; a widget
        // that was never configured defaults to false and gets the bright background.
        boolean blackTheme = context.getSharedPreferences(SceneAppWidgetConfigureActivity.PREFS_NAME, 0).getBoolean(SceneAppWidgetConfigureActivity.PREF_BLACK_THEME_KEY + appWidgetId, false);
        views.setInt(R.id.center_button, "setBackgroundResource",  blackTheme ? R.drawable.appwidget_dark_bg_clickable : R.drawable.appwidget_bg_clickable);


        return views;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.app_widget_small;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(SceneAppWidgetConfigureActivity.PREFS_NAME, 0);

        // Set only when at least one scene action was actually pushed, so the widget blinks only
        // if something was sent.
        boolean doBlink = false;

        if (intent.getAction().equals("ch.feller.common.widget.SCENE_SELECTION")) {
            // Each branch loads the shared data service before using it, since a broadcast can
            // arrive while the application data is not loaded.
            initData(context);

            long itemId = intent.getLongExtra("itemId", 0);

            List<Action> actions = dataService.getActionsForScene(itemId);

            for(Action action : actions)
            {
                Room domain = action.getActionObject().getRoom();
                Gateway gw = action.getActionObject().getGateway();

                // An action is sent only when its target room exists, is accessible (value above
                // 0) and its gateway is active (exactly 1); the gateway is read before the check,
                // and other actions are silently skipped.
                if(domain != null && domain.getAccessible() > 0 && gw.getActive() == 1)
                {
                    CommonApplication.getInstance().getSynchronizationManager().pushCommand(action);
                    doBlink = true;
                }
            }
        }
        else if (intent.getAction().equals("ch.feller.common.widget.SWITCH_SELECTION")) {
            initData(context);

            long itemId = intent.getLongExtra("itemId", 0);

            Switch systemSwitch = ApplicationDataService.getInstance().getSwitchById(itemId);
            if (systemSwitch != null) {
                // Type 1 switches are toggled in place through the same listener the app uses,
                // with no view passed; any other type needs the detail screen.
                if (systemSwitch.getType() == 1) {
                    new ToggleButtonClickListener(itemId).onClick(null);
                } else {
                    Intent i = new Intent(context, WidgetDetailActivity.class);
                    // A broadcast receiver's context is not an activity, so the new-task flag is
                    // needed for startActivity to succeed here.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("entity", Entity.SWITCH.getValue());
                    i.putExtra("itemId", itemId);

                    context.startActivity(i);
                }
            }
        }
        else if (intent.getAction().equals("ch.feller.common.onDataChanged")) {
            initData(context);

            String entity = intent.getStringExtra("entity");
            long itemId = intent.getLongExtra("itemId", 0);

            if (entity != null) {
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

                ComponentName widgetComponent = new ComponentName(context, getClass());
                // Only widgets of this provider class are considered, so other widget sizes handle
                // their own updates.
                int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);

                for (int widgetId : widgetIds) {
                    String widgetEntity = prefs.getString(SceneAppWidgetConfigureActivity.PREF_ENTITY_KEY + widgetId, "");
                    long widgetItemId = prefs.getLong(SceneAppWidgetConfigureActivity.PREF_ITEM_ID_KEY + widgetId, 0);

                    // A widget is refreshed only when both the entity string and the item id
                    // match; for example, a change to switch 7 leaves a widget showing scene 7
                    // untouched.
                    if (entity.equals(widgetEntity) && itemId == widgetItemId) {
                        RemoteViews views = createRemoteViews(context, AppWidgetManager.getInstance(context), widgetId, entity, itemId);
                        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views);
                    }
                }
            }
        }

        if (doBlink) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            // A missing widget id extra yields 0, which is not treated as a valid widget, so no
            // blink happens.
            if (appWidgetId > 0) {
                blink(context, appWidgetId);
            }
        }

        // Called last so the base class still handles every intent, including the three custom
        // actions above.
        super.onReceive(context, intent);
    }
}
