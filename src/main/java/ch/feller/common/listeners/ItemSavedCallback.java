package ch.feller.common.listeners;

/**
 * Called once changed data has been saved, so the owner can refresh what depends on it.
 */
public interface ItemSavedCallback {
    public void onDataSaved();
}
