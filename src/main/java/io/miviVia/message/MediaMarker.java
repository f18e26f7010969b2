/*
 * Holds one media marker value together with the time it was last changed, and converts it to and
 * from a compact JSON object keyed "a" and "b". MediaMarkerJournal keeps one of these per root
 * chunk and mutates the public fields in place.
 */
package io.miviVia.message;

import io.miviVia.json.JSONObject;

public final class MediaMarker {

    private static final String MARKER = "a";

    private static final String LAST_CHANGED = "b";

    public long marker;

    public long lastChanged;

    private MediaMarker() {

    }

    public MediaMarker(long marker, long lastChanged) {
        this.marker = marker;
        this.lastChanged = lastChanged;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(MARKER, marker);
        result.put(LAST_CHANGED, lastChanged);
        return result;
    }

    /**
     * Builds through the private no-arg constructor and reads both keys, so the JSON must contain
     * both long values.
     */
    public static MediaMarker fromJSON(JSONObject json) {
        MediaMarker result = new MediaMarker();
        result.marker = json.getLong(MARKER);
        result.lastChanged = json.getLong(LAST_CHANGED);
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

}
