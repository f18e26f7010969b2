/*
 * Represents one user-facing event, such as a post change, suspected fraud, or a Vortex or
 * sentinel connection outcome, as a flat record whose filled fields depend on its type. Each
 * static factory sets the type and creation time through the private constructor, then fills only
 * the fields that event needs. toJSON writes the type and timestamp plus every non-null field
 * under one-letter keys. fromJSON reads them back by dispatching on each key, so the two methods
 * must stay in step. Fields that are missing stay null or zero after a round trip.
 */
package io.miviVia.notification;

import io.miviVia.MiviVia;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.vortex.agents.Reason;

import java.util.ArrayList;
import java.util.List;

public final class Notification {
    // JSON
    private static final String NOTIFICATION_TYPE = "a";
    private static final String COMMUNITY_ID = "b";
    private static final String POST_ID = "c";
    private static final String TITLE = "d";
    private static final String WHEN_CREATED = "e";
    private static final String ENDPOINT_ID = "f";
    private static final String WHEN_NOTIFICATION_CREATED = "g";
    private static final String REASON = "h";
    private static final String CONVERSATION_ID = "i";
    private static final String FEDERATION_IDS = "j";
    private static final String FEDERATION_ID = "k";

    /**
     * Constants are stored by name(), so their order can change freely. Renaming one, however,
     * makes older JSON read back as unknown, which fromJSON also uses for any name it does not
     * recognise.
     */
    public enum NotificationType {
        postAdded,
        postDeleted,
        passwordRecoveryFraud,
        fraud,
        vortexAcceptConversation,
        vortexAcceptConnection,
        vortexRejectedConversation,
        vortexRejectedConnection,
        vortexCanNotAcceptConversation,
        vortexCanNotAcceptConnection,
        vortexRequestingIntroductions,
        vortexDeletedEndpoint,
        vortexRejectedFederation,
        vortexFederating,
        vortexFailedToFederate,
        sentinelRejectedConnection,
        sentinelAbandonedConnection,
        unknown
    }

    /**
     * Fields are public and mutable. Which ones are set depends on the factory that built the
     * instance or on the keys fromJSON found, so readers must treat every field except the type
     * and timestamp as possibly null or zero.
     */
    public NotificationType notificationType;
    public long whenNotificationCreated;
    public ConversationID communityID;
    public ConversationID postID;
    public String title;
    public long whenCreated;
    public EndpointID endpointID;
    public Reason reason;
    public ConversationID conversationID;
    public List<FederationID> federationIDs;
    public FederationID federationID;

    /**
     * Used by fromJSON, which leaves each field at its Java default until the matching key is
     * seen, including notificationType when the JSON has no type key.
     */
    private Notification() {

    }

    /**
     * Every factory goes through here, so whenNotificationCreated is the MiviVia clock reading at
     * construction, not the time of the underlying event.
     */
    private Notification(NotificationType notificationType) {
        this.notificationType = notificationType;
        whenNotificationCreated = MiviVia.getSystemCurrentTimeMillis();
    }

    // posts

    public static Notification postAdded(ConversationID communityID, ConversationID postID, String title, long whenCreated) {
        // whenCreated is the post's own time and is written to JSON only when positive, so passing
        // 0 means it is absent after a round trip.
        Notification result = new Notification(NotificationType.postAdded);
        result.communityID = communityID;
        result.postID = postID;
        result.title = title;
        result.whenCreated = whenCreated;
        return result;
    }

    /**
     * Unlike postAdded, no whenCreated is recorded, so it stays 0 and is left out of the JSON.
     */
    public static Notification postDeleted(ConversationID communityID, ConversationID postID, String title) {
        Notification result = new Notification(NotificationType.postDeleted);
        result.communityID = communityID;
        result.postID = postID;
        result.title = title;
        return result;
    }

    // fraud

    public static Notification passwordRecoveryFraud(EndpointID endpointID) {
        // Carries only the endpoint; reason stays null and is not serialized.
        Notification result = new Notification(NotificationType.passwordRecoveryFraud);
        result.endpointID = endpointID;
        return result;
    }

    public static Notification fraud(Reason reason) {
        Notification result = new Notification(NotificationType.fraud);
        result.reason = reason;
        return result;
    }

    // Vortex

    public static Notification vortexAcceptConversation(ConversationID conversationID, Reason reason) {
        // The conversation-scoped Vortex factories (this one and the Rejected and CanNotAccept
        // variants) fill conversationID and reason; the connection-scoped ones fill federationID
        // instead.
        Notification result = new Notification(NotificationType.vortexAcceptConversation);
        result.conversationID = conversationID;
        result.reason = reason;
        return result;
    }

    public static Notification vortexRejectedConversation(ConversationID conversationID, Reason reason) {
        Notification result = new Notification(NotificationType.vortexRejectedConversation);
        result.conversationID = conversationID;
        result.reason = reason;
        return result;
    }

    public static Notification vortexAcceptConnection(FederationID federationID, Reason reason) {
        Notification result = new Notification(NotificationType.vortexAcceptConnection);
        result.federationID = federationID;
        result.reason = reason;
        return result;
    }

    /**
     * The argument is named endpointID but is a FederationID and lands in federationID, so it
     * serializes under FEDERATION_ID, not ENDPOINT_ID.
     */
    public static Notification vortexRejectedConnection(FederationID endpointID, Reason reason) {
        Notification result = new Notification(NotificationType.vortexRejectedConnection);
        result.federationID = endpointID;
        result.reason = reason;
        return result;
    }

    public static Notification vortexCanNotAcceptConnection(FederationID endpointID, Reason reason) {
        Notification result = new Notification(NotificationType.vortexCanNotAcceptConnection);
        result.federationID = endpointID;
        result.reason = reason;
        return result;
    }

    public static Notification vortexCanNotAcceptConversation(ConversationID conversationID, Reason reason) {
        Notification result = new Notification(NotificationType.vortexCanNotAcceptConversation);
        result.conversationID = conversationID;
        result.reason = reason;
        return result;
    }

    /**
     * The list is assigned as given, so later changes the caller makes to it show up in this
     * notification and its JSON.
     */
    public static Notification vortexRequestingIntroductions(ConversationID conversationID, List<FederationID> federationIDs, Reason reason) {
        Notification result = new Notification(NotificationType.vortexRequestingIntroductions);
        result.conversationID = conversationID;
        result.federationIDs = federationIDs;
        result.reason = reason;
        return result;
    }

    /**
     * One of three factories that set endpointID, which is serialized in its toString form and
     * rebuilt with EndpointID.fromString.
     */
    public static Notification vortexDeletedEndpoint(EndpointID endpointID, Reason reason) {
        Notification result = new Notification(NotificationType.vortexDeletedEndpoint);
        result.endpointID = endpointID;
        result.reason = reason;
        return result;
    }

    public static Notification vortexRejectedFederation(FederationID federationID, Reason reason) {
        Notification result = new Notification(NotificationType.vortexRejectedFederation);
        result.federationID = federationID;
        result.reason = reason;
        return result;
    }

    /**
     * Carries a reason only; no identifier is attached.
     */
    public static Notification vortexFederating(Reason reason) {
        Notification result = new Notification(NotificationType.vortexFederating);
        result.reason = reason;
        return result;
    }

    public static Notification vortexFailedToFederate(Reason reason) {
        Notification result = new Notification(NotificationType.vortexFailedToFederate);
        result.reason = reason;
        return result;
    }

    // sentinel
    public static Notification sentinelRejectedConnection(EndpointID endpointID, Reason reason) {
        // Sets endpointID rather than federationID, unlike the Vortex connection factories.
        Notification result = new Notification(NotificationType.sentinelRejectedConnection);
        result.endpointID = endpointID;
        result.reason = reason;
        return result;
    }

    public static Notification sentinelAbandonedConnection(Reason reason) {
        Notification result = new Notification(NotificationType.sentinelAbandonedConnection);
        result.reason = reason;
        return result;
    }

    /**
     * Type and creation time are always written; every other field is written only when set. IDs
     * are nested through their own toJSON or flattened through toString, and reason is stored by
     * name. A non-null but empty federationIDs still produces an empty array.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(NOTIFICATION_TYPE, notificationType.name());
        result.put(WHEN_NOTIFICATION_CREATED, whenNotificationCreated);
        if (communityID != null) {
            result.put(COMMUNITY_ID, communityID.toJSON());
        }
        if (postID != null) {
            result.put(POST_ID, postID.toJSON());
        }
        if (title != null) {
            result.put(TITLE, title);
        }
        // Zero or negative times count as unset and are omitted.
        if (whenCreated > 0) {
            result.put(WHEN_CREATED, whenCreated);
        }
        if (endpointID != null) {
            result.put(ENDPOINT_ID, endpointID.toString());
        }
        if (conversationID != null) {
            result.put(CONVERSATION_ID, conversationID.toJSON());
        }
        if (reason != null) {
            result.put(REASON, reason.name());
        }
        if (federationIDs != null) {
            JSONArray array = new JSONArray();
            federationIDs.forEach(federationID -> array.put(federationID.toString()));
            result.put(FEDERATION_IDS, array);
        }
        if (federationID != null) {
            result.put(FEDERATION_ID, federationID.toString());
        }
        return result;
    }

    /**
     * Rebuilds a notification by visiting each key present in the JSON. Keys not listed below are
     * ignored, and an absent key leaves its field at the Java default.
     */
    public static Notification fromJSON(JSONObject json) {
        Notification result = new Notification();
        json.keySet().forEach(key -> {
            switch (key) {
                case NOTIFICATION_TYPE: {
                    // If the value is not a known constant name, or getString throws, the type
                    // becomes unknown instead of aborting the whole parse.
                    try {
                        result.notificationType = NotificationType.valueOf(json.getString(key));
                    } catch (Exception e) {
                        result.notificationType = NotificationType.unknown;
                    }
                    break;
                }
                case WHEN_NOTIFICATION_CREATED: {
                    result.whenNotificationCreated = json.getLong(key);
                    break;
                }
                case COMMUNITY_ID: {
                    result.communityID = ConversationID.fromJSON(json.getJSONObject(key));
                    break;
                }
                case POST_ID: {
                    result.postID = ConversationID.fromJSON(json.getJSONObject(key));
                    break;
                }
                case TITLE: {
                    result.title = json.getString(key);
                    break;
                }
                case WHEN_CREATED: {
                    result.whenCreated = json.getLong(key);
                    break;
                }
                case ENDPOINT_ID: {
                    result.endpointID = EndpointID.fromString(json.getString(key));
                    break;
                }
                case CONVERSATION_ID: {
                    result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
                    break;
                }
                case REASON: {
                    // Same fallback as the type: an unreadable reason becomes Reason.unknown.
                    try {
                        result.reason = Reason.valueOf(json.getString(key));
                    } catch (Exception e) {
                        result.reason = Reason.unknown;
                    }
                    break;
                }
                case FEDERATION_IDS: {
                    JSONArray array = json.getJSONArray(key);
                    // A fresh list is built in array order, so an empty array yields an empty,
                    // non-null list.
                    result.federationIDs = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        result.federationIDs.add(FederationID.fromString(array.getString(i)));
                    }
                    break;
                }
                case FEDERATION_ID: {
                    result.federationID = FederationID.fromString(json.getString(key));
                    break;
                }
            }
        });
        return result;
    }

    @Override
    public String toString() {
        // Renders the toJSON form, so only the fields that are set appear.
        return toJSON().toString(0);
    }

}
