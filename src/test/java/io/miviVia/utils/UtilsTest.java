/*
 * Checks Utils.compressString and Utils.decompressString. Compressed output must be smaller than
 * the text, must decompress both with and without the length hint, and must be readable by the
 * JDK's plain GZIPInputStream. Text too short to shrink comes back as its raw UTF-8 bytes and
 * still decompresses. Gzip written by GZIPOutputStream is accepted as input.
 */
package io.miviVia.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class UtilsTest {

	/**
	 * Decodes with the JDK's own gzip reader, so a passing check shows the output is standard
	 * gzip.
	 */
	private static String gunzip(byte[] bytes) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void compressesAPayloadThatAnyNodeDecompresses() throws IOException {
		// Repeating one record 20 times gives enough redundancy for the result to be shorter, and
		// the accented letter and summation sign make the UTF-8 byte count larger than the char
		// count.
		final String payload = "{\"a\":\"hello there\",\"b\":\"hello there\",\"c\":\"hello there, héllo ∑\"}".repeat(20);
		// The second argument is the text length in chars, not in UTF-8 bytes.
		final byte[] compressed = Utils.compressString(payload, payload.length());
		assertTrue(compressed.length < payload.length());
		assertEquals(payload, Utils.decompressString(compressed, payload.length()));
		assertEquals(payload, Utils.decompressString(compressed));
		assertEquals(payload, gunzip(compressed));

		// what does not shrink is kept as it is
		final String tiny = "ab";
		// Two characters cannot shrink under gzip's fixed header and trailer, so the raw bytes are
		// returned.
		final byte[] kept = Utils.compressString(tiny, tiny.length());
		assertArrayEquals(tiny.getBytes(StandardCharsets.UTF_8), kept);
		assertEquals(tiny, Utils.decompressString(kept, tiny.length()));
	}

	@Test
	void compressesALargePayloadInManyBlocks() throws IOException {
		final StringBuilder builder = new StringBuilder();
		// Lines are appended until the text exceeds three times GZIP_BLOCK_SIZE, so it spans more
		// than three blocks.
		for (int i = 0; builder.length() < 3 * Utils.GZIP_BLOCK_SIZE; i++)
			builder.append("line ").append(i).append(" ünïcödé €\n");
		final String payload = builder.toString();
		final byte[] compressed = Utils.compressString(payload, payload.length());
		assertTrue(compressed.length < payload.length());
		assertEquals(payload, Utils.decompressString(compressed, payload.length()));
		assertEquals(payload, Utils.decompressString(compressed));
		assertEquals(payload, gunzip(compressed));
	}

	@Test
	void decompressesPlainGzipFromOtherSenders() throws IOException {
		final String payload = "plain gzip, plain gzip, plain gzip, plain gzip";
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(payload.getBytes(StandardCharsets.UTF_8));
		}
		// Input from a standard gzip writer decodes too, with or without the length hint.
		assertEquals(payload, Utils.decompressString(bytes.toByteArray(), payload.length()));
		assertEquals(payload, Utils.decompressString(bytes.toByteArray()));
	}
}
