/*
 * Describes one RTS control: the command, the endpoint that issued it, an optional reject reason
 * and optional auxiliary bytes, with conversion to and from compact JSON. The factories stamp the
 * local endpoint ID, while fromJSON reads back controls from any endpoint, which lets RTS compare
 * their endpoint with its own.
 */
package io.miviVia.conversation;

import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONObject;

public final class RTSControl {
	
	/**
	 * Single-letter JSON keys shared by toJSON and fromJSON.
	 */
	private static final String COMMAND = "a";
	private static final String ENDPOINT_ID = "b";
	private static final String REJECT_REASON = "c";
	private static final String AUXILIARY_DATA = "d";

	public RTSControlCommand rtsControlCommand;
	public EndpointID endpointID;
	/**
	 * Defaults to reject; toJSON writes the reason only when it differs, e.g. busy, and fromJSON
	 * keeps the default when the key is absent.
	 */
	public RTSRejectReason rtsRejectReason = RTSRejectReason.reject;
	public byte[] auxiliaryData;
	
	/**
	 * Used only by fromJSON, which fills fields from whatever keys are present.
	 */
	private RTSControl() {
		
	}
	
	/**
	 * Every factory goes through here, so each new control carries the local endpoint ID.
	 */
	private RTSControl(RTSControlCommand command) {
		this.rtsControlCommand = command;
		this.endpointID = EndpointFactory.getMyEndpointID();
	}
	
	public static RTSControl withAuxiliaryData(RTSControlCommand rtsControlCommand, byte[] auxiliaryData) {
		RTSControl result = new RTSControl(rtsControlCommand);
		result.auxiliaryData = auxiliaryData;
		return result;
	}
	
	public static RTSControl active() {
		return new RTSControl(RTSControlCommand.active);
	}
	
	public static RTSControl reject(RTSRejectReason rtsRejectReason) {
		RTSControl result = new RTSControl(RTSControlCommand.reject);
		result.rtsRejectReason = rtsRejectReason;
		return result;
	}
	
	public static RTSControl park() {
		return new RTSControl(RTSControlCommand.park);
	}
	
	/**
	 * Auxiliary data is written only when non-null.
	 */
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		result.put(COMMAND, rtsControlCommand.toString());
		result.put(ENDPOINT_ID, endpointID.toString());
		if(!RTSRejectReason.reject.equals(rtsRejectReason)) {
			result.put(REJECT_REASON, rtsRejectReason);
		}
		if(auxiliaryData != null) {
			result.put(AUXILIARY_DATA, auxiliaryData);
		}
		return result;
	}
	
	/**
	 * Unknown keys are ignored; a command or reason that is not an enum name leaves the command
	 * null or the reason at reject.
	 */
	public static RTSControl fromJSON(JSONObject json) {
		RTSControl result = new RTSControl();
		json.keySet().forEach(key -> {
			switch(key) {
				case COMMAND -> {
					try {
						result.rtsControlCommand = RTSControlCommand.valueOf(json.getString(key));
					} catch(Exception e) {
						//  ignore
					}
				}
				case ENDPOINT_ID -> result.endpointID = EndpointID.fromString(json.getString(key));
				case REJECT_REASON -> {
					try {
						result.rtsRejectReason = RTSRejectReason.valueOf(json.getString(key));
					} catch(Exception e) {
						//  ignore
					}
				}
				case AUXILIARY_DATA -> result.auxiliaryData = json.getByteArray(key);
			}
		});
		return result;
	}

	public boolean isAuxiliaryData() {
		return auxiliaryData != null;
	}

	public RTSControlCommand getRTSCommand() {
		return rtsControlCommand;
	}

	public EndpointID getEndpointID() {
		return endpointID;
	}

	public RTSRejectReason getRejectReason() {
		return rtsRejectReason;
	}

	/**
	 * Encodes the compact JSON with the platform default charset.
	 */
	public byte[] toByteArray() {
		return toJSON().toString(0).getBytes();
	}

	@Override
	public String toString() {
		return toJSON().toString(0);
	}

}
