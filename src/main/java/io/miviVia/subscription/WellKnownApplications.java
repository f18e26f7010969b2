/*
 * Fixed two-way lookup between application types and their tag IDs, filled once in a static block
 * when the class is first loaded. Both maps are kept as exact inverses, so a tag ID found from a
 * type leads back to the same type. toJSON exposes the type-to-tag direction by enum name.
 */
package io.miviVia.subscription;

import io.miviVia.json.JSONObject;
import io.miviVia.tag.TagID;

import java.util.HashMap;
import java.util.Map;

public final class WellKnownApplications {
    /**
     * Types not registered in the static block have no entry, so lookups for them return null.
     */
    public final static Map<ApplicationType, TagID> applicationTypeToTagID = new HashMap<>();
    public final static Map<TagID, ApplicationType> tagIDToApplicationType = new HashMap<>();

    static {
        // Each block parses one literal ID and puts it into both maps so that the two directions
        // stay in step.
        TagID testClientTagID = TagID.fromString("ee3447df-6ebb-4f45-86a8-f5600b7a6c8e");
        applicationTypeToTagID.put(ApplicationType.TestClient, testClientTagID);
        tagIDToApplicationType.put(testClientTagID, ApplicationType.TestClient);

        TagID societyTagID = TagID.fromString("1623f477-95a1-4d15-9746-728690faa782");
        applicationTypeToTagID.put(ApplicationType.SOCIETY, societyTagID);
        tagIDToApplicationType.put(societyTagID, ApplicationType.SOCIETY);

        TagID miviViaChatTagID = TagID.fromString("4380141c-d93d-41fa-8f44-7aeb02933c84");
        applicationTypeToTagID.put(ApplicationType.MiviViaChat, miviViaChatTagID);
        tagIDToApplicationType.put(miviViaChatTagID, ApplicationType.MiviViaChat);

        TagID miviViaShellTagID = TagID.fromString("499430f6-3711-428a-9121-09f403d742a2");
        applicationTypeToTagID.put(ApplicationType.MiviViaShell, miviViaShellTagID);
        tagIDToApplicationType.put(miviViaShellTagID, ApplicationType.MiviViaShell);

        TagID miviViaFilesTagID = TagID.fromString("403c22a0-f509-4642-ac4d-a66fa3fa244e");
        applicationTypeToTagID.put(ApplicationType.MiviViaFiles, miviViaFilesTagID);
        tagIDToApplicationType.put(miviViaFilesTagID, ApplicationType.MiviViaFiles);
    }

    /**
     * Keys are ApplicationType constant names and values are tag ID strings; entry order follows
     * HashMap iteration and is unspecified.
     */
    public static JSONObject toJSON() {
        JSONObject result = new JSONObject();
        applicationTypeToTagID.forEach((applicationType, tagID) -> result.put(applicationType.name(), tagID.toString()));
        return result;
    }
}
