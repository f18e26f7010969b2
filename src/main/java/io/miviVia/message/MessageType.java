/*
 * Names seven message kinds, from unknown and normal through chunk.
 */
package io.miviVia.message;

public enum MessageType {
    unknown,
    normal,
    notification,
    file,
    rtsControl,
    rtsData,
    chunk,
}
