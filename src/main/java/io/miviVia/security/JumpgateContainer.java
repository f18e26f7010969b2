/*
 * Bundles an endpoint ID with a shared secret and a password, and serializes them as a JSON object
 * with one-letter keys and then as bytes. fromByteArray decodes the bytes with the platform
 * default charset and parses them, reversing toByteArray, which encodes with that same default, so
 * both ends must share the charset. Fields absent from the JSON stay null.
 */
package io.miviVia.security;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONObject;

import java.util.Objects;

public final class JumpgateContainer {

    private static final String ENDPOINT_ID = "a";
    private static final String SHARED_SECRET = "b";
    private static final String PASSWORD = "c";
    
    public EndpointID endpointID;
    public String sharedSecret;
    public String password;
    
    private JumpgateContainer(){}
    
    public JumpgateContainer(EndpointID endpointID, String sharedSecret, String password){
        this.endpointID=endpointID;
        this.sharedSecret=sharedSecret;
        this.password=password;
    }
    
    public static JumpgateContainer fromJSON(JSONObject json){
        JumpgateContainer result = new JumpgateContainer();
        json.keySet().forEach((key) -> {
            switch(key){
                case ENDPOINT_ID:
                    // Unknown keys fall through the switch and are ignored.
                    result.endpointID=EndpointID.fromString(json.getString(key));
                    break;
                case SHARED_SECRET:
                    result.sharedSecret=json.getString(key);
                    break;
                case PASSWORD:
                    result.password=json.getString(key);
                    break;
            }
        });
        return result;
    }
    
    public JSONObject toJSON(){
        JSONObject result = new JSONObject();
        // toJSON needs a non-null endpointID, because it calls toString on it.
        result.put(ENDPOINT_ID, endpointID.toString());
        result.put(SHARED_SECRET, sharedSecret);
        result.put(PASSWORD, password);
        return result;
    }
    
    public byte[] toByteArray(){
        return this.toJSON().toString(0).getBytes();
    }
    
    public static JumpgateContainer fromByteArray(byte[] bytes){
        JSONObject json=new JSONObject(new String(bytes));
        return fromJSON(json);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // The hash uses only endpointID, which stays consistent with equals because equal
        // containers always share an endpointID.
        hash = 79 * hash + Objects.hashCode(this.endpointID);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final JumpgateContainer other = (JumpgateContainer) obj;
        // Equality requires all three fields to match, and each is compared null-safely.
        if (!Objects.equals(this.sharedSecret, other.sharedSecret)) {
            return false;
        }
        if (!Objects.equals(this.endpointID, other.endpointID)) {
            return false;
        }
        return Objects.equals(this.password, other.password);
    }
    
    
}
