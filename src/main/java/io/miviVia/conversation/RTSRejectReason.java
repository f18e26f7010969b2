/*
 * Reason in a reject control; the default reject is omitted from JSON.
 */
package io.miviVia.conversation;

public enum RTSRejectReason {
	
	reject,
	busy;
	
}
