package ch.feller.zeptrion;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import ch.feller.common.AppDriver;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.CommonFragment;
import stubs.ZeptrionDeviceStub;

/**
 * A zeptrion site as an earlier set-up leaves it on the phone: a Site with one Gateway at the
 * stand-in's address, active, with the stand-in's identity (zrap/id). The app then loads the
 * device's channels and rooms itself, as it does after a discovery. Also the user's gestures the
 * shared AppDriver has no helper for (sidebar, toolbar actions, pull to refresh, pager press,
 * time picker) and a bounded wait.
 */
final class StoredDevice {

  static final String SERIAL = "20240615";

  private StoredDevice() {
  }

  /** Stores the site and its device and makes the site the active one, as the sidebar does. */
  static void seed(ZeptrionDeviceStub stub, String firmware) {
    ApplicationDataService data = ApplicationDataService.getInstance();
    Site site = new Site();
    site.setTitle("Home");
    data.insertSite(site);

    Gateway gateway = new Gateway();
    gateway.setSerialNumber(SERIAL);
    gateway.setTitle("zApp-" + SERIAL);
    gateway.setHardwareType(ZeptrionDeviceStub.HARDWARE_TYPE);
    gateway.setFirmware(firmware);
    gateway.setBootloader("01.00.00");
    gateway.setUrl("http://" + ZeptrionDeviceStub.ADDRESS + ":" + stub.getHttpPort() + "/");
    gateway.setAddress(ZeptrionDeviceStub.ADDRESS);
    gateway.setReachable(1);
    gateway.setSiteId(site.getId());
    gateway.updateFirmwareStatus();
    data.insertGateway(gateway);

    data.setActiveSite(site);
  }

  /** Starts the app and lets it load the device's channels, as after a discovery that found it. */
  static Activity launch() throws Exception {
    Activity activity = AppDriver.launch();
    CommonApplication.getInstance().getCommonService().loadSiteData(true, true, true);
    until(() -> ApplicationDataService.getInstance().getAvailableSwitches(
        ApplicationDataService.getInstance().getGatewayBySerialNumber(SERIAL)).size() == ZeptrionDeviceStub.CHANNELS);
    return activity;
  }

  static Switch channel(int address) {
    Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber(SERIAL);
    return ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway, String.valueOf(address));
  }

  /** Opens the sidebar with the toolbar's button and taps one of its entries. */
  static void openMenu(Activity activity, String title) throws InterruptedException {
    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof ImageButton) {
        toolbar.getChildAt(i).performClick();
      }
    }
    AppDriver.settle(300);
    TextView entry = find(activity.findViewById(R.id.sidebar), title);
    if (entry == null) {
      throw new AssertionError("\"" + title + "\" is not in the sidebar");
    }
    View target = entry;
    while (!target.isClickable()) {
      target = (View) target.getParent();
    }
    target.performClick();
    AppDriver.settle();
  }

  private static TextView find(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
      return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Taps the enabled toolbar action with the text (the screen's title may show the same text). */
  static void tapAction(String text) throws InterruptedException {
    for (View root : AppDriver.windows()) {
      for (View view : root.getTouchables()) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
          view.performClick();
          AppDriver.settle();
          return;
        }
      }
    }
    throw new AssertionError("no action \"" + text + "\": " + AppDriver.texts());
  }

  /** Pulls the shown list down, as a user does to reload it. */
  static void pullToRefresh(Activity activity) throws Exception {
    ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(screen(activity).getSwipeRefreshLayout(), "mListener"))
        .onRefresh();
    AppDriver.settle();
  }

  /** The screen shown in the activity's container. */
  static CommonFragment screen(Activity activity) {
    CommonFragment shown = null;
    for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
      if (fragment instanceof CommonFragment && fragment.isVisible() && !((CommonFragment) fragment).getShowsDialog()) {
        shown = (CommonFragment) fragment;
      }
    }
    return shown;
  }

  /** A short press (touch down and up) on the view showing the text, e.g. a pager item. */
  static void press(String text) throws InterruptedException {
    View view = AppDriver.findText(text);
    while (Shadows.shadowOf(view).getOnTouchListener() == null) {
      view = (View) view.getParent();
    }
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    AppDriver.settle();
  }

  /** Sets the time in the shown time picker and confirms it. */
  static void pickTime(int hour, int minute) throws InterruptedException {
    TimePicker picker = null;
    for (View root : AppDriver.windows()) {
      picker = picker != null ? picker : find(root, TimePicker.class);
    }
    picker.setHour(hour);
    picker.setMinute(minute);
    AppDriver.tap("OK");
  }

  static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Sends a form to the device's HTTP interface, as another phone or the device's own keys would set it. */
  static void post(ZeptrionDeviceStub device, String path, String body) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ZeptrionDeviceStub.ADDRESS + ":"
        + device.getHttpPort() + path).openConnection();
    connection.setDoOutput(true);
    connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    if (connection.getResponseCode() != 200) {
      throw new IOException(path + ": " + connection.getResponseCode());
    }
  }

  /** Settles the screen until the condition holds; fails after 20 s. */
  static void until(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 40; i++) {
      AppDriver.settle(500);
      if (condition.call()) {
        return;
      }
    }
    throw new AssertionError("timed out; the screen shows " + AppDriver.texts());
  }
}
