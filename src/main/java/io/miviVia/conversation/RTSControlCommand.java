/*
 * Commands carried in an RTS control: active, reject, park.
 */
package io.miviVia.conversation;

public enum RTSControlCommand {
	
	active,
	reject,
	park;
	
}
