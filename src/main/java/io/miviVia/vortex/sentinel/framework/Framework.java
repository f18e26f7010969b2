package io.miviVia.vortex.sentinel.framework;

/**
 * One Warp 10 framework statement (FETCH, BUCKETIZE, MAP, REDUCE, FILTER, APPLY) of a WarpScript.
 */
public interface Framework {
	/**
	 * @return the WarpScript line of this statement
	 */
	String formatScript();
}
