/*
 * Holds a double as its raw bit pattern in an AtomicLong, so reads and additions are atomic across
 * threads.
 */
package io.miviVia.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe double, kept as its raw long bits.
 */
public class AtomicDouble {
	private final AtomicLong bits = new AtomicLong(Double.doubleToRawLongBits(0.0));

	public AtomicDouble() {
	}

	public double get() {
		return Double.longBitsToDouble(bits.get());
	}

	public double addAndGet(double delta) {
		// Retries until no other thread changed the bits between the read and the compare-and-set.
		while (true) {
			long current = bits.get();
			double next = Double.longBitsToDouble(current) + delta;
			if (bits.compareAndSet(current, Double.doubleToRawLongBits(next))) {
				return next;
			}
		}
	}

	@Override
	public String toString() {
		return Double.toString(get());
	}
}
