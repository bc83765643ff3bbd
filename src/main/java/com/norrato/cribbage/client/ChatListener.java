/*
 * Callback contract whose single method takes a chat text string to send.
 */
package com.norrato.cribbage.client;

public interface ChatListener {

	void sendChat(String text);
}
