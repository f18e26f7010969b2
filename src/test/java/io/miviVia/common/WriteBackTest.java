/*
 * Checks the two write-back helpers against a real single-thread scheduled executor. WriteBack
 * runs its task after calls to writeBack and, on shutdown, runs whatever is still pending.
 * WriteBackCollection gathers distinct pending elements and hands each one to its consumer. The
 * last test checks that an exception thrown by a write does not block later writes. Each test owns
 * its executor and stops it in a finally block, so no scheduled write outlives the test.
 */
package io.miviVia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.TestNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class WriteBackTest {

	@Test
	void gathersManyWritesInOneAndWritesWhatIsPendingAtShutdown() throws Exception {
		// One thread runs every scheduled write, and both WriteBack instances below share it.
		final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		try {
			final AtomicInteger soon = new AtomicInteger();
			final WriteBack quick = new WriteBack(executor, 5, 50, TimeUnit.MILLISECONDS, soon::incrementAndGet);
			quick.writeBack();
			quick.writeBack();
			quick.writeBack();
			// The three calls are meant to collapse into one write; the final assertion checks
			// that soon is still 1 after the rest of the test has run.
			assertTrue(TestNode.eventually(() -> soon.get() > 0));

			final AtomicInteger late = new AtomicInteger();
			final WriteBack slow = new WriteBack(executor, 5, 1, TimeUnit.HOURS, late::incrementAndGet);
			slow.writeBack();
			slow.writeBack();
			// With the one-hour setting nothing has been written yet, so only shutdown can take
			// late from 0 to 1.
			assertEquals(0, late.get());
			slow.shutdown();
			assertEquals(1, late.get());
			// A writeBack after shutdown, followed by a second shutdown, leaves late at 1, so a
			// finished write-back is never written again.
			slow.writeBack();
			slow.shutdown();
			assertEquals(1, late.get());
			assertEquals(1, soon.get());
		} finally {
			executor.shutdownNow();
		}
	}

	@Test
	void writesBackEachPendingElementOnce() throws Exception {
		final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		try {
			final List<String> written = new ArrayList<>();
			// The one-hour setting holds every element until shutdown, so written is filled only
			// by shutdown and read after it.
			final WriteBackCollection<String> writeBack = new WriteBackCollection<>(executor, 5, 1, TimeUnit.HOURS, written::add);
			writeBack.writeBack("a");
			writeBack.writeBack("b");
			// Writing "a" a second time keeps a single pending entry, and cancelling "c" drops it,
			// which leaves two elements: a and b.
			writeBack.writeBack("a");
			writeBack.writeBack("c");
			writeBack.cancelWriteBackOf("c");
			assertEquals(2, writeBack.size());
			// The lambda decides membership: it receives the key and a collection that it searches
			// with contains.
			assertTrue(writeBack.contains("b", (key, pending) -> pending.contains(key)));
			writeBack.shutdown();
			// The test does not rely on the order of writes, so the list is sorted before it is
			// compared.
			written.sort(null);
			assertEquals(List.of("a", "b"), written);
			assertEquals(0, writeBack.size());
		} finally {
			executor.shutdownNow();
		}
	}

	@Test
	void aWriteThatFailsDoesNotStopTheNextOnes() throws Exception {
		final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		try {
			final AtomicInteger attempts = new AtomicInteger();
			// The task throws only on its first attempt, so a second attempt after the next
			// writeBack shows that the failure did not stop the write-back.
			final WriteBack writeBack = new WriteBack(executor, 0, 1, TimeUnit.MILLISECONDS, () -> {
				if (attempts.incrementAndGet() == 1)
					throw new IllegalStateException("disk full");
			});
			writeBack.writeBack();
			assertTrue(TestNode.eventually(() -> attempts.get() == 1));
			writeBack.writeBack();
			assertTrue(TestNode.eventually(() -> attempts.get() == 2));

			// A CopyOnWriteArrayList is used because the consumer adds from the executor thread
			// while the test thread polls the list.
			final List<String> written = new CopyOnWriteArrayList<>();
			final WriteBackCollection<String> collection = new WriteBackCollection<>(executor, 0, 1, TimeUnit.MILLISECONDS, element -> {
				// This condition is true only once: it adds the marker "failed" and throws, so
				// "fails once" itself is never added; after that the marker is present and the
				// branch is skipped.
				if (element.equals("fails once") && !written.contains("failed") && written.add("failed"))
					throw new IllegalStateException("disk full");
				written.add(element);
			});
			collection.writeBack("fails once");
			assertTrue(TestNode.eventually(() -> written.contains("failed")));
			collection.writeBack("next");
			// The supplier prints the list in the failure message if the wait runs out.
			assertTrue(TestNode.eventually(() -> written.contains("next")), written::toString);
		} finally {
			executor.shutdownNow();
		}
	}
}
