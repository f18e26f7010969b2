/*
 * Wraps an org.json array so that callers only meet this package's JSONObject, JSONArray and
 * JSONException. Values go in through JSONObject.toStored and come out of the iterator through
 * JSONObject.fromStored. org.json's failures are rethrown as the unchecked JSONException.
 */
package io.miviVia.json;

import java.util.Base64;
import java.util.Iterator;

/**
 * A JSON array over org.json's; its values are stored and read back as JSONObject's are.
 */
public class JSONArray implements Iterable<Object> {
	/**
	 * The wrapped org.json array. It is package-visible so JSONObject.toStored can unwrap it when
	 * this array is nested in an object or another array.
	 */
	final org.json.JSONArray json;

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	public JSONArray(String source) {
		this(JSONException.wrap(() -> new org.json.JSONArray(source)));
	}

	JSONArray(org.json.JSONArray json) {
		this.json = json;
	}

	/**
	 * Each value is converted before storing: a byte[] becomes Base64 text, an enum becomes its
	 * name, and a nested JSONObject or JSONArray becomes its wrapped org.json value.
	 */
	public JSONArray put(Object value) {
		JSONException.wrap(() -> json.put(JSONObject.toStored(value)));
		return this;
	}

	public JSONArray put(boolean value) {
		return put((Object) value);
	}

	public JSONArray put(int value) {
		return put((Object) value);
	}

	public JSONArray put(long value) {
		return put((Object) value);
	}

	public JSONArray put(double value) {
		return put((Object) value);
	}

	public int length() {
		return json.length();
	}

	public JSONObject getJSONObject(int index) {
		return new JSONObject(JSONException.wrap(() -> json.getJSONObject(index)));
	}

	public String getString(int index) {
		return JSONException.wrap(() -> json.getString(index));
	}

	public long getLong(int index) {
		return JSONException.wrap(() -> json.getLong(index));
	}

	public int getInt(int index) {
		return JSONException.wrap(() -> json.getInt(index));
	}

	public double getDouble(int index) {
		return JSONException.wrap(() -> json.getDouble(index));
	}

	/**
	 * Reverses the Base64 encoding that put applies to a byte[]. Text that is not Base64 raises
	 * JSONException naming the index.
	 */
	public byte[] getByteArray(int index) {
		final String text = getString(index);
		try {
			return Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new JSONException("JSONArray[" + index + "] is not Base64 text", e);
		}
	}

	@Override
	public Iterator<Object> iterator() {
		final Iterator<Object> values = json.iterator();
		return new Iterator<Object>() {
			public boolean hasNext() {
				return values.hasNext();
			}

			// Nested org.json values come back wrapped, so iteration never hands out an org.json
			// type.
			public Object next() {
				return JSONObject.fromStored(values.next());
			}
		};
	}

	@Override
	public String toString() {
		return json.toString();
	}

	public String toString(int indentFactor) {
		return JSONException.wrap(() -> json.toString(indentFactor));
	}
}
