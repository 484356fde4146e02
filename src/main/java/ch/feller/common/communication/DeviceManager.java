/*
 * Base for managers that bind to and drive the communication service; subclasses initialize,
 * release, pause and resume it and start gateway discovery. isBound and isServiceBound both report
 * the same protected flag.
 */
package ch.feller.common.communication;

public abstract class DeviceManager {
    protected boolean isBound;

    /**
     * Initializes the service.
     */
    public abstract void init();

    public boolean isServiceBound() {
        return isBound;
    }

    /**
     * Uninitializes the service.
     */
    public abstract void uninit();

    /**
     * Discover gateways.
     */
    public abstract void discover();

    public abstract void resume();

    public abstract void pause();

    public boolean isBound() {
        return isBound;
    }

    public abstract CommonService getService();


}
