/*
 * Callback contract: implementers receive each LookupResults passed to handleLookupResult.
 */
package io.miviVia.vortex.lookupService;

public interface LookupServiceListener {

    void handleLookupResult(LookupResults lookupResults);
}
