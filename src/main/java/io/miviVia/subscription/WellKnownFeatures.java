package io.miviVia.subscription;

import io.miviVia.json.JSONObject;
import io.miviVia.tag.TagID;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixed two-way lookup between subscription features and their tag IDs, filled once in a static
 * block when the class loads. Every SubscriptionFeature constant is registered, and each ID is
 * entered in both maps, so either direction resolves back to the same pair. toJSON publishes the
 * feature-to-tag direction by feature name.
 */
public final class WellKnownFeatures {
    public final static Map<SubscriptionFeature, TagID> featureToTagID = new HashMap<>();
    public final static Map<TagID, SubscriptionFeature> tagIDToFeature = new HashMap<>();

    static {
        // Each block parses one literal ID and registers it in both directions; a new feature
        // needs a block like this to be found by either lookup.
        TagID twoFactorAuthenticationTagID = TagID.fromString("fddfcfd2-01df-4345-abb5-4dbc423bc22f");
        featureToTagID.put(SubscriptionFeature.twoFactorAuthentication, twoFactorAuthenticationTagID);
        tagIDToFeature.put(twoFactorAuthenticationTagID, SubscriptionFeature.twoFactorAuthentication);

        TagID prohibitCopyToLocalTagID = TagID.fromString("c200d229-0a9e-47b4-b38a-b9ff7976420d");
        featureToTagID.put(SubscriptionFeature.prohibitCopyToLocal, prohibitCopyToLocalTagID);
        tagIDToFeature.put(prohibitCopyToLocalTagID, SubscriptionFeature.prohibitCopyToLocal);

        TagID generateSensorReportsTagID = TagID.fromString("97468f6d-900f-48b4-99bb-9ea1322539f2");
        featureToTagID.put(SubscriptionFeature.generateSensorReports, generateSensorReportsTagID);
        tagIDToFeature.put(generateSensorReportsTagID, SubscriptionFeature.generateSensorReports);

        TagID administratorTagID = TagID.fromString("fdb7f49b-c7a3-432c-87ee-d3630407a552");
        featureToTagID.put(SubscriptionFeature.administrator, administratorTagID);
        tagIDToFeature.put(administratorTagID, SubscriptionFeature.administrator);
    }

    /**
     * Keys are SubscriptionFeature names and values are tag ID strings, in unspecified HashMap
     * order.
     */
    public static JSONObject toJSON() {
        JSONObject result = new JSONObject();
        featureToTagID.forEach((feature, tagID) -> result.put(feature.name(), tagID.toString()));
        return result;
    }
}
