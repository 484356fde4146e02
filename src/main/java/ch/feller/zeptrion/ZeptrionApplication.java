/*
 * Supplies the zeptrion synchronization manager to the common application, creating one static
 * instance on the first initSynchronizationManager call and re-running its init on every later
 * call.
 */
package ch.feller.zeptrion;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.zeptrion.ZeptrionSynchronizationManager;

public class ZeptrionApplication extends CommonApplication {
  private static ZeptrionSynchronizationManager zeptrionSynchronizationManager;

  @Override
  public SynchronizationManager getSynchronizationManager() {
    // Returns null until initSynchronizationManager has run, since only that method assigns this
    // private field.
    return zeptrionSynchronizationManager;
  }

  @Override
  public void initSynchronizationManager() {
    if (zeptrionSynchronizationManager == null) {
      zeptrionSynchronizationManager = new ZeptrionSynchronizationManager(this);
    }

    zeptrionSynchronizationManager.init();
  }
}
