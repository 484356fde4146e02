package ch.feller.zeptrion;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.concurrent.Callable;

import ch.feller.common.AppDriver;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import stubs.ZeptrionDeviceStub;

/**
 * A zeptrion site as an earlier set-up leaves it on the phone: a Site with one Gateway at the
 * stand-in's address, active, with the stand-in's identity (zrap/id). The app then loads the
 * device's channels and rooms itself, as it does after a discovery. Also: the sidebar and a
 * bounded wait.
 */
final class StoredDevice {

  static final String SERIAL = "20240615";

  private StoredDevice() {
  }

  /** Stores the site and its device and makes the site the active one, as the sidebar does. */
  static Gateway seed(ZeptrionDeviceStub stub, String firmware) {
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
    return gateway;
  }

  /** Starts the app and lets it load the device's channels, as after a discovery that found it. */
  static Activity launch() throws Exception {
    Activity activity = AppDriver.launch();
    CommonApplication.getInstance().getCommonService().loadSiteData(true, true, true);
    until(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber(SERIAL);
        return ApplicationDataService.getInstance().getAvailableSwitches(gateway).size() == ZeptrionDeviceStub.CHANNELS;
      }
    });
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

  /** Settles the screen until the condition holds; fails after 20 s. */
  static void until(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 40; i++) {
      if (condition.call()) {
        return;
      }
      AppDriver.settle(500);
    }
    throw new AssertionError("timed out; the screen shows " + AppDriver.texts());
  }
}
