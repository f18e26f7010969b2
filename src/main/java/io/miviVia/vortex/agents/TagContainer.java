/*
 * Pairs a Tag with a long value and converts it to and from a two-key JSON object, using
 * package-private methods.
 */
package io.miviVia.vortex.agents;

import io.miviVia.json.JSONObject;
import io.miviVia.tag.Tag;

public final class TagContainer {

    private static final String TAG = "a";
    private static final String WHEN = "b";

    public Tag tag;
    public long when;

    private TagContainer(){}

    public TagContainer(Tag tag, long when) {
        this.tag = tag;
        this.when = when;
    }

    JSONObject toJSON(){
        final var result = new JSONObject();
        // Calls tag.toJSON() directly, so a null tag throws NullPointerException here and in
        // toString.
        result.put(TAG, tag.toJSON());
        result.put(WHEN, when);
        return result;
    }

    /**
     * Both keys are read unconditionally after the private constructor creates an empty instance.
     */
    static TagContainer fromJSON(JSONObject json){
        final var result = new TagContainer();
        result.tag = Tag.fromJSON(json.getJSONObject(TAG));
        result.when = json.getLong(WHEN);
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
