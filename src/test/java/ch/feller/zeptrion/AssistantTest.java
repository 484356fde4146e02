package ch.feller.zeptrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import ch.feller.common.AppDriver;
import ch.feller.common.AppTest;
import ch.feller.common.activities.MainActivity;
import stubs.ZeptrionDeviceStub;

/** H1: the set-up assistant, as far as this host lets the phone change Wi-Fi networks. */
@RunWith(ZeptrionTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AssistantTest extends AppTest {

  private ZeptrionDeviceStub device;
  private Activity activity;

  /** Leaves the assistant, whose timers would outlive the test, then stops the device. */
  @After
  public void stopDevice() throws Exception {
    if (activity != null) {
      ((MainActivity) activity).showHomepage();
      AppDriver.settle();
    }
    if (device != null) {
      device.stop();
    }
  }

  /**
   * The app finds devices by mDNS and then always speaks HTTP on port 80, a fixed port that other
   * test runs on this machine may hold for a while: waits until it is free.
   */
  private static ZeptrionDeviceStub deviceOnPort80() throws Exception {
    for (int i = 0; ; i++) {
      try {
        return new ZeptrionDeviceStub(80, StoredDevice.SERIAL).start();
      } catch (java.net.BindException busy) {
        if (i == 120) {
          throw busy;
        }
        Thread.sleep(1000);
      }
    }
  }

  private static WifiManager wifi() {
    return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
  }

  /** The phone joins the Wi-Fi network, as Android reports it. */
  private static void joinWifi(String ssid) throws InterruptedException {
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID(ssid);
    shadowOf(info).setNetworkId(ssid.hashCode() & 0xffff);
    shadowOf(wifi()).setConnectionInfo(info);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    AppDriver.settle();
  }

  /** Android's Wi-Fi scan finds these networks. */
  private static void scanFinds(String... ssids) throws InterruptedException {
    ScanResult[] results = new ScanResult[ssids.length];
    for (int i = 0; i < ssids.length; i++) {
      results[i] = ShadowScanResult.newInstance(ssids[i], "02:00:00:00:00:0" + i, "[WPA2-PSK-CCMP][ESS]", -50, 2412);
      results[i].timestamp = SystemClock.elapsedRealtime() * 1000;
    }
    shadowOf(wifi()).setScanResults(Arrays.asList(results));
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    AppDriver.settle();
  }

  /** Types into the text field of the row with the label, and leaves the field. */
  private static void type(String label, String text) throws InterruptedException {
    View row = AppDriver.findText(label);
    EditText field = null;
    for (View v = row; field == null && v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
      field = StoredDevice.find((View) v.getParent(), EditText.class);
    }
    field.requestFocus();
    field.setText(text);
    field.clearFocus();
    AppDriver.settle();
  }

  @Test
  public void assistantFindsDeviceAndPutsItOnWifi() throws Exception {
    device = deviceOnPort80();
    StoredDevice.seed(device, "01.08.16");
    // after its set-up button the device runs its own access point
    StoredDevice.post(device, "/zrap/net", "ssid=zapp-" + StoredDevice.SERIAL);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    activity = StoredDevice.launch();
    joinWifi("Home");

    StoredDevice.openMenu(activity, "Configuration");
    AppDriver.tap("Assistant");
    StoredDevice.tapAction("Search");
    scanFinds("Neighbour", "zapp-" + StoredDevice.SERIAL);
    assertNull(AppDriver.findText("Neighbour"));
    AppDriver.tap("zapp-" + StoredDevice.SERIAL);
    // the app asks Android to join the access point; this host's Android refuses to switch by app
    assertEquals("\"zapp-" + StoredDevice.SERIAL + "\"", wifi().getConfiguredNetworks().get(0).SSID);
    AppDriver.tap("OK");

    // the user joins it in the phone's settings: the assistant finds the device there
    joinWifi("zapp-" + StoredDevice.SERIAL);
    device.announce();
    StoredDevice.until(() -> AppDriver.findText("Next") != null);
    StoredDevice.tapAction("Next");
    StoredDevice.until(() -> AppDriver.findText("Home") != null);
    AppDriver.tap("Home");
    type("Password", "secret 1");
    StoredDevice.tapAction("Connect");
    assertTrue(device.get("/zrap/net").contains("<ssid>Home</ssid>"));

    // the device restarts on the home network, and so does the phone
    joinWifi("Home");
    StoredDevice.until(() -> AppDriver.texts().toString().contains("The device is connected to Home."));
    // no channel without a type: on to the configuration
    StoredDevice.tapAction("Next");
    assertNotNull(AppDriver.findText("Current site: Home"));
  }

  @Test
  public void putDeviceOnAnotherNetwork() throws Exception {
    device = new ZeptrionDeviceStub(0, StoredDevice.SERIAL).start();
    StoredDevice.seed(device, "01.08.16");
    activity = StoredDevice.launch();
    joinWifi("Home");

    StoredDevice.openMenu(activity, "Configuration");
    AppDriver.tap("Gateways");
    AppDriver.tap("zApp-" + StoredDevice.SERIAL);
    AppDriver.tap("Wi-Fi networks");
    // the networks the device sees
    StoredDevice.until(() -> AppDriver.findText("Home") != null);
    AppDriver.tap("Other network");
    type("Network name", "Garden");
    type("Password", "secret 1");
    StoredDevice.tapAction("Connect");
    assertTrue(device.get("/zrap/net").contains("<ssid>Garden</ssid>"));
    assertTrue(AppDriver.texts().toString(), AppDriver.texts().toString().contains("The phone is connected to Home, but the device was set up for Garden."));

    // the phone joins Garden too; the device answers there again
    joinWifi("Garden");
    StoredDevice.until(() -> AppDriver.texts().toString().contains("The device is connected to Garden."));
    StoredDevice.tapAction("Next");
    assertNotNull(AppDriver.findText("Current site: Home"));
  }
}
