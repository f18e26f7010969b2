/*
 * Builds a webhook request description through chained setters and stores it as JSON with
 * single-letter keys; fromJSON reads it back into a new instance.
 */
package io.miviVia.content;

import io.miviVia.json.JSONObject;

import java.util.HashMap;

/**
 * Describes a webhook request: the HTTP method, the target URI, an optional JSON body and headers.
 */
public class WebHookDescriptor {
    private static final String METHOD = "a", URI = "b", JSON = "c", HEADER = "d";

    public enum Method {put, post, get, delete}

    /**
     * Defaults to post, so a stored descriptor without a method key reads back as post.
     */
    public Method method = Method.post;
    public String uri;
    public JSONObject json;
    public HashMap<String, String> header = new HashMap<>();

    public WebHookDescriptor() {

    }

    public WebHookDescriptor setMethod(Method method) {
        this.method = method;
        return this;
    }

    public WebHookDescriptor setURI(String uri) {
        this.uri = uri;
        return this;
    }

    public WebHookDescriptor setJSON(JSONObject json) {
        this.json = json;
        return this;
    }

    /**
     * A repeated key overwrites the earlier value, since headers are held in a HashMap.
     */
    public WebHookDescriptor addHeader(String key, String value) {
        this.header.put(key, value);
        return this;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(METHOD, method.name());
        result.put(URI, uri);
        // The body and header keys are left out when there is no body or no header, so fromJSON
        // keeps a null body and an empty map.
        if (json != null) result.put(JSON, json);
        if (!header.isEmpty()) {
            JSONObject map = new JSONObject();
            header.forEach(map::put);
            result.put(HEADER, map);
        }
        return result;
    }

    public static WebHookDescriptor fromJSON(JSONObject json) {
        WebHookDescriptor result = new WebHookDescriptor();
        json.keySet().forEach(key -> {
            switch (key) {
                case METHOD:
                    // Method.valueOf throws IllegalArgumentException for any name other than put,
                    // post, get or delete; it is not caught here, so the whole read fails.
                    result.method = Method.valueOf(json.getString(key));
                    break;
                case URI:
                    result.uri = json.getString(key);
                    break;
                case JSON:
                    result.json = json.getJSONObject(key);
                    break;
                case HEADER:
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(k -> {
                        result.header.put(k, map.getString(k));
                    });
            }
        });
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
