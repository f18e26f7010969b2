/*
 * Names a member trusted for tags by federation ID, display name and application type, with JSON
 * and byte-array forms built on the same one-letter keys. Equality and hashing use only the
 * federation ID, so two members with different names but the same ID count as one in sets and
 * maps. The byte form is the compact JSON text, and fromByteArray parses it back through fromJSON.
 */
package io.miviVia.subscription;

import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;

public final class TrustedTagMember {
    private static final String NAME = "a";
    private static final String FEDERATION_ID = "b";
    private static final String APPLICATION_TYPE = "c";

    public String name;
    public FederationID federationID;
    public ApplicationType applicationType = ApplicationType.unknown;

    /**
     * Used only by fromJSON, which fills the fields from whichever keys are present.
     */
    private TrustedTagMember() {
    }

    public TrustedTagMember(String name, FederationID federationID, ApplicationType applicationType) {
        this.name = name;
        this.federationID = federationID;
        this.applicationType = applicationType;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        result.put(NAME, name);
        result.put(FEDERATION_ID, federationID.toString());

        // The unknown default is not written; fromJSON then keeps the field's unknown initial
        // value, so it round-trips.
        if (!ApplicationType.unknown.equals(applicationType))
            result.put(APPLICATION_TYPE, applicationType.name());

        return result;
    }

    public static TrustedTagMember fromJSON(JSONObject json) {
        TrustedTagMember result = new TrustedTagMember();

        json.keySet().forEach(key -> {
            switch (key) {
                case NAME -> result.name = json.getString(key);
                case FEDERATION_ID -> result.federationID = FederationID.fromString(json.getString(key));
                case APPLICATION_TYPE -> {
                    try {
                        // An unrecognised type name leaves the type as unknown instead of failing
                        // the whole parse.
                        result.applicationType = ApplicationType.valueOf(json.getString(key));
                    } catch (Exception ignore) {
                    }
                }
            }
        });

        return result;
    }

    public byte[] toByteArray() {
        // getBytes and new String both use the platform default charset, so the bytes decode
        // correctly where that charset matches.
        return toJSON().toString(0).getBytes();
    }

    public static TrustedTagMember fromByteArray(byte[] byteArray) {
        return fromJSON(new JSONObject(new String(byteArray)));
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TrustedTagMember that = (TrustedTagMember) o;
        return federationID.equals(that.federationID);
    }

    @Override
    public int hashCode() {
        return federationID.hashCode();
    }
}
