/*
 * Imports and exports site files and turns on the developer mode, checking the outcome in
 * ApplicationDataService, in the intents the app starts and in the shared preferences. The imports
 * use openSiteFile and importSiteFile from ZeptrionDeviceTest. Each import starts the launcher, so
 * a test clears or reads the started activities in order before it checks the next one.
 */
package ch.feller.zeptrion;

import static ch.feller.zeptrion.ZeptrionDeviceTest.SERIAL;
import static ch.feller.zeptrion.ZeptrionDeviceTest.gateway;
import static ch.feller.zeptrion.ZeptrionDeviceTest.openSiteFile;
import static ch.feller.zeptrion.ZeptrionDeviceTest.siteFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ch.feller.common.AppDriver;
import ch.feller.common.AppTest;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.data.Site;
import ch.feller.common.utils.settings.SettingsManager;

/** Site files of the zeptrion variant (I1 export, I2 import) and the developer mode (J8). */
@RunWith(ZeptrionTestRunner.class)
public class ZeptrionSiteTest extends AppTest {

  @Test
  public void exportsTheSiteAsAFezepFileToShare() throws Exception {
    Activity activity = openSiteFile(siteFile("127.0.0.1:9", true));
    StoredDevice.openMenu(activity, "Configuration");
    ZeptrionDeviceTest.scrollTo("Export");
    AppDriver.tap("Export");
    // Picks the site to export; the Export entry of the toolbar menu then shares it.
    AppDriver.tap("Home");
    // Drops the activities started so far, such as the launcher that openSiteFile started, so that
    // the next one read is the chooser from Export.
    shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    ZeptrionDeviceTest.menu(activity, "Export");

    Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // The chooser carries the actual share intent in its EXTRA_INTENT extra.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    Site home = gateway().getSite();
    assertEquals(1, files.size());
    // The file name holds the site id, for example ZeptrionSiteInfo_3.fezep for a site with id 3.
    assertTrue(files.get(0).getPath().endsWith("ZeptrionSiteInfo_" + home.getId() + ".fezep"));
    try (InputStream in = new java.io.FileInputStream(new java.io.File(activity.getFilesDir(), "export/" + files.get(0).getLastPathSegment()))) {
      // The \A delimiter makes the Scanner return the whole file as one token.
      String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
      assertTrue(json.contains("\"serialNumber\" : \"" + SERIAL + "\""));
      assertTrue(json.contains("\"title\" : \"Dimmer\""));
    }
  }

  @Test
  public void importsASiteFileAndAsksBeforeReplacingTheSameDevice() throws Exception {
    openSiteFile(siteFile("127.0.0.1:9", true));
    Site first = gateway().getSite();
    assertEquals("Home", ApplicationDataService.getInstance().getActiveSite().getTitle());
    assertEquals(4, ApplicationDataService.getInstance().getAvailableSwitches(gateway()).size());

    // the same device in another site file: replaced only once the user agrees
    String flat = siteFile("127.0.0.1:9", false).replace("\"title\" : \"Home\"", "\"title\" : \"Flat\"");
    // The same serial number is already in Home, so the import asks first and starts no activity
    // yet, which makes importSiteFile return null.
    assertEquals(null, ZeptrionDeviceTest.importSiteFile(flat));
    AppDriver.tap("No");
    assertEquals(first.getId(), gateway().getSiteId());
    // After No, an activity is still started, but without the ImportedSite extra.
    assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasExtra("ImportedSite"));

    // The Flat file is imported a second time, and this time the user agrees.
    assertEquals(null, ZeptrionDeviceTest.importSiteFile(flat));
    AppDriver.tap("Yes");
    assertEquals("Flat", gateway().getSite().getTitle());
    assertEquals(null, ApplicationDataService.getInstance().getSiteById(first.getId()));
    // Flat was written without channels, so after the replacement the gateway has none.
    assertEquals(0, ApplicationDataService.getInstance().getAvailableSwitches(gateway()).size());
    // the launcher then shows the imported site
    Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // With a default of 0, the check fails whenever the extra is missing, unless the site id
    // itself is 0.
    assertEquals(gateway().getSiteId(), main.getLongExtra("ImportedSite", 0));
  }

  @Test
  public void brokenSiteFileImportsNothing() throws Exception {
    // The JSON stops after "title", so parsing fails and nothing is stored.
    openSiteFile("{\"class\" : \"Site\", \"title\" : ");
    assertTrue(ApplicationDataService.getInstance().getRealSites().isEmpty());
    // With no real site stored, the demo site stays active.
    assertTrue(ApplicationDataService.getInstance().getActiveSite().isDemoSite());
  }

  @Test
  public void tenTapsOnInfoTurnOnTheDeveloperMenu() throws Exception {
    Activity activity = AppDriver.launch();
    // Nine openings of Info are one short of the ten that turn on the developer menu.
    for (int i = 0; i < 9; i++) {
      StoredDevice.openMenu(activity, "Info");
    }
    // A null here means that no clickable sidebar row shows Developer yet.
    assertEquals(null, sidebarEntry(activity, "Developer"));
    StoredDevice.openMenu(activity, "Info");
    sidebarEntry(activity, "Developer").performClick();
    AppDriver.settle();
    assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(SettingsManager.DEVELOPER_MODE, false));
    assertTrue(AppDriver.texts().containsAll(Arrays.asList("Developer", "Yes", "Diagnosis")));
  }

  /** The sidebar row that opens the screen with the title (its group header may read the same). */
  private static android.view.View sidebarEntry(Activity activity, String title) {
    ArrayList<android.view.View> found = new ArrayList<>();
    // A match can be a group header as well as the entry itself, so each match is checked in the
    // loop below.
    activity.findViewById(ch.feller.common.R.id.sidebar).findViewsWithText(found, title, android.view.View.FIND_VIEWS_WITH_TEXT);
    for (android.view.View view : found) {
      // Climbs from the match towards the sidebar and returns the first clickable view, which may
      // be the match itself; a match with no clickable ancestor below the sidebar is skipped.
      for (android.view.View row = view; row.getId() != ch.feller.common.R.id.sidebar; row = (android.view.View) row.getParent()) {
        if (row.isClickable()) {
          return row;
        }
      }
    }
    // Null when no match sits in a clickable row, as at the check after nine openings.
    return null;
  }
}
