/*
 * Builds a WarpScript program that first stores the read token under the name token, then appends
 * either a raw query or the joined output of the given framework functions.
 */
package io.miviVia.vortex.sentinel;

import io.miviVia.vortex.sentinel.framework.Framework;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class WarpScript {
	
	public static final String SWAP = "SWAP";
	public static final String NOW ="NOW";
	public String rawQuery;
	public String token;
	public Framework[] functions;
	
	private WarpScript() {}
	
	public static WarpScript builder() { return new WarpScript(); }
	
	public WarpScript setRawQuery(String query) { rawQuery = query; return this; }
	
	public WarpScript setToken(String readToken) { token = readToken; return this; }
	
	public WarpScript setFunctions(Framework...functions) { this.functions = functions; return this; }
	
	/**
	 * A raw query with no token is returned unchanged; with token abc the script starts with 'abc'
	 * 'token' STORE and then the raw query, or else the function scripts joined by line
	 * separators.
	 */
	public String formatScript() {
		String script = "'"+token+"' 'token' STORE" + System.lineSeparator();
		if (rawQuery != null && token == null) return rawQuery;
		if (rawQuery != null ) return script + rawQuery;
		if (functions.length > 0) {
			script += Stream.of(functions).map(Framework::formatScript)
			.collect(Collectors.joining(System.lineSeparator()));
		}
		return script;
	}
	
}
