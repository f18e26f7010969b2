/*
 * Holds one tag's identifier, name, attribute map and timestamp, and converts it to and from a
 * JSONObject with single-letter keys. toJSON writes the attributes object only when the map is
 * non-null. fromJSON fills only the fields whose keys are present, so ownerID is always null after
 * a round trip because it is never written. Equality and hashing use tagID alone.
 */
package io.miviVia.subscription;

import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.tag.TagID;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CoreTagContainer {

  /**
   * toJSON and fromJSON share these keys, so changing one makes JSON written earlier unreadable
   * for that field.
   */
  private static final String TAG_NAME = "a";
  private static final String WHEN = "c";
  private static final String TAG_ID = "d";
  private static final String ATTRIBUTES = "e";

  public String tagName;
  public FederationID ownerID;
  public TagID tagID;
  public Map<String, String> attributes;
  public long when;

  /**
   * Only fromJSON uses this, filling the fields key by key.
   */
  private CoreTagContainer() {
  }

  public CoreTagContainer(TagID tagID) {
    this.tagID = tagID;
  }

  public CoreTagContainer(TagID tagID, String tagName, Map<String, String> attributes, long when) {
    this.tagID = tagID;
    this.tagName = tagName;
    this.attributes = attributes;
    this.when = when;
  }

  public JSONObject toJSON() {
    JSONObject result = new JSONObject();
    result.put(TAG_ID, tagID.toString());
    result.put(TAG_NAME, tagName);
    result.put(WHEN, when);
    if (attributes!=null) {
      JSONObject map = new JSONObject();
      attributes.forEach(map::put);
      result.put(ATTRIBUTES, map);
    }
    return result;
  }

  public static CoreTagContainer fromJSON(JSONObject json) {
    CoreTagContainer result = new CoreTagContainer();
    // Unknown keys are ignored, and absent keys leave their field at its default: null, or 0 for
    // when. Attributes go into a LinkedHashMap that keeps the JSON object's key order.
    json.keySet().forEach(key -> {
      switch (key) {
        case TAG_ID:
          result.tagID=TagID.fromString(json.getString(key));
          break;
        case TAG_NAME:
          result.tagName=json.getString(key);
          break;
        case WHEN:
          result.when=json.getLong(key);
          break;
        case ATTRIBUTES:
          JSONObject map = json.getJSONObject(key);
          result.attributes = new LinkedHashMap<>();
          map.keySet().forEach(k -> {
            result.attributes.put(k, map.getString(k));
          });
          break;
      }
    });
    return result;
  }

  @Override
  public String toString() {
    return toJSON().toString(0);
  }

  @Override
  public boolean equals(Object o) {
    if (this==o) {
      return true;
    }
    if (o==null||getClass()!=o.getClass()) {
      return false;
    }
    CoreTagContainer that = (CoreTagContainer) o;
    // Two containers with the same tagID are equal even when name, attributes or time differ.
    // tagID must be non-null here.
    return tagID.equals(that.tagID);
  }

  @Override
  public int hashCode() {
    return tagID.hashCode();
  }
}
