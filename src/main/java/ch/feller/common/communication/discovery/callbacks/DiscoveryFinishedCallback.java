/*
 * Notified when gateway discovery starts and when it ends, with an error flag plus found and newly
 * added gateways.
 */
package ch.feller.common.communication.discovery.callbacks;

import ch.feller.common.data.Gateway;

import java.util.ArrayList;

public interface DiscoveryFinishedCallback {
	void onDiscoveryFinished(boolean error, ArrayList<Gateway> foundGateways, ArrayList<Gateway> addedGateways);
	void onDiscoveryStarted();
}
