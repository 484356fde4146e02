/*
 * Listener given indication data as a string, plus its gateway.
 */
package ch.feller.common.communication.indication.callbacks;

import ch.feller.common.data.Gateway;

public interface IndicationDataReceivedCallback {
	void onDataReceived(String data, Gateway gateway);
}
