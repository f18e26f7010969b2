/*
 * Holds a previous and a current marker, writing each to JSON only when positive. fromJSON fills
 * whichever keys are present and leaves the rest at 0.
 */
package io.miviVia.vortex.agents;

import io.miviVia.json.JSONObject;

public final class MarkerStateContainer {

    private static final String PREVIOUS_MARKER = "a";
    private static final String CURRENT_MARKER = "b";

    public long previousMarker, currentMarker;

    /**
     * Used by fromJSON so that any marker without a key keeps the default 0.
     */
    private MarkerStateContainer(){}

    public MarkerStateContainer(long previousMarker, long currentMarker) {
        this.previousMarker = previousMarker;
        this.currentMarker = currentMarker;
    }

    public JSONObject toJSON(){
        final var result = new JSONObject();
        // Zero or negative values are left out, so (0, 7) writes only key b and reads back as (0,
        // 7), while -3 reads back as 0.
        if(previousMarker > 0) result.put(PREVIOUS_MARKER, previousMarker);
        if(currentMarker > 0) result.put(CURRENT_MARKER, currentMarker);
        return result;
    }

    public static MarkerStateContainer fromJSON(JSONObject json){
        final var result = new MarkerStateContainer();
        json.keySet().forEach(key -> {
            switch (key){
                case PREVIOUS_MARKER -> result.previousMarker = json.getLong(key);
                case CURRENT_MARKER -> result.currentMarker = json.getLong(key);
            }
        });
        return result;
    }
}
