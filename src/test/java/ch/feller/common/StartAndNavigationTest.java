package ch.feller.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import ch.feller.common.components.DynamicListView;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.settings.SettingsManager;

/**
 * Start-up (A1), the terms of use (J3), the sidebar and the active site (B1), edit mode (B2) and
 * panel mode (A3) of the KNX app, driven through the launcher activity. The helpers here are also
 * used by the other test classes of this package. A tall screen keeps every row of a list laid out.
 */
@Config(qualifiers = "w400dp-h1400dp")
public class StartAndNavigationTest extends AppTest {

  // ---------------------------------------------------------------------------------------------
  // A1 start-up

  @Test
  public void firstStartShowsTheDemoSiteWithDefaultScenes() throws Exception {
    Activity activity = AppDriver.launch();
    ApplicationDataService data = ApplicationDataService.getInstance();

    Site site = data.getActiveSite();
    assertTrue(site.isDemoSite());
    assertEquals("Demo site", ((TextView) activity.findViewById(R.id.sidebar).findViewById(R.id.group_header_title)).getText().toString());
    // The homepage is the first sidebar entry: the demo site's favourites.
    assertEquals("Favourites", activity.getTitle().toString());
    assertTrue(AppDriver.texts().containsAll(java.util.Arrays.asList("Ceiling light", "Blind")));

    List<String> scenes = new ArrayList<>();
    for (Scene scene : data.getAvailableScenesForSite(site.getId())) {
      scenes.add(scene.getTitle());
      if (scene.getTitle().equals("STR_STANDBY")) {
        // Standby switches off every light, socket and heating of the site.
        assertEquals(5, data.getActionsForScene(scene.getId()).size());
      }
    }
    assertTrue(scenes.containsAll(java.util.Arrays.asList("STR_COMFORT", "STR_STANDBY", "STR_NIGHT", "STR_PROTECTION")));
    // A fresh install counts as a new version: the migration ran and the version code is kept.
    assertEquals(1, SettingsManager.getInstance().getLastVersionCode());
    assertTrue(prefs().getBoolean(ApplicationDataService.DID_MIGRATION_TO_DATA_SERVICE_11, false));
  }

  @Test
  public void aNewVersionCodeMigratesOnce() throws Exception {
    AppDriver.launch();
    // What an older version left behind: a bare gateway address, a category title as group and
    // neither a version code nor the migration flag.
    Switch old = addSite("Old home").light;
    old.getGateway().setUrl("127.0.0.1:9");
    ApplicationDataService.getInstance().updateGateway(old.getGateway());
    old.setGroup("STR_LIGHTS");
    ApplicationDataService.getInstance().updateSwitch(old);
    prefs().edit().remove(SettingsManager.SETTINGS_LAST_VERSION_CODE).remove(ApplicationDataService.DID_MIGRATION_TO_DATA_SERVICE_11).commit();

    restart(this);
    ApplicationDataService data = ApplicationDataService.getInstance();
    assertEquals("http://127.0.0.1:9/", data.getGatewayById(old.getGatewayId()).getUrl());
    assertEquals("Lights", data.getSwitchById(old.getId()).getGroup());
    assertEquals(1, SettingsManager.getInstance().getLastVersionCode());

    // The same version again: nothing is migrated.
    Switch later = addSite("Later home").light;
    later.getGateway().setUrl("127.0.0.1:9");
    data.updateGateway(later.getGateway());
    restart(this);
    assertEquals("127.0.0.1:9", ApplicationDataService.getInstance().getGatewayById(later.getGatewayId()).getUrl());
  }

  @Test
  public void aStartRestoresTheSavedSiteButNoHiddenDemoSite() throws Exception {
    AppDriver.launch();
    Site home = addSite("My home").site;
    ApplicationDataService.getInstance().setActiveSite(home);
    restart(this);
    assertEquals(home.getId(), ApplicationDataService.getInstance().getActiveSiteId());

    // A deleted demo site comes back at the next start; hidden, it is not made active.
    ApplicationDataService data = ApplicationDataService.getInstance();
    data.setActiveSite(data.getDemoSites().get(0));
    data.deleteSite(data.getDemoSites().get(0));
    // Not about the settings screen: the setting is stored as that screen stores it.
    prefs().edit().putBoolean(SettingsManager.SETTINGS_DEMO_SITE_SHOWN, false).commit();
    restart(this);
    assertEquals(1, ApplicationDataService.getInstance().getDemoSites().size());
    assertNull(ApplicationDataService.getInstance().getActiveSite());
  }

  // ---------------------------------------------------------------------------------------------
  // J3 terms of use

  @Test
  public void acceptingTheTermsStoresItAndStartsTheDiscovery() throws Exception {
    // A real site: the demo site has nothing to search for.
    ApplicationDataService.getInstance().setActiveSite(addSite("My home").site);
    AppDriver.launch();
    assertNotNull(AppDriver.findText("Accept"));
    List<Integer> infos = recordSynchronizationInfos();

    tap("Accept");
    AppDriver.settle(SETTLE);

    assertNull(AppDriver.findText("Accept"));
    assertTrue(SettingsManager.getInstance().isLicenceAgreementAccepted());
    // 1: the discovery started.
    assertTrue(infos.toString(), infos.contains(CommonApplication.BUNDLE_INFO_DISCOVERY_DID_START));
  }

  @Test
  public void theTermsComeBackUntilAccepted() throws Exception {
    ApplicationDataService.getInstance().setActiveSite(addSite("My home").site);
    Activity activity = AppDriver.launch();
    // Closing the dialog does not accept the terms.
    AppDriver.findText("Terms of use").getRootView().findViewById(R.id.toolbar_back_button).performClick();
    AppDriver.settle(SETTLE);
    assertNull(AppDriver.findText("Accept"));
    assertFalse(SettingsManager.getInstance().isLicenceAgreementAccepted());

    // The next search asks again.
    pullToRefresh(activity);
    assertNotNull(AppDriver.findText("Accept"));
    tap("Accept");

    // The terms in the info menu are for reading only.
    menu(activity, "Info");
    tapRow(activity, "Terms of use");
    assertTrue(AppDriver.texts().toString().contains("after you have accepted these terms"));
    assertNull(AppDriver.findText("Accept"));

    // Accepted, a new start of the screen does not ask again.
    AppDriver.launch();
    assertNull(AppDriver.findText("Accept"));
  }

  // ---------------------------------------------------------------------------------------------
  // B1 sidebar and active site

  @Test
  public void tappingASiteInTheSidebarMakesItActive() throws Exception {
    Site home = addSite("My home").site;
    Activity activity = AppDriver.launch();
    tap("Accept");

    menu(activity, "My home");

    assertEquals(home.getId(), ApplicationDataService.getInstance().getActiveSiteId());
    assertEquals("My home", activity.getTitle().toString());
    assertTrue(AppDriver.texts().contains("Hall light"));
    assertFalse(AppDriver.texts().contains("Ceiling light"));
    // The sidebar's site menu now belongs to the new site.
    assertEquals("My home", ((TextView) activity.findViewById(R.id.sidebar).findViewById(R.id.group_header_title)).getText().toString());

    // The site's own screens follow it; back on the demo site they show the demo again.
    menu(activity, "Rooms");
    assertTrue(AppDriver.texts().contains("Hall"));
    menu(activity, "Demo site");
    assertTrue(ApplicationDataService.getInstance().getActiveSite().isDemoSite());
    assertTrue(AppDriver.texts().contains("Ceiling light"));
  }

  // ---------------------------------------------------------------------------------------------
  // B2 edit mode

  @Test
  public void editModeReordersAndDeletesRows() throws Exception {
    Activity activity = AppDriver.launch();
    tap("Accept");
    menu(activity, "Scenes");
    shadowOf(activity).clickMenuItem(R.id.menu_edit);
    AppDriver.settle(SETTLE);

    // Drag Comfort from the top to the third row.
    drag(list(activity), 0, 2);
    assertEquals(sceneOrder(), java.util.Arrays.asList("STR_STANDBY", "STR_NIGHT", "STR_COMFORT", "STR_PROTECTION"));

    // Delete Night through the row's remove popup.
    list(activity).getChildAt(1).findViewById(R.id.remove_button_container).performClick();
    AppDriver.settle(SETTLE);
    tap("Delete");
    assertEquals(sceneOrder(), java.util.Arrays.asList("STR_STANDBY", "STR_COMFORT", "STR_PROTECTION"));

    activity.onBackPressed();
    AppDriver.settle(SETTLE);
    assertEquals(java.util.Arrays.asList("Standby", "Comfort", "Protection"), AppDriver.texts().subList(3, 6));
  }

  @Test
  public void aRoomWithFunctionsIsNotDeleted() throws Exception {
    Activity activity = AppDriver.launch();
    tap("Accept");
    menu(activity, "Rooms");
    shadowOf(activity).clickMenuItem(R.id.menu_edit);
    AppDriver.settle(SETTLE);

    list(activity).getChildAt(0).findViewById(R.id.remove_button_container).performClick();
    AppDriver.settle(SETTLE);
    tap("Delete");

    assertNotNull(AppDriver.findText("The room is not empty."));
    assertEquals(3, ApplicationDataService.getInstance().getAvailableRooms(ApplicationDataService.getInstance().getActiveSiteId()).size());
  }

  @Test
  public void checkAllChecksEveryRowThenNone() throws Exception {
    // The demo site's gateway is not managed.
    ApplicationDataService.getInstance().setActiveSite(addSite("My home").site);
    Activity activity = AppDriver.launch();
    tap("Accept");
    menu(activity, "Configuration");
    tapRow(activity, "Manage gateways");
    DynamicListView list = list(activity);
    assertNotNull(AppDriver.texts().toString(), list);
    assertEquals(0, list.getCheckedItemCount());

    menuItem(activity, "Select all");
    assertEquals(list.getCount(), list.getCheckedItemCount());
    menuItem(activity, "Select all");
    assertEquals(0, list.getCheckedItemCount());
  }

  // ---------------------------------------------------------------------------------------------
  // A3 panel mode

  @Test
  public void onAPanelGesturesAreHiddenAndDataChangesGoGlobal() throws Exception {
    ShadowBuild.setManufacturer("Feller");
    ShadowBuild.setModel("Home-Panel 7\"");
    Activity activity = AppDriver.launch();
    tap("Accept");

    menu(activity, "Settings");
    assertFalse(AppDriver.texts().contains("Gesture control"));
    assertTrue(AppDriver.texts().contains("Four buttons for blinds"));

    // Deleting a scene tells the app's other processes (the widgets) too.
    menu(activity, "Scenes");
    shadowOf(activity).clickMenuItem(R.id.menu_edit);
    AppDriver.settle(SETTLE);
    list(activity).getChildAt(0).findViewById(R.id.remove_button_container).performClick();
    AppDriver.settle(SETTLE);
    tap("Delete");
    boolean global = false;
    for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      global |= CommonApplication.INTENT_DATA_CHANGED.equals(intent.getAction()) && "Scene".equals(intent.getStringExtra("entity"));
    }
    assertTrue(global);
  }

  // ---------------------------------------------------------------------------------------------
  // helpers, also used by the other tests of this package

  /** Real milliseconds to let the main looper run after a user action (its clock runs 5 times as fast). */
  static final long SETTLE = 300;

  static android.content.SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  /** A new process of the app: its statics are gone, the database and the settings stay. */
  static void restart(AppTest test) throws Exception {
    test.stopApp();
    // What the Application's constructor sets, then Android's call on the process start.
    ReflectionHelpers.setStaticField(CommonApplication.class, "instance", RuntimeEnvironment.getApplication());
    RuntimeEnvironment.getApplication().onCreate();
  }

  /** A real site as a discovery leaves it: one room, one active gateway, one light. */
  static class NewSite {
    Site site;
    Switch light;
  }

  static NewSite addSite(String title) {
    ApplicationDataService data = ApplicationDataService.getInstance();
    NewSite result = new NewSite();
    result.site = new Site();
    result.site.setTitle(title);
    data.insertSite(result.site);
    Room room = new Room();
    room.setTitle("Hall");
    room.setAccessible(1);
    room.setSiteId(result.site.getId());
    data.insertRoom(room);
    Gateway gateway = new Gateway();
    gateway.setTitle(title + " gateway");
    gateway.setSiteId(result.site.getId());
    // Nothing listens there: a real site's indications stay on this machine.
    gateway.setUrl("http://127.0.0.1:9/");
    gateway.setReachable(1);
    data.insertGateway(gateway);
    Switch light = new Switch();
    light.setTitle("Hall light");
    light.setType(1);
    light.setGroup("Lights");
    light.setAddress("1");
    light.setGatewayId(gateway.getId());
    light.setRoomId(room.getId());
    data.insertSwitch(light);
    result.light = light;
    return result;
  }

  /** Opens the sidebar, if closed, with the toolbar's menu button and taps the row with the title. */
  static void menu(Activity activity, String title) throws Exception {
    openSidebar(activity);
    tapIn(activity.findViewById(R.id.sidebar), title);
  }

  static void openSidebar(Activity activity) throws Exception {
    if (!((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)) {
      Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
      ArrayList<View> buttons = new ArrayList<>();
      toolbar.findViewsWithText(buttons, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
      buttons.get(0).performClick();
      AppDriver.settle(SETTLE);
    }
  }

  /** Taps the row with the text on the screen shown in the activity (not its title). */
  static void tapRow(Activity activity, String text) throws Exception {
    tapIn(activity.findViewById(R.id.container), text);
  }

  /** Taps the topmost view showing the text, as AppDriver.tap does, with a shorter wait. */
  static void tap(String text) throws Exception {
    TextView found = AppDriver.findText(text);
    if (found == null) {
      throw new AssertionError("\"" + text + "\" is not on the screen: " + AppDriver.texts());
    }
    click(found);
  }

  private static void tapIn(View root, String text) throws Exception {
    TextView found = null;
    ArrayList<View> views = new ArrayList<>();
    root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
    for (View view : views) {
      if (found == null && view.isShown() && ((TextView) view).getText().toString().trim().equals(text)) {
        found = (TextView) view;
      }
    }
    if (found == null) {
      throw new AssertionError("\"" + text + "\" is not on the screen: " + AppDriver.texts());
    }
    click(found);
  }

  /** Clicks the view or its nearest parent that takes clicks, or the list row holding it. */
  private static void click(View target) throws Exception {
    while (!target.isClickable() && target.getParent() instanceof View) {
      View parent = (View) target.getParent();
      if (parent instanceof AdapterView) {
        AdapterView<?> list = (AdapterView<?>) parent;
        int position = list.getPositionForView(target);
        list.performItemClick(target, position, list.getItemIdAtPosition(position));
        AppDriver.settle(SETTLE);
        return;
      }
      target = parent;
    }
    target.performClick();
    AppDriver.settle(SETTLE);
  }

  /** Selects the toolbar's menu entry with the title, as a tap on it does. */
  static void menuItem(Activity activity, String title) throws Exception {
    android.view.Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    for (int i = 0; i < menu.size(); i++) {
      if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
        AppDriver.settle(SETTLE);
        return;
      }
    }
    throw new AssertionError("no menu entry " + title);
  }

  /** The list of the screen shown in the activity. */
  static DynamicListView list(Activity activity) {
    return find(activity.findViewById(R.id.container), DynamicListView.class);
  }

  static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view) && view.isShown()) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Drags a row by its handle to another row's place, a quarter of a row per move. */
  static void drag(DynamicListView list, int from, int to) throws Exception {
    View row = list.getChildAt(from - list.getFirstVisiblePosition());
    View handle = row.findViewById(R.id.drag_and_drop);
    Rect rect = new Rect();
    handle.getDrawingRect(rect);
    list.offsetDescendantRectToMyCoords(handle, rect);
    float x = rect.centerX();
    float y = rect.centerY();
    long time = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
    int step = row.getHeight() / 4 * (to > from ? 1 : -1);
    for (int i = 0; i < Math.abs(to - from) * 4 + 2; i++) {
      y += step;
      list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
      AppDriver.settle(50);
    }
    list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
    AppDriver.settle(SETTLE);
  }

  /** The end of a pull-down gesture on the screen's list: the refresh layout calls its listener. */
  static void pullToRefresh(Activity activity) throws Exception {
    SwipeRefreshLayout layout = find(activity.findViewById(R.id.container), SwipeRefreshLayout.class);
    SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
    listener.onRefresh();
    AppDriver.settle(SETTLE);
  }

  /** The infoIds of the synchronization infos sent from now on. */
  static List<Integer> recordSynchronizationInfos() {
    final List<Integer> infos = new ArrayList<>();
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        infos.add(intent.getIntExtra(CommonApplication.BUNDLE_INFO_ID, 0));
      }
    }, new IntentFilter(CommonApplication.INTENT_SYNCHRONIZATION_INFO));
    return infos;
  }

  private static List<String> sceneOrder() {
    List<Scene> scenes = new ArrayList<>(ApplicationDataService.getInstance().getAvailableScenesForSite(ApplicationDataService.getInstance().getActiveSiteId()));
    java.util.Collections.sort(scenes, (a, b) -> a.getOrder() - b.getOrder());
    List<String> titles = new ArrayList<>();
    for (Scene scene : scenes) {
      titles.add(scene.getTitle());
    }
    return titles;
  }
}
