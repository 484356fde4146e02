/*
 * Listener with one no-argument method, called when a discovery receive times out.
 */
package ch.feller.common.communication.discovery.callbacks;

public interface DiscoveryDataReceiveTimeoutCallback {
	void onDiscoveryTimeout();
}
