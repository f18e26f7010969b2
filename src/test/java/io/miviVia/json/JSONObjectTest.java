/*
 * Checks the project's JSONObject and JSONArray. Byte arrays are stored as Base64 strings and
 * enums by name, and a null value leaves its key out. toString(0) produces one line, with embedded
 * line breaks escaped and restored on parsing. Malformed text, a missing key and a value of the
 * wrong type each throw JSONException.
 */
package io.miviVia.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class JSONObjectTest {
	enum Colour { red }

	@Test
	void storesBytesAsBase64AndEnumsByNameOnOneLine() {
		final byte[] bytes = {0, 1, 2, (byte) 255};
		final JSONObject object = new JSONObject()
				.put("bytes", bytes)
				.put("colour", Colour.red)
				.put("absent", (Long) null)
				.put("nested", new JSONObject().put("list", new JSONArray().put(bytes).put("line\nbreak")));

		final String text = object.toString(0);
		// The "line\nbreak" string inside the nested array must not put a line break into the
		// one-line output.
		assertFalse(text.contains("\n"));

		final JSONObject read = new JSONObject(text);
		assertEquals(Base64.getEncoder().encodeToString(bytes), read.getString("bytes"));
		assertArrayEquals(bytes, read.getByteArray("bytes"));
		assertEquals("red", read.getString("colour"));
		// Putting a null Long adds no key.
		assertFalse(read.containsKey("absent"));
		final JSONArray list = read.getJSONObject("nested").getJSONArray("list");
		assertArrayEquals(bytes, list.getByteArray(0));
		assertEquals("line\nbreak", list.getString(1));
	}

	@Test
	void badTextAndMissingKeysThrowTheProjectsUncheckedException() {
		assertThrows(JSONException.class, () -> new JSONObject("{not json"));
		assertThrows(JSONException.class, () -> new JSONObject().getLong("missing"));
		// The element at index 0 is a number, so asking for it as an object throws.
		assertThrows(JSONException.class, () -> new JSONArray("[1]").getJSONObject(0));
	}
}
