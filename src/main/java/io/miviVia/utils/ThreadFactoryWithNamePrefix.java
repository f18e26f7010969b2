/*
 * Names each thread it creates as the prefix, a dash and a running number, and makes each one a
 * non-daemon thread at normal priority.
 */
package io.miviVia.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ThreadFactory naming its threads prefix-1, prefix-2, ...
 */
public class ThreadFactoryWithNamePrefix implements ThreadFactory {
	private final String prefix;
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	public ThreadFactoryWithNamePrefix(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, prefix + "-" + threadNumber.getAndIncrement());
		// A new thread inherits daemon status and priority from the thread creating it, so both
		// are reset here.
		if (thread.isDaemon()) thread.setDaemon(false);
		if (thread.getPriority() != Thread.NORM_PRIORITY) thread.setPriority(Thread.NORM_PRIORITY);
		return thread;
	}
}
