package ch.feller.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Action;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Switch;
import ch.feller.common.tags.BelongItemTag;
import stubs.KnxGatewayStub;

/**
 * Scenes: the wizard that creates one, editing it and running it (F1-F3), on the demo site and on
 * a site whose gateway is the stand-in.
 */
// A tall screen, so that every row of the lists is laid out without scrolling.
@Config(qualifiers = "h1200dp")
public class SceneTest extends AppTest {

  private KnxGatewayStub gateway;

  @Test
  public void createSceneWithTheWizard() throws Exception {
    Activity activity = start("Scenes");
    int scenes = data().getAvailableScenesForSite(data().getActiveSiteId()).size();

    AppDriver.tap("New scene");
    EditText name = field();
    type(name, "x");
    type(name, "");
    // An empty name leaves Next disabled: the tap does nothing.
    AppDriver.tap("Next");
    assertNotNull(AppDriver.findText("Name"));
    type(name, "Evening");
    AppDriver.tap("Next");

    AppDriver.tap("Ceiling light");
    AppDriver.tap("Dimmer");
    AppDriver.tap("Apply");

    Scene scene = scene("Evening");
    assertFalse(scene.isHidden());
    List<String> titles = new ArrayList<>();
    for (Action action : data().getActionsForScene(scene.getId())) {
      titles.add(action.getActionObject().getTitle());
      assertEquals(1000, action.getCommand());
      assertEquals(action.getActionObject().getTargetValue(), action.getTargetValue(), 0);
    }
    assertTrue(titles.contains("STR_CEILING_LIGHT") && titles.contains("STR_DIMMER") && titles.size() == 2);
    // The wizard ends on the new scene's functions, above the scene list.
    assertTrue(AppDriver.texts().containsAll(Arrays.asList("Evening", "Ceiling light", "Dimmer")));
    activity.onBackPressed();
    AppDriver.settle();
    assertNotNull(AppDriver.findText("Evening"));
    assertEquals(scenes + 1, data().getAvailableScenesForSite(data().getActiveSiteId()).size());

    // A scene left in the wizard before its functions are chosen is deleted again.
    AppDriver.tap("New scene");
    type(field(), "Abandoned");
    activity.onBackPressed();
    AppDriver.settle();
    assertEquals(scenes + 1, data().getAvailableScenesForSite(data().getActiveSiteId()).size());
    assertNull(scene("Abandoned"));
  }

  @Test
  public void editScene() throws Exception {
    Activity activity = start("Scenes");
    Scene comfort = scene("STR_COMFORT");
    Switch socket = switchTitled("STR_SOCKET");

    // Rename it and give it another symbol.
    AppDriver.tap("Edit");
    AppDriver.tap("Comfort");
    type(field(), "Home");
    field().clearFocus();
    AppDriver.tap("Comfort");
    tapSymbol("1459_Nacht");
    assertEquals("1459_Nacht", comfort.getSymbol());
    activity.onBackPressed();
    AppDriver.settle();
    assertEquals("Home", comfort.getTitle());
    activity.onBackPressed();
    AppDriver.settle();

    // Add the socket to it and set the socket's target value in the scene to on.
    AppDriver.tap("Home");
    AppDriver.tap("Add functions");
    AppDriver.tap("Socket");
    AppDriver.tap("Apply");
    Action action = actionFor(comfort, socket);
    assertEquals(0, action.getTargetValue(), 0);
    AppDriver.tap("Socket");
    activity.findViewById(R.id.on).performClick();
    AppDriver.settle();
    AppDriver.tap("Apply");
    assertEquals(1, action.getTargetValue(), 0);

    // Remove its functions. Renamed, it is no longer a standard scene, so it goes with the last.
    AppDriver.tap("Edit");
    delete("Socket");
    assertNull(actionFor(comfort, socket));
    assertNotNull(data().getSceneById(comfort.getId()));
    delete("Heating");
    assertNull(data().getSceneById(comfort.getId()));
    activity.onBackPressed();
    activity.onBackPressed();
    AppDriver.settle();
    assertNull(AppDriver.findText("Home"));

    // Delete a scene from the list.
    Scene night = scene("STR_NIGHT");
    AppDriver.tap("Edit");
    delete("Night");
    assertNull(data().getSceneById(night.getId()));
    assertNull(AppDriver.findText("Night"));
    assertNotNull(AppDriver.findText("Standby"));
  }

  @Test
  public void runScene() throws Exception {
    Activity activity = start("Scenes");
    Switch light = switchTitled("STR_CEILING_LIGHT");
    Switch heating = switchTitled("STR_HEATING");
    light.setTargetValue(1);
    heating.setTargetValue2(33);

    // Standby switches the lights off and the heating to standby (mode 34).
    rowOf("Standby").findViewById(R.id.toggle_button_2).performClick();
    AppDriver.settle();

    assertEquals(0, light.getTargetValue(), 0);
    assertEquals(34, heating.getTargetValue2(), 0);

    // The scene pager of a room offers the scenes acting there: Night sets the heating to 36.
    DataExchangeTest.openMenu(activity);
    AppDriver.tap("Rooms");
    AppDriver.tap("Living room");
    View night = AppDriver.findText("Night");
    while (night.getId() != R.id.clickable_item) {
      night = (View) night.getParent();
    }
    long now = SystemClock.uptimeMillis();
    night.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    night.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 1, 1, 0));
    AppDriver.settle();
    assertEquals(36, heating.getTargetValue2(), 0);
  }

  @Test
  public void runSceneOnTheGateway() throws Exception {
    gateway = new KnxGatewayStub(0).start();
    File file = DataExchangeTest.siteFile("home.feknx", gateway.getHttpPort());
    MainActivity main = DataExchangeTest.openImported(DataExchangeTest.importFile(Uri.fromFile(file)));
    DataExchangeTest.openMenu(main);
    AppDriver.tap("Scenes");
    assertEquals(Boolean.FALSE, gateway.getValue(1));

    // The scene switches the ceiling light (datapoint 1) on.
    rowOf("Evening").findViewById(R.id.toggle_button_2).performClick();
    for (int i = 0; i < 50 && !Boolean.TRUE.equals(gateway.getValue(1)); i++) {
      AppDriver.settle(100);
    }
    assertEquals(Boolean.TRUE, gateway.getValue(1));
  }

  @After
  public void stopGateway() {
    if (gateway != null) {
      gateway.stop();
    }
  }

  // --- helpers, also used by EditModelTest ---------------------------------------------------------

  /** Launches the app, accepts the terms and opens the sidebar entry. */
  static Activity start(String entry) throws Exception {
    Activity activity = AppDriver.launch();
    AppDriver.tap("Accept");
    DataExchangeTest.openMenu(activity);
    AppDriver.tap(entry);
    return activity;
  }

  static ApplicationDataService data() {
    return ApplicationDataService.getInstance();
  }

  private static Scene scene(String title) {
    for (Scene scene : data().getAvailableScenes()) {
      if (title.equals(scene.getTitle())) {
        return scene;
      }
    }
    return null;
  }

  static Switch switchTitled(String title) {
    for (Switch s : data().getAvailableSwitches()) {
      if (title.equals(s.getTitle())) {
        return s;
      }
    }
    return null;
  }

  private static Action actionFor(Scene scene, Switch s) {
    for (Action action : data().getActionsForScene(scene.getId())) {
      if (action.getActionObjectId() == s.getId()) {
        return action;
      }
    }
    return null;
  }

  /** The name field of an edit screen. */
  static EditText field() {
    return (EditText) AppDriver.windows().get(0).findViewById(R.id.edit_text);
  }

  /** Types into a field the way the keyboard does: the field has the focus while its text changes. */
  static void type(EditText field, String text) throws InterruptedException {
    field.requestFocus();
    field.setText(text);
    AppDriver.settle(300);
  }

  /** The list row that shows the text. */
  static View rowOf(String text) {
    View view = AppDriver.findText(text);
    while (!(view.getParent() instanceof AdapterView)) {
      view = (View) view.getParent();
    }
    return view;
  }

  /** Taps the row's delete icon, then Delete in its popup. */
  static void delete(String text) throws InterruptedException {
    rowOf(text).findViewById(R.id.remove_button_container).performClick();
    AppDriver.settle(300);
    AppDriver.tap("Delete");
  }

  /** Taps a symbol button of the symbol chooser. */
  static void tapSymbol(String symbol) throws InterruptedException {
    View button = findTagged(AppDriver.windows().get(0), symbol);
    assertNotNull(symbol, button);
    button.performClick();
    AppDriver.settle();
  }

  private static View findTagged(View view, String symbol) {
    if (view.getTag() instanceof BelongItemTag && symbol.equals(((BelongItemTag) view.getTag()).getSymbolValue())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = findTagged(group.getChildAt(i), symbol);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
