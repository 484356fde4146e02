package ch.feller.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.settings.SettingsManager;
import stubs.KnxGatewayStub;

/**
 * KNX gateways and sites (jobs C1-C7) against the gateway stand-in: discovery, confirmation, adding
 * by address, the login with the gateway's user table, managing and editing gateways and sites.
 */
public class GatewayTest extends AppTest {

  static Activity activity;

  private KnxGatewayStub stub;

  @After
  public void stopStub() {
    if (stub != null) {
      stub.stop();
    }
  }

  /** C1, C2 (and the login C4 it leads to): UDP search, confirm the new gateway, load its rooms. */
  @Test
  public void discoversConfirmsAndLoadsGateway() throws Exception {
    stub = startStub(80);
    // Settings screen option "automatic discovery"; this test is about the search, not the setting.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean(SettingsManager.DISCOVERY_DISABLED, false).commit();
    activity = AppDriver.launch();
    // The search at start finds the gateway, but without accepted terms nothing is kept.
    waitFor("terms", () -> AppDriver.findText("Accept") != null);
    assertTrue(data().getRealSites().isEmpty());
    tap("Accept");

    waitFor("new gateways", () -> AppDriver.findText("Activate") != null);
    Gateway gateway = data().getGatewayBySerialNumber("00 C5 01 02 03 04");
    assertEquals(-1, gateway.getActive());
    assertEquals("http://127.0.0.1/", gateway.getUrl());
    assertEquals(KnxGatewayStub.NAME, data().getActiveSite().getTitle());
    assertEquals(gateway.getSiteId(), data().getActiveSiteId());

    tap(KnxGatewayStub.NAME);
    tap("Activate");
    // The gateway's user table holds a user: it asks for a login before it hands out functions.
    waitFor("login", () -> AppDriver.findText("Log in") != null);
    assertEquals(1, gateway.getActive());
    logIn(KnxGatewayStub.USERNAME, KnxGatewayStub.PASSWORD);

    open("Rooms");
    assertTrue(AppDriver.texts().containsAll(Arrays.asList("Living room", "Bedroom")));
    tap("Bedroom");
    assertTrue(AppDriver.texts().containsAll(Arrays.asList("Blind", "Shutter", "Thermostat", "Window")));
  }

  /** C3: a new gateway by its address; the terms of use come first. */
  @Test
  public void addsGatewayByAddressAfterTerms() throws Exception {
    stub = startStub(0);
    activity = AppDriver.launch();
    // not accepted yet: the terms are asked again when the address is searched
    tapClose();
    open("Configuration", "New gateway");
    type("IP address or host name", "127.0.0.1:" + stub.getHttpPort());
    tap("Search");
    assertTrue(data().getRealSites().isEmpty());
    tap("Accept");

    waitFor("login", () -> AppDriver.findText("Log in") != null);
    assertTrue(SettingsManager.getInstance().isLicenceAgreementAccepted());
    Gateway gateway = data().getAvailableGateways(data().getActiveSite()).get(0);
    assertEquals(KnxGatewayStub.NAME, gateway.getTitle());
    assertEquals("http://127.0.0.1:" + stub.getHttpPort() + "/", gateway.getUrl());
    assertEquals(1, gateway.getActive());
    assertEquals(KnxGatewayStub.NAME, data().getActiveSite().getTitle());
  }

  /** C4: only a user of the gateway's table gets its functions; user names ignore case. */
  @Test
  public void logsInWithUserOfGatewayTable() throws Exception {
    stub = startStub(0);
    launchAccepted();
    Gateway gateway = addGateway(stub);
    logIn(KnxGatewayStub.USERNAME, "wrong");
    waitFor("login again", () -> AppDriver.findText("Log in") != null);
    assertTrue(data().getAvailableSwitches(gateway).isEmpty());

    logIn("ADMIN", KnxGatewayStub.PASSWORD);
    assertEquals(9, data().getAvailableSwitches(gateway).size());
    open("Rooms", "Living room");
    assertTrue(AppDriver.texts().containsAll(Arrays.asList("Ceiling light", "Socket", "Dimmer", "Colour light", "LED strip")));
  }

  /** C3 failure path: nothing at the address, or a device that is no BAOS gateway. */
  @Test
  public void addingFailsWithoutGatewayAtAddress() throws Exception {
    launchAccepted();
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    open("Configuration", "New gateway");
    type("IP address or host name", "127.0.0.1:" + closedPort);
    tap("Search");
    waitFor("failure", () -> AppDriver.findText("No gateway could be added at this address.") != null);
    assertTrue(data().getRealSites().isEmpty());
    tap("OK");

    // a stand-in that reports another hardware type (the array of the stand-in is changed in place)
    Field field = KnxGatewayStub.class.getDeclaredField("HARDWARE_TYPE");
    field.setAccessible(true);
    int[] hardwareType = (int[]) field.get(null);
    hardwareType[2] = 31;
    try {
      stub = startStub(0);
      type("IP address or host name", "127.0.0.1:" + stub.getHttpPort());
      tap("Search");
      waitFor("failure", () -> AppDriver.findText("No gateway could be added at this address.") != null);
      assertEquals("the demo gateway only", 1, data().getAvailableGateways().size());
    } finally {
      hardwareType[2] = 30;
    }
  }

  /** C6: name and access of a gateway; a password the gateway does not know removes its functions. */
  @Test
  public void editsGatewayNameAndAccess() throws Exception {
    stub = startStub(0);
    launchAccepted();
    Gateway gateway = addAndLogIn(stub);
    open("Configuration", "Gateways", KnxGatewayStub.NAME);
    type("Name", "Hall gateway");
    assertEquals("Hall gateway", gateway.getTitle());
    tap("Access");
    type("Password", "knx9999");
    back();
    assertEquals("knx9999", gateway.getPassword());
    back();
    // leaving the access screen loads the gateway again with the new password
    waitFor("login", () -> AppDriver.findText("Log in") != null);
    assertTrue(data().getAvailableSwitches(gateway).isEmpty());
    assertTrue(data().getAvailableRooms(gateway.getSiteId()).isEmpty());
  }

  /** C5: deactivate, activate, refresh names from the gateway and delete it; new site from the menu. */
  @Test
  public void managesGateways() throws Exception {
    stub = startStub(0);
    launchAccepted();
    Gateway gateway = addAndLogIn(stub);
    Switch light = data().getSwitchByGatewayAndAddress(gateway, "1");
    // names changed here since the gateway was loaded
    light.setTitle("Reading lamp");
    gateway.setTitle("Old name");
    data().updateSwitch(light);
    data().updateGateway(gateway);

    open("Configuration", "Manage gateways");
    tap("Old name");
    menu("Deactivate");
    assertEquals(0, gateway.getActive());
    // the menu is prepared again when the selection changes
    tap("Old name");
    tap("Old name");
    menu("Activate");
    assertEquals(1, gateway.getActive());
    menu("Refresh site data");
    waitFor("names", () -> KnxGatewayStub.NAME.equals(gateway.getTitle()));
    assertEquals("Ceiling light", light.getTitle());

    menu("Delete");
    tap("Delete");
    assertNull(data().getGatewayById(gateway.getId()));
    assertNull(data().getSwitchById(light.getId()));

    back();
    open("Configuration", "Gateways");
    menu("New site");
    type("Name", "Holiday home");
    menu("Apply");
    assertEquals(1, data().getRealSites().stream().filter(s -> "Holiday home".equals(s.getTitle())).count());
  }

  /** C7: move a gateway to a new site, rename that site, delete it. */
  @Test
  public void managesSites() throws Exception {
    stub = startStub(0);
    launchAccepted();
    Gateway gateway = addAndLogIn(stub);
    long oldSiteId = gateway.getSiteId();
    open("Configuration", "New site");
    type("Name", "Holiday home");
    menu("Apply");
    back();

    open("Configuration", "Gateways", KnxGatewayStub.NAME, "Site");
    tap("Holiday home");
    menu("Apply");
    Site holiday = data().getActiveSite();
    assertEquals("Holiday home", holiday.getTitle());
    assertEquals(holiday.getId(), gateway.getSiteId());
    assertNull("the emptied site is gone", data().getSiteById(oldSiteId));
    assertEquals(9, data().getAvailableSwitches(gateway).size());

    open("Configuration", "Manage sites", "Holiday home");
    type("Name", "Cottage");
    menu("Apply");
    assertEquals("Cottage", holiday.getTitle());

    menu("Edit");
    View row = AppDriver.findText("Cottage");
    while (!(row.getParent() instanceof AdapterView)) {
      row = (View) row.getParent();
    }
    row.findViewById(R.id.remove_button_container).performClick();
    AppDriver.settle(400);
    tap("Delete");
    assertNull(data().getSiteById(holiday.getId()));
    assertNull(data().getGatewayById(gateway.getId()));
    assertTrue("another site is active", data().getActiveSite().isDemoSite());
  }

  // ---------------------------------------------------------------------------------------------
  // helpers, also used by LiveStateTest

  static ApplicationDataService data() {
    return ApplicationDataService.getInstance();
  }

  /**
   * The stand-in. Fixed ports may be held by another run on this machine: wait for them. With HTTP
   * on port 80 the app's search answers arrive on UDP 51235, which no other app may listen on.
   */
  static KnxGatewayStub startStub(int port) throws Exception {
    for (int attempt = 0; ; attempt++) {
      KnxGatewayStub stub = new KnxGatewayStub(port);
      try {
        if (port == 80) {
          new DatagramSocket(51235).close();
        }
        return stub.start();
      } catch (BindException e) {
        if (attempt == 60) {
          throw e;
        }
        Thread.sleep(2000);
      }
    }
  }

  /** Starts the app and accepts the terms of use in the dialog it shows. */
  static void launchAccepted() throws Exception {
    activity = AppDriver.launch();
    tap("Accept");
  }

  /** Configuration, New gateway: the stand-in's address; returns the gateway once it is stored. */
  static Gateway addGateway(KnxGatewayStub stub) throws Exception {
    open("Configuration", "New gateway");
    type("IP address or host name", "127.0.0.1:" + stub.getHttpPort());
    tap("Search");
    waitFor("login", () -> AppDriver.findText("Log in") != null);
    return data().getAvailableGateways(data().getActiveSite()).get(0);
  }

  static Gateway addAndLogIn(KnxGatewayStub stub) throws Exception {
    Gateway gateway = addGateway(stub);
    logIn(KnxGatewayStub.USERNAME, KnxGatewayStub.PASSWORD);
    assertEquals(9, data().getAvailableSwitches(gateway).size());
    back();
    return gateway;
  }

  /** Fills in the login dialog and waits until the gateway has answered. */
  static void logIn(String username, String password) throws Exception {
    View dialog = AppDriver.findText("Log in").getRootView();
    ((EditText) dialog.findViewById(R.id.userNameTextField)).setText(username);
    ((EditText) dialog.findViewById(R.id.passwordTextField)).setText(password);
    tap("Log in");
    waitFor("login sent", () -> !CommonApplication.getInstance().getSynchronizationManager().isDiscoveryInProgress());
    AppDriver.settle(500);
  }

  /** Opens the sidebar and taps the given rows one after the other. */
  static void open(String... rows) throws InterruptedException {
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    ViewGroup sidebar = activity.findViewById(R.id.sidebar);
    for (int i = 0; i < toolbar.getChildCount() && !sidebar.isShown(); i++) {
      if (toolbar.getChildAt(i) instanceof ImageButton) {
        toolbar.getChildAt(i).performClick();
        AppDriver.settle(200);
      }
    }
    View row = null;
    for (int i = 0; i < sidebar.getChildCount() && row == null; i++) {
      TextView title = sidebar.getChildAt(i).findViewById(R.id.child_title);
      if (title != null && title.isShown() && rows[0].equals(title.getText().toString())) {
        row = sidebar.getChildAt(i).findViewById(R.id.sidebar_group_child);
      }
    }
    assertNotNull(rows[0] + " is not in the sidebar", row);
    row.performClick();
    AppDriver.settle(400);
    for (int i = 1; i < rows.length; i++) {
      tap(rows[i]);
    }
  }

  /** AppDriver.tap with a shorter wait: the tests wait for what the app does in the background. */
  static void tap(String text) throws InterruptedException {
    View target = button(text);
    target = target != null ? target : AppDriver.findText(text);
    assertNotNull("\"" + text + "\" is not on the screen: " + AppDriver.texts(), target);
    while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
      target = (View) target.getParent();
    }
    if (!target.isClickable() && target.getParent() instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) target.getParent();
      int position = list.getPositionForView(target);
      list.performItemClick(target, position, list.getItemIdAtPosition(position));
    } else {
      target.performClick();
    }
    AppDriver.settle(400);
  }

  /** A button of the dialog on top with the text, as a title may read the same. */
  private static Button button(String text) {
    List<View> windows = AppDriver.windows();
    ArrayList<View> views = new ArrayList<>();
    windows.get(windows.size() - 1).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
    for (View view : views) {
      if (view instanceof Button && view.isShown() && text.equals(((Button) view).getText().toString())) {
        return (Button) view;
      }
    }
    return null;
  }

  /** Types into the text field of the row with the label and leaves the field. */
  static void type(String label, String text) throws InterruptedException {
    View row = AppDriver.findText(label);
    assertNotNull(label + " is not on the screen: " + AppDriver.texts(), row);
    while (!(row.getParent() instanceof AdapterView)) {
      row = (View) row.getParent();
    }
    EditText field = row.findViewById(R.id.edit_text);
    field.requestFocus();
    field.setText(text);
    // Robolectric's window reports no focused view, so the tap on Apply could not take the
    // focus away from the field: the user leaves it first.
    field.clearFocus();
    AppDriver.settle(300);
  }

  /** Taps an entry of the screen's menu in the toolbar. */
  static void menu(String title) throws InterruptedException {
    Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
        assertTrue(title + " is disabled", item.isEnabled());
        ((MenuBuilder) menu).performItemAction(item, 0);
        AppDriver.settle(400);
        return;
      }
    }
    fail(title + " is not in the menu");
  }

  /** The close button of the dialog on top. */
  static void tapClose() throws InterruptedException {
    List<View> windows = AppDriver.windows();
    windows.get(windows.size() - 1).findViewById(R.id.toolbar_back_button).performClick();
    AppDriver.settle(400);
  }

  static void back() throws InterruptedException {
    activity.onBackPressed();
    AppDriver.settle(400);
  }

  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      AppDriver.settle(200);
    }
    assertTrue("no " + what + ": " + AppDriver.texts(), condition.getAsBoolean());
  }
}
