/*
 * Holds the outcome of a lookup and converts typed values to and from the raw byte arrays it
 * stores. Results come in two shapes. returnValues groups every value of a field type in one list,
 * while associatedReturnValues keeps one map per result row so that related fields stay together.
 * The static toFieldValue and to...Value methods are encode/decode pairs, and the get... helpers
 * read one field from a row map, returning null, false or 0 when it is absent. toJSON and fromJSON
 * carry the whole result through JSON under single-letter keys, and equality looks only at the
 * application-defined tag.
 */
package io.miviVia.vortex.lookupService;

import io.miviVia.common.GeoLocation;
import io.miviVia.content.GifMetaData;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.PostSummary;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;
import io.miviVia.subscription.TrustedTagMember;
import io.miviVia.tag.TagID;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class LookupResult
{
    /**
     * Caller-chosen label carried under key "a". equals and hashCode look at nothing else, so two
     * results with the same tag compare equal whatever values they hold.
     */
    public String applicationDefinedTag;
    /**
     * Each field type maps to the list of all its values. It is serialized under key "b" as a JSON
     * object keyed by the enum name.
     */
    public final Map<FieldType, List<byte[]>> returnValues
        = new HashMap<>();
    /**
     * One map per result row, holding at most one value per field type. It is serialized under key
     * "d" as an array of objects.
     */
    public final ArrayList<Map<FieldType, byte[]>> associatedReturnValues
        = new ArrayList<>();
    /**
     * Stays null unless set. fromJSON fills it only when key "c" is present.
     */
    public Long next;

    
    /**
     * Short wire keys shared by toJSON and fromJSON. Renaming one makes previously written JSON
     * lose that part when read back, because fromJSON ignores keys it does not recognize.
     */
    private static final String APPLICATION_DEFINED_TAG
        = "a";
    private static final String RETURN_VALUES
        = "b";
    private static final String NEXT
        = "c";
    private static final String ASSOCIATED_RETURN_VALUES
        = "d";
    
    /**
     * Booleans are stored as the bytes of the text "true" or "false". toFieldValue(boolean) hands
     * out these same array instances.
     */
    private static final byte[] TRUE_BYTE_ARRAY = "true".getBytes();
    private static final byte[] FALSE_BYTE_ARRAY = "false".getBytes();
    
    /**
     * True when either collection has an entry, even if that entry is an empty list or map.
     */
    public boolean hasResults()
    {
        return !(returnValues.isEmpty() && associatedReturnValues.isEmpty());
    }

    /**
     * Stores the location as the bytes of its JSON text, which toGeoLocationValue parses back.
     */
    public static byte[] toFieldValue(GeoLocation geoLocation)
    {
        return geoLocation.toJSON().toString(0).getBytes();
    }

    public static GeoLocation toGeoLocationValue(byte[] fieldValue)
    {
        return GeoLocation.fromJSON(new JSONObject(toStringValue(fieldValue)));
    }
    
    /**
     * Returns the summary's own fieldValue array rather than a new one, so a change made through
     * either reference shows through the other.
     */
    public static byte[] toFieldValue(PostSummary postSummary)
    {
        return postSummary.fieldValue;
    }
    
    public static PostSummary toPostSummaryValue(byte[] fieldValue)
    {
        return PostSummary.fromByteArray(fieldValue);
    }
    
    /**
     * Null when the map has no postSummary entry; otherwise the bytes are decoded by
     * PostSummary.fromByteArray.
     */
    public static PostSummary getPostSummary(final Map
        <FieldType, byte[]> lookupResult)
    {
        byte[] fieldValue = lookupResult.get(FieldType.postSummary);
        if (fieldValue != null)
        {
            return toPostSummaryValue(fieldValue);
        }
        return null;
    }

    /**
     * ConversationID and MessageID travel as the bytes of their string form. Decoding uses the
     * platform default charset, the same one getBytes uses on the encoding side.
     */
    public static ConversationID toConversationIDValue(byte[] fieldValue)
    {
        return ConversationID.fromString(new String(fieldValue));
    }
    
    public static byte[] toFieldValue(ConversationID conversationID)
    {
        return conversationID.toString().getBytes();
    }

    public static MessageID toMessageIDValue(byte[] fieldValue)
    {
        return MessageID.fromString(new String(fieldValue));
    }
    
    public static byte[] toFieldValue(MessageID messageID)
    {
        return messageID.toString().getBytes();
    }

    /**
     * Written as the bytes of the reference's JSON text.
     */
    public static byte[] toFieldValue(PostReplyReference postReplyReference)
    {
        return postReplyReference.toJSON().toString(0).getBytes();
    }

    /**
     * Expects the bytes to be JSON text, which it parses into GifMetaData.
     */
    public static GifMetaData toGifMetaDataValue(byte[] fieldValue)
    {
        return GifMetaData.fromJSON(new JSONObject(new String(fieldValue)));
    }
    
    
     public static byte[] toFieldValue(GifMetaData gifMetaData)
    {
        return gifMetaData.toByteArray();
    }
     
    public static byte[] toFieldValue(Signet signet)
    {
        return signet.toByteArray();
    }

    /**
     * Null when there is no signet entry; otherwise the bytes are decoded by Signet.fromByteArray.
     */
    public static Signet getSignet(Map<FieldType, byte[]> lookupResult){
        
        byte[] fieldValue = lookupResult.get(FieldType.signet);
        if(fieldValue!=null){
            return toSignetValue(fieldValue);
        }
        return null;
    }
    
    
     public static Signet toSignetValue(byte[] fieldValue)
    {
         
        return Signet.fromByteArray(fieldValue);
    }
     
    public static FederationID toFederationID(byte[] fieldValue)
    {
        return FederationID.fromByteArray(fieldValue);
    }
    
    /**
     * Follows the same rule as the other getters: an absent key gives null instead of a decode.
     */
    public static FederationID getFederationID
        (Map<FieldType, byte[]> lookupResult)
    {
        byte[] fieldValue = lookupResult.get(FieldType.federationID);
        if (fieldValue != null)
        {
            return toFederationID(fieldValue);
        }
        return null;
    }
    
     public static byte[] toFieldValue(TrustedTagMember trustedTagMember)
     {
         return trustedTagMember.toByteArray();
     }
     
     
      public static TrustedTagMember toTrustedTagMemberValue(byte[] fieldValue)
    {
        return TrustedTagMember.fromByteArray(fieldValue);
    }
    
     public static byte[] toFieldValue(TagID tagID)
     {
         return tagID.toByteArray();
     }
     
     
      public static TagID toTagID(byte[] fieldValue)
    {
        return TagID.fromByteArray(fieldValue);
    }
      
    public static byte[] toFieldValue(FederationID federationID)
    {
        return federationID.toByteArray();
    }
    
    /**
     * The nextHopID field holds an encoded EndpointID, so it reuses the endpoint decoder under a
     * different key.
     */
    public static EndpointID getNextHopID(Map<FieldType, byte[]> lookupResult)
    {
        return getEndpointID(lookupResult, FieldType.nextHopID);
    }

    public static EndpointID getEndpointID(Map<FieldType, byte[]> lookupResult)
    {
        return getEndpointID(lookupResult, FieldType.endpointID);
    }
    
    /**
     * Shared by both endpoint getters. It returns null rather than decoding when the key is
     * missing.
     */
    public static EndpointID getEndpointID
        (Map<FieldType, byte[]> lookupResult, FieldType fieldType)
    {
        byte[] fieldValue = lookupResult.get(fieldType);
        if (fieldValue != null)
        {
            return toEndpointID(fieldValue);
        }
        return null;
    }
    
    public static EndpointID toEndpointID(byte[] fieldValue)
    {
        return EndpointID.fromByteArray(fieldValue);
    }

    /**
     * Encodes with the platform default charset, and toStringValue decodes the same way.
     */
    public static byte[] toFieldValue(String string)
    {
        return string.getBytes();
    }

    /**
     * The conversation is stored as JSON text. It returns null when absent; otherwise the text is
     * parsed into a Conversation.
     */
    public static Conversation getConversation
        (Map<FieldType, byte[]> lookupResult)
    {
        final String s = getStringValue(lookupResult, FieldType.conversation);
        if (s == null)
        {
            return null;
        }
        return Conversation.fromJSON(new JSONObject(s));
    }

    public static String getEmailAddress
        (Map<FieldType, byte[]> lookupResult)
    {
        return getStringValue(lookupResult, FieldType.email);
    }

    public static String getStringValue
        (Map<FieldType, byte[]> lookupResult, FieldType fieldType)
    {
        byte[] fieldValue = lookupResult.get(fieldType);
        if (fieldValue != null)
        {
            return toStringValue(fieldValue);
        }
        return null;
    }
    
    public static String toStringValue(byte[] fieldValue)
    {
        return new String(fieldValue);
    }
    
    public static byte[] toFieldValue(EndpointID endpointID)
    {
        return endpointID.toByteArray();
    }

    /**
     * False both when the field is absent and when it holds anything other than "true".
     */
    public static boolean getOnline(Map<FieldType, byte[]> lookupResult)
    {
        return getBooleanValue(lookupResult, FieldType.online);
    }

    public static boolean getBooleanValue
        (Map<FieldType, byte[]> lookupResult, FieldType fieldType)
    {
        byte[] fieldValue = lookupResult.get(fieldType);
        if (fieldValue != null)
        {
            return toBooleanValue(fieldValue);
        }
        return false;
    }

    /**
     * Exact byte comparison: "true" gives true, while "TRUE", " true" or "false" give false.
     */
    public static boolean toBooleanValue(byte[] fieldValue)
    {
        return Arrays.equals(TRUE_BYTE_ARRAY, fieldValue);
    }
    
    /**
     * Returns the shared constant arrays, so callers must not write into the result.
     */
    public static byte[] toFieldValue(boolean booleanValue)
    {
        return booleanValue ? TRUE_BYTE_ARRAY : FALSE_BYTE_ARRAY;
    }

    /**
     * Eight bytes, big-endian by ByteBuffer's default order. For example, 1 becomes seven zero
     * bytes followed by 0x01.
     */
    public static byte[] toFieldValue(long longValue)
    {
        return ByteBuffer.allocate(8).putLong(longValue).array();
    }
    
    /**
     * Returns 0 when the field is absent, so an absent value and a stored zero look the same.
     */
    public static long getLastConnected(Map<FieldType, byte[]> lookupResult)
    {
        byte[] fieldValue = lookupResult.get(FieldType.lastConnected);
        if (fieldValue != null)
        {
            return toLongValue(fieldValue);
        }
        return 0;
    }

    /**
     * Reads the first eight bytes as big-endian. Extra bytes are ignored, and fewer than eight
     * throw BufferUnderflowException.
     */
    public static long toLongValue(byte[] fieldValue)
    {
        return ByteBuffer.wrap(fieldValue).getLong();
    }

    /**
     * Returns the live map held in the field, so a caller's changes alter this result.
     */
    public Map<FieldType, List<byte[]>> getReturnValues()
    {
        return returnValues;
    }

    /**
     * Null when the field type has no entry.
     */
    public List<byte[]> getFieldValue(FieldType fieldType)
    {
        return returnValues.get(fieldType);
    }

    public boolean isFieldValue(FieldType fieldType)
    {
        return returnValues.containsKey(fieldType);
    }

    public String getApplicationDefinedTag()
    {
        return applicationDefinedTag;
    }
    
    /**
     * Builds the wire form. The tag goes under "a" and next under "c". Return values go under "b"
     * and associated rows under "d", but only when they are non-empty. fromJSON reads the same
     * keys back.
     */
    public JSONObject toJSON()
    {
        JSONObject jsonObject   // top-level
            = new JSONObject();
        jsonObject.put(APPLICATION_DEFINED_TAG, applicationDefinedTag);
        if (!returnValues.isEmpty())
        {
            // add the return values
            JSONObject rvJSONObject
                = new JSONObject();
            returnValues.forEach((FieldType fieldType, List<byte[]> fieldValues) ->
            {
                JSONArray jsonArray = new JSONArray();
                fieldValues.forEach((fieldValue) ->
                {
                    // Each value goes in as a raw byte array, and fromJSON reads it back with
                    // getByteArray.
                    jsonArray.put(fieldValue);
                });

                rvJSONObject.put(fieldType.name(), jsonArray);
            });
            jsonObject.put(RETURN_VALUES, rvJSONObject);
        }
        if (!associatedReturnValues.isEmpty())
        {
            // add the associated return values
            JSONArray avJSONArray = new JSONArray();
            associatedReturnValues.forEach((associatedReturnValue) ->
            {
                JSONObject avJSONObject
                    = new JSONObject();
                associatedReturnValue.forEach((fieldType, fieldValue) ->
                {
                    avJSONObject.put(fieldType.name(), fieldValue);
                });
                avJSONArray.put(avJSONObject);
            });
            jsonObject.put(ASSOCIATED_RETURN_VALUES, avJSONArray);
        }
        // Put unconditionally, unlike "b" and "d", even when next is null.
        jsonObject.put(NEXT, next);
        return jsonObject;
    }
    
    /**
     * Rebuilds a result from toJSON's output, one top-level key at a time. Keys other than "a",
     * "b", "c" and "d" fall through the switch and are ignored.
     */
    public static LookupResult fromJSON(JSONObject jsonObject)
    {
        LookupResult lookupResult
            = new LookupResult();

        jsonObject.keySet().forEach(key ->
        {
            switch(key)
            {
                case NEXT:
                    lookupResult.next = jsonObject.getLong(key);
                    break;

                case APPLICATION_DEFINED_TAG:
                    lookupResult.applicationDefinedTag = jsonObject.getString(key);
                    break;

                case ASSOCIATED_RETURN_VALUES:
                    JSONArray avJSONArray = jsonObject.getJSONArray(key);
                    for (int i = 0; i < avJSONArray.length(); i++)
                    {
                        JSONObject avJSONObject = avJSONArray.getJSONObject(i);
                        Map<FieldType, byte[]> associatedReturnValue = new HashMap<>();
                        // An entry is skipped silently if its name is not a FieldType constant or
                        // its value cannot be read as bytes. The row map is still appended, even
                        // if every entry was skipped and it is empty.
                        avJSONObject.keySet().forEach((fieldTypeName) ->
                        {
                            try
                            {
                                FieldType fieldType = FieldType.valueOf(fieldTypeName);
                                byte[] fieldValue = avJSONObject.getByteArray(fieldTypeName);

                                associatedReturnValue.put(fieldType, fieldValue);
                            }
                            catch (Exception exception)
                            {

                            }
                        });
                        lookupResult.associatedReturnValues.add(associatedReturnValue);
                    }
                    break;

                case RETURN_VALUES:
                    JSONObject jsonObject1 = jsonObject.getJSONObject(key);
                    // A failure anywhere in one field type drops that whole field type, because
                    // its list is stored only after all its values were read. Other field types
                    // are unaffected.
                    jsonObject1.keySet().forEach((fieldTypeName) ->
                    {
                        try
                        {
                            FieldType fieldType = FieldType.valueOf(fieldTypeName);

                            JSONArray jsonArray = jsonObject1.getJSONArray(fieldTypeName);
                            List<byte[]> fieldValues = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                fieldValues.add(jsonArray.getByteArray(i));
                            }
                            lookupResult.returnValues.put(fieldType, fieldValues);
                        }
                        catch (Exception exception)
                        {

                        }
                    });
                    break;
            }
        });
        return lookupResult;
    }
    
    @Override
    public String toString()
    {
        return this.toJSON().toString(0);
    }

    /**
     * Hashes only the tag, matching equals, so equal results share a hash.
     */
    @Override
    public int hashCode()
    {
        int hash = 3;
        hash = 97 * hash + Objects.hashCode(this.applicationDefinedTag);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final LookupResult other = (LookupResult) obj;
        return Objects.equals(this.applicationDefinedTag, other.applicationDefinedTag);
    }

}
