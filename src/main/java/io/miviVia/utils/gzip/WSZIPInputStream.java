/*
 * Reads a stream of length-prefixed gzip members back into bytes, inflating several members in
 * parallel while handing them to the reader in input order. readAhead reads whole members from the
 * input and queues an inflation task for each on the pool. fill then takes the oldest task's
 * result as the current buffer, and read copies from it. Each member's CRC and size are checked
 * before any of its bytes are returned.
 */
package io.miviVia.utils.gzip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

import static io.miviVia.utils.gzip.WSZIPOutputStream.FEXTRA;
import static io.miviVia.utils.gzip.WSZIPOutputStream.HEADER_SIZE;
import static io.miviVia.utils.gzip.WSZIPOutputStream.TRAILER_SIZE;

/**
 * Reads the members written by {@link WSZIPOutputStream}: each member is split off by the length in its
 * 'W','S' extra subfield and inflated on the given pool, a few members ahead of the reader.
 */
public class WSZIPInputStream extends InputStream {
	private static final Logger LOG = Logger.getLogger(WSZIPInputStream.class.getSimpleName());

	private final InputStream in;
	private final ForkJoinPool pool;
	/**
	 * Kept in input order; only the head task is ever waited on.
	 */
	private final Deque<ForkJoinTask<byte[]>> pending = new ArrayDeque<>();
	/**
	 * Starts empty, so the first read goes through fill.
	 */
	private byte[] buffer = new byte[0];
	private int position = 0;
	private boolean endOfInput = false;
	private boolean closed = false;

	public WSZIPInputStream(InputStream in, ForkJoinPool pool) throws IOException {
		this.in = Objects.requireNonNull(in);
		this.pool = Objects.requireNonNull(pool);
		readAhead();
		// An input with no members at all is rejected at construction.
		if (pending.isEmpty()) throw new EOFException("Empty WSZIP stream");
	}

	@Override
	public int read() throws IOException {
		ensureOpen();
		if (!fill()) return -1;
		// Masking to 0–255 keeps -1 free to signal the end.
		return buffer[position++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		ensureOpen();
		Objects.checkFromIndexSize(off, len, b.length);
		if (len == 0) return 0;
		if (!fill()) return -1;
		// Copies only what is left of the current member, so reads can come back short at member
		// boundaries.
		final int n = Math.min(len, buffer.length - position);
		System.arraycopy(buffer, position, b, off, n);
		position += n;
		return n;
	}

	@Override
	public void close() throws IOException {
		if (closed) return;
		closed = true;
		// cancel(false) does not interrupt inflations that are already running.
		pending.forEach(task -> task.cancel(false));
		pending.clear();
		buffer = new byte[0];
		position = 0;
		in.close();
	}

	private void ensureOpen() throws IOException {
		if (closed) throw new IOException("Stream closed");
	}

	private boolean fill() throws IOException {
		// A loop rather than an if, because a member can inflate to zero bytes and must be
		// skipped.
		while (position == buffer.length) {
			readAhead();
			if (pending.isEmpty()) return false;
			// Blocks until the oldest member is inflated, which keeps output in input order.
			buffer = result(pending.poll());
			position = 0;
		}
		return true;
	}

	private void readAhead() throws IOException {
		// Bounds memory: with parallelism 4, at most 8 members are read and queued ahead of the
		// reader.
		final int maximum = 2 * pool.getParallelism();
		while (!endOfInput && pending.size() < maximum) {
			final byte[] member = readMember();
			if (member == null) {
				endOfInput = true;
			} else {
				pending.add(pool.submit(() -> inflateMember(member)));
			}
		}
	}

	/**
	 * @return the next complete member, or null at the end of the input
	 */
	private byte[] readMember() throws IOException {
		final byte[] header = new byte[HEADER_SIZE];
		final int read = readFully(header, 0, HEADER_SIZE);
		// Zero bytes means a clean end between members; a partial header is an error.
		if (read == 0) return null;
		if (read < HEADER_SIZE) throw new EOFException("Unexpected end of WSZIP stream");

		if ((header[0] & 0xff) != 0x1f || (header[1] & 0xff) != 0x8b) throw new ZipException("Not in WSZIP format");
		if (header[2] != 8) throw new ZipException("Unsupported compression method");
		if (header[3] != FEXTRA) throw new ZipException("Unsupported WSZIP flags");
		// Layout: 10-byte gzip header, XLEN 8 at offset 10, subfield id 'W','S' at 12, subfield
		// length 4 at 14, then the u32 total member length at 16.
		if (readShort(header, 10) != 8 || header[12] != 'W' || header[13] != 'S' || readShort(header, 14) != 4) {
			throw new ZipException("Missing WS extra field");
		}

		final long size = readInt(header, 16);
		// The smallest member is the 20-byte header plus the 8-byte trailer.
		if (size < HEADER_SIZE + TRAILER_SIZE || size > Integer.MAX_VALUE - 8) throw new ZipException("Invalid WS member size: " + size);

		// copyOf keeps the header at the front, so the array holds the whole member.
		final byte[] member = Arrays.copyOf(header, (int) size);
		if (readFully(member, HEADER_SIZE, member.length - HEADER_SIZE) < member.length - HEADER_SIZE) {
			throw new EOFException("Unexpected end of WSZIP stream");
		}
		return member;
	}

	private int readFully(byte[] b, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			final int n = in.read(b, off + total, len - total);
			if (n < 0) break;
			total += n;
		}
		return total;
	}

	private static byte[] result(ForkJoinTask<byte[]> task) throws IOException {
		try {
			return task.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while decompressing");
		} catch (ExecutionException e) {
			LOG.log(Level.FINE, "Failed to inflate WS member", e.getCause());
			// The first IOException in the cause chain, such as a ZipException from inflateMember,
			// is rethrown unchanged.
			for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
				if (cause instanceof IOException) throw (IOException) cause;
			}
			throw new IOException("Failed to inflate WS member", e.getCause());
		}
	}

	private static byte[] inflateMember(byte[] member) throws IOException {
		// The trailer holds the CRC32 and then the uncompressed size modulo 2^32, both
		// little-endian.
		final int dataEnd = member.length - TRAILER_SIZE;
		final long expectedCrc = readInt(member, dataEnd);
		final long expectedSize = readInt(member, dataEnd + 4);
		final int compressedSize = dataEnd - HEADER_SIZE;

		// nowrap: the input is raw deflate data, because the gzip header was parsed by hand.
		final Inflater inflater = new Inflater(true);
		try {
			inflater.setInput(member, HEADER_SIZE, compressedSize);
			// Limits the first allocation claimed by the trailer to about 1032 times the
			// compressed length; e.g. 100 compressed bytes allow at most 103,264. The buffer grows
			// if more is needed.
			byte[] output = new byte[(int) Math.min(expectedSize, 1032L * compressedSize + 64)];
			int position = 0;
			while (!inflater.finished()) {
				if (position == output.length) output = Arrays.copyOf(output, Math.max(64, output.length * 2));
				final int n = inflater.inflate(output, position, output.length - position);
				position += n;
				// No output while more input or a dictionary is needed means the deflate data ends
				// early.
				if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new ZipException("Truncated WS member");
				}
			}
			if (inflater.getRemaining() != 0) throw new ZipException("Invalid WS member size");

			final CRC32 crc = new CRC32();
			crc.update(output, 0, position);
			if (crc.getValue() != expectedCrc) throw new ZipException("Corrupt WS member (bad CRC)");
			// The trailer size is only the low 32 bits, so the comparison is on position masked to
			// 32 bits.
			if ((position & 0xffffffffL) != expectedSize) throw new ZipException("Corrupt WS member (bad size)");

			return position == output.length ? output : Arrays.copyOf(output, position);
		} catch (DataFormatException e) {
			throw new ZipException(e.getMessage());
		} finally {
			inflater.end();
		}
	}

	private static int readShort(byte[] b, int offset) {
		// Little-endian: the bytes 0x34, 0x12 give 0x1234.
		return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8);
	}

	private static long readInt(byte[] b, int offset) {
		// Returned as a long so that u32 values of 2^31 or more stay positive.
		return ((long) readShort(b, offset + 2) << 16) | readShort(b, offset);
	}
}
