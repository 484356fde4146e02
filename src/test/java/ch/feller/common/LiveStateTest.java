package ch.feller.common;

import static ch.feller.common.GatewayTest.data;
import static ch.feller.common.GatewayTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.view.View;
import android.widget.AdapterView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;

import ch.feller.common.data.Gateway;
import ch.feller.common.data.Switch;
import stubs.KnxGatewayStub;

/**
 * A2: the indication session keeps the screen in step with the gateway while the app is in the
 * foreground, and is closed at the gateway when the app goes to the background.
 */
public class LiveStateTest extends AppTest {

  /** Status datapoint of the stand-in's "Ceiling light" (function block 1..6). */
  private static final int CEILING_LIGHT_STATUS = 2;

  private KnxGatewayStub stub;

  @After
  public void stopStub() {
    if (stub != null) {
      stub.stop();
    }
  }

  @Test
  public void changeAtGatewayReachesScreenUntilAppGoesToBackground() throws Exception {
    stub = GatewayTest.startStub(0);
    GatewayTest.launchAccepted();
    Gateway gateway = GatewayTest.addAndLogIn(stub);
    GatewayTest.open("Rooms", "Living room");
    assertFalse(toggle("Ceiling light").isActivated());

    // switched on at the wall
    stub.setValue(CEILING_LIGHT_STATUS, true);
    waitFor("indication", () -> toggle("Ceiling light").isActivated());
    int session = gateway.getSessionId();
    assertTrue(session > 0);

    // home button: the activity pauses and stops; nothing comes to the foreground
    Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    instrumentation.callActivityOnPause(GatewayTest.activity);
    instrumentation.callActivityOnStop(GatewayTest.activity);
    waitFor("session stop", () -> gateway.getSessionId() == 0);
    assertTrue(get(stub, "baos/GetIndication?SessionId=" + session + "&Timeout=0").contains("IndStopped"));
    stub.setValue(CEILING_LIGHT_STATUS, false);
    AppDriver.settle(2000);
    Switch light = data().getSwitchByGatewayAndAddress(gateway, "1");
    assertEquals(1f, light.getTargetValue(), 0f);
  }

  /** A gateway that stops answering the long poll is shown unreachable and cannot be opened. */
  @Test
  public void lostGatewayIsShownUnreachable() throws Exception {
    stub = GatewayTest.startStub(0);
    GatewayTest.launchAccepted();
    Gateway gateway = GatewayTest.addAndLogIn(stub);
    GatewayTest.open("Configuration", "Gateways");
    assertEquals(1f, AppDriver.findText(KnxGatewayStub.NAME).getAlpha(), 0f);

    stub.stop();
    stub = null;
    waitFor("unreachable", () -> gateway.getReachable() == 0);
    assertEquals(0.5f, AppDriver.findText(KnxGatewayStub.NAME).getAlpha(), 0f);
    GatewayTest.tap(KnxGatewayStub.NAME);
    assertFalse(AppDriver.texts().contains("Serial number"));
  }

  /** The toggle button in the function row with the title. */
  private static View toggle(String title) {
    View row = AppDriver.findText(title);
    while (!(row.getParent() instanceof AdapterView)) {
      row = (View) row.getParent();
    }
    return row.findViewById(R.id.toggle_button_2);
  }

  private static String get(KnxGatewayStub stub, String path) throws Exception {
    try (InputStream in = new URL("http://127.0.0.1:" + stub.getHttpPort() + "/" + path).openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
