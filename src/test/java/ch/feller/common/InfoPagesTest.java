/*
 * Robolectric tests that launch the app, accept the terms and open sidebar pages, then check what
 * the pages show through the text that AppDriver collects from the visible windows. The help test
 * drives the help page's WebView client directly: an internal asset link opens a Help dialog, and
 * a web link starts a browser intent. The diagnosis test polls until the background device search
 * reports its result.
 */
package ch.feller.common;

import static ch.feller.common.StartAndNavigationTest.SETTLE;
import static ch.feller.common.StartAndNavigationTest.menu;
import static ch.feller.common.StartAndNavigationTest.tap;
import static ch.feller.common.StartAndNavigationTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The help and info pages (J1) and the diagnosis page (J2), opened from the sidebar.
 */
@Config(qualifiers = "w400dp-h1400dp")
public class InfoPagesTest extends AppTest {

  @Test
  public void helpPageLinksOpenHelpOrTheBrowser() throws Exception {
    Activity activity = launchAccepted();
    menu(activity, "Help");
    tapRow(activity, "Help");
    assertTrue(page().contains("Open the menu at the top left"));

    // The page's link "More about scenes" opens that page over it, as a dialog titled Help.
    WebView help = webView(AppDriver.windows().get(0));
    // The help page is loaded as HTML data with a base URL, so its links are read from that data
    // rather than from a loaded URL.
    ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(help).getLastLoadDataWithBaseURL();
    Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(loaded.data);
    assertTrue(href.find());
    String link = "file://" + URI.create(loaded.baseUrl).resolve(href.group(1)).getPath();
    // The substring assumes the link starts with the asset base path; opening the asset throws if
    // the link does not name an existing asset.
    activity.getAssets().open(link.substring(CommonApplication.FILE_ASSET_BASE_PATH.length())).close();
    // A true result means the client handled the link itself instead of letting the WebView
    // navigate.
    assertTrue(shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, link));
    AppDriver.settle(SETTLE);
    List<View> windows = AppDriver.windows();
    // The newest window is taken as the dialog; the next check makes sure it is not the activity's
    // own window.
    View dialog = windows.get(windows.size() - 1);
    assertTrue(dialog != windows.get(0));
    assertEquals("Help", ((android.widget.TextView) dialog.findViewById(R.id.toolbar_title)).getText().toString());
    assertEquals(link, shadowOf(webView(dialog)).getLastLoadedUrl());

    // A web link goes to the browser.
    assertTrue(shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, "http://example.org/manual"));
    // Robolectric records the started intent instead of opening a browser.
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("http://example.org/manual", browser.getDataString());
  }

  @Test
  public void theAboutPageNamesTheAppAndItsVersion() throws Exception {
    Activity activity = launchAccepted();
    menu(activity, "Info");
    tapRow(activity, "About");
    String page = page();
    // A leftover "${" would mean a template placeholder on the page was not filled in.
    assertFalse(page, page.contains("${"));
    assertTrue(page, page.contains("Version 1.0 (1)"));
    assertTrue(page, page.contains(activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString()));
  }

  @Test
  public void theDiagnosisPageReportsInterfacesDataAndTheSearch() throws Exception {
    Activity activity = launchAccepted();
    menu(activity, "Info");
    tapRow(activity, "Diagnosis");

    String page = page();
    assertFalse(page, page.contains("${"));
    assertTrue(page, page.contains("Interface lo --> not VPN"));
    assertTrue(page, page.contains("Demo site (Sites)"));
    assertTrue(page, page.contains("Has 1 gateways, 3 rooms, 4 scenes and 0 schedulers."));
    assertTrue(page, page.contains("Ceiling light (Consumers)"));
    assertTrue(page, page.contains("Discovery Running…"));

    // The search for devices (2 s) runs in the background and then fills in its result.
    for (int i = 0; i < 20 && !page().contains("Discovery finished"); i++) {
      // Up to 20 waits of 500 ms give the 2 s search as much as 10 s before the checks below run.
      AppDriver.settle(500);
    }
    page = page();
    assertTrue(page, page.contains("MDNS finished"));
    assertFalse(page, page.contains("Running…"));
  }

  // ---------------------------------------------------------------------------------------------

  private static Activity launchAccepted() throws Exception {
    Activity activity = AppDriver.launch();
    // The terms have to be accepted before the sidebar menu can be used.
    tap("Accept");
    return activity;
  }

  /** The text of the page shown in the activity. */
  private static String page() {
    // Joining with spaces lets a check match text within a single view, or across neighbouring
    // views separated by one space.
    return String.join(" ", AppDriver.texts());
  }

  private static WebView webView(View root) {
    return StartAndNavigationTest.find(root, WebView.class);
  }
}
