package ch.feller.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ch.feller.common.data.Action;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Switch;

/**
 * Scenes on the demo site: the wizard that creates one, editing it and running it (F1-F3).
 */
public class SceneTest extends AppTest {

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
    assertTrue(AppDriver.texts().containsAll(java.util.Arrays.asList("Evening", "Ceiling light", "Dimmer")));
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

    // Remove the socket's action again.
    int actions = data().getActionsForScene(comfort.getId()).size();
    AppDriver.tap("Edit");
    delete("Socket");
    assertNull(actionFor(comfort, socket));
    assertEquals(actions - 1, data().getActionsForScene(comfort.getId()).size());
    activity.onBackPressed();
    activity.onBackPressed();
    AppDriver.settle();

    // Delete the scene.
    AppDriver.tap("Edit");
    delete("Home");
    assertNull(data().getSceneById(comfort.getId()));
    assertNull(AppDriver.findText("Home"));
  }

  @Test
  public void runScene() throws Exception {
    start("Scenes");
    Scene night = scene("STR_NIGHT");
    List<Action> actions = data().getActionsForScene(night.getId());
    assertTrue(actions.size() > 0);
    for (Action action : actions) {
      action.getActionObject().setTargetValue(0.5f);
    }

    rowOf("Night").findViewById(R.id.toggle_button_2).performClick();
    AppDriver.settle();

    for (Action action : actions) {
      assertEquals(action.getActionObject().getTitle(), action.getTargetValue(), action.getActionObject().getTargetValue(), 0.001);
    }
  }

  // --- helpers -----------------------------------------------------------------------------------

  /** Launches the app, accepts the terms and opens the sidebar entry. */
  private static Activity start(String entry) throws Exception {
    Activity activity = AppDriver.launch();
    AppDriver.tap("Accept");
    ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
    AppDriver.settle(300);
    AppDriver.tap(entry);
    return activity;
  }

  private static ApplicationDataService data() {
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

  private static Switch switchTitled(String title) {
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
  private static EditText field() {
    return (EditText) AppDriver.windows().get(0).findViewById(R.id.edit_text);
  }

  /** Types into a field the way the keyboard does: the field has the focus while its text changes. */
  private static void type(EditText field, String text) throws InterruptedException {
    field.requestFocus();
    field.setText(text);
    AppDriver.settle(300);
  }

  /** The list row that shows the text. */
  private static View rowOf(String text) {
    View view = AppDriver.findText(text);
    while (!(view.getParent() instanceof AdapterView)) {
      view = (View) view.getParent();
    }
    return view;
  }

  /** Taps the row's delete icon, then Delete in its popup. */
  private static void delete(String text) throws InterruptedException {
    rowOf(text).findViewById(R.id.remove_button_container).performClick();
    AppDriver.settle(300);
    AppDriver.tap("Delete");
  }

  /** Taps a symbol button of the symbol chooser. */
  private static void tapSymbol(String symbol) throws InterruptedException {
    View button = findTagged(AppDriver.windows().get(0), symbol);
    assertNotNull(symbol, button);
    button.performClick();
    AppDriver.settle();
  }

  private static View findTagged(View view, String symbol) {
    if (view.getTag() instanceof ch.feller.common.tags.BelongItemTag
        && symbol.equals(((ch.feller.common.tags.BelongItemTag) view.getTag()).getSymbolValue())) {
      return view;
    }
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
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
