package ch.feller.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ch.feller.common.activities.ImportDataActivity;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.settings.SettingsManager;

/**
 * Site files and mails (I1-I4): export and share a site, open a site file with the app, contact
 * support and recommend the app.
 */
// A tall screen, so that every row of the lists is laid out without scrolling.
@Config(qualifiers = "h1200dp")
public class DataExchangeTest extends AppTest {

  /**
   * FileProvider keeps each authority's root, here this test's files dir, in a static cache; on
   * Android each app start is a fresh process with an empty one.
   */
  @Before
  public void forgetFileProviderRoots() throws Exception {
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  @Test
  public void importSiteFile() throws Exception {
    MainActivity main = openImported(importFile(Uri.fromFile(siteFile("home.feknx", 9))));

    Site site = realSite();
    assertEquals("Home", site.getTitle());
    assertEquals(site.getId(), data().getActiveSiteId());
    assertEquals(2, data().getAvailableRooms(site.getId()).size());
    Gateway gateway = data().getAvailableGateways(site).get(0);
    assertEquals("http://127.0.0.1:9/", gateway.getUrl());
    assertEquals("127.0.0.1:9", gateway.getAddress());
    Switch light = data().getAvailableSwitches(gateway).get(0);
    assertEquals("Living room", light.getRoom().getTitle());
    Scene scene = data().getAvailableScenesForSite(site.getId()).get(0);
    assertEquals(light.getId(), data().getActionsForScene(scene.getId()).get(0).getActionObjectId());
    // The app shows the imported site's home page, its favourites, and lists it in the sidebar.
    assertNotNull(AppDriver.findText("Ceiling light"));
    assertNull(AppDriver.findText("Blind"));
    openMenu(main);
    assertNotNull(AppDriver.findText("Home"));
  }

  /** Android matches a VIEW intent without a type by the type it resolves, and hands it on without. */
  @Test
  public void importFileWithoutType() throws Exception {
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(siteFile("home.feknx", 9)));
    assertTrue(nextStarted(Robolectric.buildActivity(ImportDataActivity.class, view).setup()).hasExtra("ImportedSite"));
    assertEquals("Home", realSite().getTitle());
  }

  @Test
  public void importRejectsBrokenFilesAndAsksBeforeReplacingAGateway() throws Exception {
    int sites = data().getAllSites().size();
    File broken = write("broken.feknx", "{\"class\" : \"Site\", \"title\" : ");
    Intent next = importFile(Uri.fromFile(broken));
    assertFalse(next.hasExtra("ImportedSite"));
    next = importFile(Uri.fromFile(write("gateway.feknx", "{\"class\" : \"Gateway\", \"title\" : \"x\"}")));
    assertFalse(next.hasExtra("ImportedSite"));
    assertEquals(sites, data().getAllSites().size());

    File file = siteFile("home.feknx", 9);
    openImported(importFile(Uri.fromFile(file)));
    Site first = realSite();

    // The gateway's serial number is known: the user is asked, and No keeps the stored site.
    ActivityController<ImportDataActivity> importer = startImport(Uri.fromFile(file));
    assertNotNull(AppDriver.findText("Import site?"));
    AppDriver.tap("No");
    assertFalse(nextStarted(importer).hasExtra("ImportedSite"));
    assertEquals(first.getId(), realSite().getId());

    // Yes replaces the gateway and the site it leaves empty.
    importer = startImport(Uri.fromFile(file));
    AppDriver.tap("Yes");
    Intent imported = nextStarted(importer);
    Site second = realSite();
    assertEquals(second.getId(), imported.getLongExtra("ImportedSite", 0));
    assertTrue(second.getId() != first.getId());
    assertNull(data().getSiteById(first.getId()));
  }

  @Test
  public void exportSiteAndImportItAgain() throws Exception {
    MainActivity main = openImported(importFile(Uri.fromFile(siteFile("home.feknx", 9))));
    Site site = realSite();
    openMenu(main);
    AppDriver.tap("Configuration");
    AppDriver.tap("Export");
    // Only real sites are offered; Export waits for one to be checked.
    assertNull(AppDriver.findText("Demo site"));
    tapAction("Export");
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    AppDriver.tap("Home");
    tapAction("Export");

    Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    assertEquals("text/plain", send.getType());
    List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(1, files.size());
    assertEquals("content://com.feller.knx.fileprovider/export/KnxSiteInfo_" + site.getId() + ".feknx", files.get(0).toString());
    File exported = new File(main.getFilesDir(), "export/KnxSiteInfo_" + site.getId() + ".feknx");
    assertTrue(exported.isFile());

    // The shared file, saved and opened with the app, gives back the same site. (It is not read
    // through its content URI: Robolectric reads a FileProvider stream only with java.io opened to
    // it, which the build does not do.)
    List<String> before = describe(site);
    File saved = write(exported.getName(), new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
    ActivityController<ImportDataActivity> importer = startImport(Uri.fromFile(saved));
    AppDriver.tap("Yes");
    nextStarted(importer);
    Site copy = realSite();
    assertTrue(copy.getId() != site.getId());
    assertEquals(before, describe(copy));
  }

  @Test
  public void contactSupport() throws Exception {
    MainActivity main = openImported(importFile(Uri.fromFile(siteFile("home.feknx", 9))));
    long siteId = realSite().getId();
    openMenu(main);
    AppDriver.tap("Info");
    AppDriver.tap("Contact");
    main.findViewById(R.id.big_icon).performClick();

    Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    assertEquals("message/rfc822", send.getType());
    assertEquals(main.getString(R.string.str_mail_recipient), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals("[content://com.feller.knx.fileprovider/export/KnxSiteInfo_" + siteId + ".feknx, "
        + "content://com.feller.knx.fileprovider/export/KnxGatewayInfo_" + siteId + ".json]", files.toString());
  }

  @Test
  public void recommendTheApp() throws Exception {
    Activity main = AppDriver.launch();
    AppDriver.tap("Accept");
    openMenu(main);
    AppDriver.tap("Info");
    AppDriver.tap("Recommend");

    Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(main.getString(R.string.str_mail_recommendation_subject_knx), send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("recommend"));
  }

  // --- helpers, also used by SceneTest ------------------------------------------------------------

  /**
   * A site file as the app exports it: one gateway at http://127.0.0.1:port/ with a light in the
   * living room (a favourite) and a blind in the bedroom, and a scene that switches the light on.
   */
  static File siteFile(String name, int port) throws Exception {
    String sw = "{\n\"position\" : 0.0,\n\"class\" : \"Switch\",\n\"order\" : %d,\n\"type\" : %d,\n\"uriPath\" : \"\\/Switch\\/p%d\",\n"
        + "\"targetValue2\" : 0.0,\n\"targetValue\" : 0.0,\n\"unit\" : \"\",\n\"address\" : \"%s\",\n\"room\" : \"\\/Room\\/p%d\",\n"
        + "\"gateway\" : \"\\/Gateway\\/p7\",\n\"group\" : \"%s\",\n\"favoriteOrder\" : 0,\n\"title\" : \"%s\",\n\"definition\" : 0,\n"
        + "\"favorite\" : %s,\n\"displayedValue\" : 0.0,\n\"symbol\" : \"%s\",\n\"command\" : 0\n}";
    String room = "{\n\"uriPath\" : \"\\/Room\\/p%d\",\n\"symbol\" : \"1474_Tuer\",\n\"accessible\" : 1,\n\"address\" : \"%d\",\n"
        + "\"order\" : %d,\n\"site\" : \"\\/Site\\/p3\",\n\"class\" : \"Room\",\n\"title\" : \"%s\"\n}";
    String json = "{\n\"ssid\" : \"\",\n\"symbol\" : \"1488_Abwesend\",\n\"uriPath\" : \"\\/Site\\/p3\",\n\"gateways\" : [\n{\n"
        + "\"reachable\" : 1,\n\"password\" : \"knx1234\",\n\"macAddress\" : \"02:00:00:00:00:01\",\n\"username\" : \"admin\",\n"
        + "\"title\" : \"Gateway\",\n\"firmware\" : \"01.08.16\",\n\"url\" : \"http://127.0.0.1:" + port + "/\",\n\"order\" : 0,\n"
        + "\"mode\" : 0,\n\"symbol\" : \"1662_Empfang_4\",\n\"networks\" : [\n],\n\"serialNumber\" : \"00 C5 01 02 03 04\",\n"
        + "\"site\" : \"\\/Site\\/p3\",\n\"switches\" : [\n"
        + String.format(sw, 0, 1, 11, "1", 5, "Lights", "Ceiling light", "true", "1410_Deckenleuchte") + ",\n"
        + String.format(sw, 1, 5, 12, "31", 6, "Blinds", "Blind", "false", "1465_Rolladen") + "\n],\n"
        + "\"uriPath\" : \"\\/Gateway\\/p7\",\n\"sessionId\" : 0,\n\"active\" : 1,\n\"class\" : \"Gateway\"\n}\n ],\n"
        + "\"order\" : 0,\n\"isDemoSite\" : false,\n\"scenes\" : [\n{\n\"uriPath\" : \"\\/Scene\\/p9\",\n\"symbol\" : \"1418_Szene_1\",\n"
        + "\"actions\" : [\n{\n\"uriPath\" : \"\\/Action\\/p4\",\n\"class\" : \"Action\",\n\"order\" : 0,\n"
        + "\"actionObject\" : \"\\/Switch\\/p11\",\n\"scene\" : \"\\/Scene\\/p9\",\n\"command\" : 1000,\n\"targetValue\" : 1.0,\n"
        + "\"targetValue2\" : 0.0\n}\n],\n\"order\" : 0,\n\"site\" : \"\\/Site\\/p3\",\n\"class\" : \"Scene\",\n\"title\" : \"Evening\",\n"
        + "\"isFavorite\" : false\n}\n],\n\"class\" : \"Site\",\n\"rooms\" : [\n"
        + String.format(room, 5, 0, 0, "Living room") + ",\n" + String.format(room, 6, 1, 1, "Bedroom") + "\n],\n"
        + "\"title\" : \"Home\"\n}";
    return write(name, json);
  }

  /**
   * Opens the file with the app as a file manager does (a VIEW intent, ImportDataActivity); returns
   * the intent the import then starts.
   */
  static Intent importFile(Uri uri) throws Exception {
    return nextStarted(startImport(uri));
  }

  /**
   * Starts MainActivity with the intent the import started, as Android does. The imported site's
   * indications start before the app comes to the foreground, so no discovery asks for the terms.
   */
  static MainActivity openImported(Intent intent) throws Exception {
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    // As AppDriver.launch: the KNX search and the mDNS browse stay on this machine.
    Context context = RuntimeEnvironment.getApplication();
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(SettingsManager.KNX_DISCOVERY_ADDRESS, "127.0.0.1")
        .putString(SettingsManager.MDNS_ADDRESS, "127.0.0.1").commit();
    MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    AppDriver.settle();
    return main;
  }

  /** Taps the toolbar button of the screen's menu with that title. */
  static void tapAction(String title) throws InterruptedException {
    View button = actionButton(AppDriver.windows().get(0), title);
    assertNotNull(title, button);
    button.performClick();
    AppDriver.settle();
  }

  private static View actionButton(View view, String title) {
    if (view instanceof ActionMenuItemView && title.equals(((ActionMenuItemView) view).getText().toString())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = actionButton(((ViewGroup) view).getChildAt(i), title);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  static void openMenu(Activity activity) throws InterruptedException {
    ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
    AppDriver.settle(300);
  }

  private static ActivityController<ImportDataActivity> startImport(Uri uri) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream");
    // The manifest hands such a file to the import.
    ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
    assertEquals(ImportDataActivity.class.getName(), handler.activityInfo.name);
    ActivityController<ImportDataActivity> importer = Robolectric.buildActivity(ImportDataActivity.class, view).setup();
    AppDriver.settle();
    return importer;
  }

  private static Intent nextStarted(ActivityController<ImportDataActivity> importer) throws Exception {
    AppDriver.settle();
    assertTrue(importer.get().isFinishing());
    importer.pause().stop().destroy();
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertNotNull(next);
    return next;
  }

  /**
   * Saves a file in a downloads folder. (Android matches the manifest's ".*\\.feknx" from the first
   * dot of the path on, so the folder's path has none.)
   */
  private static File write(String name, String text) throws Exception {
    File file = Files.createTempDirectory("downloads").resolve(name).toFile();
    file.getParentFile().deleteOnExit();
    file.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return file;
  }

  private static ApplicationDataService data() {
    return ApplicationDataService.getInstance();
  }

  /** The one site that is not the demo site. */
  private static Site realSite() {
    List<Site> sites = data().getRealSites();
    assertEquals(1, sites.size());
    return sites.get(0);
  }

  /** Rooms, gateways with their switches, and scenes with their actions, without database ids. */
  private static List<String> describe(Site site) {
    List<String> lines = new ArrayList<>();
    lines.add(site.getTitle());
    for (Room room : data().getAvailableRooms(site.getId())) {
      lines.add(room.getTitle() + " " + room.getSymbol() + " " + room.getAccessible() + " " + room.getOrder());
    }
    for (Gateway gateway : data().getAvailableGateways(site)) {
      lines.add(gateway.getTitle() + " " + gateway.getUrl() + " " + gateway.getSerialNumber() + " " + gateway.getUsername());
      for (Switch s : data().getAvailableSwitches(gateway)) {
        lines.add(s.getTitle() + " " + s.getType() + " " + s.getAddress() + " " + s.getGroup() + " " + s.getSymbol() + " "
            + s.getRoom().getTitle() + " " + s.getFavorite());
      }
    }
    for (Scene scene : data().getAvailableScenesForSite(site.getId())) {
      lines.add(scene.getTitle() + " " + scene.getSymbol());
      for (Action action : data().getActionsForScene(scene.getId())) {
        lines.add(action.getActionObject().getTitle() + " " + action.getCommand() + " " + action.getTargetValue());
      }
    }
    return lines;
  }
}
