package io.miviVia.content;

import io.miviVia.json.JSONObject;

/**
 * Metadata about a GIF retrieved from the internet.
 * Each object of this type gives metadata about a
 * GIF which can be retrieved from a GifServer
 */
public final class GifMetaData {
    /**
     * These keys must match between toJSON and fromJSON. Renaming one makes that field read back
     * as null or 0.
     */
    private static final String URL = "a";
    private static final String TITLE = "b";
    private static final String CONTENT_DESCRIPTION = "c";
    private static final String SIZE = "d";
    private static final String WIDTH = "e";
    private static final String HEIGHT = "f";
    private String url;
    private String title;
    private String contentDescription;
    private long size;
    private long width;
    private long height;

    /**
     * Used only by fromJSON, which fills the fields one key at a time.
     */
    private GifMetaData() {
    }

    public GifMetaData(String url,
                       String title,
                       String contentDescription,
                       long size,
                       long width,
                       long height) {
        this.url = url;
        this.title = title;
        this.contentDescription = contentDescription;
        this.size = size;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public long getSize() {
        return size;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    /**
     * Converts the GifMetaData object to a JSONObject
     *
     * @return A JSONObject with all the properties of the GifMetaData object
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // Null strings and zero numbers are omitted. fromJSON leaves absent fields null or 0, so a
        // round trip preserves them, but a real 0 cannot be told apart from an absent value.
        if (url != null) result.put(URL, url);
        if (title != null) result.put(TITLE, title);
        if (contentDescription != null) result.put(CONTENT_DESCRIPTION, contentDescription);
        if (size != 0) result.put(SIZE, size);
        if (width != 0) result.put(WIDTH, width);
        if (height != 0) result.put(HEIGHT, height);
        return result;
    }

    /**
     * Converts a Gif Meta data object into a byte array for transmission or storage
     * @return The GifMetaData as a byte array
     */
    public byte[] toByteArray(){
        // The compact JSON is encoded with the platform default charset, so the reader must decode
        // it with the same charset for non-ASCII titles or descriptions to survive.
        return toJSON().toString(0).getBytes();
    }


    /**
     * Reconstructs a GifMetaData object from a JSONObject.
     * The JSONObject must be created using the toJSON method
     *
     * @param json The JSONObject the will be used to construct a GifMetaData
     * @return The newly constructed GifMetaData object
     */
    public static GifMetaData fromJSON(JSONObject json) {
        GifMetaData result = new GifMetaData();
        // Unknown keys are skipped, and the last value wins if a key is read more than once.
        for (String key : json.keySet()) {
            switch(key) {
                case URL:
                    result.url = json.getString(key);
                    break;
                case TITLE:
                    result.title = json.getString(key);
                    break;
                case CONTENT_DESCRIPTION:
                    result.contentDescription = json.getString(key);
                    break;
                case SIZE:
                    result.size = json.getLong(key);
                    break;
                case WIDTH:
                    result.width = json.getLong(key);
                    break;
                case HEIGHT:
                    result.height = json.getLong(key);
                    break;
            }
        }
        return result;
    }
}
