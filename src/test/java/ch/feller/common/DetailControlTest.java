/*
 * Drives a function's detail screens by real touches and checks what reaches the KNX gateway stub
 * or the function model. Each test starts the app, opens a category and taps a function, then
 * touches buttons, sliders, the colour wheel or pager items. Each then polls until the stub's
 * datapoint values or the displayed texts match. The stub is kept in a field so that the @After
 * method can stop it even when a test fails. The priority-control test needs no stub and leaves
 * the field null.
 */
package ch.feller.common;

import static ch.feller.common.ControlTest.await;
import static ch.feller.common.ControlTest.function;
import static ch.feller.common.ControlTest.showCategory;
import static ch.feller.common.ControlTest.start;
import static ch.feller.common.ControlTest.storedGateway;
import static ch.feller.common.ControlTest.touch;
import static ch.feller.common.ControlTest.touchAt;
import static ch.feller.common.ControlTest.down;
import static ch.feller.common.ControlTest.pagerItem;
import static ch.feller.common.ControlTest.up;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import ch.feller.common.utils.graphics.GraphicsUtils;
import stubs.KnxGatewayStub;

/**
 * Control from a function's details (jobs D2 and D3): SwitchDetailsFragment and RgbDetailFragment
 * against the KNX gateway stand-in, the priority control on the demo site.
 */
public class DetailControlTest extends AppTest {

  /**
   * Set by every test except the demo-site one, which runs without a gateway and leaves it null.
   */
  KnxGatewayStub stub;

  @After
  public void stopStub() {
    // The demo-site test never starts a stub, so the null check keeps the teardown from failing
    // there.
    if (stub != null) {
      stub.stop();
    }
  }

  // ----------------------------------------------------------------------------------------------
  // D2

  @Test
  public void dimmerIsSwitchedDimmedAndSetToALevel() throws Exception {
    stub = storedGateway();
    Activity activity = start();
    showCategory(activity, "Lights");
    AppDriver.tap("Dimmer");

    touch(activity.findViewById(R.id.on));
    await("dimmer on", () -> Boolean.TRUE.equals(stub.getValue(13)) && Integer.valueOf(255).equals(stub.getValue(16)));

    // Holding "off" dims down with a DPT3 step.
    AppDriver.settle(500);
    View off = activity.findViewById(R.id.off);
    // The press starts here and is ended by up with the same start time, so the hold is one
    // gesture of 1 by 1 pixels inside the button.
    long down = down(off, 1, 1);
    // Dimming down is seen as a step whose Control entry is false, after which datapoint 16 falls
    // to 0.
    await("dims down", () -> Boolean.FALSE.equals(((Map<?, ?>) stub.getValue(14)).get("Control"))
        && Integer.valueOf(0).equals(stub.getValue(16)));
    up(off, 1, 1, down);

    // A tap at 40 % of the slider sets the level.
    AppDriver.settle(500);
    slide((SeekBar) activity.findViewById(R.id.seek_bar), 0.4f);
    // The level is a byte: 40 % of 255 is 102, which the detail screen shows back as 40%.
    await("level 40 %", () -> Integer.valueOf(102).equals(stub.getValue(15)));
    assertTrue(AppDriver.texts().toString(), AppDriver.texts().contains("40%"));
  }

  @Test
  public void blindMovesStopsStepsAndGoesToAPosition() throws Exception {
    stub = storedGateway();
    Activity activity = start();
    showCategory(activity, "Blinds");
    AppDriver.tap("Blind");
    ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.fourButtonsSet);

    // Down, then a step stops it on its way.
    touch(buttons.getChildAt(0));
    // Datapoint 77 rising above 0 shows the blind moving down.
    await("moving down", () -> (Integer) stub.getValue(77) > 0);
    touch(buttons.getChildAt(2));
    AppDriver.settle(500);
    // Stopping mid-way leaves a value below 255; the second read after another 500 ms proves it no
    // longer moves.
    int stopped = (Integer) stub.getValue(77);
    assertTrue("stopped at " + stopped, stopped < 255);
    AppDriver.settle(500);
    assertEquals(Integer.valueOf(stopped), stub.getValue(77));

    // A step while it stands turns the slats.
    touch(buttons.getChildAt(1));
    // The same step button while the blind stands only changes datapoint 78, to 32.
    await("slats turned", () -> Integer.valueOf(32).equals(stub.getValue(78)));

    // The position slider, then up.
    AppDriver.settle(1000);
    slide((SeekBar) activity.findViewById(R.id.vertical_seek_bar), 0.8f);
    // 80 % of 255 is 204, expected both on the position command (75) and on the reported position
    // (77).
    await("position 80 %", () -> Integer.valueOf(204).equals(stub.getValue(75)) && Integer.valueOf(204).equals(stub.getValue(77)));
    touch(buttons.getChildAt(3));
    await("up", () -> Boolean.FALSE.equals(stub.getValue(73)) && Integer.valueOf(0).equals(stub.getValue(77)));
  }

  @Test
  public void thermostatSetpointIsClampedAndModeSelected() throws Exception {
    stub = storedGateway();
    Activity activity = start();
    showCategory(activity, "Climate");
    AppDriver.tap("Thermostat");
    View increase = activity.findViewById(R.id.increaseTemperature);
    View decrease = activity.findViewById(R.id.decreaseTemperature);

    touch(increase);
    await("setpoint 21.5", () -> Double.valueOf(21.5).equals(stub.getValue(85)));
    await("shown", () -> AppDriver.texts().contains("21.5°C"));

    // Steps of 0.5 degrees stay within 11..35.
    stub.setValue(86, 34.8);
    // Both sides are floats, so 34.8 from the stub must arrive as the same float the function
    // displays.
    await("34.8 in force", () -> function("Thermostat").getDisplayedValue() == 34.8f);
    AppDriver.settle(500);
    touch(increase);
    // 34.8 + 0.5 would be 35.3, which is clamped to the upper bound 35.
    await("setpoint 35", () -> Double.valueOf(35.0).equals(stub.getValue(85)));
    stub.setValue(86, 11.2);
    await("11.2 in force", () -> function("Thermostat").getDisplayedValue() == 11.2f);
    AppDriver.settle(500);
    touch(decrease);
    // 11.2 - 0.5 would be 10.7, which is clamped to the lower bound 11.
    await("setpoint 11", () -> Double.valueOf(11.0).equals(stub.getValue(85)));

    // The mode: the setpoint is only set in comfort mode.
    AppDriver.settle(500);
    touch(pagerItem("Night"));
    await("night mode", () -> Integer.valueOf(3).equals(stub.getValue(88)));
    // Night is value 3 and hides the setpoint buttons; comfort, value 1, shows them again.
    await("setpoint buttons hidden", () -> !increase.isShown());
    touch(pagerItem("Comfort"));
    await("comfort mode", () -> Integer.valueOf(1).equals(stub.getValue(88)));
    await("setpoint buttons shown", () -> increase.isShown());
  }

  @Test
  public void sensorStateIsShown() throws Exception {
    stub = storedGateway();
    Activity activity = start();
    showCategory(activity, "Security");
    AppDriver.tap("Window");
    ImageView icon = (ImageView) activity.findViewById(R.id.big_icon);
    // The closed state is compared pixel by pixel with the gray asset icon, and the open state
    // with the red one.
    assertTrue(shows(icon, "icons_large_gray", "1649_Fenster_geschlossen"));

    stub.setValue(91, true);
    await("shown open", () -> shows(icon, "icons_large_red", "1650_Fenster_offen"));
  }

  @Test
  public void priorityControlOnDemoSite() throws Exception {
    // Without a stub the demo site answers, and the result is read from the function's target
    // value rather than from a datapoint.
    Activity activity = start();
    showCategory(activity, "Other functions");
    AppDriver.tap("Garden light");

    touch(activity.findViewById(R.id.on));
    await("forced on", () -> function("Garden light").getTargetValue() == 1);
    await("on shown", () -> activity.findViewById(R.id.on).isActivated());
    AppDriver.settle(500);
    touch(activity.findViewById(R.id.off));
    await("forced off", () -> function("Garden light").getTargetValue() == 0);
    // After forcing off, the auto button is still visible, so priority can be handed back.
    assertTrue(activity.findViewById(R.id.auto).isShown());
    // A value function has no details.
    activity.onBackPressed();
    AppDriver.settle();
    // Tapping a value function opens nothing, so the list with "Garden light" stays on screen.
    AppDriver.tap("Value");
    assertTrue(AppDriver.texts().toString(), AppDriver.texts().contains("Garden light"));
  }

  // ----------------------------------------------------------------------------------------------
  // D3

  @Test
  public void colourLightTakesColourBrightnessAndTemperature() throws Exception {
    stub = storedGateway();
    Activity activity = start();
    showCategory(activity, "Lights");
    AppDriver.tap("Colour light");
    View wheel = activity.findViewById(R.id.colorPicker);

    // The bottom of the wheel: cyan at full saturation, the light switched on.
    touchAt(wheel, wheel.getWidth() / 2f, wheel.getHeight() - 1);
    // Tolerances allow rounding at the wheel's edge: red near 0, green full, blue above 240.
    await("cyan", () -> rgb(19)[0] < 10 && rgb(19)[1] == 255 && rgb(19)[2] > 240);

    AppDriver.settle(500);
    slide((SeekBar) activity.findViewById(R.id.seek_bar), 0.5f);
    // Half the slider scales green to about 255 × 0.5 = 127.5, so 127 or 128 both pass.
    await("half brightness", () -> Math.abs(rgb(19)[1] - 127) <= 1);

    // Colour temperature: the left of the wheel is 6440 K, sent as its colour.
    touch(activity.findViewById(R.id.modeButton));
    AppDriver.settle(500);
    // In temperature mode the wheel's left edge at mid-height maps to 6440 K.
    touchAt(wheel, 0, wheel.getHeight() / 2f);
    await("6440K", () -> "6440K".equals(((TextView) activity.findViewById(R.id.kelvinLabel)).getText().toString()));
    // The colour sent for that temperature is accepted when red exceeds 100 and red and blue
    // differ by less than 20.
    await("warm white", () -> rgb(19)[0] > 100 && Math.abs(rgb(19)[0] - rgb(19)[2]) < 20);

    AppDriver.settle(500);
    touch(activity.findViewById(R.id.off));
    // Off is sent as all three channels at 0 on the same datapoint.
    await("off", () -> Arrays.equals(new int[] {0, 0, 0}, rgb(19)));

    // A light with a datapoint per colour gets three commands.
    activity.onBackPressed();
    AppDriver.settle();
    AppDriver.tap("LED strip");
    touch(activity.findViewById(R.id.on));
    // This light has one datapoint per channel, so "on" must set 25 to 255 and 26 and 27 to 0.
    await("LED strip on", () -> Integer.valueOf(255).equals(stub.getValue(25)) && Integer.valueOf(0).equals(stub.getValue(26))
        && Integer.valueOf(0).equals(stub.getValue(27)));
  }

  // ----------------------------------------------------------------------------------------------

  private int[] rgb(int datapoint) {
    return (int[]) stub.getValue(datapoint);
  }

  /** A tap on the slider at the given fraction of its track, as a finger sets it. */
  private static void slide(SeekBar bar, float fraction) throws Exception {
    // Padding lies outside the track. For example, a width of 500 with 20 of padding on each side
    // leaves 460, so 0.4 taps at x = 20 + 184 = 204.
    float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
    touchAt(bar, bar.getPaddingLeft() + fraction * track, bar.getHeight() / 2f);
    // Lets the seek bar's listener run before the caller polls the stub.
    AppDriver.settle();
  }

  private static boolean shows(ImageView view, String folder, String symbol) {
    // The image view must hold a BitmapDrawable, or the cast fails the test.
    Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
    // Bitmap.sameAs compares size, config and every pixel, so only the exact asset icon matches.
    return shown.sameAs(GraphicsUtils.getIconBitmapFromAsset(folder, symbol, view.getContext()));
  }
}
