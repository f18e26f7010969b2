/*
 * Holds a snapshot of database state in maps and journals and converts it to and from one
 * JSONObject whose sections sit under one-letter keys. toJSON always writes the version and the
 * six map sections, even when they are empty. It writes each other section only when its field is
 * non-null, and the outcast ID list only when it is non-empty. fromJSON walks whatever keys are
 * present and fills a fresh instance, leaving missing sections empty or null. Ids used as map keys
 * become JSON object keys as text and are parsed back on load, and equals and hashCode cover every
 * field.
 */
package io.miviVia.vortex.agents;

import io.miviVia.common.VoteStateMachine;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.DeletedConversationsJournal;
import io.miviVia.conversation.MessageReferenceJournal;
import io.miviVia.conversation.OutcastConversationJournal;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.FederationJournal;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MediaMarkerJournal;
import io.miviVia.message.MessageID;
import io.miviVia.tag.DotTagJournals;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DatabaseState {

    /**
     * These letters are the stored format, since toJSON writes them and fromJSON matches these
     * exact strings; changing or reusing a letter makes JSON already written under it be skipped
     * or read into another field.
     */
    private static final String FEDERATION_STATE = "a";                 //a
    private static final String CONVERSATION_STATE = "b";               //b
    private static final String MESSAGE_STATE = "c";                    //c
    private static final String MESSAGE_REFERENCE_JOURNAL = "d";        //d
    private static final String SUBSCRIPTION_MAP = "e";                 //e
    private static final String DELETED_CONVERSATION_JOURNAL = "f";     //f
    private static final String DATABASE_VERSION = "g";                 //g
    //not used h
    private static final String OUTCAST_MESSAGE_IDS = "i";              //i
    private static final String INVITATION_MAP = "j";                   //j
    private static final String FEDERATION_JOURNAL = "k";               //k
    //not used l
    private static final String OUTCAST_FORUM_JOURNAL = "m";            //m
    private static final String MESSAGE_VOTE_JOURNAL = "n";             //n
    private static final String CONVERSATION_VOTE_JOURNAL = "o";        //o
    private static final String MARKER_STATES = "p";                    //p
    private static final String MEDIA_MARKER_JOURNAL = "q";             //q
    private static final String DOT_TAG_JOURNALS = "r";                 //r
    private static final String TRUSTED_TAGS_JOURNAL = "s";             //s

    /**
     * Written on every toJSON call; stays 0 when the key is absent on load.
     */
    long databaseVersion;

    /**
     * Each federation's list is written as a JSON array in list order and rebuilt in that same
     * order on load.
     */
    final ConcurrentMap<FederationID, CopyOnWriteArrayList<EndpointStateContainer>> federationStateMap =  new ConcurrentHashMap<>();
    final ConcurrentMap<ConversationID, Long> conversationStateMap =  new ConcurrentHashMap<>();
    final ConcurrentMap<MessageID, Long> messageStateMap =  new ConcurrentHashMap<>();
    final ConcurrentMap<ConversationID, MessageReferenceJournal> messageReferenceJournalMap =  new ConcurrentHashMap<>();

    final ConcurrentMap<ConversationID, Long> subscriptionMap =  new ConcurrentHashMap<>();
    /**
     * A null journal is not written at all, and an absent key leaves it null on load, so null
     * comes back as null after a round trip.
     */
    DeletedConversationsJournal deletedConversationsJournal;
    FederationJournal federationJournal;
    /**
     * Written as a JSON array only when non-empty, and an absent key loads as an empty list, so
     * empty and absent look alike; list order is kept and counts in equals.
     */
    final ArrayList<MessageID> outcastMessageIDs = new ArrayList<>();
    final ConcurrentMap<Conversation, Long> invitationMap =  new ConcurrentHashMap<>();

    OutcastConversationJournal outcastConversationJournal;
    /**
     * These three maps stay null until a load finds their key. A non-null but empty map is still
     * written as an empty object and reloads as an empty map, so equals can tell null from empty
     * after a round trip.
     */
    ConcurrentMap<MessageID, VoteStateMachine> messageVoteJournal;
    ConcurrentMap<ConversationID, VoteStateMachine> conversationVoteJournal;
    ConcurrentMap<ConversationID, MarkerStateContainer> markerStates;
    MediaMarkerJournal mediaMarkerJournal;
    DotTagJournals dotTagJournals;
    TrustedTagsJournal trustedTagsJournal;

    /**
     * Builds a new JSONObject on each call by walking the fields; the concurrent maps are read
     * while iterating, so entries changed at the same moment may or may not appear in the result.
     */
    public JSONObject toJSON(){
        var result = new JSONObject();
        {
            final var json = new JSONObject();
            // The federation ID's string form is the key, and the value is an array of each
            // container's JSON object.
            federationStateMap.forEach((federationID, list) -> {
                final var array = new JSONArray();
                list.forEach(container -> array.put(container.toJSON()));
                json.put(federationID.toString(), array);
            });
            result.put(FEDERATION_STATE, json);
        }{
            final var json = new JSONObject();
            // Conversation and message state keys use the id's toString form, and fromJSON parses
            // that key text as a JSON object to rebuild the id.
            conversationStateMap.forEach((conversationID, lastChanged) -> json.put(conversationID.toString(), lastChanged));
            result.put(CONVERSATION_STATE, json);
        }{
            final var json = new JSONObject();
            messageStateMap.forEach((messageID, lastChanged) -> json.put(messageID.toString(), lastChanged));
            result.put(MESSAGE_STATE, json);
        }{
            final var json = new JSONObject();
            messageReferenceJournalMap.forEach((conversationID, journal) -> json.put(conversationID.toString(), journal.toJSON()));
            result.put(MESSAGE_REFERENCE_JOURNAL, json);
        }{
            final var json = new JSONObject();
            // Subscription keys are the ConversationID's JSON written with indent 0; fromJSON
            // turns each key back with ConversationID.fromString.
            subscriptionMap.forEach((cid, time) -> json.put(cid.toJSON().toString(0), time));
            result.put(SUBSCRIPTION_MAP, json);
        }{
            final var json = new JSONObject();
            // The whole Conversation, serialized as compact JSON text, serves as the key; on load
            // each key is parsed as a JSON object and passed to Conversation.fromJSON.
            invitationMap.forEach((conversation, time) -> json.put(conversation.toJSON().toString(0), time));
            result.put(INVITATION_MAP, json);
        }
        if(deletedConversationsJournal != null) result.put(DELETED_CONVERSATION_JOURNAL, deletedConversationsJournal.toJSON()); //f
        // The version is written unconditionally, including 0.
        result.put(DATABASE_VERSION, databaseVersion); //g
        if(federationJournal != null) result.put(FEDERATION_JOURNAL, federationJournal.toJSON()); //k

        if(!outcastMessageIDs.isEmpty()){ //i
            final var array = new JSONArray();
            outcastMessageIDs.forEach(messageID -> array.put(messageID.toJSON()));
            result.put(OUTCAST_MESSAGE_IDS, array);
        }
        if(outcastConversationJournal != null) result.put(OUTCAST_FORUM_JOURNAL, outcastConversationJournal.toJSON()); //m
        // Unlike the outcast list above, these maps are written whenever they are non-null, even
        // when empty.
        if(messageVoteJournal != null){
            final var map = new JSONObject();
            messageVoteJournal.forEach((mid, sm) -> map.put(mid.toString(), sm.toJSON()));
            result.put(MESSAGE_VOTE_JOURNAL, map);
        }
        if(conversationVoteJournal != null){
            final var map = new JSONObject();
            conversationVoteJournal.forEach((cid, sm) -> map.put(cid.toString(), sm.toJSON()));
            result.put(CONVERSATION_VOTE_JOURNAL, map);
        }
        if(markerStates != null){
            final var map = new JSONObject();
            markerStates.forEach((cid, ms) -> map.put(cid.toString(), ms.toJSON()));
            result.put(MARKER_STATES, map);
        }
        if(mediaMarkerJournal != null) result.put(MEDIA_MARKER_JOURNAL, mediaMarkerJournal.toJSON()); //q

        if(dotTagJournals != null) result.put(DOT_TAG_JOURNALS, dotTagJournals.toJSON()); //r
        if(trustedTagsJournal != null) result.put(TRUSTED_TAGS_JOURNAL, trustedTagsJournal.toJSON()); //s
        return result;
    }

    /**
     * Creates a fresh instance and handles each top-level key on its own, so key order in the
     * input does not matter; keys with no case, such as the unused letters, are passed over with
     * no effect.
     */
    public static DatabaseState fromJSON(JSONObject json){
        final var result = new DatabaseState();
        json.keySet().forEach(key -> {
            switch (key){
                case FEDERATION_STATE -> {     //a
                    final var map = json.getJSONObject(key);
                    map.keySet().forEach(federationIDString -> {
                        final var array = map.getJSONArray(federationIDString);
                        final var list = new ArrayList<EndpointStateContainer>();
                        for(var i = 0; i < array.length(); i++){
                            list.add(EndpointStateContainer.fromJSON(array.getJSONObject(i)));
                        }
                        // Copies the parsed list into a CopyOnWriteArrayList to match the field's
                        // type.
                        result.federationStateMap.put(FederationID.fromString(federationIDString), new CopyOnWriteArrayList<>(list));
                    });
                }
                case CONVERSATION_STATE -> {    //b
                    final var map = json.getJSONObject(key);
                    // Each key is parsed as JSON text into a ConversationID, and its value is read
                    // as a long.
                    map.keySet().forEach(conversationIDString -> result.conversationStateMap.put(ConversationID.fromJSON(new JSONObject(conversationIDString)), map.getLong(conversationIDString)));
                }
                case MESSAGE_STATE -> {     //c
                    final var map = json.getJSONObject(key);
                    map.keySet().forEach(messageIDString -> result.messageStateMap.put(MessageID.fromJSON(new JSONObject(messageIDString)), map.getLong(messageIDString)));
                }
                case MESSAGE_REFERENCE_JOURNAL -> {     //d
                    final var map = json.getJSONObject(key);
                    map.keySet().forEach(conversationIDString -> result.messageReferenceJournalMap.put(ConversationID.fromJSON(new JSONObject(conversationIDString)), MessageReferenceJournal.fromJSON(map.getJSONObject(conversationIDString))));
                }
                case SUBSCRIPTION_MAP -> {
                    final var map = json.getJSONObject(key);    //e
                    map.keySet().forEach(cidString -> result.subscriptionMap.put(ConversationID.fromString(cidString), map.getLong(cidString)));
                }
                case INVITATION_MAP -> {    //j
                    final var map = json.getJSONObject(key);
                    map.keySet().forEach(conversationString -> result.invitationMap.put(Conversation.fromJSON(new JSONObject(conversationString)), map.getLong(conversationString)));
                }
                // Assigning inside the lambda works because result is a captured final reference
                // whose fields stay mutable.
                case DATABASE_VERSION -> result.databaseVersion = json.getLong(key);    //g
                // The deleted conversations journal is read from a JSON array, while the other
                // journals are read from JSON objects.
                case DELETED_CONVERSATION_JOURNAL -> result.deletedConversationsJournal = DeletedConversationsJournal.fromJSON(json.getJSONArray(key));   //f
                case FEDERATION_JOURNAL -> result.federationJournal = FederationJournal.fromJSON(json.getJSONObject(key)); //k
                case OUTCAST_MESSAGE_IDS -> {   //i
                    final var array = json.getJSONArray(key);
                    for(var i = 0; i < array.length(); i++){
                        // Entries are appended in array order to a list that starts empty in the
                        // new instance, so the list mirrors the stored array.
                        result.outcastMessageIDs.add(MessageID.fromJSON(array.getJSONObject(i)));
                    }
                }
                case OUTCAST_FORUM_JOURNAL -> result.outcastConversationJournal = OutcastConversationJournal.fromJSON(json.getJSONObject(key)); //m
                case MESSAGE_VOTE_JOURNAL -> {  //n
                    final var map = json.getJSONObject(key);
                    // The map is created only when its key is present, so a missing section stays
                    // null, matching the null check in toJSON.
                    result.messageVoteJournal = new ConcurrentHashMap<>();
                    map.keySet().forEach(midString -> result.messageVoteJournal.put(MessageID.fromString(midString), VoteStateMachine.fromJSON(map.getJSONObject(midString))));
                }
                case CONVERSATION_VOTE_JOURNAL -> { //o
                    final var map = json.getJSONObject(key);
                    result.conversationVoteJournal = new ConcurrentHashMap<>();
                    map.keySet().forEach(cidString -> result.conversationVoteJournal.put(ConversationID.fromString(cidString), VoteStateMachine.fromJSON(map.getJSONObject(cidString))));
                }
                case MARKER_STATES -> { //p
                    final var map = json.getJSONObject(key);
                    result.markerStates = new ConcurrentHashMap<>();
                    // Marker entries go through MarkerStateContainer.fromJSON, which restores a
                    // missing marker as 0.
                    map.keySet().forEach(cidString -> result.markerStates.put(ConversationID.fromString(cidString), MarkerStateContainer.fromJSON(map.getJSONObject(cidString))));
                }
                case MEDIA_MARKER_JOURNAL -> result.mediaMarkerJournal = MediaMarkerJournal.fromJSON(json.getJSONObject(key));   //q
                case DOT_TAG_JOURNALS -> result.dotTagJournals = DotTagJournals.fromJSON(json.getJSONObject(key));  //r
                case TRUSTED_TAGS_JOURNAL -> result.trustedTagsJournal = TrustedTagsJournal.fromJSON(json.getJSONObject(key));  //s
            }
        });
        return result;
    }

    @Override
    public String toString() {
        // Prints each field through its own toString; a null journal shows as the text null.
        return "DatabaseState {" +
                "databaseVersion=" + databaseVersion +
                ", federationStateMap= " + federationStateMap +
                ", conversationStateMap= " + conversationStateMap +
                ", messageStateMap= " + messageStateMap +
                ", messageReferenceJournalMap= " + messageReferenceJournalMap +
                ", subscriptionMap= " + subscriptionMap +
                ", deletedConversationsJournal= " + deletedConversationsJournal +
                ", federationJournal= " + federationJournal +
                ", outcastMessageIDs= " + outcastMessageIDs +
                ", invitationMap= " + invitationMap +
                ", outcastForumJournal= " + outcastConversationJournal +
                ", messageVoteJournal= " + messageVoteJournal +
                ", conversationVoteJournal= " + conversationVoteJournal +
                ", markerStats= " + markerStates +
                ", mediaMarkerJournal= " + mediaMarkerJournal +
                ", dotTagJournals= " + dotTagJournals +
                ", trustedTagsJournal= " + trustedTagsJournal +
                "}";
    }

    /**
     * Compares all seventeen fields: maps by entries and outcastMessageIDs by order. Federation
     * lists compare through EndpointStateContainer.equals, which looks only at endpoint ids, so
     * two lists that differ only in their times still count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        DatabaseState that = (DatabaseState) o;

        return databaseVersion == that.databaseVersion && Objects.equals(federationStateMap, that.federationStateMap) && Objects.equals(conversationStateMap, that.conversationStateMap) && Objects.equals(messageStateMap, that.messageStateMap) && Objects.equals(messageReferenceJournalMap, that.messageReferenceJournalMap) && Objects.equals(subscriptionMap, that.subscriptionMap) && Objects.equals(deletedConversationsJournal, that.deletedConversationsJournal) && Objects.equals(federationJournal, that.federationJournal) && Objects.equals(outcastMessageIDs, that.outcastMessageIDs) && Objects.equals(invitationMap, that.invitationMap) && Objects.equals(outcastConversationJournal, that.outcastConversationJournal) && Objects.equals(messageVoteJournal, that.messageVoteJournal) && Objects.equals(conversationVoteJournal, that.conversationVoteJournal) && Objects.equals(markerStates, that.markerStates) && Objects.equals(mediaMarkerJournal, that.mediaMarkerJournal) && Objects.equals(dotTagJournals, that.dotTagJournals) && Objects.equals(trustedTagsJournal, that.trustedTagsJournal);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal states give equal hashes.
        return Objects.hash(databaseVersion, federationStateMap, conversationStateMap, messageStateMap, messageReferenceJournalMap, subscriptionMap, deletedConversationsJournal, federationJournal, outcastMessageIDs, invitationMap, outcastConversationJournal, messageVoteJournal, conversationVoteJournal, markerStates, mediaMarkerJournal, dotTagJournals, trustedTagsJournal);
    }
}
