/*
 * Drives lists, detail pages and editors against a simulated zeptrion device opened from a site
 * file, and checks both directions. Taps must change the device's channel values or channel
 * descriptions, and values set on the device must reach the screen. openHome starts the device,
 * opens a site file pointing at its port and waits until the gateway is reachable; the activity it
 * opens is kept in a field for the test's helpers. Helpers find the toggle in a row, tap list rows
 * or symbol buttons and send short presses, and channel() reads a channel's stored Switch by
 * address. Waits poll through StoredDevice.until.
 */
package ch.feller.zeptrion;

import static ch.feller.zeptrion.ZeptrionDeviceTest.openSiteFile;
import static ch.feller.zeptrion.ZeptrionDeviceTest.siteFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import ch.feller.common.AppDriver;
import ch.feller.common.AppTest;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Switch;
import ch.feller.common.tags.BelongItemTag;
import stubs.ZeptrionDeviceStub;

/**
 * Control of a zeptrion device and edits pushed to it: switch and dim from the lists and details,
 * with the device's notifications coming back (D1, D2); the site scenes on the pager (D4); a
 * function's name, symbol, type and room (E1); a new room from the room picker (E2).
 */
@RunWith(ZeptrionTestRunner.class)
public class ZeptrionControlTest extends AppTest {

  private ZeptrionDeviceStub device;
  private Activity activity;

  @Before
  public void openHome() throws Exception {
    device = new ZeptrionDeviceStub(0, ZeptrionDeviceTest.SERIAL).start();
    // The site file addresses the device through its local port.
    activity = openSiteFile(siteFile("127.0.0.1:" + device.getHttpPort(), true));
    // Tests begin only once the app has marked the gateway reachable.
    StoredDevice.until(() -> ZeptrionDeviceTest.gateway().getReachable() == 1);
  }

  @After
  public void stopDevice() throws IOException {
    device.stop();
  }

  @Test
  public void switchesFromTheListAndFollowsTheDevice() throws Exception {
    StoredDevice.openMenu(activity, "Rooms");
    AppDriver.tap("Living room");
    // Sent as touch events rather than as a click.
    press(toggleOf("Ceiling light"));
    // The device's channel 1 must reach 100 first; then the toggle must show it.
    StoredDevice.until(() -> device.getValue(1) == 100);
    StoredDevice.until(() -> toggleOf("Ceiling light").isActivated());
    // A change made on the device alone must clear the toggle.
    device.setValue(1, 0);
    StoredDevice.until(() -> !toggleOf("Ceiling light").isActivated());
  }

  @Test
  public void dimsInTheDetailsAndFollowsTheDevice() throws Exception {
    StoredDevice.openMenu(activity, "Rooms");
    AppDriver.tap("Living room");
    AppDriver.tap("Dimmer");
    // zeptrion puts "on" where the layout has its off button
    View on = activity.findViewById(R.id.off);
    View off = activity.findViewById(R.id.on);
    on.performClick();
    StoredDevice.until(() -> device.getValue(2) == 100);

    // holding "off" dims down until it is let go
    off.performLongClick();
    StoredDevice.until(() -> device.getValue(2) == 90);
    long now = SystemClock.uptimeMillis();
    // The lifted finger is sent as ACTION_UP; the value must then stay at 90, which shows dimming
    // stopped.
    off.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    AppDriver.settle();
    assertEquals(90, device.getValue(2));

    // the device dimmed from its own keys: the screen follows
    device.setValue(2, 40);
    // The device's 40 out of 100 arrives as a target value of 0.4f.
    StoredDevice.until(() -> channel(2).getTargetValue() == 0.4f);
  }

  @Test
  public void editsAFunctionOnTheDevice() throws Exception {
    openEditor("Ceiling light");
    ZeptrionDeviceTest.type("Name", "Lamp");
    // Rows are tapped by their current values: the symbol row reads Ceiling light, the type row
    // Switch and the room row Living room.
    tapRow("Ceiling light");
    // The chooser is searched in the last window of AppDriver's list, the one the symbol row
    // opened.
    tapSymbol(AppDriver.windows().get(AppDriver.windows().size() - 1), "1425_Aussenleuchte_Garten");
    tapRow("Switch");
    AppDriver.tap("Dimmer");
    tapRow("Living room");
    AppDriver.tap("Bedroom");

    // All four edits must reach the device's description of channel 1 together.
    StoredDevice.until(() -> device.get("/zrap/chdes").contains(
        "<ch1><name>Lamp</name><group>Bedroom</group><cat>3</cat><icon>1425_Aussenleuchte_Garten</icon></ch1>"));
    assertTrue(AppDriver.texts().containsAll(Arrays.asList("Lamp", "Garden light", "Dimmer", "Bedroom")));
    // The stored type equals the cat value sent to the device.
    assertEquals(3, channel(1).getType());
  }

  @Test
  public void newRoomFromTheRoomPickerGoesToTheDevice() throws Exception {
    openEditor("Dimmer");
    tapRow("Living room");
    AppDriver.tap("New room");
    ZeptrionDeviceTest.type("Name", "Kitchen");
    AppDriver.tap("Apply");
    // Channel 2's group on the device must become Kitchen, and then the app's record must follow.
    StoredDevice.until(() -> device.get("/zrap/chdes").contains("<ch2><name>Dimmer</name><group>Kitchen</group>"));
    StoredDevice.until(() -> "Kitchen".equals(channel(2).getRoom().getTitle()));
    // The new room is stored as accessible (1).
    assertEquals(1, channel(2).getRoom().getAccessible());
    assertTrue(AppDriver.texts().contains("Kitchen"));
  }

  @Test
  public void newRoomLeftWithoutApplyIsDropped() throws Exception {
    openEditor("Dimmer");
    tapRow("Living room");
    AppDriver.tap("New room");
    ZeptrionDeviceTest.type("Name", "Attic");
    activity.onBackPressed();
    AppDriver.settle();
    // Only the device's two rooms remain, in this order, and the device keeps Living room for
    // channel 2.
    assertEquals(Arrays.asList("Living room", "Bedroom"), roomTitles());
    assertTrue(device.get("/zrap/chdes").contains("<ch2><name>Dimmer</name><group>Living room</group>"));
  }

  private static List<String> roomTitles() {
    List<String> titles = new ArrayList<>();
    // Titles keep the service's order, on which the list comparison depends.
    for (Room room : ApplicationDataService.getInstance().getAvailableRooms(
        ApplicationDataService.getInstance().getActiveSiteId())) {
      titles.add(room.getTitle());
    }
    return titles;
  }

  @Test
  public void siteScenesOnThePagerStoreAndRecallTheDeviceScenes() throws Exception {
    StoredDevice.openMenu(activity, "Rooms");
    AppDriver.tap("Living room");
    device.setValue(1, 100);
    device.setValue(2, 30);
    // Waits until the app holds the device's values, so the stored scene holds 100 and 30.
    StoredDevice.until(() -> channel(2).getTargetValue() == 0.3f);

    // holding "Scene 1" stores the room's present values as the device's scene 1
    View scene = AppDriver.findText("Scene 1");
    // Climbs from the label to the view with the touch listener, which receives the press.
    while (shadowOf(scene).getOnTouchListener() == null) {
      scene = (View) scene.getParent();
    }
    long now = SystemClock.uptimeMillis();
    scene.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    // Down and up 1000 ms apart, with the screen settled in between, make a hold rather than the
    // 50 ms short press.
    AppDriver.settle(1000);
    scene.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
    AppDriver.settle();

    // Both channels go to 0, so the recall must restore both values.
    device.setValue(1, 0);
    device.setValue(2, 0);
    StoredDevice.press("Scene 1");
    StoredDevice.until(() -> device.getValue(1) == 100 && device.getValue(2) == 30);
  }

  private void openEditor(String function) throws Exception {
    StoredDevice.openMenu(activity, "Rooms");
    AppDriver.tap("Living room");
    AppDriver.tap("Edit");
    AppDriver.tap(function);
  }

  // ---------------------------------------------------------------------------------------------

  static Switch channel(int address) {
    Gateway gateway = ZeptrionDeviceTest.gateway();
    // Reads the app's record of the channel, not the device's value.
    return ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway, String.valueOf(address));
  }

  /** The on/off button in the list row of the function. */
  static View toggleOf(String title) {
    View row = AppDriver.findText(title);
    // Climbs from the title label until an ancestor contains the toggle, which is the row's own
    // button.
    while (row.findViewById(R.id.toggle_button_2) == null) {
      row = (View) row.getParent();
    }
    return row.findViewById(R.id.toggle_button_2);
  }

  /** Taps the list row showing the text (not the screen title that may read the same). */
  static void tapRow(String text) throws InterruptedException {
    View root = AppDriver.windows().get(AppDriver.windows().size() - 1);
    ArrayList<View> views = new ArrayList<>();
    // findViewsWithText matches case-insensitive substrings, so the exact text is compared below.
    root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
    for (View view : views) {
      View row = view;
      // Climbs to the view whose parent is an AdapterView, the list row; a screen title has no
      // such ancestor and is skipped.
      while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
        row = (View) row.getParent();
      }
      if (view.isShown() && row.getParent() instanceof AdapterView
          && text.equals(((TextView) view).getText().toString())) {
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // Clicks through the list's item click, so the list's listener runs.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppDriver.settle();
        return;
      }
    }
    // The failure lists every text on screen.
    throw new AssertionError("no row \"" + text + "\": " + AppDriver.texts());
  }

  /** Taps the symbol's button in the symbol chooser. */
  static boolean tapSymbol(View view, String symbol) throws InterruptedException {
    // Depth-first search of the tree; the first view tagged with the symbol value is clicked.
    if (view.getTag() instanceof BelongItemTag
        && symbol.equals(((BelongItemTag) view.getTag()).getSymbolValue())) {
      view.performClick();
      AppDriver.settle();
      return true;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        // A true result stops the walk at the first match; false means no view matched.
        if (tapSymbol(((ViewGroup) view).getChildAt(i), symbol)) {
          return true;
        }
      }
    }
    return false;
  }

  /** A short press: touch down and up. */
  static void press(View view) throws InterruptedException {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    // Down and up 50 ms apart make a short press.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    AppDriver.settle();
  }
}
