/*
 * Runs the app against a ZeptrionDeviceStub started with port 0, whose actual port goes into the
 * url of a site file holding all four channels. Each test then walks Configuration, Gateways and
 * the device's own screens, and checks the outcome both on the screen and in the stub's state. The
 * device field holds the running stub so that the @After method can stop it.
 */
package ch.feller.zeptrion;

import static ch.feller.zeptrion.ZeptrionDeviceTest.SERIAL;
import static ch.feller.zeptrion.ZeptrionDeviceTest.gateway;
import static ch.feller.zeptrion.ZeptrionDeviceTest.openSiteFile;
import static ch.feller.zeptrion.ZeptrionDeviceTest.scrollTo;
import static ch.feller.zeptrion.ZeptrionDeviceTest.siteFile;
import static ch.feller.zeptrion.ZeptrionDeviceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import ch.feller.common.AppDriver;
import ch.feller.common.AppTest;
import ch.feller.common.R;
import stubs.ZeptrionDeviceStub;

/**
 * A device's configuration in a site: network and factory reset (H6), its signal strength on the
 * gateways list (H7), the type of its unconfigured channels (H2).
 */
@RunWith(ZeptrionTestRunner.class)
public class ZeptrionGatewayTest extends AppTest {

  /**
   * Stays null in a test that starts no stub, or that stops its stub itself.
   */
  private ZeptrionDeviceStub device;

  @After
  public void stopDevice() throws IOException {
    // The null check lets a test stop the stub early and clear the field without it being stopped
    // twice.
    if (device != null) {
      device.stop();
    }
  }

  @Test
  public void networkResetAndFactoryResetReachTheDeviceAndDropItHere() throws Exception {
    device = new ZeptrionDeviceStub(0, SERIAL).start();
    // Sets the ssid to Office first, so that finding Home afterwards shows that the network reset
    // really reached the device.
    StoredDevice.post(device, "/zrap/net", "ssid=Office");
    Activity activity = openSiteFile(siteFile("127.0.0.1:" + device.getHttpPort(), true));
    openReset(activity);
    AppDriver.tap("Reset network settings");
    AppDriver.tap("Yes");
    waitFor(activity.getString(R.string.str_msg_reset_complete_gw));
    assertTrue(device.get("/zrap/net").contains("<ssid>Home</ssid>"));
    // Once reset, the device is gone from the app's data, so gateway() finds no entry for its
    // serial number.
    assertNull(gateway());

    // a second phone still has it: the factory reset asks twice
    device.setValue(1, 100);
    // The site is imported again because the network reset removed the gateway.
    activity = openSiteFile(siteFile("127.0.0.1:" + device.getHttpPort(), true));
    openReset(activity);
    AppDriver.tap("Factory reset");
    AppDriver.tap("Yes");
    // The first Yes alone changes nothing on the device; only the second confirmation resets it.
    assertEquals(100, device.getValue(1));
    AppDriver.tap("Yes");
    waitFor(activity.getString(R.string.str_msg_reset_complete_gw));
    assertEquals(0, device.getValue(1));
    assertNull(gateway());
  }

  @Test
  public void resetOfAnUnreachableDeviceKeepsIt() throws Exception {
    device = new ZeptrionDeviceStub(0, SERIAL).start();
    Activity activity = openSiteFile(siteFile("127.0.0.1:" + device.getHttpPort(), true));
    openReset(activity);
    // The stub is stopped after the Reset screen is open, so the reset request finds no device;
    // clearing the field keeps @After from stopping it again.
    device.stop();
    device = null;
    AppDriver.tap("Factory reset");
    AppDriver.tap("Yes");
    AppDriver.tap("Yes");
    waitFor(activity.getString(R.string.str_msg_gateway_not_reachable));
    assertEquals(SERIAL, gateway().getSerialNumber());
  }

  @Test
  public void gatewaysListShowsTheSignalStrength() throws Exception {
    device = new ZeptrionDeviceStub(0, SERIAL).start();
    Activity activity = openSiteFile(siteFile("127.0.0.1:" + device.getHttpPort(), true));
    StoredDevice.until(() -> gateway().getReachable() == 1);
    StoredDevice.openMenu(activity, "Configuration");
    AppDriver.tap("Gateways");
    // The stub reports -55, and the gateways list shows that value as "-55db".
    StoredDevice.until(() -> gateway().getRssi() == -55);
    waitFor("-55db");
  }

  @Test
  public void unconfiguredChannelGetsItsTypeOnTheDevice() throws Exception {
    device = new ZeptrionDeviceStub(0, SERIAL).start();
    // Marks channel 4 as unconfigured on the device.
    StoredDevice.post(device, "/zrap/chdes/ch4", "cat=0");
    // Only Shutter has type 6 in the site file, so this replace makes Shutter the one channel of
    // type 0 that the app must count as not configured.
    Activity activity = openSiteFile(siteFile("127.0.0.1:" + device.getHttpPort(), true).replace("\"type\" : 6", "\"type\" : 0"));
    StoredDevice.until(() -> gateway().getReachable() == 1);
    StoredDevice.openMenu(activity, "Configuration");
    AppDriver.tap("Gateways");
    AppDriver.tap("zApp-" + SERIAL);
    scrollTo("Channels");
    AppDriver.tap("Channels");
    waitFor("1 channels are not configured.");
    AppDriver.tap("Shutter");
    ZeptrionControlTest.tapRow("Unknown");
    AppDriver.tap("Shutters");
    // Shutter belongs to room p2, Bedroom, so the device must store that room as its group and
    // category 6.
    StoredDevice.until(() -> device.get("/zrap/chdes").contains("<ch4><name>Shutter</name><group>Bedroom</group><cat>6</cat>"));
    activity.onBackPressed();
    waitFor("All channels are configured.");
    AppDriver.tap("OK");
    AppDriver.tap("No");
    assertTrue(AppDriver.texts().contains("Favourites"));
  }

  /**
   * Needs a reachable gateway; it leaves the device's Reset screen open for the caller.
   */
  private static void openReset(Activity activity) throws Exception {
    StoredDevice.until(() -> gateway().getReachable() == 1);
    StoredDevice.openMenu(activity, "Configuration");
    AppDriver.tap("Gateways");
    AppDriver.tap("zApp-" + SERIAL);
    scrollTo("Reset");
    AppDriver.tap("Reset");
  }
}
