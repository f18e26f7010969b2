/*
 * States of the RTS worker; each decides which events it handles.
 */
package io.miviVia.conversation;

public enum RTSState {
	
	active,
	park,
	reject;

}
