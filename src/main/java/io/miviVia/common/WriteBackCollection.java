/*
 * Buffers elements in a set and writes them out as a batch after a delay, passing each one to a
 * handler on a scheduled executor. writeBack queues an element and either schedules a flush or
 * pushes a pending one back, up to a cap. flush hands every buffered element to the handler, then
 * clears the set and the schedule state. One reentrant lock guards the set, the future and the
 * counter; it is public so callers can hold it across several calls.
 */
package io.miviVia.common;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiPredicate;

public final class WriteBackCollection<E>{
	ScheduledExecutorService executor;
	private ScheduledFuture<?> writeBackFuture;
	private final long maxPostponements;
	private long writeBackPostponementCount = 0;
	private final long delayTime;
	private final TimeUnit delayTimeUnits;
	private final ReentrantLock lock = new ReentrantLock();
	private final WriteBackCollectionHandler<E> writeBackCollectionHandler;
	
	private boolean keepRunning = true;

	private final HashSet<E> writeBackSet = new HashSet<>();
	
	public WriteBackCollection(ScheduledExecutorService executor, long maxPostponements, long delayTime, TimeUnit delayTimeUnits, WriteBackCollectionHandler<E> writeBackCollectionHandler) {
		this.executor = executor;
		this.maxPostponements = maxPostponements;
		this.delayTime = delayTime;
		this.delayTimeUnits = delayTimeUnits;
		this.writeBackCollectionHandler = writeBackCollectionHandler;
	}
	
	public long size() {
		return writeBackSet.size();
	}
	
	public void lock() {
		lock.lock();
	}
	
	public void unlock() {
		lock.unlock();
	}
	
	public void cancelWriteBackOf(E element){
		try {
			lock();
			writeBackSet.remove(element);
		} finally {
			unlock();
		}
	}
	
	public void writeBack(E element) {
		if(keepRunning) {
			try {
				lock();
				// Removing first makes the new instance replace an equal one already queued, since
				// HashSet.add keeps the existing element.
				writeBackSet.remove(element);
				writeBackSet.add(element);
				// With maxPostponements of 2, the first write schedules a flush and the next two
				// each restart the delay. A fourth write leaves that flush to run at its scheduled
				// time.
				if(writeBackFuture != null) {
					// Postpone a pending flush at most maxPostponements times so writes are not delayed forever
					if(writeBackPostponementCount < maxPostponements) {
						writeBackPostponementCount += 1;
						writeBackFuture.cancel(false);
						scheduleWriteBack();
					}
				} else {
					scheduleWriteBack();
				}
			} finally {
				unlock();
			}
		}
	}
	
	public E getElement (Object key, WriteBackSelector<E> writeBackSelector) {
		try {
			lock();
			return writeBackSelector.getElement(key, writeBackSet);
		} finally {
			unlock();
		}
	}
	
	public boolean contains (Object key, BiPredicate<Object, Set<E>> biPredicate) {
		try {
			lock();
			return biPredicate.test(key, writeBackSet);
		} finally {
			unlock();
		}
	}
	
	private void scheduleWriteBack() {
		writeBackFuture = executor.schedule(this::flush, delayTime, delayTimeUnits);
	}
	
	public void flush() {
		try {
			lock();
			writeBackSet.forEach(writeBackCollectionHandler::doWriteBack);
			writeBackSet.clear();
		} finally {
			// Reset in finally so the next writeBack schedules a fresh flush even if the handler
			// throws.
			writeBackPostponementCount = 0;
			writeBackFuture = null;
			unlock();
		}
	}
	
	public void shutdown() {
		if(keepRunning) {
			keepRunning = false;
			ScheduledFuture<?> future = writeBackFuture;
			// A still-pending flush is cancelled and run at once on this thread, so buffered
			// elements are written before shutdown returns.
			if(future != null && !future.isDone()) {
				future.cancel(true);
				flush();
			}
		}
	}
}
