/*
 * Holds an email's subject, recipient lists, HTML body and one optional inline image, and converts
 * it to and from a JSONObject keyed by single letters. toJSON writes only non-null fields and
 * non-empty recipient lists. fromJSON reads back whichever keys are present and skips unknown
 * ones, so absent fields stay null or empty. The recipient setters append to the existing lists
 * rather than replace them, and toString prints the same JSON that toJSON builds.
 */
package io.miviVia.content;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;

public class EmailDescriptor {
    /**
     * toJSON and fromJSON share these keys, so changing one makes earlier JSON output unreadable
     * for that field.
     */
    private static final String SUBJECT_LINE = "a";
    private static final String TO_FIELD = "b";
    private static final String CC_FIELD = "c";
    private static final String BCC_FIELD = "d";
    private static final String HTML_BODY = "e";
    private static final String INLINE_IMAGE_CONTENT_ID = "f";
    private static final String INLINE_IMAGE_MIME_TYPE = "g";
    private static final String INLINE_IMAGE = "h";

    public String subjectLine;
    /**
     * The lists are created up front and never reassigned, so they are never null, and fromJSON
     * fills them with add.
     */
    public ArrayList<String> toField = new ArrayList<>();
    public ArrayList<String> ccField = new ArrayList<>();
    public ArrayList<String> bccField = new ArrayList<>();
    public String htmlBody;
    public String inlineImageContentID;
    public String inlineImageMIMEType;
    public byte[] inlineImage;

    /**
     * Entries are counted per list with no deduplication; for example, 2 to, 1 cc and 0 bcc
     * addresses give 3, even if an address appears in two lists.
     */
    public long getTotalDestinations() {
        return toField.size() + ccField.size() + bccField.size();
    }

    public EmailDescriptor setSubjectLine(String subjectLine) {
        this.subjectLine = subjectLine;
        return this;
    }

    /**
     * The elements are copied into this object's own list, so later changes to the argument do not
     * show here, and calling it twice with [a] then [b] yields [a, b]. A null argument is ignored.
     */
    public EmailDescriptor setToField(ArrayList<String> toField) {
        if (toField != null) {
            this.toField.addAll(toField);
        }
        return this;
    }

    public EmailDescriptor setCCField(ArrayList<String> ccField) {
        if (ccField != null) {
            this.ccField.addAll(ccField);
        }
        return this;
    }

    public EmailDescriptor setBCCField(ArrayList<String> bccField) {
        if (bccField != null) {
            this.bccField.addAll(bccField);
        }
        return this;
    }

    public EmailDescriptor setBodyText(String htmlBody) {
        this.htmlBody = htmlBody;
        return this;
    }

    /**
     * No argument is checked, and any part left null is simply omitted by toJSON.
     */
    public EmailDescriptor setImage(String contentID, String mimeType, byte[] inlineImage) {
        this.inlineImageContentID = contentID;
        this.inlineImageMIMEType = mimeType;
        this.inlineImage = inlineImage;
        return this;
    }

    /**
     * Converts the EmailDescriptor object to a JSONObject
     *
     * @return A JSONObject with all the properties of the EmailDescriptor object
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        if (subjectLine != null) result.put(SUBJECT_LINE, subjectLine);
        // Empty lists are skipped rather than written as empty arrays, and fromJSON then leaves
        // them empty, so a round trip gives the same lists.
        if (!toField.isEmpty()) {
            JSONArray array = new JSONArray();
            toField.forEach(array::put);
            result.put(TO_FIELD, array);
        }
        if (!ccField.isEmpty()) {
            JSONArray array = new JSONArray();
            ccField.forEach(array::put);
            result.put(CC_FIELD, array);
        }
        if (!bccField.isEmpty()) {
            JSONArray array = new JSONArray();
            bccField.forEach(array::put);
            result.put(BCC_FIELD, array);
        }
        if (htmlBody != null) result.put(HTML_BODY, htmlBody);
        if (inlineImageContentID != null) result.put(INLINE_IMAGE_CONTENT_ID, inlineImageContentID);
        if (inlineImageMIMEType != null) result.put(INLINE_IMAGE_MIME_TYPE, inlineImageMIMEType);
        if (inlineImage != null) result.put(INLINE_IMAGE, inlineImage);
        return result;
    }

    /**
     * Reconstructs a EmailDescriptor object from a JSONObject.
     * The JSONObject must be created using the toJSON method
     *
     * @param json The JSONObject the will be used to construct a EmailDescriptor
     * @return The newly constructed EmailDescriptor object
     */
    public static EmailDescriptor fromJSON(JSONObject json) {
        EmailDescriptor result = new EmailDescriptor();
        // Keys outside the switch fall through and are ignored. The array variable declared in the
        // TO_FIELD case is shared by the later cases, because a switch has one scope, and each
        // case assigns it before use.
        json.keySet().forEach(key -> {
            switch (key) {
                case SUBJECT_LINE:
                    result.subjectLine = json.getString(key);
                    break;
                case TO_FIELD:
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.toField.add(array.getString(i));
                    }
                    break;
                case CC_FIELD:
                    array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.ccField.add(array.getString(i));
                    }
                    break;
                case BCC_FIELD:
                    array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.bccField.add(array.getString(i));
                    }
                    break;
                case HTML_BODY:
                    result.htmlBody = json.getString(key);
                    break;
                case INLINE_IMAGE_CONTENT_ID:
                    result.inlineImageContentID = json.getString(key);
                    break;
                case INLINE_IMAGE_MIME_TYPE:
                    result.inlineImageMIMEType = json.getString(key);
                    break;
                case INLINE_IMAGE:
                    result.inlineImage = json.getByteArray(key);
                    break;
            }
        });
        return result;
    }

    @Override
    public String
    toString() {
        // The JSON string is built through toJSON, so it holds only the fields toJSON writes.
        return toJSON().toString(0);
    }
}
