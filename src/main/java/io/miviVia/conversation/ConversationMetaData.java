/*
 * Holds a conversation's counters, last-message details, times and read markers, and stores them
 * as JSON with single-letter keys. fromJSON fills a new instance from whatever keys are present,
 * then, if neither marker was stored, derives both from the live conversation through
 * ConversationFactory, EndpointFactory and MessageFactory. getTimeJoined is answered from
 * ConversationFactory rather than from a stored field; the other getters return fields as loaded.
 */
package io.miviVia.conversation;

import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;

/**
 * Summary of a conversation: message and member tallies, the last message, sort and update times and the
 * read markers.
 */
public final class ConversationMetaData {
    private static final String SUMMARY_OF_LAST_MESSAGE = "a";
    private static final String TOTAL_UNREAD_MESSAGES = "c";
    private static final String MUTED = "d";
    private static final String LAST_TIME_I_SENT_A_MESSAGE = "f";
    private static final String TOTAL_MESSAGES = "g";
    private static final String LAST_MESSAGE_ID = "h"; //MessageID
    private static final String TOTAL_SUBSCRIBERS = "i";
    private static final String TOTAL_OUTCASTS = "j";
    private static final String TOTAL_ANONYMOUS = "k";
    private static final String CONVERSATION_ID = "m"; //ConversationID
    private static final String TOTAL_INVITED = "n";
    private static final String LAST_MESSAGE_TIME = "o";
    private static final String SORT_TIME = "p";
    private static final String PINNED = "q";
    private static final String LAST_UPDATE_TIME = "r";
    private static final String WHEN_FIRST_JOINED = "s";
    private static final String PREVIOUS_MARKER = "w";
    private static final String CURRENT_MARKER = "x";

    public long lastTimeISentAMessage = 0, lastMessageTime = 0, whenFirstJoined = 0, sortTime = 0;
    public boolean muted;
    public long totalUnreadMessages,
            totalMessages;
    public MessageID lastMessageID; //Optional.
    public String summaryOfLastMessage;
    public long totalSubscribers, totalOutcasts, totalAnonymous, totalInvited;
    public ConversationID conversationID;
    /**
     * Neither written by toJSON nor read by fromJSON, so it is true after every load.
     */
    public boolean persistent = true;
    /**
     * Defaults to true and is always written, so it reads back exactly as stored.
     */
    public boolean pinned = true;
    public long lastUpdateTime;
    /**
     * 0 means no marker: toJSON omits a marker that is not above zero, and fromJSON then tries to
     * derive it.
     */
    public long previousMarker = 0;
    public long currentMarker = 0;

    /**
     * Used by fromJSON, which sets conversationID straight away.
     */
    private ConversationMetaData() {

    }

    ConversationMetaData(ConversationID conversationID) {
        this.conversationID = conversationID;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(SUMMARY_OF_LAST_MESSAGE, summaryOfLastMessage);
        result.put(TOTAL_UNREAD_MESSAGES, totalUnreadMessages);
        result.put(MUTED, muted);
        result.put(LAST_TIME_I_SENT_A_MESSAGE, lastTimeISentAMessage);
        result.put(TOTAL_MESSAGES, totalMessages);
        // lastMessageID is written only when set; the counters and times around it are always
        // written, even when 0.
        if (lastMessageID != null) result.put(LAST_MESSAGE_ID, lastMessageID.toJSON());
        result.put(TOTAL_SUBSCRIBERS, totalSubscribers);
        result.put(TOTAL_OUTCASTS, totalOutcasts);
        result.put(TOTAL_ANONYMOUS, totalAnonymous);
        result.put(CONVERSATION_ID, conversationID.toJSON());
        result.put(TOTAL_INVITED, totalInvited);
        result.put(LAST_MESSAGE_TIME, lastMessageTime);
        result.put(SORT_TIME, sortTime);
        result.put(PINNED, pinned);
        result.put(LAST_UPDATE_TIME, lastUpdateTime);
        result.put(WHEN_FIRST_JOINED, whenFirstJoined);
        // Markers at 0 are left out, which is what makes fromJSON derive them again on the next
        // load.
        if (previousMarker > 0) result.put(PREVIOUS_MARKER, previousMarker);
        if (currentMarker > 0) result.put(CURRENT_MARKER, currentMarker);
        return result;
    }

    public static ConversationMetaData fromJSON(JSONObject json, ConversationID conversationID) {
        ConversationMetaData result = new ConversationMetaData();
        // The passed ID is set first so it applies when the stored JSON has no conversation ID
        // key; a stored key replaces it.
        result.conversationID = conversationID;
        // Keys are read in any order; the marker derivation runs only after the loop, so it sees
        // the conversationID from the stored key when present.
        json.keySet().forEach(key -> {
            switch (key) {
                case SORT_TIME:
                    result.sortTime = json.getLong(key);
                    break;
                case LAST_MESSAGE_TIME:
                    result.lastMessageTime = json.getLong(key);
                    break;
                case LAST_TIME_I_SENT_A_MESSAGE:
                    result.lastTimeISentAMessage = json.getLong(key);
                    break;
                case LAST_UPDATE_TIME:
                    result.lastUpdateTime = json.getLong(key);
                    break;
                case PINNED:
                    result.pinned = json.getBoolean(key);
                    break;
                case WHEN_FIRST_JOINED:
                    result.whenFirstJoined = json.getLong(key);
                    break;
                case TOTAL_MESSAGES:
                    result.totalMessages = json.getLong(key);
                    break;
                case LAST_MESSAGE_ID:
                    result.lastMessageID = MessageID.fromJSON(json.getJSONObject(key));
                    break;
                case TOTAL_SUBSCRIBERS:
                    // The three member tallies are read as int and widened into long fields.
                    result.totalSubscribers = json.getInt(key);
                    break;
                case TOTAL_OUTCASTS:
                    result.totalOutcasts = json.getInt(key);
                    break;
                case TOTAL_ANONYMOUS:
                    result.totalAnonymous = json.getInt(key);
                    break;
                case SUMMARY_OF_LAST_MESSAGE:
                    result.summaryOfLastMessage = json.getString(key);
                    break;
                case TOTAL_UNREAD_MESSAGES:
                    result.totalUnreadMessages = json.getLong(key);
                    break;
                case MUTED:
                    result.muted = json.getBoolean(key);
                    break;
                case CONVERSATION_ID:
                    result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
                    break;
                case TOTAL_INVITED:
                    result.totalInvited = json.getLong(key);
                    break;
                case PREVIOUS_MARKER:
                    result.previousMarker = json.getLong(key);
                    break;
                case CURRENT_MARKER:
                    result.currentMarker = json.getLong(key);
                    break;
            }
        });
        // No stored markers: derive them from the conversation's creation time or from the newest message
        // already viewed or created before joining.
        if (result.previousMarker == 0 && result.currentMarker == 0) {
            // Derivation needs both markers at 0; a single stored marker keeps the other at 0
            // without derivation.
            Conversation conversation = ConversationFactory.getConversation(result.conversationID);
            // If the conversation cannot be found, both markers stay 0.
            if (conversation != null) {
                // For a post or community the previous marker is simply the conversation's
                // creation time.
                if (conversation.isPostOrCommunity()) result.previousMarker = conversation.getCreated();
                else {
                    // My own federation ID drives both tests below: whether a message was viewed
                    // by me and whether it predates my joining.
                    FederationID myFederationID = EndpointFactory.getMyFederationID();
                    long timeJoined = conversation.getTimeJoined(myFederationID);
                    conversation.getAllMessageReferences().forEach(messageID -> {
                        // Messages that cannot be loaded are skipped.
                        Message message = MessageFactory.getMessage(messageID, false);
                        if (message != null) {
                            long createdTime = message.getCreated();
                            // createdTime must be strictly greater than the value so far, which
                            // starts at 0, so a message with time 0 never raises it.
                            if ((message.isViewedBy(myFederationID) || createdTime < timeJoined) && createdTime > result.previousMarker)
                                result.previousMarker = createdTime;
                        }
                    });
                }
                // In both branches the current marker is set equal to the previous one.
                result.currentMarker = result.previousMarker;
            }
        }

        return result;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * Not stored in this object; asked of ConversationFactory on each call.
     */
    public long getTimeJoined() {
        return ConversationFactory.getTimeJoined(conversationID);
    }

    public long getLastTimeISentAMessage() {
        return lastTimeISentAMessage;
    }

    public boolean isMuted() {
        return muted;
    }

    public long getTotalUnreadMessages() {
        return totalUnreadMessages;
    }

    public long getTotalMessages() {
        return totalMessages;
    }

    public MessageID getLastMessageID() {
        return lastMessageID;
    }

    public String getSummaryOfLastMessage() {
        return summaryOfLastMessage;
    }

    public long getTotalSubscribers() {
        return totalSubscribers;
    }

    public long getTotalOutcasts() {
        return totalOutcasts;
    }

    public long getTotalAnonymous() {
        return totalAnonymous;
    }

    public long getTotalInvited() {
        return totalInvited;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public long getSortTime() {
        return sortTime;
    }

    public long getPreviousMarker() {
        return previousMarker;
    }

    public long getCurrentMarker() {
        return currentMarker;
    }

    @Override
    public String toString() {
        // Uses the same JSON as storage, including the single-letter keys.
        return toJSON().toString(0);
    }
}
