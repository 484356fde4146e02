/*
 * Programs a stored scene into a simulated device's smart button and checks what the device
 * receives. scene() inserts a scene and its one action straight into ApplicationDataService, so it
 * must run after launch has loaded channel 1. The Scenes screen's Program flow then asks for a
 * button press, which the test makes on the device. The device's stored programme must name the
 * device's serial and carry the command for channel 1.
 */
package ch.feller.zeptrion;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import ch.feller.common.AppDriver;
import ch.feller.common.AppTest;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.data.Action;
import ch.feller.common.data.Scene;
import stubs.ZeptrionDeviceStub;

/** F4: a scene programmed into a device's smart button. */
@RunWith(ZeptrionTestRunner.class)
public class SmartButtonTest extends AppTest {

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

  /** A scene the user made earlier: the first channel on. */
  private static Scene scene(String title) {
    Scene scene = new Scene();
    scene.setTitle(title);
    scene.setSiteId(ApplicationDataService.getInstance().getActiveSiteId());
    // The scene is inserted first so it has an id for the action's setSceneId.
    ApplicationDataService.getInstance().insertScene(scene);
    // channel(1) looks up the channels loaded at launch; both tests call scene() after
    // StoredDevice.launch.
    Action action = new Action(StoredDevice.channel(1), 1);
    action.setSceneId(scene.getId());
    ApplicationDataService.getInstance().insertAction(action);
    return scene;
  }

  @Test
  public void programmeSceneIntoSmartButton() throws Exception {
    Activity activity = StoredDevice.launch();
    scene("Evening");

    StoredDevice.openMenu(activity, "Scenes");
    AppDriver.tap("Program");
    AppDriver.tap("Evening");
    StoredDevice.until(() -> AppDriver.findText("Press a smart button on a device to store this scene on it.") != null);

    // the user presses the smart button while the device waits for it
    StoredDevice.until(() -> {
      device.pressSmartButton();
      return AppDriver.findText("The scene has been stored on the smart button.") != null;
    });
    String programme = device.getSmartButtonProgramme();
    // cmd1=on is the scene's one action: channel 1 on.
    assertTrue(programme, programme.contains("\"sn\":\"" + StoredDevice.SERIAL + "\"") && programme.contains("\"bdy\":\"cmd1=on\""));
  }

  @Test
  public void unreachableDeviceIsReported() throws Exception {
    Activity activity = StoredDevice.launch();
    scene("Evening");
    StoredDevice.openMenu(activity, "Scenes");
    AppDriver.tap("Program");

    device.stop();
    AppDriver.tap("Evening");
    // known as offline by now, or failing to answer: either way the user is told
    StoredDevice.until(() -> AppDriver.texts().toString().contains("Gateway not reachable."));
    // The press prompt must never have appeared.
    assertNull(AppDriver.findText("Press a smart button on a device to store this scene on it."));
  }
}
