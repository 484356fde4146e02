package ch.feller.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import ch.feller.common.data.Scene;
import ch.feller.common.data.Switch;
import ch.feller.common.widget.AppWidget;
import ch.feller.common.widget.AppWidgetLarge;
import ch.feller.common.widget.SceneAppWidget;
import ch.feller.common.widget.SceneAppWidgetConfigureActivity;
import ch.feller.common.widget.WidgetDetailActivity;

/**
 * Home-screen widgets on the demo site, driven the way a widget host does it: it binds a new
 * widget id to a provider, opens the configure activity for it, shows the RemoteViews the provider
 * sends and, on a tap, sends the PendingIntent the provider put on the tapped view.
 */
public class WidgetTest extends AppTest {

  private Application app;
  private ShadowAppWidgetManager host;
  private int nextWidgetId = 1;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    host = shadowOf(AppWidgetManager.getInstance(app));
    // Android hands an explicit broadcast to the named receiver alone; Robolectric also hands it
    // to every receiver whose filter takes the action, so each provider would redraw the other's
    // widgets. The system sends APPWIDGET_UPDATE explicitly only, so it leaves the filters.
    for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
      if (wrapper.broadcastReceiver instanceof AppWidget) {
        IntentFilter filter = new IntentFilter();
        for (Iterator<String> actions = wrapper.intentFilter.actionsIterator(); actions.hasNext(); ) {
          String action = actions.next();
          if (!action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            filter.addAction(action);
          }
        }
        wrapper.intentFilter = filter;
      }
    }
    AppDriver.settle(200);
  }

  // ---------------------------------------------------------------------------------------------
  // K1-K5: one test per job

  /** K1: a small widget configured for a scene runs the scene when tapped. */
  @Test
  public void smallWidgetRunsScene() throws Exception {
    int widget = place(SceneAppWidget.class);
    configure(widget, "Standby");
    assertEquals("Standby", widgetText(widget));

    tapWidget(widget, R.id.widget_main);

    assertEquals(0f, switchNamed("STR_DIMMER").getTargetValue(), 0);
    assertEquals(34f, switchNamed("STR_HEATING").getTargetValue2(), 0);
  }

  /** K2: a large widget switches its consumer on and off; on KNX the "on" button is on the right. */
  @Test
  public void largeWidgetSwitchesOnAndOff() throws Exception {
    int widget = place(AppWidgetLarge.class);
    configure(widget, "Dimmer");
    assertEquals("Dimmer", widgetText(widget));

    tapWidget(widget, R.id.right_button);
    assertEquals(1f, switchNamed("STR_DIMMER").getTargetValue(), 0);
    tapWidget(widget, R.id.left_button);
    assertEquals(0f, switchNamed("STR_DIMMER").getTargetValue(), 0);
  }

  /** K3: the configure activity stores site, switch and theme and hands the id back to the host. */
  @Test
  public void configureLargeWidget() throws Exception {
    int widget = place(AppWidgetLarge.class);
    Activity activity = configure(widget, "Blind", "Dark");

    Switch blind = switchNamed("STR_BLIND");
    SharedPreferences prefs = widgetPrefs();
    assertEquals("Switch", prefs.getString("widget_entity_" + widget, null));
    assertEquals(blind.getId(), prefs.getLong("widget_item_id_" + widget, 0));
    assertEquals(blind.getGateway().getSerialNumber() + ":::" + blind.getAddress(),
        prefs.getString("widget_address_" + widget, null));
    assertTrue(prefs.getBoolean("blacktheme_" + widget, false));
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(widget, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    assertEquals("Blind", widgetText(widget));
  }

  /** K4: the centre of a large widget opens the switch's detail screen. */
  @Test
  public void largeWidgetCentreOpensDetail() throws Exception {
    int widget = place(AppWidgetLarge.class);
    configure(widget, "Blind");
    shadowOf(app).clearNextStartedActivities();

    tapWidget(widget, R.id.center_button);

    Intent detail = shadowOf(app).getNextStartedActivity();
    assertEquals(WidgetDetailActivity.class.getName(), detail.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(WidgetDetailActivity.class, detail).setup().get();
    AppDriver.settle();
    assertFalse(activity.isFinishing());
    System.out.println(AppDriver.texts());
  }

  // ---------------------------------------------------------------------------------------------
  // helpers

  /** The home screen binds a new widget id to the provider, as for a widget dropped on it. */
  private int place(Class<? extends AppWidget> provider) {
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = new ComponentName(app, provider);
    info.configure = new ComponentName(app, SceneAppWidgetConfigureActivity.class);
    int widget = nextWidgetId++;
    host.addBoundWidget(widget, info);
    return widget;
  }

  /** Opens the configure activity for the widget as the host does, for a result. */
  private Activity openConfigure(int widget) throws Exception {
    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .setComponent(new ComponentName(app, SceneAppWidgetConfigureActivity.class))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
    Activity activity = Robolectric.buildActivity(SceneAppWidgetConfigureActivity.class, intent).setup().get();
    shadowOf(activity).setCallingActivity(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
    AppDriver.settle(300);
    return activity;
  }

  /** Configures the widget: taps the given texts, then Apply in the toolbar. */
  private Activity configure(int widget, String... taps) throws Exception {
    Activity activity = openConfigure(widget);
    for (String text : taps) {
      AppDriver.tap(text);
    }
    apply(activity);
    return activity;
  }

  private void apply(Activity activity) throws Exception {
    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    toolbar.getMenu().performIdentifierAction(R.id.menu_apply, 0);
    AppDriver.settle(300);
  }

  private String widgetText(int widget) {
    return ((TextView) host.getViewFor(widget).findViewById(R.id.item_title)).getText().toString();
  }

  /** Taps a view of the widget; the host sends the PendingIntent the provider put on it. */
  private void tapWidget(int widget, int viewId) throws Exception {
    View view = host.getViewFor(widget).findViewById(viewId);
    assertTrue("no action on the tapped view", view.hasOnClickListeners());
    view.performClick();
    AppDriver.settle(300);
  }

  private SharedPreferences widgetPrefs() {
    return app.getSharedPreferences(SceneAppWidgetConfigureActivity.PREFS_NAME, 0);
  }

  private static Switch switchNamed(String title) {
    for (Switch candidate : ApplicationDataService.getInstance().getAvailableSwitches()) {
      if (candidate.getTitle().equals(title)) {
        return ApplicationDataService.getInstance().getSwitchById(candidate.getId());
      }
    }
    throw new AssertionError("no switch " + title);
  }

  private static Scene sceneNamed(String title) {
    for (Scene candidate : ApplicationDataService.getInstance().getAllScenes()) {
      if (candidate.getTitle().equals(title) && candidate.getSiteId() != 0) {
        return candidate;
      }
    }
    throw new AssertionError("no scene " + title);
  }
}
