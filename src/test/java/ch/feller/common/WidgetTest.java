package ch.feller.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

import ch.feller.common.data.Scene;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.settings.SettingsManager;
import ch.feller.common.widget.AppWidget;
import ch.feller.common.widget.AppWidgetLarge;
import ch.feller.common.widget.SceneAppWidget;
import ch.feller.common.widget.SceneAppWidgetConfigureActivity;
import ch.feller.common.widget.WidgetDetailActivity;
import stubs.KnxGatewayStub;

/**
 * Home-screen widgets on the demo site, driven the way a widget host does it: it binds a new
 * widget id to a provider, opens the configure activity for it, shows the RemoteViews the provider
 * sends and, on a tap, sends the PendingIntent the provider put on the tapped view.
 */
public class WidgetTest extends AppTest {

  private Application app;
  private ShadowAppWidgetManager host;
  private int nextWidgetId = 1;
  private ActivityController<SceneAppWidgetConfigureActivity> configureActivity;
  private KnxGatewayStub stub;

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
    // As AppDriver.launch: any search of the app goes to this machine only.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString(SettingsManager.KNX_DISCOVERY_ADDRESS, "127.0.0.1")
        .putString(SettingsManager.MDNS_ADDRESS, "127.0.0.1").commit();
  }

  @After
  public void stopStub() {
    if (stub != null) {
      stub.stop();
    }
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
    List<String> texts = AppDriver.texts();
    assertEquals("Blind", texts.get(0));
    assertTrue(texts.contains("0%"));
    assertFalse(texts.contains("RGB"));
  }

  /** K5: after the demo site is reset, leaving the app brings the widgets back to its new items. */
  @Test
  public void widgetsFollowDemoSiteResetWhenAppLeaves() throws Exception {
    int small = place(SceneAppWidget.class);
    configure(small, "Standby");
    int large = place(AppWidgetLarge.class);
    configure(large, "Dimmer");
    long oldScene = sceneNamed("STR_STANDBY").getId();
    long oldDimmer = switchNamed("STR_DIMMER").getId();

    ActivityController<?> main = launchApp();
    AppDriver.tap("Accept");
    openSidebar(main.get());
    AppDriver.tap("Settings");
    scrollToEnd(main.get().getWindow().getDecorView());
    AppDriver.tap("Reset demo site");
    AppDriver.tap("Yes");
    assertEquals(oldScene, widgetPrefs().getLong("widget_item_id_" + small, 0));
    main.pause().stop();
    AppDriver.settle(2500);

    Scene standby = sceneNamed("STR_STANDBY");
    assertTrue(standby.getId() != oldScene);
    assertEquals("Standby", widgetText(small));
    assertEquals(standby.getId(), widgetPrefs().getLong("widget_item_id_" + small, 0));
    Switch dimmer = switchNamed("STR_DIMMER");
    assertTrue(dimmer.getId() != oldDimmer);
    assertEquals("Dimmer", widgetText(large));
    assertEquals(dimmer.getId(), widgetPrefs().getLong("widget_item_id_" + large, 0));
  }

  /** K2, K3: a large widget picked on a gateway's site switches the light at the gateway. */
  @Test
  public void largeWidgetSwitchesLightAtGateway() throws Exception {
    stub = ControlTest.storedGateway();
    ControlTest.start();
    int widget = place(AppWidgetLarge.class);
    openConfigure(widget);
    AppDriver.tap("Home");
    AppDriver.tap("Ceiling light");
    apply(configureActivity.get());

    tapWidget(widget, R.id.right_button);
    ControlTest.await("light on at the gateway", () -> Boolean.TRUE.equals(stub.getValue(1)));
    AppDriver.settle(500);
    tapWidget(widget, R.id.left_button);
    ControlTest.await("light off at the gateway", () -> Boolean.FALSE.equals(stub.getValue(1)));
  }

  // ---------------------------------------------------------------------------------------------
  // rules, branches and error paths

  /** K1: only actions in rooms the user may reach run; a SWITCH_SELECTION toggles lights, opens others. */
  @Test
  public void smallWidgetRules() throws Exception {
    int widget = place(SceneAppWidget.class);
    configure(widget, "Standby");
    // The gateway's user rights take the living room away (set here as a sync would).
    Switch dimmer = switchNamed("STR_DIMMER");
    dimmer.getRoom().setAccessible(0);
    tapWidget(widget, R.id.widget_main);
    assertEquals(0.5f, switchNamed("STR_DIMMER").getTargetValue(), 0);
    assertEquals(0f, switchNamed("STR_COLOUR_LIGHT").getTargetValue(), 0);

    // The provider also takes a switch: no view of the small widget carries it, so it is sent here.
    Switch light = switchNamed("STR_CEILING_LIGHT");
    app.sendBroadcast(new Intent(app, SceneAppWidget.class).setAction(AppWidget.SWITCH_SELECTION)
        .putExtra("itemId", light.getId()));
    AppDriver.settle(300);
    assertEquals(1f, switchNamed("STR_CEILING_LIGHT").getTargetValue(), 0);
    assertNull(shadowOf(app).getNextStartedActivity());
    Switch blind = switchNamed("STR_BLIND");
    app.sendBroadcast(new Intent(app, SceneAppWidget.class).setAction(AppWidget.SWITCH_SELECTION)
        .putExtra("itemId", blind.getId()));
    AppDriver.settle(300);
    Intent detail = shadowOf(app).getNextStartedActivity();
    assertEquals(WidgetDetailActivity.class.getName(), detail.getComponent().getClassName());
    assertEquals(blind.getId(), detail.getLongExtra("itemId", 0));
  }

  /** K2: a blind goes down, a second tap while it moves stops it, the other button sends it up. */
  @Test
  public void largeWidgetMovesAndStopsBlind() throws Exception {
    int widget = place(AppWidgetLarge.class);
    configure(widget, "Blind");

    tapWidget(widget, R.id.left_button);
    Switch blind = switchNamed("STR_BLIND");
    assertEquals(1f, blind.getTargetValue(), 0);
    assertTrue(blind.isMovingDown());
    // The demo blind starts moving after 500 ms, 1 % every 100 ms.
    AppDriver.settle(1200);
    tapWidget(widget, R.id.left_button);
    blind = switchNamed("STR_BLIND");
    assertFalse(blind.isMoving());
    assertTrue(blind.getTargetValue() > 0f && blind.getTargetValue() < 1f);
    tapWidget(widget, R.id.right_button);
    blind = switchNamed("STR_BLIND");
    assertEquals(0f, blind.getTargetValue(), 0);
    assertTrue(blind.isMovingUp());
  }

  /** K1, K2: widgets of a switched-off gateway do nothing and show the empty text on the next update. */
  @Test
  public void inactiveGatewayStopsWidgets() throws Exception {
    int small = place(SceneAppWidget.class);
    configure(small, "Standby");
    int large = place(AppWidgetLarge.class);
    configure(large, "Dimmer");
    shadowOf(app).clearNextStartedActivities();
    // The gateway is switched off (set here as the gateway configuration would).
    switchNamed("STR_DIMMER").getGateway().setActive(0);

    tapWidget(large, R.id.right_button);
    tapWidget(large, R.id.center_button);
    tapWidget(small, R.id.widget_main);
    assertEquals(0.5f, switchNamed("STR_DIMMER").getTargetValue(), 0);
    assertNull(shadowOf(app).getNextStartedActivity());

    ApplicationDataService.getInstance().updateAllWidgets();
    AppDriver.settle(300);
    assertEquals("No scenes available", widgetText(small));
    assertEquals("No consumers available", widgetText(large));
  }

  /** K3: without a widget id, with Back, or before a pick nothing is stored; each widget offers its own items. */
  @Test
  public void configureRules() throws Exception {
    Activity noWidget = Robolectric.buildActivity(SceneAppWidgetConfigureActivity.class).setup().get();
    assertTrue(noWidget.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(noWidget).getResultCode());

    int small = place(SceneAppWidget.class);
    openConfigure(small);
    assertTrue(AppDriver.texts().containsAll(Arrays.asList("Comfort", "Standby", "Night", "Protection")));
    assertFalse(AppDriver.texts().contains("Dimmer"));
    configureActivity.get().onBackPressed();
    closeIfFinished();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(configureActivity.get()).getResultCode());
    assertFalse(widgetPrefs().contains("widget_entity_" + small));
    assertEquals("No scenes available", widgetText(small));

    int large = place(AppWidgetLarge.class);
    Activity activity = openConfigure(large);
    List<String> texts = AppDriver.texts();
    assertTrue(texts.containsAll(Arrays.asList("Ceiling light", "Socket", "Dimmer", "Colour light", "Blind", "Awning")));
    assertFalse(texts.contains("Heating") || texts.contains("Window") || texts.contains("Standby"));
    MenuItem applyItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_apply);
    assertFalse(applyItem.isEnabled());
    AppDriver.tap("Socket");
    applyItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_apply);
    assertTrue(applyItem.isEnabled());
  }

  /** K4: a colour light opens the colour screen; an unknown switch or entity closes the screen. */
  @Test
  public void detailRules() throws Exception {
    Switch colour = switchNamed("STR_COLOUR_LIGHT");
    ActivityController<WidgetDetailActivity> controller = Robolectric.buildActivity(WidgetDetailActivity.class, detailIntent("Switch", colour.getId())).setup();
    AppDriver.settle();
    Activity activity = controller.get();
    assertFalse(activity.isFinishing());
    assertTrue(AppDriver.texts().containsAll(Arrays.asList("Colour light", "RGB")));
    // back on the screen after leaving it, the detail shown is kept, not made anew
    Fragment shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    controller.pause().stop().restart().start().resume();
    AppDriver.settle();
    assertSame(shown, controller.get().getSupportFragmentManager().findFragmentById(R.id.container));

    assertTrue(Robolectric.buildActivity(WidgetDetailActivity.class, detailIntent("Switch", 999)).setup().get().isFinishing());
    assertTrue(Robolectric.buildActivity(WidgetDetailActivity.class, detailIntent("Scene", colour.getId())).setup().get().isFinishing());
  }

  /** K5: a widget an older version stored as a scene list is migrated; a deleted scene leaves the empty text. */
  @Test
  public void widgetUpdateRules() throws Exception {
    Scene standby = sceneNamed("STR_STANDBY");
    int legacy = place(SceneAppWidget.class);
    widgetPrefs().edit().putString("scene_ids_" + legacy, "[" + standby.getId() + "]").commit();
    ApplicationDataService.getInstance().updateAllWidgets();
    AppDriver.settle(300);
    assertEquals("Standby", widgetText(legacy));
    assertEquals("Scene", widgetPrefs().getString("widget_entity_" + legacy, null));
    assertEquals(standby.getId(), widgetPrefs().getLong("widget_item_id_" + legacy, 0));
    assertEquals("STR_STANDBY", widgetPrefs().getString("widget_title_" + legacy, null));
    assertFalse(widgetPrefs().contains("scene_ids_" + legacy));

    ApplicationDataService.getInstance().deleteScene(standby);
    ApplicationDataService.getInstance().updateAllWidgets();
    AppDriver.settle(300);
    assertEquals("No scenes available", widgetText(legacy));
  }

  /** K5: on a panel, a large widget follows its switch's state as the app changes it. */
  @Test
  public void panelWidgetFollowsSwitch() throws Exception {
    ShadowBuild.setManufacturer("Feller");
    ShadowBuild.setModel("Home-Panel 7\"");
    int widget = place(AppWidgetLarge.class);
    configure(widget, "Dimmer");
    ProgressBar bar = (ProgressBar) host.getViewFor(widget).findViewById(R.id.horizontal_bar);
    assertEquals(View.VISIBLE, bar.getVisibility());
    assertEquals(50, bar.getProgress());

    tapWidget(widget, R.id.right_button);
    bar = (ProgressBar) host.getViewFor(widget).findViewById(R.id.horizontal_bar);
    assertEquals(100, bar.getProgress());
  }

  // ---------------------------------------------------------------------------------------------
  // helpers

  /** Starts the launcher activity as the home screen does (the loopback settings are set in setUp). */
  private ActivityController<?> launchApp() throws Exception {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityController<?> controller = Robolectric.buildActivity(launcher, intent).setup();
    AppDriver.settle();
    return controller;
  }

  /** Taps the toolbar's navigation button, which opens the sidebar. */
  private static void openSidebar(Activity activity) throws Exception {
    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof ImageButton) {
        toolbar.getChildAt(i).performClick();
      }
    }
    AppDriver.settle();
  }

  /** Scrolls the first list on the screen to its last row, as a user swiping up. */
  private static boolean scrollToEnd(View view) throws Exception {
    if (view instanceof ListView) {
      ((ListView) view).setSelection(((ListView) view).getCount() - 1);
      AppDriver.settle(300);
      return true;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (scrollToEnd(((ViewGroup) view).getChildAt(i))) {
          return true;
        }
      }
    }
    return false;
  }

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
    ActivityController<SceneAppWidgetConfigureActivity> controller =
        Robolectric.buildActivity(SceneAppWidgetConfigureActivity.class, intent).setup();
    shadowOf(controller.get()).setCallingActivity(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
    configureActivity = controller;
    AppDriver.settle(300);
    return controller.get();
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
    closeIfFinished();
  }

  /** Android takes a finished activity off the screen. */
  private void closeIfFinished() throws Exception {
    if (configureActivity.get().isFinishing()) {
      configureActivity.pause().stop().destroy();
    }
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

  private Intent detailIntent(String entity, long itemId) {
    return new Intent(app, WidgetDetailActivity.class).putExtra("entity", entity).putExtra("itemId", itemId);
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
