/*
 * Array list kept in comparator order behind a read-write lock. Single-element mutators take the
 * write lock and insert at the position found by binary search, while bulk changes append and then
 * re-sort the whole list. Readers take the read lock, and list views are returned as copies.
 * Callers must avoid duplicate adds and must call update when an element's sort key changes,
 * because order is only restored on insertion. contains, indexOf and remove by element match with
 * equals, not the comparator.
 */
package io.miviVia.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

public class ConcurrentSortedArrayList<E> {
    /**
     * Invariant: sorted by comparator whenever no writer holds the lock, which binarySearch relies
     * on.
     */
    final ArrayList<E> arrayList;
    /**
     * Many readers may hold the read lock at once; the write lock excludes everyone else.
     */
    final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    final Comparator<E> comparator;

    public ConcurrentSortedArrayList(int initialCapacity, Comparator<E> comparator) {
        arrayList = new ArrayList<>(initialCapacity);
        this.comparator = comparator;
    }

    /** It is incumbent on the caller that the element doesn't already exist in the list */
    public void add(E element) {
        try {
            lock.writeLock().lock();
            int index = Collections.binarySearch(arrayList, element, comparator);
            // binarySearch returns -(insertion point) - 1 when there is no match, so -3 maps to
            // index 2. A match inserts beside the element that compares equal.
            if (index < 0) index = -index - 1;
            arrayList.add(index, element);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void update(E element) {
        try {
            lock.writeLock().lock();
            // Removes the stale copy first so the following binary search runs over a list that is
            // still sorted. If the element was absent, this acts as add.
            arrayList.remove(element);
            int index = Collections.binarySearch(arrayList, element, comparator);
            
			if (index < 0) index = -index - 1;
            arrayList.add(index, element);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** this can produce a frightening amount of garbage if the ConcurrentSortedArrayList is large.  Use with caution. */
    public void updateAll(Collection<E> elements) {
        try {
            lock.writeLock().lock();
            // Takes every element out before any reinsertion, so each binary search sees a sorted
            // list. Each reinsertion shifts the tail of the array.
            arrayList.removeAll(elements);
            elements.forEach(e -> {
                int index = Collections.binarySearch(arrayList, e, comparator);
                if (index < 0) index = -index - 1;
                arrayList.add(index, e);
            });
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean addAll(Collection<? extends E> c) {
        try {
            lock.writeLock().lock();
            // Appends, then sorts everything; returns true when c was non-empty.
            boolean result = arrayList.addAll(c);
            arrayList.sort(comparator);
            return result;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public E get(int index) {
        try {
            lock.readLock().lock();
            // An index outside 0 to size-1 throws IndexOutOfBoundsException.
            return arrayList.get(index);
        } finally {
            lock.readLock().unlock();
        }
    }

    public void clear() {
        try {
            lock.writeLock().lock();
            arrayList.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean contains(E e) {
        try {
            lock.readLock().lock();
            // Linear scan using equals; the comparator and the sort order are not used.
            return arrayList.contains(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    public int indexOf(E e) {
        try {
            lock.readLock().lock();
            return arrayList.indexOf(e);
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isEmpty() {
        try {
            lock.readLock().lock();
            return arrayList.isEmpty();
        } finally {
            lock.readLock().unlock();
        }
    }

    public E remove(int index) {
        try {
            lock.writeLock().lock();
            // Removing an element never breaks the order, so no re-sort is needed.
            return arrayList.remove(index);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean remove(E e) {
        try {
            lock.writeLock().lock();
            return arrayList.remove(e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean removeAll(Collection<? extends E> c) {
        try {
            lock.writeLock().lock();
            return arrayList.removeAll(c);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean removeIf(Predicate<? super E> filter) {
        try {
            lock.writeLock().lock();
            return arrayList.removeIf(filter);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public List<E> getList() {
        // Reads the size before taking the lock. getSubList clamps the range, so a concurrent
        // change only affects how many elements are copied.
        return getSubList(0, arrayList.size());
    }
    
    public List<E> getSubList(long fromIndex, long count) {
        try {
            lock.readLock().lock();
            // Clamps both ends to the size. With size 5, fromIndex 3 and count 10, the range is 3
            // to 5, giving two elements; a fromIndex past the end yields an empty list.
            long startIndex = Math.min(fromIndex, arrayList.size());
            long endIndex = Math.min(startIndex + count, arrayList.size());

            // Copies the view so callers never hold a window onto the locked list.
            return new ArrayList<>(arrayList.subList((int)startIndex, (int)endIndex));
        } finally {
            lock.readLock().unlock();
        }
    }

    public List<E> getReverseSubList(long fromIndex, long count) {
        try {
            lock.readLock().lock();
            // Counts back from the end, where fromIndex 0 is the last element. With size 5,
            // fromIndex 1 and count 2, startIndex is 2 and endIndex is 4, so e2 and e3 come back
            // as e3, e2.
            long startIndex = arrayList.size() - fromIndex - count;
            long remainder = 0;
            // Handles a window that runs past the front. With size 5, fromIndex 4 and count 3,
            // startIndex is -2, so remainder is 2 and endIndex is 1, returning only e0.
            if (startIndex < 0) {
                remainder = -startIndex;
                startIndex = 0;
            }

            // The outer max keeps endIndex at or above startIndex. With size 5, fromIndex 6 and
            // count 1, the result is an empty list instead of an exception.
            long endIndex = Math.max(Math.min(startIndex + count - remainder, arrayList.size()), startIndex);

            ArrayList<E> result = new ArrayList<>(arrayList.subList((int)startIndex, (int)endIndex));
            Collections.reverse(result);

            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    public E set(long index, E element) {
        try {
            lock.writeLock().lock();
            // Replaces the element, then re-sorts the whole list, so the new element may end up
            // away from index. Returns the element it replaced.
            E result = arrayList.set((int)index, element);
            arrayList.sort(comparator);
            
            return result;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public Object[] toArray() {
        try {
            lock.readLock().lock();
            // Returns a new array holding the elements in their current order.
            return arrayList.toArray();
        } finally {
            lock.readLock().unlock();
        }
    }

    public int size() {
        try {
            lock.readLock().lock();
            return arrayList.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public String toString() {
        try {
            lock.readLock().lock();
            return arrayList.toString();
        } finally {
            lock.readLock().unlock();
        }
    }
}
