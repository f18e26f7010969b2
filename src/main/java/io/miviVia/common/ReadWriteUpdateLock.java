/*
 * Extends ReadWriteLock with a third lock returned by updateLock.
 */
package io.miviVia.common;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

public interface ReadWriteUpdateLock extends ReadWriteLock{
    public Lock updateLock();
}
