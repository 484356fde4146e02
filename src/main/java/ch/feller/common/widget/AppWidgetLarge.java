/*
 * Switch widget that adds left and right buttons, a themed background and, on panels, progress
 * bars to the content built by AppWidget. Its onReceive handles this provider's own broadcasts.
 * Left and right clicks are turned into IncreaseDecreaseButtonClickListener calls with button
 * codes. Data change broadcasts rebuild every instance showing the changed item, and a centre tap
 * opens WidgetDetailActivity. Every intent, including the standard widget broadcasts, is then
 * passed to the base class.
 */
package ch.feller.common.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Switch;
import ch.feller.common.listeners.switchRelated.IncreaseDecreaseButtonClickListener;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.network.NetworkUtils;

public class AppWidgetLarge extends AppWidget {

    @Override
    protected RemoteViews createRemoteViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                            String entity, long itemId) {

        // The base class has already set the symbol, title, centre click action and empty-state
        // text; this method only adds to that view.
        RemoteViews remoteViews = super.createRemoteViews(context, appWidgetManager, appWidgetId, entity, itemId);

        SharedPreferences preferences = context.getSharedPreferences("ch.feller.common.widget.SceneAppWidget", Context.MODE_PRIVATE);
        String blackBgPreferenceString = "blacktheme_" + appWidgetId;
        boolean blackbg = preferences.getBoolean(blackBgPreferenceString, false);

        // setInt calls setBackgroundResource on the main view, choosing the clickable background
        // drawable for the theme.
        remoteViews.setInt(R.id.widget_main, "setBackgroundResource", blackbg ? R.drawable.appwidget_dark_bg_clickable : R.drawable.appwidget_bg_clickable);
        // The side buttons always use the normal-size icon sets, whatever the widget's height or
        // screen density.
        String folder;
        if (blackbg) {
            folder = "icons_white";
        } else {
            folder = "icons";
        }

        int leftResId, rightResId;
        if (entity != null && entity.equals(Entity.SWITCH.getValue())) {

            Switch sw = ApplicationDataService.getInstance().getSwitchById(itemId);


            // When isZeptrion() is false the two button ids are swapped, so the first icon and the
            // left click action land on right_button, and the second on left_button.
            if (CommonApplication.isZeptrion()) {
                leftResId = R.id.left_button;
                rightResId = R.id.right_button;
            } else {
                rightResId = R.id.left_button;
                leftResId = R.id.right_button;
            }

            if (sw != null) {

                // Progress bars are shown only when isZeptrion() is false and the device is a
                // panel.
                boolean addBar = false;
                if (!CommonApplication.isZeptrion() && NetworkUtils.isPanel()) {
                    addBar = true;
                }

                // set Symbols on the left and right buttons
                if (5 == sw.getType()
                        || 6 == sw.getType()) {

                    // Arrows for roller shutters
                    remoteViews.setImageViewBitmap(
                            leftResId,
                            GraphicsUtils.getIconBitmapFromAsset(folder,
                                    "1616_Endlage_Oben", context));
                    remoteViews.setImageViewBitmap(
                            rightResId,
                            GraphicsUtils.getIconBitmapFromAsset(folder,
                                    "1617_Endlage_Unten", context));

                    if (addBar) {
                        remoteViews.setViewVisibility(R.id.vertical_bar_frame, View.VISIBLE);
                        remoteViews.setInt(R.id.vertical_bar, "setProgress",
                                (int) (sw.getTargetValue() * 100));
                    }

                } else {

                    // + and - for others
                    remoteViews.setImageViewBitmap(
                            leftResId,
                            GraphicsUtils.getIconBitmapFromAsset(folder,
                                    "1492_Ein", context));
                    remoteViews.setImageViewBitmap(
                            rightResId,
                            GraphicsUtils.getIconBitmapFromAsset(folder,
                                    "1493_Aus", context));

                    // show horizontal bar for switch types 3 and 4
                    if (addBar) {
                        if (sw.getType() == 3) {
                            remoteViews.setViewVisibility(R.id.horizontal_bar,
                                    View.VISIBLE);
                            remoteViews.setInt(R.id.horizontal_bar,
                                    "setProgress",
                                    (int) (sw.getTargetValue() * 100));
                        } else if (sw.getType() == 4) {
                            remoteViews.setViewVisibility(R.id.horizontal_bar,
                                    View.VISIBLE);
                            remoteViews.setInt(R.id.horizontal_bar,
                                    "setProgress",
                                    (int) (sw.getRgbSwitchValue() * 100));
                        }
                    }
                }

                // The left and right intents share the request code appWidgetId but have different
                // actions, so they remain separate pending intents, distinct too from the base
                // class's centre intent.
                Intent leftIntent = new Intent(context, this.getClass());
                leftIntent.setAction(WIDGET_LEFT_BUTTON_CLICK);
                // Carries the stored item id that was passed in, not sw.getId(); onReceive looks
                // the switch up again by this id.
                leftIntent.putExtra("itemId", itemId);
                leftIntent.putExtra("appWidgetId", appWidgetId);

                PendingIntent leftPendingIntent = PendingIntent.getBroadcast(context,
                        appWidgetId, leftIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                remoteViews.setOnClickPendingIntent(leftResId,
                        leftPendingIntent);

                Intent rightIntent = new Intent(context, this.getClass());
                rightIntent.setAction(WIDGET_RIGHT_BUTTON_CLICK);
                rightIntent.putExtra("itemId", itemId);
                rightIntent.putExtra("appWidgetId", appWidgetId);

                PendingIntent rightPendingIntent = PendingIntent.getBroadcast(context,
                        appWidgetId, rightIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                remoteViews.setOnClickPendingIntent(rightResId,
                        rightPendingIntent);

            } else {
                // With no switch found, the button images are cleared and the horizontal bar is
                // hidden. The vertical bar frame's visibility is not changed here.
                remoteViews.setImageViewBitmap(leftResId, null);
                remoteViews.setImageViewBitmap(rightResId, null);
                remoteViews.setViewVisibility(R.id.horizontal_bar, View.GONE);
            }

        }

        return remoteViews;

    }

    @Override
    protected int getLayoutId() {
        return R.layout.app_widget_large;
    }

    /**
     * Handles this provider's own actions first and then always calls super.onReceive, so standard
     * widget broadcasts still reach onUpdate, onDeleted and the other callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences preferences = context.getSharedPreferences("ch.feller.common.widget.SceneAppWidget", Context.MODE_PRIVATE);

        if (intent.getAction().equals(WIDGET_LEFT_BUTTON_CLICK)) {

            // The data must be loaded before the switch lookup, because the broadcast may arrive
            // when no widget update has run yet.
            initData(context);

            long itemId = intent.getLongExtra("itemId", 0);


            Switch sw = ApplicationDataService.getInstance().getSwitchById(itemId);

            // Commands are sent only for a switch on an active gateway whose room is missing or
            // has accessible > 0; otherwise the click does nothing.
            if (sw != null && sw.getGateway().getActive() == 1
                    && (sw.getRoom() == null || sw.getRoom()
                    .getAccessible() > 0)) {

                // For types 5 and 6 a moving switch gets code 3 and a stopped one gets code 8;
                // every other type always gets code 3.
                if (sw.getType() == 5 || sw.getType() == 6) {

                    if (sw.isMoving()) {
                        new IncreaseDecreaseButtonClickListener(itemId).handleClickForButton(3);
                    } else {
                        new IncreaseDecreaseButtonClickListener(itemId).handleClickForButton(8);
                    }

                } else {
                    new IncreaseDecreaseButtonClickListener(itemId).handleClickForButton(3);
                }


            }
        } else if (intent.getAction().equals(WIDGET_RIGHT_BUTTON_CLICK)) {

            initData(context);

            long itemId = intent.getLongExtra("itemId", 0);


            Switch sw = ApplicationDataService.getInstance().getSwitchById(itemId);
            if (sw != null && sw.getGateway().getActive() == 1
                    && (sw.getRoom() == null || sw.getRoom()
                    .getAccessible() > 0)) {

                // Mirrors the left button: types 5 and 6 send 4 while moving and 9 otherwise, and
                // other types always send 4.
                if (sw.getType() == 5 || sw.getType() == 6) {

                    if (sw.isMoving()) {
                        // stop
                        new IncreaseDecreaseButtonClickListener(itemId)
                                .handleClickForButton(4);

                    } else {
                        // down
                        new IncreaseDecreaseButtonClickListener(itemId)
                                .handleClickForButton(9);
                    }

                } else {
                    new IncreaseDecreaseButtonClickListener(itemId).handleClickForButton(4);
                }

            }
        } else if (intent.getAction().equals("ch.feller.common.onDataChanged")) {

            initData(context);

            String entity = intent.getStringExtra("entity");
            long changedItemId = intent.getLongExtra("itemId", 0);

            if (entity != null) {
                // update all widgets of this provider showing the changed item
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

                int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
                int numberAppWidgetsIds = appWidgetIds.length;

                for (int i = 0; i < numberAppWidgetsIds; i++) {

                    int appWidgetId = appWidgetIds[i];

                    long itemId = preferences.getLong("widget_item_id_"
                            + appWidgetId, 0);

                    // only widgets with a selected item
                    if (itemId != 0) {

                        // no item id in the broadcast means all items changed
                        if (changedItemId == 0 || changedItemId == itemId) {

                            String widgetEntity = preferences.getString(
                                    "widget_entity_" + appWidgetId, "");

                            if (entity.equals(widgetEntity)) {

                                RemoteViews remoteViews = createRemoteViews(context, AppWidgetManager.getInstance(context), appWidgetId, entity, itemId);

                                AppWidgetManager.getInstance(context)
                                        .updateAppWidget(appWidgetId, remoteViews);

                            }
                        }

                    }

                }
            }
        } else if (intent.getAction().equals(SWITCH_SELECTION)) {

            // The same gateway and room checks as for the buttons decide whether the detail screen
            // opens.
            initData(context);

            long itemId = intent.getLongExtra("itemId", 0);

            Switch sw = ApplicationDataService.getInstance().getSwitchById(itemId);
            if (sw != null && sw.getGateway().getActive() == 1 && (sw.getRoom() == null || sw.getRoom().getAccessible() > 0)) {

                Intent detailIntent = new Intent(context, WidgetDetailActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // Activity, and starting an activity from it without a task flag fails.
                detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                detailIntent.putExtra("entity", Entity.SWITCH.getValue());
                detailIntent.putExtra("itemId", itemId);
                context.startActivity(detailIntent);
            }

        }

        // Runs for every action, including the custom ones handled above; the base class takes no
        // action on actions it does not know.
        super.onReceive(context, intent);

    }

}
