package ch.feller.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): Android's part only. Robolectric creates the Application that the
 * manifest names; this starts the launcher activity, lets the screen settle, writes it to
 * target/screen-&lt;package&gt;.png and prints the texts it shows. Run it with
 * {@code mvn test -Dtest=AppStart} (the zeptrion variant: {@code -Dtest=ZeptrionAppStart}).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

  @Test
  public void start() throws Exception {
    AppDriver.launch();
    AppDriver.settle(3000);
    String path = "target/screen-" + org.robolectric.RuntimeEnvironment.getApplication().getPackageName() + ".png";
    AppDriver.screenshot(path);
    System.out.println("Screen written to " + path + "; it shows:");
    for (String text : AppDriver.texts()) {
      System.out.println("  " + text);
    }
  }
}
