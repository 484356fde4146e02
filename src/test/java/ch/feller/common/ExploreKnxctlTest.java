package ch.feller.common;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Test;

import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import stubs.KnxGatewayStub;

public class ExploreKnxctlTest extends AppTest {
  KnxGatewayStub stub;

  @After
  public void stopStub() {
    if (stub != null) stub.stop();
  }

  static void openSidebar(Activity activity) throws Exception {
    ViewGroup group = (ViewGroup) activity.findViewById(R.id.toolbar);
    for (int i = 0; i < group.getChildCount(); i++) {
      if (group.getChildAt(i) instanceof ImageButton) {
        group.getChildAt(i).performClick();
      }
    }
    AppDriver.settle(300);
  }

  @Test
  public void explore() throws Exception {
    stub = new KnxGatewayStub(0).start();
    ApplicationDataService data = ApplicationDataService.getInstance();
    Site site = new Site();
    site.setTitle("Home");
    data.insertSite(site);
    Gateway gateway = new Gateway();
    gateway.setTitle("Stub");
    gateway.setSiteId(site.getId());
    gateway.setActive(1);
    gateway.setUrl("http://127.0.0.1:" + stub.getHttpPort() + "/");
    gateway.setAddress("127.0.0.1");
    gateway.setSerialNumber("00 c5 01 02 03 04");
    gateway.setUsername(KnxGatewayStub.USERNAME);
    gateway.setPassword(KnxGatewayStub.PASSWORD);
    data.insertGateway(gateway);
    data.setActiveSite(site, false);

    Activity activity = AppDriver.launch();
    AppDriver.tap("Accept");
    AppDriver.settle(4000);
    System.out.println("HOME " + AppDriver.texts());
    for (Switch s : data.getAvailableSwitches(data.getActiveSite())) {
      System.out.println("SW " + s.getTitle() + " type " + s.getType() + " group " + s.getGroup() + " addr " + s.getAddress() + " tv " + s.getTargetValue() + " reach " + s.getGateway().getReachable());
    }
    openSidebar(activity);
    System.out.println("SIDEBAR " + AppDriver.texts());
    AppDriver.tap("Functions");
    System.out.println("FUNCTIONS " + AppDriver.texts());
    AppDriver.tap("Lights");
    System.out.println("LIGHTS " + AppDriver.texts());
  }
}
