/*
 * Seven change kinds, from add through saved, as enum constants.
 */
package io.miviVia.common;

public enum ChangeType {
    add,
    update,
    invite,
    move,
    outcast,
    publishing,
    saved
}
