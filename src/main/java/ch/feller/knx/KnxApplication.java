/*
 * Supplies a KNX synchronization manager held in a static field, created once per process on the
 * first init call and re-initialised on every later call; until then the getter returns null.
 */
package ch.feller.knx;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.knx.KnxSynchronizationManager;

public class KnxApplication extends CommonApplication {
  private static KnxSynchronizationManager knxSynchronizationManager;

  @Override
  public SynchronizationManager getSynchronizationManager() {
    return knxSynchronizationManager;
  }

  @Override
  public void initSynchronizationManager() {
    if (knxSynchronizationManager == null) {
      knxSynchronizationManager = new KnxSynchronizationManager(this);
    }

    knxSynchronizationManager.init();
  }
}
