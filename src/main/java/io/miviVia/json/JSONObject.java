/*
 * Wraps an org.json object and defines how values are stored in it and in JSONArray. toStored
 * converts every value that is put, fromStored wraps nested values read back, and
 * JSONException.wrap turns org.json's failures into this package's unchecked JSONException. The
 * getters throw when a key is missing or holds another type; the opt methods return a default
 * instead.
 */
package io.miviVia.json;

import java.util.Base64;
import java.util.Set;

/**
 * A JSON object over org.json's, with what the project adds to it: byte[] values are stored as Base64 text and read back
 * with getByteArray, enums as their name, and toString(0) is one line.
 */
public class JSONObject {
	/**
	 * The wrapped org.json object. It is package-visible so toStored can nest it inside another
	 * object or array.
	 */
	final org.json.JSONObject json;

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	public JSONObject(String source) {
		this(JSONException.wrap(() -> new org.json.JSONObject(source)));
	}

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	/**
	 * Converts a value to what org.json holds; for example, new byte[]{1, 2, 3} is stored as
	 * "AQID". An enum is stored by its name, so reading it back gives a String that the caller
	 * must map back to the enum.
	 */
	static Object toStored(Object value) {
		if (value instanceof byte[])
			return Base64.getEncoder().encodeToString((byte[]) value);
		if (value instanceof Enum)
			return ((Enum<?>) value).name();
		if (value instanceof JSONObject)
			return ((JSONObject) value).json;
		if (value instanceof JSONArray)
			return ((JSONArray) value).json;
		return value;
	}

	/**
	 * Only nested objects and arrays need wrapping; strings, numbers and booleans pass through
	 * unchanged.
	 */
	static Object fromStored(Object value) {
		if (value instanceof org.json.JSONObject)
			return new JSONObject((org.json.JSONObject) value);
		if (value instanceof org.json.JSONArray)
			return new JSONArray((org.json.JSONArray) value);
		return value;
	}

	public JSONObject put(String key, Object value) {
		JSONException.wrap(() -> json.put(key, toStored(value)));
		return this;
	}

	public JSONObject put(String key, boolean value) {
		return put(key, (Object) value);
	}

	public JSONObject put(String key, int value) {
		return put(key, (Object) value);
	}

	public JSONObject put(String key, long value) {
		return put(key, (Object) value);
	}

	public JSONObject put(String key, double value) {
		return put(key, (Object) value);
	}

	public Set<String> keySet() {
		return json.keySet();
	}

	public boolean containsKey(String key) {
		return json.has(key);
	}

	public String getString(String key) {
		return JSONException.wrap(() -> json.getString(key));
	}

	public long getLong(String key) {
		return JSONException.wrap(() -> json.getLong(key));
	}

	public int getInt(String key) {
		return JSONException.wrap(() -> json.getInt(key));
	}

	public double getDouble(String key) {
		return JSONException.wrap(() -> json.getDouble(key));
	}

	public boolean getBoolean(String key) {
		return JSONException.wrap(() -> json.getBoolean(key));
	}

	public JSONObject getJSONObject(String key) {
		return new JSONObject(JSONException.wrap(() -> json.getJSONObject(key)));
	}

	public JSONArray getJSONArray(String key) {
		return new JSONArray(JSONException.wrap(() -> json.getJSONArray(key)));
	}

	/**
	 * Fails with JSONException if the key is missing, if its value is not a string, or if the text
	 * is not Base64.
	 */
	public byte[] getByteArray(String key) {
		final String text = getString(key);
		try {
			return Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new JSONException("JSONObject[" + key + "] is not Base64 text", e);
		}
	}

	public boolean optBoolean(String key, boolean defaultValue) {
		return json.optBoolean(key, defaultValue);
	}

	/**
	 * As in org.json, a missing or non-numeric value gives NaN here and 0 from optLong.
	 */
	public double optDouble(String key) {
		return json.optDouble(key);
	}

	public long optLong(String key) {
		return json.optLong(key);
	}

	@Override
	public String toString() {
		return json.toString();
	}

	public String toString(int indentFactor) {
		return JSONException.wrap(() -> json.toString(indentFactor));
	}

	/**
	 * @param lineTerminated ends the text with a new line, as the packets framed by line need
	 */
	public String toString(int indentFactor, boolean lineTerminated) {
		return lineTerminated ? toString(indentFactor) + "\n" : toString(indentFactor);
	}
}
