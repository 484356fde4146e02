package ch.feller.common;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.settings.SettingsManager;
import stubs.KnxGatewayStub;

public class GatewayTest extends AppTest {

  private KnxGatewayStub stub;

  @After
  public void stopStub() {
    if (stub != null) {
      stub.stop();
    }
  }

  @Test
  public void explore() throws Exception {
    stub = new KnxGatewayStub(80).start();
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean(SettingsManager.DISCOVERY_DISABLED, false).commit();
    AppDriver.launch();
    AppDriver.settle(3000);
    System.out.println("T1 " + AppDriver.texts());
    AppDriver.tap("Accept");
    AppDriver.settle(3000);
    System.out.println("T2 " + AppDriver.texts());
    AppDriver.tap("KNX Stub Gateway");
    AppDriver.tap("Activate");
    for (int i = 0; i < 6; i++) {
      AppDriver.settle(1500);
      System.out.println("T3 " + AppDriver.texts());
      dump();
    }
    android.app.Activity a = org.robolectric.Robolectric.buildActivity(ch.feller.common.activities.MainActivity.class).get();
    for (android.view.View root : AppDriver.windows()) {
      android.view.View nav = root.findViewById(R.id.toolbar);
      System.out.println("toolbar " + nav);
      if (nav != null) {
        android.support.v7.widget.Toolbar tb = (android.support.v7.widget.Toolbar) nav;
        for (int i = 0; i < tb.getChildCount(); i++) {
          if (tb.getChildAt(i) instanceof android.widget.ImageButton) { tb.getChildAt(i).performClick(); }
        }
      }
    }
    AppDriver.settle(500);
    System.out.println("T4 " + AppDriver.texts());
  }

  private static void dump() {
    ApplicationDataService data = ApplicationDataService.getInstance();
    for (Site s : data.getAllSites()) {
      System.out.println("  site " + s.getId() + " " + s.getTitle() + " demo=" + s.isDemoSite() + (data.getActiveSiteId() == s.getId() ? " ACTIVE" : ""));
    }
    for (Gateway g : data.getAvailableGateways()) {
      System.out.println("  gw " + g.getId() + " " + g.getTitle() + " site=" + g.getSiteId() + " active=" + g.getActive() + " url=" + g.getUrl() + " reach=" + g.getReachable());
    }
    System.out.println("  switches " + data.getAvailableSwitches().size());
  }
}
