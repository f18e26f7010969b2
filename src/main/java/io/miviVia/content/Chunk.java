/*
 * Carries one slice of bytes tagged with a conversation id, an optional root message id and a root
 * chunk id. toByteArray writes the JSON form as bytes, fromByteArray parses it back, and BodyPart
 * stores these bytes under the chunk type.
 */
package io.miviVia.content;

import io.miviVia.conversation.ConversationID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;

public final class Chunk {
    
    private static final String CONVERSATION_ID = "a";
    private static final String MESSAGE_ID = "b";
    private static final String ROOT_CHUNK_ID = "c";
    private static final String BYTE_ARRAY = "d";

    public ConversationID conversationID;
    public MessageID rootMessageID;
    public RootChunkID rootChunkID;
    public byte[] byteArray;
    
    private Chunk() {}

    public Chunk(ConversationID conversationID, MessageID rootMessageID, RootChunkID rootChunkID, byte[] byteArray) {
        this.conversationID = conversationID;
        this.rootMessageID = rootMessageID;
        this.rootChunkID = rootChunkID;
        this.byteArray = byteArray;
    }
    
    /**
     * conversationID and rootChunkID must be non-null because they are dereferenced here;
     * rootMessageID is written only when it is set.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(CONVERSATION_ID, conversationID.toJSON());
        if(rootMessageID!=null) result.put(MESSAGE_ID, rootMessageID.toJSON());
        result.put(ROOT_CHUNK_ID, rootChunkID.toString());
        result.put(BYTE_ARRAY, byteArray);
        return result;
    }
    
    public byte[] toByteArray() {
        return toJSON().toString(0).getBytes();
    }
    
    /**
     * Unknown keys are ignored, and missing keys leave their fields null. Nothing is caught here,
     * so a malformed value throws out of the parse.
     */
    public static Chunk fromJSON(JSONObject json) {
        Chunk result = new Chunk();
        
        json.keySet().forEach(key-> {
            switch(key) {
                case CONVERSATION_ID: result.conversationID = ConversationID.fromJSON(json.getJSONObject(key)); break;
                case MESSAGE_ID: result.rootMessageID = MessageID.fromJSON(json.getJSONObject(key)); break;
                case ROOT_CHUNK_ID: result.rootChunkID = RootChunkID.fromString(json.getString(key)); break;
                case BYTE_ARRAY: result.byteArray = json.getByteArray(key); break;
            }
        });
        
        return result;
    }
    
    public static Chunk fromByteArray(byte[] byteArray) {
        String stringValue = new String(byteArray);
        return Chunk.fromJSON(new JSONObject(stringValue));
    }
}
