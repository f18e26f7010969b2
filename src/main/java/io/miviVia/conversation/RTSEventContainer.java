/*
 * Carries one RTSEvent to the RTS worker queue together with its payload, and each factory sets
 * only the field its event needs. auxiliaryData and sendData fill data, addParticipant and
 * removeParticipant fill endpointID, and the other factories leave both null.
 */
package io.miviVia.conversation;

import io.miviVia.endpoint.EndpointID;

import java.util.Arrays;

public final class RTSEventContainer {

	/**
	 * Fixed at creation, while data and endpointID stay public mutable fields.
	 */
	public final RTSEvent event;
	public byte[] data;
	public EndpointID endpointID;
	
	private RTSEventContainer(RTSEvent event) {
		this.event = event;
	}
	
	public static RTSEventContainer shutdown() {
		return new RTSEventContainer(RTSEvent.shutdown);
	}
	
	public static RTSEventContainer park() {
		return new RTSEventContainer(RTSEvent.park);
	}
	
	public static RTSEventContainer resume() {
		return new RTSEventContainer(RTSEvent.resume);
	}
	
	public static RTSEventContainer reject() {
		return new RTSEventContainer(RTSEvent.reject);
	}
	
	public static RTSEventContainer auxiliaryData(byte[] auxiliaryData) {
		RTSEventContainer result = new RTSEventContainer(RTSEvent.auxiliaryData);
		result.data = auxiliaryData;
		return result;
	}
	
	public static RTSEventContainer sendData(byte[] data) {
		RTSEventContainer result = new RTSEventContainer(RTSEvent.sendData);
		result.data = data;
		return result;
	}
	
	public static RTSEventContainer addParticipant(EndpointID endpointID) {
		RTSEventContainer result = new RTSEventContainer(RTSEvent.addParticipant);
		result.endpointID = endpointID;
		return result;
	}
	
	public static RTSEventContainer removeParticipant(EndpointID endpointID) {
		RTSEventContainer result = new RTSEventContainer(RTSEvent.removeParticipant);
		result.endpointID = endpointID;
		return result;
	}
	
	public static RTSEventContainer leave() {
		return new RTSEventContainer(RTSEvent.leave);
	}

	/**
	 * Arrays.toString prints the byte values, or null when there is no data.
	 */
	@Override
	public String toString() {
		return "RTSEventContainer{" +
				"event=" + event +
				", data=" + Arrays.toString(data) +
				", endpointID=" + endpointID +
				'}';
	}
}
