/*
 * Drives the Schedulers screen against a simulated zeptrion device and checks both the jobs stored
 * on the device and the app's scheduler records. Each test seeds a site whose gateway points at a
 * freshly started device and may post jobs to that device. It then launches the app and reloads
 * the list by pulling it down; only after that reload do the screen's toggles and mode presses act
 * on known jobs. Results are read back through job(), which cuts one job out of the device's
 * packed scheduler answer, and through ApplicationDataService.
 */
package ch.feller.zeptrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import ch.feller.common.AppDriver;
import ch.feller.common.AppTest;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scheduler;
import stubs.ZeptrionDeviceStub;

/** G1: the overview of a zeptrion site's device timers; the rules every scheduler screen rests on. */
@RunWith(ZeptrionTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SchedulerTest extends AppTest {

  /**
   * Matched exactly, including the single ellipsis character; SchedulerWizardTest reuses this
   * text, and each wait ends once the text is gone.
   */
  static final String TRANSMITTING = "Transmitting scheduler\u2026";

  private ZeptrionDeviceStub device;

  @Before
  public void storeDevice() throws Exception {
    device = new ZeptrionDeviceStub(0, StoredDevice.SERIAL).start();
    // Seeds with firmware 01.08.16; schedulersNeedFirmware1dot7 lowers it after launch.
    StoredDevice.seed(device, "01.08.16");
  }

  @After
  public void stopDevice() throws Exception {
    device.stop();
  }

  /** Job J as the device holds it: hhmm dd aaaa o kk. */
  static String job(ZeptrionDeviceStub device, int j) {
    String packed = device.get("/zrap/scheduler-packed");
    // Jobs are tagged by a letter derived from the job number: 1 gives 'A' and 2 gives 'B'.
    char tag = (char) ('A' + j - 1);
    // The opening tag, such as "<jA>", is four characters, hence the +4; for
    // "<jA>07301f20000ab</jA>" the result is "07301f20000ab". If the tag is absent, indexOf
    // returns -1 and substring throws.
    return packed.substring(packed.indexOf("<j" + tag + ">") + 4, packed.indexOf("</j" + tag + ">"));
  }

  @Test
  public void overviewModesAndOneScheduler() throws Exception {
    // the device already runs a timer: weekdays 07:30 the ceiling light on, automation
    StoredDevice.post(device, "/zrap/scheduler", "tm1=0730&day1=1f&act1=2000&on1=1&id1=ab");
    Activity activity = StoredDevice.launch();

    StoredDevice.openMenu(activity, "Schedulers");
    // The pull reloads the list from the device, so the job posted before launch appears.
    StoredDevice.pullToRefresh(activity);
    assertTrue(AppDriver.texts().toString(), AppDriver.texts().containsAll(Arrays.asList("Ceiling light", "Mon, Tue, Wed, Thu, Fri", "07:30 On")));

    // the scheduler's own switch: off; the device keeps the job, disabled
    activity.findViewById(R.id.toggle_button_scheduler).performClick();
    StoredDevice.until(() -> AppDriver.findText(TRANSMITTING) == null);
    // Only the o field changes, from 1 to 0; time 0730, days 1f, action 2000 and key ab are kept.
    assertEquals("07301f20000ab", job(device, 1));

    // automation on for the whole site: the device's mode, and the scheduler with it
    StoredDevice.press("Automation");
    StoredDevice.until(() -> AppDriver.findText(TRANSMITTING) == null);
    // The packed answer's leading on element carries the site-wide mode switch.
    assertTrue(device.get("/zrap/scheduler-packed").startsWith("<zrap_scheduler_packed><on>1</on>"));
    // get(0) is the one scheduler posted at the start.
    assertTrue(ApplicationDataService.getInstance().getAvailableSchedulers(ApplicationDataService.getInstance().getActiveSiteId()).get(0).isEnabled());
  }

  /** A mode press enables or disables the schedulers of its own mode only. */
  @Test
  public void modePressLeavesTheOtherModesSchedulers() throws Exception {
    // two automation timers, the second one off, and one of presence simulation
    StoredDevice.post(device, "/zrap/scheduler", "tm1=0730&day1=1f&act1=2000&on1=1&id1=ab"
        + "&tm2=0800&day2=1f&act2=2000&on2=0&id2=cd&tm3=2000&day3=1f&act3=2000&on3=3&id3=ef");
    Activity activity = StoredDevice.launch();
    StoredDevice.openMenu(activity, "Schedulers");
    StoredDevice.pullToRefresh(activity);

    StoredDevice.press("Presence simulation");
    StoredDevice.until(() -> AppDriver.findText(TRANSMITTING) == null);
    // A TreeMap sorts by key, so toString lists ab, cd, ef in that order whatever order the
    // service returns.
    Map<String, Boolean> enabled = new TreeMap<>();
    for (Scheduler scheduler : ApplicationDataService.getInstance().getAvailableSchedulers(ApplicationDataService.getInstance().getActiveSiteId())) {
      enabled.put(scheduler.getKey(), scheduler.isEnabled());
    }
    // ab and cd, the automation timers, keep the states they were posted with: on and off.
    assertEquals("{ab=true, cd=false, ef=false}", enabled.toString());
  }

  @Test
  public void schedulersNeedFirmware1dot7() throws Exception {
    Activity activity = StoredDevice.launch();
    Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber(StoredDevice.SERIAL);
    // Lowered only after launch, so launch runs with the seeded firmware; updateGateway stores the
    // change before the menu is opened.
    gateway.setFirmware("01.06.05");
    ApplicationDataService.getInstance().updateGateway(gateway);

    StoredDevice.openMenu(activity, "Schedulers");
    // The firmware notice takes the place of the New scheduler entry.
    assertNotNull(AppDriver.findText("Only available with the latest gateway firmware."));
    assertNull(AppDriver.findText("New scheduler"));
  }

  @Test
  public void unreachableDeviceIsReported() throws Exception {
    StoredDevice.post(device, "/zrap/scheduler", "tm1=0730&day1=1f&act1=2000&on1=1&id1=ab");
    Activity activity = StoredDevice.launch();
    StoredDevice.openMenu(activity, "Schedulers");
    StoredDevice.pullToRefresh(activity);

    // Stopped after the list has loaded, so the toggle's transmission is the first request to
    // fail.
    device.stop();
    activity.findViewById(R.id.toggle_button_scheduler).performClick();
    StoredDevice.until(() -> AppDriver.findText(TRANSMITTING) == null);
    // The message ends with the gateway's serial in parentheses.
    assertNotNull(AppDriver.findText("Gateway not reachable. (" + StoredDevice.SERIAL + ")"));
  }
}
