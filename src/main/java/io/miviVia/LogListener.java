/*
 * Callback that receives a timestamp, a Level, class and method names, and a throwable.
 */
package io.miviVia;

import java.util.logging.Level;

public interface LogListener {
	void log(long timestamp, Level level, String className, String methodName, Throwable thrown);
}
