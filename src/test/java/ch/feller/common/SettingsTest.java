/*
 * Drives the launcher activity through the sidebar and the settings screen with the menu, tapRow
 * and tap helpers of StartAndNavigationTest. Each test then checks the result twice: on screen
 * through AppDriver's texts, and in the state stored by SettingsManager and
 * ApplicationDataService. Every test begins with launchAccepted, which gets past the terms dialog
 * so the screens can be reached. Anything set up before launch, such as a stored password or an
 * added site, is already in place when the activity starts.
 */
package ch.feller.common;

import static ch.feller.common.StartAndNavigationTest.SETTLE;
import static ch.feller.common.StartAndNavigationTest.addSite;
import static ch.feller.common.StartAndNavigationTest.menu;
import static ch.feller.common.StartAndNavigationTest.prefs;
import static ch.feller.common.StartAndNavigationTest.tap;
import static ch.feller.common.StartAndNavigationTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import ch.feller.common.data.Scene;
import ch.feller.common.data.Site;
import ch.feller.common.utils.settings.SettingsManager;

/**
 * The configuration password (J4), the settings screen (J5), the reset of the user settings (J6)
 * and the demo site (J7), reached from the sidebar as a user does.
 */
@Config(qualifiers = "w400dp-h1400dp")
public class SettingsTest extends AppTest {

  // ---------------------------------------------------------------------------------------------
  // J4 configuration password

  @Test
  public void theConfigurationOpensOnlyWithItsPassword() throws Exception {
    // No screen of the app sets this password; it is stored as an installer leaves it.
    prefs().edit().putString(SettingsManager.CONFIGURATION_PASSWORD, "4711").commit();
    // The app is launched only after the password is written, so the stored value is there from
    // the start.
    Activity activity = launchAccepted();

    menu(activity, "Configuration");
    // A wrong password leaves an error dialog and no configuration rows. The OK tap below closes
    // that dialog before the second try.
    enterText("1234");
    assertNotNull(AppDriver.findText("The password is not correct."));
    assertFalse(AppDriver.texts().contains("Manage gateways"));
    tap("OK");

    menu(activity, "Configuration");
    enterText("4711");
    assertEquals("Configuration", activity.getTitle().toString());
    assertTrue(AppDriver.texts().contains("Manage gateways"));
  }

  @Test
  public void withoutAPasswordTheConfigurationOpensAtOnce() throws Exception {
    Activity activity = launchAccepted();
    menu(activity, "Configuration");
    // With no stored password, no password dialog appears, and the configuration rows show right
    // after the menu tap.
    assertNull(AppDriver.findText("Configuration password"));
    assertTrue(AppDriver.texts().contains("Manage gateways"));
  }

  // ---------------------------------------------------------------------------------------------
  // J5 settings

  @Test
  public void hidingTheDemoSiteRebuildsTheSidebar() throws Exception {
    Activity activity = launchAccepted();
    menu(activity, "Settings");
    tapRow(activity, "Show demo site");
    tap("No");

    assertFalse(SettingsManager.getInstance().isDemoSiteShown());
    // The chosen value is read as the text that comes right after the row's label in
    // AppDriver.texts(). This works only while the label and its value are adjacent in that order.
    assertEquals("No", AppDriver.texts().get(AppDriver.texts().indexOf("Show demo site") + 1));
    // The active demo site is given up, and the sidebar lists neither it nor its menu.
    assertNull(ApplicationDataService.getInstance().getActiveSite());
    StartAndNavigationTest.openSidebar(activity);
    List<String> sidebar = AppDriver.texts();
    assertFalse(sidebar.contains("Demo site"));
    assertFalse(sidebar.contains("Favourites"));
    assertTrue(sidebar.contains("Sites"));
  }

  @Test
  public void settingRowsStoreTheChosenValue() throws Exception {
    Activity activity = launchAccepted();
    menu(activity, "Configuration");
    // Before the change, the configuration offers a row for adding a gateway by address. The check
    // after the setting change expects this row to be gone.
    assertTrue(AppDriver.texts().contains("New gateway"));

    // "Search for gateways: Yes" stores DiscoveryDisabled false; the dialog marks the stored value.
    menu(activity, "Settings");
    tapRow(activity, "Search for gateways");
    // No is checked at first, which shows that discovery is stored as disabled before the tap.
    assertTrue(((android.widget.Checkable) AppDriver.findText("No")).isChecked());
    tap("Yes");
    assertFalse(SettingsManager.getInstance().isDiscoveryDisabled());
    menu(activity, "Configuration");
    // A gateway is now added by the search, not by its address.
    assertFalse(AppDriver.texts().contains("New gateway"));

    menu(activity, "Settings");
    tapRow(activity, "Active");
    tap("No");
    assertFalse(SettingsManager.getInstance().getGestureControlUsed());
    // With gesture control off, getKeyOperationMode(5) gives 2. After Four buttons for blinds is
    // set to Yes, the same call gives 4.
    assertEquals(2, SettingsManager.getInstance().getKeyOperationMode(5));
    tapRow(activity, "Four buttons for blinds");
    tap("Yes");
    assertEquals(4, SettingsManager.getInstance().getKeyOperationMode(5));
  }

  // ---------------------------------------------------------------------------------------------
  // J6 reset of the user settings

  @Test
  public void resettingTheSettingsNeedsTwoConfirmations() throws Exception {
    // A real site is added before launch, so the reset has a site other than the demo site to
    // remove.
    Site home = addSite("My home").site;
    Activity activity = launchAccepted();
    menu(activity, "Settings");
    tapRow(activity, "Show demo site");
    tap("No");

    // The first OK confirms the first dialog, and the second OK confirms the one that follows it.
    tapRow(activity, "Reset settings");
    tap("OK");
    tap("OK");

    // After the reset, the demo site is shown again, the terms are no longer accepted, and My home
    // is gone. The demo site is left as the only site.
    assertTrue(SettingsManager.getInstance().isDemoSiteShown());
    assertFalse(SettingsManager.getInstance().isLicenceAgreementAccepted());
    assertNull(ApplicationDataService.getInstance().getSiteById(home.getId()));
    List<Site> sites = ApplicationDataService.getInstance().getAvailableSites();
    assertEquals(1, sites.size());
    assertTrue(sites.get(0).isDemoSite());
    StartAndNavigationTest.openSidebar(activity);
    assertTrue(AppDriver.texts().contains("Demo site"));
    // The search that follows asks for the terms again.
    assertNotNull(AppDriver.findText("Accept"));
  }

  @Test
  public void cancellingEitherConfirmationKeepsTheSettings() throws Exception {
    Site home = addSite("My home").site;
    Activity activity = launchAccepted();
    menu(activity, "Settings");
    tapRow(activity, "Reset settings");
    // The first pass cancels the first dialog. The second pass confirms the first dialog and
    // cancels the second. Neither pass reaches the reset.
    tap("Cancel");
    tapRow(activity, "Reset settings");
    tap("OK");
    tap("Cancel");

    assertTrue(SettingsManager.getInstance().isLicenceAgreementAccepted());
    assertNotNull(ApplicationDataService.getInstance().getSiteById(home.getId()));
  }

  // ---------------------------------------------------------------------------------------------
  // J7 demo site

  @Test
  public void resettingTheDemoSiteRestoresItsTemplate() throws Exception {
    Activity activity = launchAccepted();
    ApplicationDataService data = ApplicationDataService.getInstance();
    // Right after launch the active site is the demo site, and its scenes are edited here directly
    // through the data service.
    Site old = data.getActiveSite();
    // The user deleted a scene of the demo site.
    data.deleteScene(data.getAvailableScenesForSite(old.getId()).get(0));
    // The demo site starts with 4 scenes, so one deletion leaves 3. The reset below brings the
    // count back to 4.
    assertEquals(3, data.getAvailableScenesForSite(old.getId()).size());

    menu(activity, "Settings");
    tapRow(activity, "Reset demo site");
    tap("Yes");

    Site demo = data.getActiveSite();
    assertTrue(demo.isDemoSite());
    // The site made active by the reset must be the first entry of getDemoSites().
    assertEquals(data.getDemoSites().get(0).getId(), demo.getId());
    assertEquals(4, data.getAvailableScenesForSite(demo.getId()).size());
    // The new demo site's screens show its functions.
    menu(activity, "Favourites");
    assertTrue(AppDriver.texts().contains("Ceiling light"));
    menu(activity, "Demo site");
    // Tapping Demo site in the sidebar keeps the new demo site active.
    assertEquals(demo.getId(), data.getActiveSiteId());
  }

  @Test
  public void aHiddenDemoSiteCanBeShownAndChosenAgain() throws Exception {
    Activity activity = launchAccepted();
    ApplicationDataService data = ApplicationDataService.getInstance();
    long demoId = data.getActiveSiteId();
    menu(activity, "Settings");
    tapRow(activity, "Reset demo site");
    // Answering No leaves the demo site untouched, so its id stays the same.
    tap("No");
    assertEquals(demoId, data.getDemoSites().get(0).getId());

    // The demo site is hidden and then shown again. It must come back as the same site, and
    // choosing it in the sidebar makes that id active once more.
    tapRow(activity, "Show demo site");
    tap("No");
    tapRow(activity, "Show demo site");
    tap("Yes");
    menu(activity, "Demo site");
    assertEquals(demoId, data.getActiveSiteId());
    assertTrue(AppDriver.texts().contains("Ceiling light"));
  }

  // ---------------------------------------------------------------------------------------------

  private static Activity launchAccepted() throws Exception {
    // The terms dialog is up after launch. Tapping Accept closes it so the sidebar and its screens
    // can be used.
    Activity activity = AppDriver.launch();
    tap("Accept");
    return activity;
  }

  /** Types into the shown text dialog and confirms it. */
  private static void enterText(String text) throws Exception {
    List<android.view.View> windows = AppDriver.windows();
    // The last entry of AppDriver.windows() is taken as the open text dialog. The first shown
    // EditText inside it gets the text, and then OK is tapped.
    StartAndNavigationTest.find(windows.get(windows.size() - 1), EditText.class).setText(text);
    tap("OK");
  }
}
