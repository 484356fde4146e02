/*
 * Robolectric tests drive the app's firmware screens against a stub device that `@Before` creates
 * with port 0 and `@After` stops. Each test seeds the stored gateway from the stub, launches the
 * app, fakes the phone's Wi-Fi and battery through shadows, then taps through the update flow. It
 * then checks what the stub received and what the stored gateway record holds. The last two tests
 * hand zip archives to the import activity through a view intent and read the settings it writes.
 * The stub must be running before seeding.
 */
package ch.feller.zeptrion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import ch.feller.common.AppDriver;
import ch.feller.common.AppTest;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.activities.ImportDataActivity;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.TftpServer;
import ch.feller.common.communication.zeptrion.ZeptrionSynchronizationManager;
import ch.feller.common.data.Gateway;
import ch.feller.common.utils.settings.SettingsManager;
import stubs.ZeptrionDeviceStub;

/** H3: firmware update over TFTP; H4: a temporary firmware imported from a file. */
@RunWith(ZeptrionTestRunner.class)
public class FirmwareTest extends AppTest {

  private ZeptrionDeviceStub device;

  @Before
  public void storeDevice() throws Exception {
    device = new ZeptrionDeviceStub(0, StoredDevice.SERIAL).start();
  }

  @After
  public void stopDevice() throws Exception {
    device.stop();
  }

  private static Gateway gateway() {
    // The lookup runs on each call, so a test sees the firmware and status the app has written
    // since the last call.
    return ApplicationDataService.getInstance().getGatewayBySerialNumber(StoredDevice.SERIAL);
  }

  /** The phone as host: its Wi-Fi connection and its battery. */
  private static void host(boolean wifi, int batteryPercent, boolean charging) {
    Context context = RuntimeEnvironment.getApplication();
    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The arguments after the type give subtype 0 and an available network, with both detailed and
    // plain state set to connected or disconnected.
    shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
        wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    // A sticky broadcast stays readable after it is sent, so later battery checks still see it;
    // scale 100 makes the level a percentage, e.g. 20 means 20%.
    context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, batteryPercent).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
  }

  /**
   * The app's TFTP server takes the fixed UDP port 10069 when it starts; other test runs on this
   * machine may hold it for a while, so it is started again, as the app does on resume, until free.
   */
  private static void waitForTftpPort() throws Exception {
    TftpServer server = ((ZeptrionSynchronizationManager) CommonApplication.getInstance().getSynchronizationManager()).getTftpServer();
    // The loop makes at most 120 attempts about one second apart, roughly two minutes, before the
    // assertion fails.
    for (int i = 0; i < 120 && !server.isRunning(); i++) {
      server.startServer(null);
      AppDriver.settle(1000);
    }
    assertTrue("UDP port 10069 stays busy", server.isRunning());
  }

  private static void openFirmwareUpdate(Activity activity) throws Exception {
    StoredDevice.openMenu(activity, "Configuration");
    AppDriver.tap("Firmware update");
    AppDriver.tap("Start");
  }

  @Test
  public void firmwareUpdateOverTftp() throws Exception {
    device.setFirmware("01.08.10");
    StoredDevice.seed(device, "01.08.10");
    Activity activity = StoredDevice.launch();
    host(true, 80, false);
    waitForTftpPort();

    openFirmwareUpdate(activity);
    AppDriver.tap("Update");
    AppDriver.tap("Yes");
    // the device reboots into its boot loader and fetches the file from the phone
    StoredDevice.until(() -> device.getFirmwareImage() != null && "01.08.16".equals(gateway().getFirmware()));

    byte[] file;
    // This is the bundled 01.08.16 image the app serves; its bytes are the expected payload.
    try (InputStream in = activity.getAssets().open("firmware/3340-4_01-08-16.a43")) {
      file = new byte[in.available()];
      in.read(file);
    }
    // Only the first file.length bytes of the received image are compared, so anything the stub
    // holds beyond the file's length does not affect the result.
    assertArrayEquals(file, Arrays.copyOf(device.getFirmwareImage(), file.length));
    assertTrue(device.get("/zrap/id").contains("<sw>01.08.16</sw>"));
    assertEquals(Gateway.GATEWAY_FIRMWARE_STATUS_OK, gateway().getFirmwareStatus());
  }

  @Test
  public void updateNeedsWifiAndBattery() throws Exception {
    StoredDevice.seed(device, "01.08.10");
    Activity activity = StoredDevice.launch();
    openFirmwareUpdate(activity);

    // The checks run in order: with no Wi-Fi the update stops first, whatever the battery says.
    host(false, 80, false);
    AppDriver.tap("Update");
    assertNotNull(AppDriver.findText("No Wi-Fi connection."));
    AppDriver.tap("OK");

    host(true, 20, false);
    AppDriver.tap("Update");
    assertNotNull(AppDriver.findText("Battery too low. Charge the phone before updating."));
    AppDriver.tap("OK");

    // charging, the low battery is enough; the user still declines
    host(true, 20, true);
    AppDriver.tap("Update");
    AppDriver.tap("No");
    // The pause gives any transfer time to start, so a null image shows that declining sent
    // nothing.
    AppDriver.settle(2000);
    assertNull(device.getFirmwareImage());
    assertEquals(Gateway.GATEWAY_FIRMWARE_STATUS_PERMANENT_UPDATE_READY, gateway().getFirmwareStatus());
  }

  @Test
  public void unreachableDeviceIsNotOffered() throws Exception {
    // the device was offline when the app last saw it, and still is
    StoredDevice.seed(device, "01.08.10");
    // The unreachable flag is persisted before launch, and the stub is then stopped so no sync can
    // mark the device reachable again.
    gateway().setReachable(0);
    ApplicationDataService.getInstance().updateGateway(gateway());
    device.stop();
    Activity activity = AppDriver.launch();

    openFirmwareUpdate(activity);
    assertNotNull(AppDriver.findText("All gateways are up to date."));
    assertNull(AppDriver.findText("zApp-" + StoredDevice.SERIAL));
    AppDriver.tap("Close");
    assertNotNull(AppDriver.findText("Firmware update"));
  }

  /** A firmware archive as the maker sends it: the a43 images, dated now or hours ago. */
  private static Uri archive(String name, long time, String... images) throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      for (String image : images) {
        // Entries sit under the firmware/ folder, as the importer expects; their names carry
        // module and version.
        ZipEntry entry = new ZipEntry("firmware/" + image);
        // The entry time is what the import compares with the 48-hour limit, so the caller's value
        // decides whether the image is still offered.
        entry.setTime(time);
        zip.putNextEntry(entry);
        zip.write(("image " + image).getBytes("UTF-8"));
        zip.closeEntry();
      }
    }
    return Uri.fromFile(file);
  }

  /** Opens the file with the app, as Android does for a file of the firmware type. */
  private static Intent open(Uri uri) {
    // The firmware MIME type is what routes the file to the firmware import.
    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/zeptrion-firmware");
    // setup() runs the activity through create, start and resume, so the import completes before
    // the next line.
    Robolectric.buildActivity(ImportDataActivity.class, intent).setup();
    // The import's next activity, or null if it started none.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  @Test
  public void importTemporaryFirmware() throws Exception {
    StoredDevice.seed(device, "01.08.16");
    Activity activity = StoredDevice.launch();

    // For "3340-4-A_01-08-17.a43" the part before the underscore is the module and the rest,
    // dashes turned to dots, is version 01.08.17.
    Intent next = open(archive("update.z43", System.currentTimeMillis(), "3340-4-A_01-08-17.a43", "3340-2-B_01-08-17.a43"));
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

    // The image is extracted into the cache directory under its bare name, without the firmware/
    // folder.
    File image = new File(activity.getCacheDir(), "3340-4-A_01-08-17.a43");
    assertTrue(image.exists());
    assertEquals("01.08.17", SettingsManager.getInstance().getStringForKey("TemporaryFirmwareVersion"));
    // Modules of all images in the archive are joined with a colon in archive order.
    assertEquals("3340-4-A:3340-2-B", SettingsManager.getInstance().getStringForKey("TemporaryFirmwareModules"));

    // the update list offers the temporary version
    openFirmwareUpdate(activity);
    assertNotNull(AppDriver.findText("zApp-" + StoredDevice.SERIAL));
    // The "(T)" suffix marks the offered version as the temporary one.
    assertNotNull(AppDriver.findText("Current firmware: 01.08.17 (T)"));
  }

  @Test
  public void brokenOrOutdatedFirmwareFileChangesNothing() throws Exception {
    StoredDevice.seed(device, "01.08.16");
    Activity activity = StoredDevice.launch();

    File broken = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "broken.z43");
    try (FileOutputStream out = new FileOutputStream(broken)) {
      out.write("no archive".getBytes("UTF-8"));
    }
    // The result is not used: a file that is not a zip must leave no temporary version behind.
    open(Uri.fromFile(broken));
    assertNull(SettingsManager.getInstance().getStringForKey("TemporaryFirmwareVersion"));

    // images older than 48 hours are no longer offered: the built-in version is
    open(archive("old.z43", System.currentTimeMillis() - 49 * 3600 * 1000L, "3340-4-A_01-08-17.a43"));
    openFirmwareUpdate(activity);
    assertNotNull(AppDriver.findText("Current firmware: 01.08.16"));
  }
}
