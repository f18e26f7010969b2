/*
 * Callback receiving the new marker value for a root chunk.
 */
package io.miviVia.message;

import io.miviVia.content.RootChunkID;

public interface MediaMarkerChangeListener {

    public void mediaMarkerChanged(RootChunkID rootChunkID, long marker);

}
