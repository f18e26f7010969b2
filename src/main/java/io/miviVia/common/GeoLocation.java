/*
 * Immutable holder for latitude, longitude and elevation in which unknown parts are null. It
 * converts to and from a JSONObject under single-letter keys.
 */
package io.miviVia.common;

import io.miviVia.json.JSONObject;

public final class GeoLocation {
	private static final String LATITUDE = "a";
	private static final String LONGITUDE = "b";
	private static final String ELEVATION = "c";
	
	/**
	 * Shared instance with all three parts null.
	 */
	public static GeoLocation UNKNOWN_GEO_LOCATION = new GeoLocation(null, null, null);
	
	public final Double latitude;
	public final Double longitude;
	public final Long elevation;
	
	public GeoLocation(Double latitude, Double longitude, Long elevation) {
		// NaN latitude or longitude, and an elevation of 0, become null, so an elevation of
		// exactly 0 reads back as unknown.
		this.latitude = (latitude == null || Double.isNaN(latitude)) ? null : latitude; 
		this.longitude = (longitude == null || Double.isNaN(longitude)) ? null : longitude;
		this.elevation = (elevation == null || elevation == 0) ? null : elevation;
	}
	
	public JSONObject toJSON() {
		final JSONObject result = new JSONObject();
		result.put(LATITUDE, latitude);
		result.put(LONGITUDE, longitude);
		result.put(ELEVATION, elevation);
		return result;
	}
	
	public static GeoLocation fromJSON(JSONObject json) {
		// Any NaN or 0 these reads yield becomes null in the constructor.
		return new GeoLocation(json.optDouble(LATITUDE), json.optDouble(LONGITUDE), json.optLong(ELEVATION));
	}
	
	public String toString() { return toJSON().toString(0); }
}
