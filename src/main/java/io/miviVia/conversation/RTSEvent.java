package io.miviVia.conversation;

/**
 * Events queued to the RTS worker thread and handled per state.
 */
public enum RTSEvent {
	
	park,
	resume,
	reject,
	sendData,
	addParticipant,
	removeParticipant,
	leave,
	shutdown,
	auxiliaryData;
	
}
