/*
 * Holds changes queued for federations, endpoints, conversations, messages, tags and media, each
 * field a collection keyed by the ID the change applies to. Maps carry a Long per entry, a vote
 * state machine, or a message, marker or tag container. All fields are final and package-private;
 * the constructor creates every collection empty, and code in the same package fills and reads
 * them. Every collection except messagesThatAreMissing and mediaMarkersToSet is a plain HashMap or
 * HashSet without synchronisation. Keying by ID means a second change for the same ID replaces the
 * earlier value in a map and is ignored by a set.
 */
package io.miviVia.vortex.agents;

import io.miviVia.common.ConcurrentSortedArrayList;
import io.miviVia.common.VoteStateMachine;
import io.miviVia.content.RootChunkID;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.message.MediaMarker;
import io.miviVia.message.MessageID;
import io.miviVia.tag.TagID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The {@code DatabaseChanges} is a utility class to aggregate queued changes to federations, endpoints,
 * conversations, messages and tags.
 */
public final class DatabaseChanges {

     /**
      * Federations whose access is to be revoked.
      */
     final HashMap<FederationID, Long> federationsToRevoke;

     /**
      * Federations that need to be OUTCAST.
      */
     final HashMap<FederationID, Long> federationsToOutcast;

     /**
      * Federations to request a relationship with.
      */
     final HashSet<FederationID> federationsToRequestARelationshipWith;

     /**
      * Endpoints to delete.
      */
     final HashSet<EndpointID> endpointsToDelete;

     /**
      * Endpoints to request.
      */
     final HashSet<EndpointID> endpointsToRequest;

     /**
      * Conversations to delete.
      */
     final HashMap<ConversationID, Long> conversationsToDelete;

     /**
      * Conversations to request.
      */
     final HashSet<ConversationID> conversationsToRequest;

     /**
      * Subscribers to delete from each conversation.
      */
     final HashMap<ConversationID, HashMap<FederationID, Long>> subscribersToDeleteFromAConversation;

     /**
      * Conversations we were invited to join.
      */
     final HashMap<Conversation, Long> conversationsInvitedToJoin;

     /**
      * Votes to apply to conversations.
      */
     final HashMap<ConversationID, VoteStateMachine> conversationVotesToApply;

     /**
      * Messages to delete from each conversation.
      */
     final HashMap<ConversationID, HashMap<MessageID, Long>> messagesToDeleteFromAConversation;

     /**
      * Messages to add to each conversation.
      */
     final HashMap<ConversationID, HashMap<MessageID, MessageStateContainer>> messagesToAddToAConversation;

     /**
      * Markers to send for each conversation.
      */
     final HashMap<ConversationID, MarkerStateContainer> markersToSend;

     /**
      * Messages to mark as OUTCAST.
      */
     final HashSet<MessageID> messagesToOutcast;

     /**
      * Messages to request.
      */
     final HashSet<MessageID> messagesToRequest;

     /**
      * Messages that are missing, kept sorted.
      */
     final ConcurrentSortedArrayList<ComparableMessageID> messagesThatAreMissing;

     /**
      * Votes to apply to messages.
      */
     final HashMap<MessageID, VoteStateMachine> messageVotesToApply;

     /**
      * Media markers to set.
      */
     final ConcurrentMap<RootChunkID, MediaMarker> mediaMarkersToSet;

     /**
      * Conversations to mark as outcast, one Long per conversation; a later put for the same ID
      * replaces the earlier value.
      */
     final HashMap<ConversationID, Long> conversationsToOutcast;

     /**
      * Conversations to restore, one Long each; an ID can appear here and in
      * conversationsToOutcast at once, since nothing in this class keeps them apart.
      */
     final HashMap<ConversationID, Long> conversationsToRestore;

     // Add tags queuing structures.
     final HashMap<FederationID, TagContainer> federationTagsToAdd;
     /**
      * Keyed by conversation ID, these three maps hold tags added to the conversation itself, to
      * its subscribers and to its messages respectively.
      */
     final HashMap<ConversationID, TagContainer> conversationTagsToAdd;
     final HashMap<ConversationID, TagContainer> conversationSubscribersTagsToAdd;
     final HashMap<ConversationID, TagContainer> conversationMessagesTagsToAdd;
     /**
      * Message tags are keyed by message ID rather than by conversation.
      */
     final HashMap<MessageID, TagContainer> messageTagsToAdd;

     // Removing tags queueing structures.
     final HashMap<FederationID, TagContainer> federationTagsToDelete;
     /**
      * Mirror of the add maps above, with the same keys and container type, for tags to remove.
      */
     final HashMap<ConversationID, TagContainer> conversationTagsToDelete;
     final HashMap<ConversationID, TagContainer> conversationSubscribersTagsToDelete;
     final HashMap<ConversationID, TagContainer> conversationMessagesTagsToDelete;
     final HashMap<MessageID, TagContainer> messageTagsToDelete;

     // Tags to trust.
     final HashMap<TagID, Long> tagsToTrust;

     // Tags to no longer trust.
     final HashMap<TagID, Long> tagsToNoLongerTrust;

     /**
      * Only allocates; nothing is pre-filled, so an unused instance stays empty in every field.
      */
     public DatabaseChanges() {

          this.federationsToRevoke = new HashMap<>();
          this.federationsToOutcast = new HashMap<>();
          this.federationsToRequestARelationshipWith = new HashSet<>();
          this.endpointsToDelete = new HashSet<>();
          this.endpointsToRequest = new HashSet<>();
          this.conversationsToDelete = new HashMap<>();
          this.conversationsToRequest = new HashSet<>();
          this.subscribersToDeleteFromAConversation = new HashMap<>();
          this.conversationsInvitedToJoin = new HashMap<>();
          this.messagesToDeleteFromAConversation = new HashMap<>();
          this.messagesToAddToAConversation = new HashMap<>();
          this.markersToSend = new HashMap<>();
          this.messagesToOutcast = new HashSet<>();
          this.messagesToRequest = new HashSet<>();
          // Kept in order by ComparableMessageID.compareTo, so readers get missing messages sorted
          // instead of in insertion order.
          this.messagesThatAreMissing = new ConcurrentSortedArrayList<>(0, ComparableMessageID::compareTo);
          this.messageVotesToApply = new HashMap<>();
          // A concurrent map, so media markers can be set from another thread without locking this
          // object.
          this.mediaMarkersToSet = new ConcurrentHashMap<>();
          this.conversationsToOutcast = new HashMap<>();
          this.conversationsToRestore = new HashMap<>();
          // Assigned last although declared earlier; field order has no effect because every
          // collection starts empty.
          this.conversationVotesToApply = new HashMap<>();

          // Tag-add maps, one per target kind.
          this.federationTagsToAdd = new HashMap<>();
          this.conversationTagsToAdd = new HashMap<>();
          this.conversationSubscribersTagsToAdd = new HashMap<>();
          this.conversationMessagesTagsToAdd = new HashMap<>();
          this.messageTagsToAdd = new HashMap<>();

          this.federationTagsToDelete = new HashMap<>();
          this.conversationTagsToDelete = new HashMap<>();
          this.conversationSubscribersTagsToDelete = new HashMap<>();
          this.conversationMessagesTagsToDelete = new HashMap<>();
          this.messageTagsToDelete = new HashMap<>();

          // Trust changes carry one Long per tag ID.
          this.tagsToTrust = new HashMap<>();
          this.tagsToNoLongerTrust = new HashMap<>();
     }

     @Override
     public String toString() {

          // Prints every collection through its own toString, so the output grows with the queue;
          // the label for messageVotesToApply reads "messageVotesToApplied".
          return "DatabaseChanges{" + "federationsToRevoke=" + federationsToRevoke + ", federationsToOutcast=" + federationsToOutcast + ", federationsToRequestARelationshipWith=" + federationsToRequestARelationshipWith + ", endpointsToDelete=" + endpointsToDelete + ", endpointsToRequest=" + endpointsToRequest + ", conversationsToDelete=" + conversationsToDelete + ", conversationsToRequest=" + conversationsToRequest + ", subscribersToDeleteFromAConversation=" + subscribersToDeleteFromAConversation + ", conversationsInvitedToJoin=" + conversationsInvitedToJoin + ", conversationVotesToApply=" + conversationVotesToApply + ", messagesToDeleteFromAConversation=" + messagesToDeleteFromAConversation + ", messagesToAddToAConversation=" + messagesToAddToAConversation + ", messagesToOutcast=" + messagesToOutcast + ", messagesToRequest=" + messagesToRequest + ", messagesThatAreMissing=" + messagesThatAreMissing + ", messageVotesToApplied=" + messageVotesToApply + ", conversationsToOutcast=" + conversationsToOutcast + ", conversationsToRestore=" + conversationsToRestore  + ", mediaMarkersToSet=" + mediaMarkersToSet + ", federationTagsToAdd=" + federationTagsToAdd + ", conversationTagsToAdd=" + conversationTagsToAdd + ", conversationSubscribersTagsToAdd=" + conversationSubscribersTagsToAdd + ", conversationMessagesTagsToAdd=" + conversationMessagesTagsToAdd + ", messageTagsToAdd=" + messageTagsToAdd + ", federationTagsToDelete=" + federationTagsToDelete + ", conversationTagsToDelete=" + conversationTagsToDelete + ", conversationSubscribersTagsToDelete=" + conversationSubscribersTagsToDelete + ", conversationMessagesTagsToDelete=" + conversationMessagesTagsToDelete + ", messageTagsToDelete=" + messageTagsToDelete + ", tagsToTrust=" + tagsToTrust + ", tagsToNoLongerTrust=" + tagsToNoLongerTrust + '}';
     }

}
