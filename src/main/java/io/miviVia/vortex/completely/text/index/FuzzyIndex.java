/*
 * Extends the keyed index with approximate lookup that returns scored values, driven by either a
 * query string or a prepared Automaton.
 */
package io.miviVia.vortex.completely.text.index;

import io.miviVia.vortex.completely.data.ScoredObject;
import io.miviVia.vortex.completely.text.match.Automaton;

import java.util.Set;

public interface FuzzyIndex<V> extends Index<V>{
    Set<ScoredObject<V>> getAny(String query);
    Set<ScoredObject<V>> getAny(Automaton automaton);
}
