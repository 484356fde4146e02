package ch.feller.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ch.feller.common.utils.settings.SettingsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives the app the way a user and Android would under Robolectric: starts the launcher activity
 * that the manifest names, lets the main looper and the app's own threads run until the screen
 * settles, finds and taps views by their text, and reads or draws what is on the screen.
 */
public class AppDriver {

  /**
   * Starts the activity that the manifest declares for MAIN/LAUNCHER, as the home screen would. The
   * KNX search and the mDNS browse go to this machine only (the settings' loopback address).
   */
  public static Activity launch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(SettingsManager.KNX_DISCOVERY_ADDRESS, "127.0.0.1")
        .putString(SettingsManager.MDNS_ADDRESS, "127.0.0.1").commit();
    // What the Application's start posted (the bound service's creation) runs before the activity.
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
    settle();
    return activity;
  }

  /** Runs the main looper, advancing its clock, while the app's threads get real time to answer. */
  public static void settle() throws InterruptedException {
    settle(1500);
  }

  public static void settle(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    } while (System.currentTimeMillis() < end);
  }

  /** The root view of every window on the screen: the activity first, then its dialogs. */
  public static List<View> windows() {
    List<View> roots = new ArrayList<>();
    WindowManagerGlobal global = WindowManagerGlobal.getInstance();
    for (String name : global.getViewRootNames()) {
      View root = global.getRootView(name);
      if (root != null && root.isShown()) {
        roots.add(root);
      }
    }
    return roots;
  }

  /** The texts shown on the screen, window by window, in layout order. */
  public static List<String> texts() {
    List<String> texts = new ArrayList<>();
    for (View root : windows()) {
      collectTexts(root, texts);
    }
    return texts;
  }

  private static void collectTexts(View view, List<String> texts) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text != null && text.toString().trim().length() > 0) {
        texts.add(text.toString().trim());
      }
    }
    if (view instanceof WebView) {
      // Robolectric draws no web page: its text is read from the HTML the app loaded.
      ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
      if (page != null) {
        texts.add(page.data.replaceAll("(?s)<(script|style).*?</\\1>", " ").replaceAll("<[^>]*>", " ")
            .replaceAll("\\s+", " ").trim());
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectTexts(group.getChildAt(i), texts);
      }
    }
  }

  /** The topmost shown view whose text is exactly the given one, or null. */
  public static TextView findText(String text) {
    List<View> roots = windows();
    for (int i = roots.size() - 1; i >= 0; i--) {
      TextView found = findText(roots.get(i), text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static TextView findText(View view, String text) {
    if (!view.isShown()) {
      return null;
    }
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
      return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        TextView found = findText(group.getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Taps the view showing the text: the view itself or the nearest parent that takes clicks. */
  public static void tap(String text) throws InterruptedException {
    TextView view = findText(text);
    if (view == null) {
      throw new AssertionError("\"" + text + "\" is not on the screen: " + texts());
    }
    View target = view;
    while (!target.isClickable() && target.getParent() instanceof View) {
      View parent = (View) target.getParent();
      if (parent instanceof android.widget.AdapterView) {
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
        int position = list.getPositionForView(target);
        list.performItemClick(target, position, list.getItemIdAtPosition(position));
        settle();
        return;
      }
      target = parent;
    }
    target.performClick();
    settle();
  }

  /** Draws every window of the screen into one PNG, dialogs over a dimmed activity. */
  public static void screenshot(String path) throws Exception {
    List<View> roots = windows();
    View main = roots.get(0);
    Bitmap bitmap = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    main.draw(canvas);
    for (View dialog : roots.subList(1, roots.size())) {
      canvas.drawColor(Color.argb(120, 0, 0, 0));
      canvas.save();
      canvas.translate((main.getWidth() - dialog.getWidth()) / 2f, (main.getHeight() - dialog.getHeight()) / 2f);
      dialog.draw(canvas);
      canvas.restore();
    }
    try (FileOutputStream out = new FileOutputStream(path)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
