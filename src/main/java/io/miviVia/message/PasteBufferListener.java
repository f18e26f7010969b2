/*
 * Callback told whether the paste buffer is ready, along with its count.
 */
package io.miviVia.message;

public interface PasteBufferListener {

    void pasteBufferChanged(boolean bufferReady, long bufferCount);
}
