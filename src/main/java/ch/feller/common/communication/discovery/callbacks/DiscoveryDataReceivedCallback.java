/*
 * Listener given the received discovery bytes and the sender's address string.
 */
package ch.feller.common.communication.discovery.callbacks;

public interface DiscoveryDataReceivedCallback {
	void onDataReceived(byte[] data, String address);
}
