/*
 * Login callbacks, adding to BaseHandler: one takes no arguments, the other carries a failure
 * message string.
 */
package com.norrato.cribbage.client;

public interface LoginHandler extends BaseHandler {

	/////////////////////////////////////////////////////////////
	// Login Methods
	/////////////////////////////////////////////////////////////

	void loggedIn();

	void loginFailed(String message);
}
