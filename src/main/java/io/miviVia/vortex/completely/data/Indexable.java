/*
 * Contract for objects that supply the list of text fields they are indexed under.
 */
package io.miviVia.vortex.completely.data;

import java.util.List;

public interface Indexable {
    List<String> getFields();
}
