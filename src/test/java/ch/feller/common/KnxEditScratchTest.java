package ch.feller.common;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KnxEditScratchTest extends AppTest {

  private static void show(String step) {
    System.out.println("=== " + step + ": " + AppDriver.texts());
  }

  private static void menu(Activity a) throws Exception {
    ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
    AppDriver.settle(300);
  }

  @Test
  public void explore() throws Exception {
    Activity a = AppDriver.launch();
    AppDriver.tap("Accept");
    show("start");
    menu(a);
    show("menu");
    AppDriver.tap("Scenes");
    show("scenes");
    AppDriver.tap("New scene");
    show("addscene");
    menu(a);
    AppDriver.tap("Rooms");
    show("rooms");
    AppDriver.tap("Edit");
    show("rooms edit");
    AppDriver.tap("Kitchen");
    show("kitchen edit");
    menu(a);
    AppDriver.tap("Functions");
    show("functions");
    AppDriver.tap("Lights");
    show("lights");
    AppDriver.tap("Edit");
    show("lights edit");
    AppDriver.tap("Ceiling light");
    show("ceiling edit");
  }
}
