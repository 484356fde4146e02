package ch.feller.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.settings.SettingsManager;
import stubs.KnxGatewayStub;

/**
 * Control from the function lists (jobs D1, D4, D5, D6): the demo site simulates commands locally,
 * a stored gateway gets them from KnxCommandSender as SetDatapointValue at the KNX gateway stand-in.
 */
public class ControlTest extends AppTest {

  KnxGatewayStub stub;

  @After
  public void stopStub() {
    if (stub != null) {
      stub.stop();
    }
  }

  // ----------------------------------------------------------------------------------------------
  // helpers, also used by DetailControlTest

  /**
   * Starts the stand-in and stores a site with its gateway as a former session of the app left it:
   * the gateway's URL and the stand-in's user, the site active. Setup only, before the app starts.
   */
  static KnxGatewayStub storedGateway() throws Exception {
    KnxGatewayStub stub = new KnxGatewayStub(0).start();
    ApplicationDataService data = ApplicationDataService.getInstance();
    Site site = new Site();
    site.setTitle("Home");
    data.insertSite(site);
    Gateway gateway = new Gateway();
    gateway.setTitle("Gateway");
    gateway.setSiteId(site.getId());
    gateway.setActive(1);
    gateway.setUrl("http://127.0.0.1:" + stub.getHttpPort() + "/");
    gateway.setAddress("127.0.0.1");
    gateway.setSerialNumber("00 c5 01 02 03 04");
    gateway.setUsername(KnxGatewayStub.USERNAME);
    gateway.setPassword(KnxGatewayStub.PASSWORD);
    data.insertGateway(gateway);
    data.setActiveSite(site, false);
    return stub;
  }

  /** Launches the app and accepts the terms of use as a user does; the stored gateway then loads. */
  static Activity start() throws Exception {
    Activity activity = AppDriver.launch();
    AppDriver.tap("Accept");
    ApplicationDataService data = ApplicationDataService.getInstance();
    await("functions loaded", () -> !data.getAvailableSwitches(data.getActiveSite()).isEmpty());
    return activity;
  }

  static void openSidebar(Activity activity) throws Exception {
    ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.toolbar);
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof ImageButton) {
        toolbar.getChildAt(i).performClick();
      }
    }
    AppDriver.settle(300);
  }

  /** Opens Functions from the sidebar, then the given category. */
  static void showCategory(Activity activity, String category) throws Exception {
    openSidebar(activity);
    AppDriver.tap("Functions");
    AppDriver.tap(category);
  }

  /** The function of the active site whose shown title is the given one. */
  static Switch function(String title) {
    ApplicationDataService data = ApplicationDataService.getInstance();
    for (Switch s : data.getAvailableSwitches(data.getActiveSite())) {
      if (title.equals(StringUtils.getStringResourceByName(s.getTitle(), CommonApplication.getInstance()))) {
        return s;
      }
    }
    throw new AssertionError("no function " + title);
  }

  /** The toggle button of the list row showing the title. */
  static View toggleOf(String title) {
    View view = AppDriver.findText(title);
    assertNotNull(title + " is not on the screen: " + AppDriver.texts(), view);
    while (view.findViewById(R.id.toggle_button_2) == null && view.getParent() instanceof View) {
      view = (View) view.getParent();
    }
    View toggle = view.findViewById(R.id.toggle_button_2);
    assertNotNull("the row of " + title + " has no toggle button", toggle);
    return toggle;
  }

  /** A tap on the view's centre, as Android delivers it. */
  static void touch(View view) throws Exception {
    touchAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
  }

  static void touchAt(View view, float x, float y) throws Exception {
    up(view, x, y, down(view, x, y));
  }

  /** A finger put on the view; returns the time it went down. */
  static long down(View view, float x, float y) {
    long down = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    return down;
  }

  static void up(View view, float x, float y, long down) {
    view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
  }

  /** The pager item showing the title. */
  static View pagerItem(String title) {
    TextView item = AppDriver.findText(title);
    assertNotNull(title + " is not on the screen: " + AppDriver.texts(), item);
    return (View) item.getParent();
  }

  /** Waits (bounded) until the condition holds; the app's replies arrive on other threads. */
  static void await(String what, Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 50 && !condition.call(); i++) {
      AppDriver.settle(200);
    }
    assertTrue(what, condition.call());
  }

  // ----------------------------------------------------------------------------------------------
  // D1

  @Test
  public void switchesLightFromFunctionListAtGateway() throws Exception {
    stub = storedGateway();
    Activity activity = start();

    showCategory(activity, "Lights");
    assertTrue(AppDriver.texts().containsAll(Arrays.asList("Living room", "Ceiling light", "Dimmer")));

    touch(toggleOf("Ceiling light"));
    await("light on at the gateway", () -> Boolean.TRUE.equals(stub.getValue(1)));
    await("switch stored as on", () -> function("Ceiling light").getTargetValue() == 1);

    AppDriver.settle(500);
    touch(toggleOf("Ceiling light"));
    await("light off at the gateway", () -> Boolean.FALSE.equals(stub.getValue(1)));
  }

  @Test
  public void demoSiteBrowsesListsAndSimulatesLocally() throws Exception {
    Activity activity = start();
    // The homepage lists the favourites.
    assertTrue(AppDriver.texts().containsAll(Arrays.asList("Ceiling light", "Blind")));

    showCategory(activity, "Plugs");
    touch(toggleOf("Socket"));
    await("socket switched on the demo site", () -> function("Socket").getTargetValue() == 1);
    await("row shows the socket on", () -> toggleOf("Socket").isActivated());

    // A room lists its own functions only.
    openSidebar(activity);
    AppDriver.tap("Rooms");
    AppDriver.tap("Living room");
    List<String> room = AppDriver.texts();
    assertTrue(room.toString(), room.containsAll(Arrays.asList("Ceiling light", "Dimmer", "Blind", "Heating")));
    assertFalse(room.toString(), room.contains("Socket"));

    // The site row of the sidebar lists every function of the site, by room.
    openSidebar(activity);
    List<TextView> siteRows = findAll("Demo site");
    tapView(siteRows.get(siteRows.size() - 1));
    ListView list = listOf(AppDriver.findText("Ceiling light"));
    list.setSelection(list.getCount() - 1);
    AppDriver.settle(500);
    assertTrue(AppDriver.texts().toString(), AppDriver.texts().containsAll(Arrays.asList("Bedroom", "Window", "Garden light")));
  }

  @Test
  public void unreachableGatewayGetsNoCommands() throws Exception {
    stub = storedGateway();
    Activity activity = start();
    showCategory(activity, "Lights");

    // The gateway goes away: its indication poll fails and it is marked unreachable. Back on the
    // network it gets nothing until the app has found it again.
    int port = stub.getHttpPort();
    stub.stop();
    await("gateway unreachable", () -> function("Ceiling light").getGateway().getReachable() == 0);
    stub = new KnxGatewayStub(port).start();
    touch(toggleOf("Ceiling light"));
    AppDriver.settle(1500);
    assertEquals("light stays off", Boolean.FALSE, stub.getValue(1));

    // Its functions' details tell so instead of opening.
    AppDriver.tap("Dimmer");
    assertTrue(AppDriver.texts().toString(), AppDriver.texts().contains("Function not reachable."));
  }

  // ----------------------------------------------------------------------------------------------
  // D4

  @Test
  public void categoryPagerSwitchesEveryFunctionAndHoldDims() throws Exception {
    stub = storedGateway();
    Activity activity = start();
    showCategory(activity, "Lights");

    touch(pagerItem("On"));
    await("all lights on", () -> Boolean.TRUE.equals(stub.getValue(1)) && Boolean.TRUE.equals(stub.getValue(13))
        && Arrays.stream((int[]) stub.getValue(20)).max().getAsInt() == 255);
    AppDriver.settle(500);
    touch(pagerItem("Off"));
    await("all lights off", () -> Boolean.FALSE.equals(stub.getValue(1)) && Integer.valueOf(0).equals(stub.getValue(16)));
    AppDriver.settle(500);

    // Holding "On" dims up (a DPT3 step) until the finger is lifted, which stops the dimmer.
    View on = pagerItem("On");
    long down = down(on, 1, 1);
    await("dimming up", () -> (Integer) stub.getValue(16) > 0);
    up(on, 1, 1, down);
    AppDriver.settle(500);
    int level = (Integer) stub.getValue(16);
    assertTrue("dimmed to " + level, level > 0 && level < 255);
    assertEquals(Integer.valueOf(0), ((Map<?, ?>) stub.getValue(14)).get("StepCode"));
    AppDriver.settle(500);
    assertEquals(Integer.valueOf(level), stub.getValue(16));

    // The other categories' pagers: blinds down, thermostats to night mode.
    activity.onBackPressed();
    AppDriver.settle();
    AppDriver.tap("Blinds");
    touch(pagerItem("Down"));
    await("blinds move down", () -> Boolean.TRUE.equals(stub.getValue(73)) && Boolean.TRUE.equals(stub.getValue(79)));
    activity.onBackPressed();
    AppDriver.settle();
    AppDriver.tap("Climate");
    touch(pagerItem("Night"));
    await("night mode", () -> Integer.valueOf(3).equals(stub.getValue(88)));
    await("night mode shown", () -> ((int) function("Thermostat").getTargetValue2() & 0x0F) == 4);
  }

  // ----------------------------------------------------------------------------------------------
  // D5

  @Test
  public void tiltingTheDeviceSetsTheLongPressedFunction() throws Exception {
    stub = storedGateway();
    Activity activity = start();
    SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    showCategory(activity, "Lights");

    View row = toggleOf("Dimmer");
    ListView list = listOf(row);
    float x = list.getWidth() / 2f;
    float y = rowTop(row, list) + 10;
    long down = down(list, x, y);
    AppDriver.settle(300);

    tilt(sensors, 0);
    tilt(sensors, 10);
    // 10 degrees raise the level by 4 % each: 40 % of 255.
    await("dimmer at 40 %", () -> Integer.valueOf(102).equals(stub.getValue(15)));

    up(list, x, y, down);
    AppDriver.settle(500);
    tilt(sensors, 20);
    AppDriver.settle(1000);
    assertEquals("released: tilting does nothing", Integer.valueOf(102), stub.getValue(15));

    // With gesture control turned off a long press starts nothing (set directly: this test is
    // not about the settings screen).
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean(SettingsManager.SETTINGS_GESTURE_CONTROL_ACTIVE, false).commit();
    down = down(list, x, y);
    AppDriver.settle(300);
    tilt(sensors, 0);
    tilt(sensors, 10);
    AppDriver.settle(1000);
    up(list, x, y, down);
    assertEquals("gesture control off", Integer.valueOf(102), stub.getValue(15));
  }

  // ----------------------------------------------------------------------------------------------
  // D6

  @Test
  public void favouritesAreAddedRemovedAndStarred() throws Exception {
    Activity activity = start();

    AppDriver.tap("Add favourites");
    AppDriver.tap("Dimmer");
    AppDriver.tap("Apply");
    assertTrue(AppDriver.texts().toString(), AppDriver.texts().containsAll(Arrays.asList("Ceiling light", "Blind", "Dimmer")));
    assertTrue(function("Dimmer").isFavorite());

    AppDriver.tap("Edit");
    View row = AppDriver.findText("Blind");
    while (row.findViewById(R.id.remove_button_container) == null) {
      row = (View) row.getParent();
    }
    tapView(row.findViewById(R.id.remove_button_container));
    AppDriver.tap("Delete");
    assertFalse(function("Blind").isFavorite());
    assertFalse(AppDriver.texts().toString(), AppDriver.texts().contains("Blind"));

    // The star of a function's details.
    showCategory(activity, "Plugs");
    AppDriver.tap("Socket");
    touch(activity.findViewById(R.id.addToFavorites));
    assertTrue(function("Socket").isFavorite());
    touch(activity.findViewById(R.id.addToFavorites));
    assertFalse(function("Socket").isFavorite());
  }

  // ----------------------------------------------------------------------------------------------

  private static List<TextView> findAll(String text) {
    List<TextView> found = new ArrayList<>();
    for (View root : AppDriver.windows()) {
      collect(root, text, found);
    }
    return found;
  }

  private static void collect(View view, String text, List<TextView> found) {
    if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
      found.add((TextView) view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), text, found);
      }
    }
  }

  private static void tapView(View view) throws Exception {
    while (!view.isClickable()) {
      view = (View) view.getParent();
    }
    view.performClick();
    AppDriver.settle();
  }

  private static ListView listOf(View view) {
    while (!(view instanceof ListView)) {
      view = (View) view.getParent();
    }
    return (ListView) view;
  }

  private static int rowTop(View child, View list) {
    int top = 0;
    for (View v = child; v != list; v = (View) v.getParent()) {
      top += v.getTop();
    }
    return top;
  }

  /** An accelerometer reading with the device's top edge raised by the given degrees from flat. */
  private static void tilt(SensorManager sensors, double degrees) throws Exception {
    SensorEvent event = SensorEventBuilder.newBuilder()
        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
        .setValues(new float[] {0, (float) (9.81 * Math.sin(Math.toRadians(degrees))),
            (float) (9.81 * Math.cos(Math.toRadians(degrees)))})
        .build();
    shadowOf(sensors).sendSensorEventToListeners(event);
    AppDriver.settle(200);
  }
}
