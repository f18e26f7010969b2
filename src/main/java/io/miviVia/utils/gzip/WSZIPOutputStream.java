package io.miviVia.utils.gzip;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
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
import java.util.zip.Deflater;

/**
 * Parallel block gzip. The input is cut in blocks of blockSize bytes, each block is deflated on the given pool
 * into a complete gzip member, and the members are written in input order. Every member carries the extra
 * subfield 'W','S' (length 4) holding the member's total length (u32, little-endian), so that
 * {@link WSZIPInputStream} can split the members without inflating them, while the output stays a plain
 * multi-member gzip stream that {@link java.util.zip.GZIPInputStream} reads as well.
 */
public class WSZIPOutputStream extends OutputStream {
	private static final Logger LOG = Logger.getLogger(WSZIPOutputStream.class.getSimpleName());

	static final int FEXTRA = 4;
	static final int HEADER_SIZE = 20;
	static final int TRAILER_SIZE = 8;

	private final OutputStream out;
	private final ForkJoinPool pool;
	private final int blockSize;
	private final Deque<ForkJoinTask<byte[]>> pending = new ArrayDeque<>();
	private byte[] block;
	private int count = 0;
	private long members = 0;
	private boolean closed = false;

	public WSZIPOutputStream(OutputStream out, ForkJoinPool pool, int blockSize) throws IOException {
		if (blockSize <= 0) throw new IllegalArgumentException("blockSize must be positive: " + blockSize);
		this.out = Objects.requireNonNull(out);
		this.pool = Objects.requireNonNull(pool);
		this.blockSize = blockSize;
		this.block = new byte[blockSize];
	}

	@Override
	public void write(int b) throws IOException {
		ensureOpen();
		block[count++] = (byte) b;
		if (count == blockSize) submitBlock();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		ensureOpen();
		Objects.checkFromIndexSize(off, len, b.length);
		while (len > 0) {
			final int n = Math.min(len, blockSize - count);
			System.arraycopy(b, off, block, count, n);
			count += n;
			off += n;
			len -= n;
			if (count == blockSize) submitBlock();
		}
	}

	/**
	 * Compresses the last partial block (or one empty member when nothing was written), waits for all blocks,
	 * writes them in order and closes the underlying stream. A second call does nothing.
	 */
	@Override
	public void close() throws IOException {
		if (closed) return;
		closed = true;
		try {
			if (count > 0 || members == 0) submitBlock();
			while (!pending.isEmpty()) {
				out.write(result(pending.poll()));
			}
			out.flush();
			LOG.log(Level.FINER, "Wrote {0} WS members", members);
		} finally {
			pending.forEach(task -> task.cancel(false));
			pending.clear();
			out.close();
		}
	}

	private void ensureOpen() throws IOException {
		if (closed) throw new IOException("Stream closed");
	}

	private void submitBlock() throws IOException {
		final byte[] data = block;
		final int length = count;
		pending.add(pool.submit(() -> compressMember(data, length)));
		members++;
		block = closed ? null : new byte[blockSize];
		count = 0;

		// write the finished head members, and bound the number of blocks held in memory
		while (!pending.isEmpty() && (pending.peek().isDone() || pending.size() > 2 * pool.getParallelism())) {
			out.write(result(pending.poll()));
		}
	}

	private static byte[] result(ForkJoinTask<byte[]> task) throws IOException {
		try {
			return task.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while compressing");
		} catch (ExecutionException e) {
			throw new IOException("Failed to compress block", e.getCause());
		}
	}

	private static byte[] compressMember(byte[] data, int length) {
		final CRC32 crc = new CRC32();
		crc.update(data, 0, length);

		final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		try {
			deflater.setInput(data, 0, length);
			deflater.finish();

			byte[] member = new byte[HEADER_SIZE + length + length / 1000 + 64 + TRAILER_SIZE];
			int position = HEADER_SIZE;
			while (!deflater.finished()) {
				if (position == member.length) member = Arrays.copyOf(member, member.length * 2);
				position += deflater.deflate(member, position, member.length - position);
			}
			final int total = position + TRAILER_SIZE;
			if (member.length != total) member = Arrays.copyOf(member, total);

			member[0] = (byte) 0x1f; // ID1
			member[1] = (byte) 0x8b; // ID2
			member[2] = Deflater.DEFLATED; // CM
			member[3] = FEXTRA; // FLG
			// MTIME (4 bytes) and XFL stay 0
			member[9] = (byte) 0xff; // OS unknown
			writeShort(member, 10, 8); // XLEN
			member[12] = 'W';
			member[13] = 'S';
			writeShort(member, 14, 4); // subfield LEN
			writeInt(member, 16, total); // total member length
			writeInt(member, position, crc.getValue());
			writeInt(member, position + 4, length);
			return member;
		} finally {
			deflater.end();
		}
	}

	private static void writeShort(byte[] b, int offset, int value) {
		b[offset] = (byte) value;
		b[offset + 1] = (byte) (value >>> 8);
	}

	private static void writeInt(byte[] b, int offset, long value) {
		writeShort(b, offset, (int) (value & 0xffff));
		writeShort(b, offset + 2, (int) ((value >>> 16) & 0xffff));
	}
}
