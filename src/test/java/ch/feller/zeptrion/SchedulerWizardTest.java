/*
 * Walks the new-scheduler wizard and the scheduler editor against a simulated device and checks
 * the job each path writes to it. A test launches the app on a seeded site, builds or edits a
 * scheduler through taps and transmits it. It then waits for the transmitting notice to vanish and
 * compares job 1 on the device, read with SchedulerTest.job, against the expected packed string.
 * Setup and teardown match SchedulerTest: one device is started before each test and stopped after
 * it.
 */
package ch.feller.zeptrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import ch.feller.common.AppDriver;
import ch.feller.common.AppTest;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.data.Scheduler;
import stubs.ZeptrionDeviceStub;

/** G2, G3: a scheduler made with the wizard, edited, transmitted and deleted. */
@RunWith(ZeptrionTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SchedulerWizardTest extends AppTest {

  private static final String TRANSMITTING = SchedulerTest.TRANSMITTING;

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

  @Test
  public void createSchedulerWithWizard() throws Exception {
    Activity activity = StoredDevice.launch();
    StoredDevice.openMenu(activity, "Schedulers");

    AppDriver.tap("New scheduler");
    AppDriver.tap("Lights");
    AppDriver.tap("Ceiling light");
    AppDriver.tap("Next");
    AppDriver.tap("New timer event");
    // A new event's command starts as Off, which the next assertion checks beside the picked time.
    StoredDevice.pickTime(18, 45);
    assertTrue(AppDriver.texts().toString(), AppDriver.texts().containsAll(Arrays.asList("18:45", "Off")));
    AppDriver.tap("Transmit");
    StoredDevice.until(() -> AppDriver.findText(TRANSMITTING) == null);

    // job 1, every day, channel 1 off, time scheduler not yet enabled, the scheduler's key
    Scheduler scheduler = ApplicationDataService.getInstance().getAvailableSchedulers(ApplicationDataService.getInstance().getActiveSiteId()).get(0);
    // 1845 is the picked time, 7f the every-day days, 1000 the action with channel 1 off and 0 the
    // mode. The scheduler's key ends the string, so it is read from the service rather than fixed.
    assertEquals("18457f10000" + scheduler.getKey(), SchedulerTest.job(device, 1));
    assertFalse(scheduler.isHidden());
  }

  @Test
  public void wizardNeedsConsumersAndEvents() throws Exception {
    Activity activity = StoredDevice.launch();
    StoredDevice.openMenu(activity, "Schedulers");
    AppDriver.tap("New scheduler");
    AppDriver.tap("Lights");

    // no consumer chosen: Next stays
    AppDriver.tap("Next");
    // Transmit only appears on the wizard's next page, so its absence shows Next did not advance.
    assertNull(AppDriver.findText("Transmit"));
    AppDriver.tap("Ceiling light");
    AppDriver.tap("Next");

    // no timer event yet: nothing is sent
    AppDriver.tap("Transmit");
    assertNotNull(AppDriver.findText("This scheduler has no timer events."));
    AppDriver.tap("OK");
    // Thirteen zeros, one for each character of hhmm dd aaaa o kk, show that the device's job 1
    // was never written.
    assertEquals("0000000000000", SchedulerTest.job(device, 1));
  }

  @Test
  public void editTransmitAndDeleteScheduler() throws Exception {
    StoredDevice.post(device, "/zrap/scheduler", "tm1=0730&day1=1f&act1=2000&on1=1&id1=ab");
    Activity activity = StoredDevice.launch();
    StoredDevice.openMenu(activity, "Schedulers");
    StoredDevice.pullToRefresh(activity);
    AppDriver.tap("Scheduler");

    // the event: another time, another command; Saturday too; presence simulation; the dimmer too
    AppDriver.tap("07:30");
    StoredDevice.pickTime(6, 15);
    // Each pair taps the value shown and then its replacement; Automation and Presence simulation
    // below work the same way.
    AppDriver.tap("On");
    AppDriver.tap("Off");
    AppDriver.tap("Sat");
    AppDriver.tap("Automation");
    AppDriver.tap("Presence simulation");
    AppDriver.tap("Ceiling light");
    AppDriver.tap("Dimmer");
    // Back returns to the scheduler's page, whose summary the next assertion checks.
    activity.onBackPressed();
    AppDriver.settle();
    assertTrue(AppDriver.texts().toString(), AppDriver.texts().containsAll(Arrays.asList("Ceiling light, Dimmer", "Presence simulation", "06:15", "Off")));
    AppDriver.tap("Transmit");
    StoredDevice.until(() -> AppDriver.findText(TRANSMITTING) == null);
    // Mon-Sat, channels 1 and 2 off, presence simulation enabled
    assertEquals("06153f11003ab", SchedulerTest.job(device, 1));

    // deleted from the list: the device's job is cleared
    activity.onBackPressed();
    AppDriver.settle();
    AppDriver.tap("Edit");
    // The remove button is reached through the shown screen's own view; Delete then confirms.
    StoredDevice.screen(activity).getView().findViewById(R.id.remove_button_container).performClick();
    AppDriver.settle();
    AppDriver.tap("Delete");
    StoredDevice.until(() -> AppDriver.findText("No schedulers available") != null);
    // Only aaaa and o are zeroed; time 0615, days 3f and key ab stay in job 1.
    assertEquals("06153f00000ab", SchedulerTest.job(device, 1));
  }
}
