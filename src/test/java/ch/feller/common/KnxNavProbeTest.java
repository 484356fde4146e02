package ch.feller.common;

import android.app.Activity;
import android.view.View;
import android.support.v7.widget.Toolbar;
import java.util.ArrayList;
import org.junit.Test;

public class KnxNavProbeTest extends AppTest {
  static void side(Activity a) throws Exception {
    Toolbar tb = (Toolbar) a.findViewById(R.id.toolbar);
    ArrayList<View> out = new ArrayList<>();
    tb.findViewsWithText(out, tb.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    out.get(0).performClick();
    AppDriver.settle();
  }
  @Test
  public void probe() throws Exception {
    Activity a = AppDriver.launch();
    AppDriver.tap("Accept");
    side(a);
    AppDriver.tap("Settings");
    System.out.println("P1 " + AppDriver.texts());
    AppDriver.tap("Show demo site");
    System.out.println("P2 " + AppDriver.texts());
    AppDriver.tap("No");
    System.out.println("P3 " + AppDriver.texts());
    side(a);
    System.out.println("P4 " + AppDriver.texts());
    AppDriver.tap("Settings");
    AppDriver.tap("Reset settings");
    System.out.println("P5 " + AppDriver.texts());
    AppDriver.tap("OK");
    System.out.println("P6 " + AppDriver.texts());
    AppDriver.tap("OK");
    System.out.println("P7 " + AppDriver.texts());
    System.out.println("P8 " + android.preference.PreferenceManager.getDefaultSharedPreferences(a).getAll());
    System.out.println("P9 " + ApplicationDataService.getInstance().getAvailableSites().size() + " " + ApplicationDataService.getInstance().getActiveSite());
  }
}
