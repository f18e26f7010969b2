/*
 * Holds five maps of tag journals, keyed by federation, conversation (three separate maps) and
 * message IDs, and converts them to and from one JSON object. DotTagFactory.getDotTagJournals
 * fills a new instance by copying its own maps with putAll. toJSON nests each non-empty map under
 * a one-letter key, with entries keyed by the ID's toString. fromJSON reverses this, parsing each
 * key back with the matching fromString.
 */
package io.miviVia.tag;

import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DotTagJournals {
    /**
     * These letters are the stored key format. fromJSON matches only these constants, so JSON
     * written under any other key is skipped without error.
     */
    private static final String FEDERATION_DOT_TAGS = "a";
    private static final String CONVERSATION_DOT_TAGS = "b";
    private static final String CONVERSATION_SUBSCRIBERS_DOT_TAGS = "c";
    private static final String CONVERSATION_MESSAGES_DOT_TAGS = "d";
    private static final String MESSAGE_DOT_TAGS = "e";

    /**
     * The maps are public and mutable. When filled by DotTagFactory.getDotTagJournals, they hold
     * references to the factory's own TagJournal objects rather than copies, so changing a journal
     * here changes it there too.
     */
    public final ConcurrentMap<FederationID, TagJournal> federationDotTags = new ConcurrentHashMap<>();
    public final ConcurrentMap<ConversationID, TagJournal> conversationDotTags = new ConcurrentHashMap<>();
    public final ConcurrentMap<ConversationID, TagJournal> conversationSubscribersDotTags = new ConcurrentHashMap<>();
    public final ConcurrentMap<ConversationID, TagJournal> conversationMessagesDotTags = new ConcurrentHashMap<>();
    public final ConcurrentMap<MessageID, TagJournal> messageDotTags = new ConcurrentHashMap<>();

    public JSONObject toJSON(){
        JSONObject result = new JSONObject();

        // Empty maps are left out, so an empty instance serialises to an empty object. Reading
        // that back with fromJSON gives five empty maps again, so the round trip keeps the same
        // state.
        if (!federationDotTags.isEmpty()) {
            JSONObject map = new JSONObject();
            // Each entry key is the ID's toString. fromJSON rebuilds the ID with
            // FederationID.fromString, so the two methods must undo each other or entries will not
            // map back to the same ID.
            federationDotTags.forEach((federationID, tagJournal) -> map.put(federationID.toString(), tagJournal.toJSON()));
            result.put(FEDERATION_DOT_TAGS, map);
        }

        if (!conversationDotTags.isEmpty()) {
            JSONObject map = new JSONObject();
            conversationDotTags.forEach((conversationID, tagJournal) -> map.put(conversationID.toString(), tagJournal.toJSON()));
            result.put(CONVERSATION_DOT_TAGS, map);
        }

        if (!conversationSubscribersDotTags.isEmpty()) {
            JSONObject map = new JSONObject();
            conversationSubscribersDotTags.forEach((conversationID, tagJournal) -> map.put(conversationID.toString(), tagJournal.toJSON()));
            result.put(CONVERSATION_SUBSCRIBERS_DOT_TAGS, map);
        }

        if (!conversationMessagesDotTags.isEmpty()) {
            JSONObject map = new JSONObject();
            conversationMessagesDotTags.forEach((conversationID, tagJournal) -> map.put(conversationID.toString(), tagJournal.toJSON()));
            result.put(CONVERSATION_MESSAGES_DOT_TAGS, map);
        }

        if (!messageDotTags.isEmpty()){
            JSONObject map = new JSONObject();
            messageDotTags.forEach((messageID, tagJournal) -> map.put(messageID.toString(), tagJournal.toJSON()));
            result.put(MESSAGE_DOT_TAGS, map);
        }

        return result;
    }

    public static DotTagJournals fromJSON(JSONObject json){
        DotTagJournals result = new DotTagJournals();

        // There is no default branch, so unrecognised keys are ignored. There is also no try, so
        // an exception from fromString or TagJournal.fromJSON reaches the caller and no partial
        // result is returned.
        json.keySet().forEach(key -> {
            switch (key){
                case FEDERATION_DOT_TAGS: {
                    JSONObject map = json.getJSONObject(key);

                    map.keySet().forEach(k2 -> result.federationDotTags.put(FederationID.fromString(k2), TagJournal.fromJSON(map.getJSONObject(k2))));
                    break;
                }
                case CONVERSATION_DOT_TAGS: {
                    JSONObject map = json.getJSONObject(key);

                    map.keySet().forEach(k2 -> result.conversationDotTags.put(ConversationID.fromString(k2), TagJournal.fromJSON(map.getJSONObject(k2))));
                    break;
                }
                case CONVERSATION_SUBSCRIBERS_DOT_TAGS: {
                    JSONObject map = json.getJSONObject(key);

                    map.keySet().forEach(k2 -> result.conversationSubscribersDotTags.put(ConversationID.fromString(k2), TagJournal.fromJSON(map.getJSONObject(k2))));
                    break;
                }
                case CONVERSATION_MESSAGES_DOT_TAGS: {
                    JSONObject map = json.getJSONObject(key);

                    map.keySet().forEach(k2 -> result.conversationMessagesDotTags.put(ConversationID.fromString(k2), TagJournal.fromJSON(map.getJSONObject(k2))));
                    break;
                }
                case MESSAGE_DOT_TAGS: {
                    JSONObject map = json.getJSONObject(key);

                    map.keySet().forEach(k2 -> result.messageDotTags.put(MessageID.fromString(k2), TagJournal.fromJSON(map.getJSONObject(k2))));
                    break;
                }
            }
        });

        return result;
    }

    @Override
    public String toString() {
        // Renders the same structure that toJSON builds, passing 0 to the library's toString.
        return toJSON().toString(0);
    }
}
