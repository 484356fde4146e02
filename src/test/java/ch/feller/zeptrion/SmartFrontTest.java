/*
 * Sets the LED colour and brightness of a simulated device's smart front from the app and reads
 * back what the device stores. openSmartFront reaches the front editor through Configuration and
 * Set front. pickColour taps a colour in any grid a window shows. leds() reads the device's LED
 * answer and checks that one colour value appears exactly four times. The tests reach the editor
 * both from the Set front list and from the device's page. They also check that the editor starts
 * from the device's own state, that devices without a front are left out of the list and that an
 * unreachable device is reported.
 */
package ch.feller.zeptrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import ch.feller.common.AppDriver;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.AppTest;
import ch.feller.common.model.SmartFrontLedColor;
import stubs.ZeptrionDeviceStub;

/** H5: the LEDs of a device's smart front. */
@RunWith(ZeptrionTestRunner.class)
public class SmartFrontTest extends AppTest {

  private ZeptrionDeviceStub device;

  @Before
  public void storeDevice() throws Exception {
    device = new ZeptrionDeviceStub(0, StoredDevice.SERIAL).start();
    StoredDevice.seed(device, "01.08.16");
  }

  @After
  public void stopDevice() throws Exception {
    device.stop();
  }

  /** Taps a colour of the shown colour picker. */
  private static void pickColour(int index) throws InterruptedException {
    // Every window is searched, since the picker may open in its own window; if no grid is found,
    // nothing is tapped. getChildAt(index) needs the item to be laid out.
    for (View root : AppDriver.windows()) {
      GridView grid = StoredDevice.find(root, GridView.class);
      if (grid != null) {
        grid.performItemClick(grid.getChildAt(index), index, grid.getItemIdAtPosition(index));
      }
    }
    AppDriver.settle();
  }

  private static void openSmartFront(Activity activity) throws Exception {
    StoredDevice.openMenu(activity, "Configuration");
    AppDriver.tap("Set front");
    AppDriver.tap("zApp-" + StoredDevice.SERIAL);
    // tapAction chooses the toolbar's Set front action, not the screen title that reads the same.
    StoredDevice.tapAction("Set front");
  }

  /** The colour of the front's LEDs 3, 4, 5 and 7, all the same. */
  private String leds() {
    String json = device.get("/zapi/smartfront/led");
    // The first "#" starts a seven-character colour, for example "#400000".
    String bg = json.substring(json.indexOf("#"), json.indexOf("#") + 7);
    // split with limit -1 keeps trailing empty pieces, so n occurrences give n+1 pieces: four
    // copies of "#400000" give 5, hence the -1. A hex colour contains no regex metacharacters, so
    // it works as a pattern.
    assertEquals(json, 4, json.split(bg, -1).length - 1);
    return bg;
  }

  @Test
  public void setLedColourAndIntensity() throws Exception {
    Activity activity = StoredDevice.launch();
    openSmartFront(activity);

    // red: very bright at first
    AppDriver.tap("LED colour");
    pickColour(SmartFrontLedColor.COLOR_RED);
    // Red first appears at its brightest level.
    assertEquals("#400000", leds());

    AppDriver.tap("LED brightness");
    AppDriver.tap("Dark");
    assertEquals("#040000", leds());
  }

  @Test
  public void colourPickedOnTheDevicePageReachesIt() throws Exception {
    Activity activity = StoredDevice.launch();
    StoredDevice.openMenu(activity, "Configuration");
    AppDriver.tap("Set front");
    // Waits until the Set front list has stored the device's front data before the device page is
    // opened.
    StoredDevice.until(() -> ApplicationDataService.getInstance().getGatewayBySerialNumber(StoredDevice.SERIAL).getFrontSet() != null);
    StoredDevice.openMenu(activity, "Configuration");
    AppDriver.tap("Gateways");
    AppDriver.tap("zApp-" + StoredDevice.SERIAL);
    ZeptrionDeviceTest.scrollTo("Smart front");
    AppDriver.tap("Smart front");

    AppDriver.tap("LED colour");
    pickColour(SmartFrontLedColor.COLOR_GREEN);
    assertEquals("#003504", leds());
    // The brightness label follows the colour just picked.
    StoredDevice.until(() -> AppDriver.findText("Very bright") != null);
  }

  @Test
  public void opensWithTheDeviceOwnLedState() throws Exception {
    // Posted before launch, so the editor's first load reads this value for LED 3.
    StoredDevice.post(device, "/zapi/smartfront/led", "[{\"id\":3,\"bg\":\"#200000\"}]");
    Activity activity = StoredDevice.launch();
    openSmartFront(activity);
    // medium red, as the device reports it
    StoredDevice.until(() -> AppDriver.findText("Medium") != null);
  }

  @Test
  public void onlyDevicesWithSmartFrontAreListed() throws Exception {
    // Set before launch, so the device reports no front type when its data is loaded.
    device.setFrontType(null);
    Activity activity = StoredDevice.launch();
    StoredDevice.openMenu(activity, "Configuration");
    AppDriver.tap("Set front");

    assertNull(AppDriver.findText("zApp-" + StoredDevice.SERIAL));
    assertNotNull(AppDriver.findText("No devices available"));
  }

  @Test
  public void unreachableDeviceIsReported() throws Exception {
    Activity activity = StoredDevice.launch();
    openSmartFront(activity);

    // Stopped after the editor opened, so the colour pick is the request that fails.
    device.stop();
    AppDriver.tap("LED colour");
    pickColour(SmartFrontLedColor.COLOR_BLUE);
    StoredDevice.until(() -> AppDriver.findText("Gateway not reachable.") != null);
  }
}
