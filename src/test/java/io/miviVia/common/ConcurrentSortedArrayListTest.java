/*
 * Checks that a ConcurrentSortedArrayList keeps Reply records ordered by metric through add,
 * update, remove and addAll, and that it pages through them forwards and backwards.
 */
package io.miviVia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;

class ConcurrentSortedArrayListTest {

	/** Equal by name, sorted by metric, as the reply containers are. */
	private record Reply(String name, long metric) {
		@Override
		public boolean equals(Object o) {
			return o instanceof Reply && ((Reply) o).name.equals(name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name);
		}
	}

	@Test
	void keepsItsElementsSortedAndPagesThroughThemBothWays() {
		final ConcurrentSortedArrayList<Reply> list = new ConcurrentSortedArrayList<>(4, Comparator.comparingLong(Reply::metric));
		list.add(new Reply("c", 30));
		list.add(new Reply("a", 10));
		list.add(new Reply("d", 40));
		list.add(new Reply("b", 20));
		assertEquals(List.of("a", "b", "c", "d"), list.getList().stream().map(Reply::name).toList());

		// Replacing a, found by name, with metric 35 re-sorts the list to b 20, c 30, a 35, d 40.
		list.update(new Reply("a", 35));
		assertEquals(List.of("b", "c", "a", "d"), list.getList().stream().map(Reply::name).toList());
		// Starting at index 1, two elements come back, c and a. A range that runs past the end is
		// cut at the last element, as in the reverse call from 2 over d, a, c, b and the forward
		// call to 100.
		assertEquals(List.of("c", "a"), list.getSubList(1, 2).stream().map(Reply::name).toList());
		assertEquals(List.of("d", "a", "c", "b"), list.getReverseSubList(0, list.size()).stream().map(Reply::name).toList());
		assertEquals(List.of("c", "b"), list.getReverseSubList(2, 5).stream().map(Reply::name).toList());
		assertEquals(List.of("b", "c", "a", "d"), list.getSubList(0, 100).stream().map(Reply::name).toList());

		// Removal finds c by name alone, whatever its metric.
		assertTrue(list.remove(new Reply("c", 0)));
		list.addAll(List.of(new Reply("e", 5), new Reply("f", 50)));
		assertEquals(List.of("e", "b", "a", "d", "f"), list.getList().stream().map(Reply::name).toList());
		// An empty list gives an empty page instead of failing.
		assertTrue(new ConcurrentSortedArrayList<Reply>(0, Comparator.comparingLong(Reply::metric)).getSubList(0, 10).isEmpty());
	}
}
