/*
 * Debounces write-backs: each writeBack call schedules or re-schedules flush on the executor after
 * the delay. flush runs the handler under the lock, then clears the pending future and the
 * postponement count so the next call starts a new cycle. lock and unlock expose the same lock
 * that flush takes, so a caller holding it delays any flush. shutdown stops new scheduling and
 * runs a pending flush at once.
 */
package io.miviVia.common;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class WriteBack {
    ScheduledExecutorService executor;
    private ScheduledFuture<?> writeBackFuture;
    private final long maxPostponements;
    private long writeBackPostponementCount=0;
    private final long delayTime;
    private final TimeUnit delayTimeUnits;
    private final ReentrantLock lock = new ReentrantLock();
    private final WriteBackHandler writeBackHandler;
    private boolean keepRunning=true;

    public WriteBack(ScheduledExecutorService executor,
                     long maxPostponements,
                     long delayTime,
                     TimeUnit delayTimeUnits,
                     WriteBackHandler writeBackHandler
    ){
        this.executor=executor;
        this.maxPostponements=maxPostponements;
        this.delayTime=delayTime;
        this.delayTimeUnits = delayTimeUnits;
        this.writeBackHandler = writeBackHandler;
    }
    public void lock(){
        lock.lock();
    }
    public void unlock(){
        lock.unlock();
    }
    // postpones a pending write back up to maxPostponements times, otherwise schedules a new one
    public void writeBack(){
        if (keepRunning) {
            try {
                lock.lock();
                if (this.writeBackFuture!=null){
                    // With maxPostponements 3, the fourth call while a flush is pending does
                    // nothing, so the flush scheduled by the third call still runs.
                    if (this.writeBackPostponementCount < this.maxPostponements) {
                        this.writeBackPostponementCount++;
                        this.writeBackFuture.cancel(false);
                        this.scheduleWriteBack();
                    }
                } else{
                    this.scheduleWriteBack();
                }
            } finally {
                lock.unlock();
            }
        }
    }
    private void scheduleWriteBack(){
        // The future is kept so a later call can cancel it and shutdown can check it.
        this.writeBackFuture=this.executor.schedule(this::flush, this.delayTime, this.delayTimeUnits);
    }
    public void flush(){
        try{
            lock.lock();
            this.writeBackHandler.doWriteBack();
        } finally {
            // This is in finally, so a throwing handler still resets the cycle.
            this.writeBackPostponementCount=0;
            this.writeBackFuture=null;
            lock.unlock();
        }
    };
    public void shutdown(){
        if (keepRunning) {
            keepRunning = false;
            ScheduledFuture<?> future=this.writeBackFuture;
            // When a flush is pending, shutdown cancels the scheduled run and calls flush on the
            // calling thread.
            if (future!=null && !future.isDone()){
                future.cancel(true);
                this.flush();
            }
        }
    }
}
