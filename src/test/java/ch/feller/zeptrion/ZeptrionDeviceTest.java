package ch.feller.zeptrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ch.feller.common.AppDriver;
import ch.feller.common.AppTest;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.ImportDataActivity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.utils.settings.SettingsManager;
import stubs.ZeptrionDeviceStub;

/**
 * Zeptrion devices in a site: found again by mDNS (C1), added by address (C3), edited (C6). The
 * site comes from a site file another phone exported (I2).
 */
@RunWith(ZeptrionTestRunner.class)
public class ZeptrionDeviceTest extends AppTest {

  static final String SERIAL = "12345678";

  private ZeptrionDeviceStub device;

  @After
  public void stopDevice() throws IOException {
    if (device != null) {
      device.stop();
    }
  }

  @Test
  public void pullToRefreshFindsTheSiteDeviceByMdnsOnceTheTermsAreAccepted() throws Exception {
    device = startOnPort80().announce();
    Activity activity = openSiteFile(siteFile("127.0.0.1:9", false));

    StoredDevice.pullToRefresh(activity);
    waitFor("Terms of use");
    AppDriver.tap("Accept");
    StoredDevice.until(() -> gateway().getUrl().equals("http://127.0.0.1/") && gateway().getReachable() == 1);

    StoredDevice.openMenu(activity, "Rooms");
    StoredDevice.until(() -> AppDriver.findText("Bedroom") != null);
    AppDriver.tap("Living room");
    assertTrue(AppDriver.texts().containsAll(Arrays.asList("Ceiling light", "Dimmer")));
  }

  @Test
  public void discoveryKeepsTheDeviceInANewActiveSite() throws Exception {
    device = startOnPort80().announce();
    AppDriver.launch();
    // A fresh install has the demo site only: the device found gets a site of its own.
    waitFor("Terms of use");
    AppDriver.tap("Accept");
    StoredDevice.until(() -> gateway() != null && ApplicationDataService.getInstance().getAvailableSwitches(gateway()).size() == 4);
    Site site = gateway().getSite();
    assertFalse(site.isDemoSite());
    assertEquals(site.getId(), ApplicationDataService.getInstance().getActiveSiteId());
  }

  @Test
  public void newGatewayByAddressLoadsTheDevice() throws Exception {
    device = new ZeptrionDeviceStub(0, SERIAL).start();
    Activity activity = openSiteFile(siteFile("127.0.0.1:9", false));

    addByAddress(activity, "127.0.0.1:" + device.getHttpPort());
    StoredDevice.until(() -> ApplicationDataService.getInstance().getAvailableSwitches(gateway()).size() == 4);
    assertEquals("http://127.0.0.1:" + device.getHttpPort() + "/", gateway().getUrl());
    assertEquals(1, ApplicationDataService.getInstance().getAvailableGateways(gateway().getSite()).size());
  }

  @Test
  public void newGatewayByAddressJoinsTheActiveSite() throws Exception {
    device = new ZeptrionDeviceStub(0, "87654321").start();
    Activity activity = openSiteFile(siteFile("127.0.0.1:9", false));

    addByAddress(activity, "127.0.0.1:" + device.getHttpPort());
    ApplicationDataService data = ApplicationDataService.getInstance();
    StoredDevice.until(() -> data.getGatewayBySerialNumber("87654321") != null
        && data.getAvailableSwitches(data.getGatewayBySerialNumber("87654321")).size() == 4);
    assertEquals(gateway().getSiteId(), data.getGatewayBySerialNumber("87654321").getSiteId());
    assertEquals(2, data.getAvailableGateways(data.getActiveSite()).size());
  }

  @Test
  public void newGatewayAtAnAddressWithoutDeviceReportsFailure() throws Exception {
    Activity activity = openSiteFile(siteFile("127.0.0.1:9", false));
    addByAddress(activity, "127.0.0.1:9");
    waitFor(RuntimeEnvironment.getApplication().getString(R.string.str_msg_add_gateway_failed));
  }

  @Test
  public void editsTheDeviceAndShowsItsDetails() throws Exception {
    device = new ZeptrionDeviceStub(0, SERIAL).start();
    Activity activity = openSiteFile(siteFile("127.0.0.1:" + device.getHttpPort(), true));
    StoredDevice.until(() -> gateway().getReachable() == 1);
    StoredDevice.openMenu(activity, "Configuration");
    AppDriver.tap("Gateways");
    AppDriver.tap("zApp-" + SERIAL);
    assertTrue(AppDriver.texts().containsAll(Arrays.asList("Serial number", SERIAL, "Firmware", "01.08.16")));
    type("Name", "Hall");
    type("IP address or host name", "localhost:" + device.getHttpPort());
    assertEquals("Hall", gateway().getTitle());
    assertEquals("http://localhost:" + device.getHttpPort() + "/", gateway().getUrl());

    // the device's own date, asked for each time the screen opens
    activity.onBackPressed();
    AppDriver.settle();
    AppDriver.tap("Hall");
    StoredDevice.until(() -> gateway().getDate() != null);
    assertTrue(AppDriver.texts().contains(gateway().getDate()));
    assertTrue(gateway().getDate().endsWith("GMT"));
  }

  // ---------------------------------------------------------------------------------------------

  static Gateway gateway() {
    return ApplicationDataService.getInstance().getGatewayBySerialNumber(SERIAL);
  }

  /** Settles until the text is on the screen; fails after 20 s. */
  static void waitFor(String text) throws Exception {
    StoredDevice.until(() -> AppDriver.findText(text) != null);
  }

  /** Configuration, New gateway, the address, Search, Accept: a user adds a device by address. */
  static void addByAddress(Activity activity, String address) throws Exception {
    StoredDevice.openMenu(activity, "Configuration");
    scrollTo("New gateway");
    AppDriver.tap("New gateway");
    type("IP address or host name", address);
    AppDriver.tap("Search");
    AppDriver.tap("Accept");
  }

  /** Scrolls the shown list until a row shows the text, as a user swipes up. */
  static void scrollTo(String text) throws Exception {
    AdapterView<?> list = StoredDevice.find(AppDriver.windows().get(AppDriver.windows().size() - 1), AdapterView.class);
    for (int i = 0; AppDriver.findText(text) == null && i < list.getCount(); i++) {
      ((android.widget.ListView) list).setSelection(i);
      AppDriver.settle(100);
    }
  }

  /** Types into the text field of the row with the title, then leaves the field. */
  static void type(String rowTitle, String text) throws Exception {
    View row = AppDriver.findText(rowTitle);
    if (row == null) {
      throw new AssertionError("\"" + rowTitle + "\" is not on the screen: " + AppDriver.texts());
    }
    while (!(row.getParent() instanceof AdapterView)) {
      row = (View) row.getParent();
    }
    EditText field = StoredDevice.find(row, EditText.class);
    field.requestFocus();
    field.setText(text);
    // Robolectric's window reports no focused view, so Apply could not take the focus away from
    // the field: the user leaves it first.
    field.clearFocus();
    AppDriver.settle(300);
  }

  /** The device stand-in on the fixed port 80 that mDNS discovery reaches; waits while it is busy. */
  static ZeptrionDeviceStub startOnPort80() throws Exception {
    for (int i = 0; ; i++) {
      try {
        return new ZeptrionDeviceStub(80, SERIAL).start();
      } catch (BindException e) {
        if (i == 60) {
          throw e;
        }
        Thread.sleep(2000);
      }
    }
  }

  /**
   * A site file as another phone exports it: site "Home" with the device at url; with its four
   * channels in two rooms, as the phone saw them on a reachable device, when withChannels.
   */
  static String siteFile(String url, boolean withChannels) {
    String switches = "";
    if (withChannels) {
      String[][] channels = {{"Ceiling light", "1", "Lights", "1410_Deckenleuchte", "p1"},
          {"Dimmer", "3", "Lights", "1409_Licht", "p1"}, {"Blind", "5", "Blinds", "1465_Rolladen", "p2"},
          {"Shutter", "6", "Shutters", "1465_Rolladen", "p2"}};
      for (int i = 0; i < channels.length; i++) {
        switches += (i > 0 ? "," : "") + "{\"class\" : \"Switch\", \"order\" : " + i + ", \"type\" : " + channels[i][1]
            + ", \"uriPath\" : \"\\/Switch\\/p" + (i + 1) + "\", \"address\" : \"" + (i + 1) + "\", \"room\" : \"\\/Room\\/"
            + channels[i][4] + "\", \"group\" : \"" + channels[i][2] + "\", \"title\" : \"" + channels[i][0]
            + "\", \"favorite\" : false, \"symbol\" : \"" + channels[i][3] + "\"}";
      }
    }
    String rooms = !withChannels ? "" : "{\"uriPath\" : \"\\/Room\\/p1\", \"symbol\" : \"1474_Tuer\", \"accessible\" : 1, "
        + "\"order\" : 1, \"class\" : \"Room\", \"title\" : \"Living room\"}, {\"uriPath\" : \"\\/Room\\/p2\", "
        + "\"symbol\" : \"1474_Tuer\", \"accessible\" : 1, \"order\" : 2, \"class\" : \"Room\", \"title\" : \"Bedroom\"}";
    return "{\"ssid\" : \"\", \"symbol\" : \"1487_Anwesend\", \"uriPath\" : \"\\/Site\\/p2\", \"gateways\" : [{"
        + "\"reachable\" : " + (withChannels ? 1 : 0) + ", \"title\" : \"zApp-" + SERIAL + "\", \"firmware\" : \"01.08.16\", \"url\" : \"" + url + "\", "
        + "\"order\" : 0, \"mode\" : 1, \"symbol\" : \"1662_Empfang_4\", \"networks\" : [], \"serialNumber\" : \"" + SERIAL
        + "\", \"site\" : \"\\/Site\\/p2\", \"switches\" : [" + switches + "], \"uriPath\" : \"\\/Gateway\\/p5\", "
        + "\"active\" : 1, \"class\" : \"Gateway\"}], \"order\" : 0, \"isDemoSite\" : false, \"scenes\" : [], "
        + "\"class\" : \"Site\", \"rooms\" : [" + rooms + "], \"title\" : \"Home\"}";
  }

  /**
   * Opens a site file from another app, as Android delivers it: the import activity stores the
   * site and starts the launcher activity, which makes it the active site. The mDNS browse stays
   * on this machine, as AppDriver.launch() keeps it.
   */
  static Activity openSiteFile(String json) throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(SettingsManager.KNX_DISCOVERY_ADDRESS, "127.0.0.1")
        .putString(SettingsManager.MDNS_ADDRESS, "127.0.0.1").commit();
    shadowOf(Looper.getMainLooper()).idle();
    return startLauncher(importSiteFile(json));
  }

  /** Runs the import activity on the file; returns the activity it starts, null while it asks. */
  static Intent importSiteFile(String json) throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File file = new File(context.getCacheDir(), "Home.fezep");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    }
    Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
    Robolectric.buildActivity(ImportDataActivity.class, view).setup();
    AppDriver.settle(300);
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  static Activity startLauncher(Intent intent) throws Exception {
    Activity activity = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    AppDriver.settle();
    return activity;
  }

  /** Taps an entry of the screen's menu in the toolbar, e.g. its apply button. */
  static void menu(Activity activity, String title) throws InterruptedException {
    android.view.Menu menu = ((android.support.v7.widget.Toolbar) activity.findViewById(ch.feller.common.R.id.toolbar)).getMenu();
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).isVisible() && title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
        assertTrue(title + " is disabled", menu.getItem(i).isEnabled());
        ((android.support.v7.view.menu.MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
        AppDriver.settle();
        return;
      }
    }
    throw new AssertionError("no menu entry " + title);
  }
}
