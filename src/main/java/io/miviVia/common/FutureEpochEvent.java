/*
 * Blocks threads in get until set has raised the stored epoch to at least the requested value. set
 * ignores epochs not above the current one. It wakes waiters by dequeuing, in ascending order,
 * each queued epoch at or below the new value and notifying on that Long.
 */
package io.miviVia.common;

import java.util.PriorityQueue;

public class FutureEpochEvent implements EpochEvent {
	private final Object _synchronizer = new Object();
	private long _epoch;
	private final PriorityQueue<Long> _queue = new PriorityQueue<>();

	public FutureEpochEvent() {
		this(0);
	}
	
	public FutureEpochEvent(long epoch) {
		_epoch = epoch;
	}
	
	public void set(long epoch) {
		synchronized (_synchronizer) {
			if (epoch <= _epoch) return;
			
			_epoch = epoch;
			Long i;
			while (((i = _queue.peek()) != null) && (i <= epoch)) {
				_queue.poll();
				// Each waiter waits on the Long object it queued, so notifyAll is sent to that
				// object.
				synchronized (i) {
					i.notifyAll();
				}
			}
		}
	}
	
	public void get(long epoch) throws InterruptedException {
		final Long epochObj;
		synchronized (_synchronizer) {
			// Already reached, so it returns at once without queueing.
			if (epoch <= _epoch) return;		
			
			epochObj = epoch;
			_queue.add(epochObj);
		}
		
		synchronized (epochObj) {
			while (epoch > _epoch)
				epochObj.wait();
		}
	}
}
