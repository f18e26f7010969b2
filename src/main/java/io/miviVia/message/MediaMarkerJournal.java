/*
 * Keeps the latest media marker per root chunk, bounded to the 500 most recently inserted chunks,
 * and guarded by a read/write/update lock. setMediaMarker takes the update lock so its
 * check-then-modify step cannot interleave with another writer, and holds the write lock only
 * around the actual mutation. Every accepted change triggers MessageFactory.writeBackMediaMarkers.
 * The journal round-trips through JSON keyed by the root chunk ID string, and createCopy uses that
 * round-trip to produce an independent copy.
 */
package io.miviVia.message;

import com.googlecode.concurentlocks.ReentrantReadWriteUpdateLock;
import io.miviVia.content.RootChunkID;
import io.miviVia.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaMarkerJournal {

    private static final int MAXIMUM_MARKERS = 500;

    private final ReentrantReadWriteUpdateLock mediaMarkerLock = new ReentrantReadWriteUpdateLock();

    /**
     * Insertion-ordered (access order is false), so once a 501st chunk is added the
     * earliest-inserted entry is evicted; updating an existing entry changes neither its position
     * nor the count.
     */
    public final LinkedHashMap<RootChunkID, MediaMarker> mediaMarkers = new LinkedHashMap<RootChunkID, MediaMarker>(MAXIMUM_MARKERS, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<RootChunkID, MediaMarker> eldest) {
            return MAXIMUM_MARKERS < size();
        }
    };


    public MediaMarkerJournal() {

    }

    public MediaMarkerJournal createCopy() {
        return MediaMarkerJournal.fromJSON(new JSONObject(toString()));
    }

    /**
     * Last-writer-wins by timestamp: an existing entry changes only when when is strictly newer,
     * e.g. stored lastChanged 100 rejects when 100 and accepts when 101. A new chunk is always
     * accepted. Returns whether anything was stored.
     */
    public boolean setMediaMarker(RootChunkID rootChunkID, final long marker, final long when) {
        try {
            // The update lock lets readers continue but excludes other update-lock holders, so the
            // containsKey/get/compare sequence sees a stable entry.
            mediaMarkerLock.updateLock().lock();
            if (mediaMarkers.containsKey(rootChunkID)) {
                MediaMarker mediaMarker = mediaMarkers.get(rootChunkID);
                if (when > mediaMarker.lastChanged) {
                    try {
                        mediaMarkerLock.writeLock().lock();
                        mediaMarker.lastChanged = when;
                        mediaMarker.marker = marker;
                    } finally {
                        mediaMarkerLock.writeLock().unlock();
                    }
                    // Called after the write lock is released but while the update lock is still
                    // held.
                    MessageFactory.writeBackMediaMarkers();
                    return true;
                } else {
                    return false;
                }
            } else {
                try {
                    mediaMarkerLock.writeLock().lock();
                    mediaMarkers.put(rootChunkID, new MediaMarker(marker, when));
                } finally {
                    mediaMarkerLock.writeLock().unlock();
                }
                MessageFactory.writeBackMediaMarkers();
                return true;
            }
        } finally {
            mediaMarkerLock.updateLock().unlock();
        }
    }

    public long getMediaMarker(final RootChunkID rootChunkID) {
        try {
            mediaMarkerLock.readLock().lock();
            MediaMarker mediaMarker = mediaMarkers.get(rootChunkID);
            // An unknown chunk reports marker 0.
            return mediaMarker != null ? mediaMarker.marker : 0;
        } finally {
            mediaMarkerLock.readLock().unlock();
        }
    }

    public JSONObject toJSON() {
        try {
            mediaMarkerLock.readLock().lock();
            JSONObject result = new JSONObject();
            mediaMarkers.forEach((rootChunkID, mediaMarker) -> result.put(rootChunkID.toString(), mediaMarker.toJSON()));
            return result;
        } finally {
            mediaMarkerLock.readLock().unlock();
        }
    }

    /**
     * Fills the map directly without the lock, since the new journal is not yet shared; entries
     * beyond 500 are evicted as they are inserted.
     */
    public static MediaMarkerJournal fromJSON(JSONObject json) {
        MediaMarkerJournal result = new MediaMarkerJournal();
        json.keySet().forEach(key -> result.mediaMarkers.put(RootChunkID.fromString(key), MediaMarker.fromJSON(json.getJSONObject(key))));
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

}
