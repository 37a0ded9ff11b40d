/*
 * A single callback that carries every outcome, so the game registers one receiver for all calls.
 */
package com.dorlavia.plugin.common;

/**
 * The game's receiver for every call's outcome: the call's tag, "success" or "fail", and the
 * payload.
 */
public interface OnSendMessageListener {
	void onSendMessage(String type, String action, String message);
}
