/*
 * Records an endpoint id with two long values and converts it to and from a three-key JSON object.
 * The constructor rejects a null id, and equality and hashing use only that id. As a result,
 * containers for the same endpoint with different values compare equal in lists or sets.
 */
package io.miviVia.vortex.agents;

import io.miviVia.MiviViaException;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONObject;

import java.util.Objects;

public class EndpointStateContainer {

    private static final String ENDPOINT_ID = "a";
    private static final String WHEN_FIRST_ASSOCIATED = "b";
    private static final String WHEN_LAST_CHANGED = "c";

    final EndpointID endpointID;
    final long whenFirstAssociated;
    final long whenLastChanged;

    public EndpointStateContainer(EndpointID endpointID, long whenFirstAssociated, long whenLastChanged) {
        // Rejecting null here means every constructed instance, including those built by fromJSON,
        // has an id.
        if(endpointID == null) throw new MiviViaException("Illegal parameter, endpointID can not be null");
        this.endpointID = endpointID;
        this.whenFirstAssociated = whenFirstAssociated;
        this.whenLastChanged = whenLastChanged;
    }

    public JSONObject toJSON(){
        return new JSONObject().put(ENDPOINT_ID, endpointID.toString()).put(WHEN_FIRST_ASSOCIATED, whenFirstAssociated).put(WHEN_LAST_CHANGED, whenLastChanged);
    }

    public static EndpointStateContainer fromJSON(JSONObject json){
        return new EndpointStateContainer(EndpointID.fromString(json.getString(ENDPOINT_ID)), json.getLong(WHEN_FIRST_ASSOCIATED), json.getLong(WHEN_LAST_CHANGED));
    }

    @Override
    public String toString() {
        // Returns the compact JSON text, so the logged form matches the stored form.
        return toJSON().toString(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        EndpointStateContainer that = (EndpointStateContainer) o;

        // Only the id is compared, so (E, 1, 5) equals (E, 1, 9).
        return Objects.equals(endpointID, that.endpointID);
    }

    @Override
    public int hashCode() {
        return endpointID != null ? endpointID.hashCode() : 0;
    }
}
