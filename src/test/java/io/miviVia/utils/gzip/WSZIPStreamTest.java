/*
 * Checks the WSZIPOutputStream and WSZIPInputStream gzip streams, which take a shared ForkJoinPool
 * and, for writing, a block size. Data written in small blocks must come back in order through the
 * matching reader and through the JDK's GZIPInputStream. An empty stream must read as end of
 * stream. The reader must reject a damaged CRC, a truncated stream, gzip written by
 * GZIPOutputStream, and empty input.
 */
package io.miviVia.utils.gzip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import org.junit.jupiter.api.Test;

class WSZIPStreamTest {
	/**
	 * Shared by every stream in this class, with a parallelism of three.
	 */
	private static final ForkJoinPool POOL = new ForkJoinPool(3);

	private static byte[] compress(byte[] data, int blockSize) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (WSZIPOutputStream out = new WSZIPOutputStream(bytes, POOL, blockSize)) {
			// Writing the first byte alone and the rest as an array covers both write methods, so
			// data must hold at least one byte.
			out.write(data[0]);
			out.write(data, 1, data.length - 1);
		}
		return bytes.toByteArray();
	}

	private static byte[] decompress(byte[] compressed) throws IOException {
		try (WSZIPInputStream in = new WSZIPInputStream(new ByteArrayInputStream(compressed), POOL)) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Reads one byte alone and then the rest in bulk, to cover both read methods.
			bytes.write(in.read());
			bytes.write(in.readAllBytes());
			return bytes.toByteArray();
		}
	}

	@Test
	void roundTripsManyBlocksInOrderAndStaysPlainGzip() throws IOException {
		// A length of 100,003 with a block size of 997 leaves a short last block, and the random
		// bytes around a 50,000-byte run of 'x' mix data that compresses poorly with data that
		// compresses well.
		final byte[] data = new byte[100_003];
		new Random(7).nextBytes(data);
		Arrays.fill(data, 40_000, 90_000, (byte) 'x');
		final byte[] compressed = compress(data, 997);
		assertArrayEquals(data, decompress(compressed));
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
			assertArrayEquals(data, in.readAllBytes());
		}

		final ByteArrayOutputStream empty = new ByteArrayOutputStream();
		// Closing without any writes must still produce a stream that the reader opens and reports
		// as ended.
		new WSZIPOutputStream(empty, POOL, 10).close();
		try (WSZIPInputStream in = new WSZIPInputStream(new ByteArrayInputStream(empty.toByteArray()), POOL)) {
			assertEquals(-1, in.read());
		}
	}

	@Test
	void refusesDamagedOrForeignStreams() throws IOException {
		final byte[] data = "some text to compress, some text to compress".getBytes();
		final byte[] compressed = compress(data, 16);

		final byte[] corrupt = compressed.clone();
		corrupt[compressed.length - 6] ^= 1; // the CRC of the last member
		assertThrows(ZipException.class, () -> decompress(corrupt));
		// Flipping one bit must fail with ZipException, and cutting off the last three bytes,
		// which leaves the trailing size field incomplete, must fail with EOFException.
		assertThrows(EOFException.class, () -> decompress(Arrays.copyOf(compressed, compressed.length - 3)));

		final ByteArrayOutputStream plain = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(plain)) {
			out.write(data);
		}
		// Gzip from the JDK writer is refused by this reader with ZipException, and empty input
		// fails with EOFException.
		assertThrows(ZipException.class, () -> decompress(plain.toByteArray()));
		assertThrows(EOFException.class, () -> decompress(new byte[0]));
	}
}
