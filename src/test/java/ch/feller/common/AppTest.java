package ch.feller.common;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.zeptrion.ZeptrionClient;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerAction;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * Base of the app's tests. Robolectric keeps one class loader for many tests, so the app's static
 * singletons would outlive the Application they belong to; Android starts each app in a fresh
 * process. After each test the app's services are stopped and those statics are cleared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowCupboardFactory.class, instrumentedPackages = "nl.qbusict.cupboard")
public abstract class AppTest {

  /**
   * Each app start sets a new Cupboard; in a fresh process DatabaseHelper's static block then
   * registers the entities on it. That block runs once per class loader, so here the entities are
   * registered on every Cupboard the app sets.
   */
  @Implements(CupboardFactory.class)
  public static class ShadowCupboardFactory {
    @Implementation
    protected static void setCupboard(Cupboard cupboard) {
      ReflectionHelpers.setStaticField(CupboardFactory.class, "INSTANCE", cupboard);
      for (Class<?> entity : new Class<?>[] {Site.class, Gateway.class, Room.class, Scene.class, Switch.class,
          Action.class, Network.class, Scheduler.class, SchedulerAction.class, SchedulerEvent.class}) {
        cupboard.register(entity);
      }
    }
  }

  private static final String[][] STATICS = {
      {"ch.feller.common.CommonApplication", "sApplication", "instance", "appModel", "applicationDataService", "settingsManager"},
      {"ch.feller.common.ApplicationDataService", "instance"},
      {"ch.feller.common.model.AppModel", "instance"},
      {"ch.feller.common.utils.settings.SettingsManager", "instance", "prefs"},
      {"ch.feller.common.communication.SynchronizationManager", "deviceManager"},
      {"ch.feller.common.utils.data.JsonUtils", "categories", "defaultScenes", "functionTypes", "symbolTitles"},
      {"ch.feller.knx.KnxApplication", "knxSynchronizationManager"},
      {"ch.feller.zeptrion.ZeptrionApplication", "zeptrionSynchronizationManager"},
      // receivers of the last test's screens would get this test's broadcasts
      {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
  };

  @After
  public void stopApp() throws Exception {
    CommonApplication application = CommonApplication.getInstance();
    if (application != null) {
      SynchronizationManager manager = application.getSynchronizationManager();
      if (manager != null) {
        manager.uninit();
      }
    }
    // The zeptrion clients' registry: a client whose thread ended with the test would stay in it.
    Map<?, ?> clients = ReflectionHelpers.getStaticField(ZeptrionClient.class, "clients");
    synchronized (clients) {
      clients.clear();
    }
    for (String[] statics : STATICS) {
      Class<?> owner = Class.forName(statics[0]);
      for (int i = 1; i < statics.length; i++) {
        Field field = owner.getDeclaredField(statics[i]);
        field.setAccessible(true);
        field.set(null, null);
      }
    }
  }
}
