/*
 * Listener given a validation response code and the gateway it concerns.
 */
package ch.feller.common.communication.discovery.callbacks;

import ch.feller.common.data.Gateway;

public interface UsernameOrPasswordCallback {
	void onValidationCheck(int responseCodeValidation, Gateway gateway);
}
