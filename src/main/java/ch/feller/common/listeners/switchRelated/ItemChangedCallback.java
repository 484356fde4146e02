package ch.feller.common.listeners.switchRelated;

/**
 * Called when a control changed its value. No value is passed; implementers read the current
 * state themselves.
 */
public interface ItemChangedCallback {
	public void onItemChanged();
}
