/*
 * Pairs an origin and a destination version as public mutable longs and stores them as a two-key
 * JSON object.
 */
package io.miviVia.vortex.agents;

import io.miviVia.json.JSONObject;

public final class DatabaseVersionContainer {

    private final static String ORIGIN_VERSION = "a";
    private final static String DESTINATION_VERSION = "b";

    public long originVersion, destinationVersion;

    public DatabaseVersionContainer(long originVersion, long destinationVersion) {
        this.originVersion = originVersion;
        this.destinationVersion = destinationVersion;
    }

    public JSONObject toJSON(){
        // Key a holds the origin and key b the destination, and fromJSON reads both back from the
        // same keys.
        return new JSONObject().put(ORIGIN_VERSION, originVersion).put(DESTINATION_VERSION, destinationVersion);
    }

    public static DatabaseVersionContainer fromJSON(JSONObject json){
        return new DatabaseVersionContainer(json.getLong(ORIGIN_VERSION), json.getLong(DESTINATION_VERSION));
    }
}
