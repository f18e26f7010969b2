/*
 * Tracks invitations to conversations owned by others that still await a join decision, keyed by
 * conversation ID, and persists them to a secure file through a write-back task on a single-thread
 * executor. The singleton constructor builds the executor and write-back, restores saved entries
 * (dropping those already joined or whose owner has no relationship), then registers as a
 * conversation change listener. handleInviteToJoinConversation routes each invite by the local
 * endpoint's decision policy: accept at once, or record it as pending and queue an invite event.
 * Change callbacks remove pending entries when a conversation is added, deleted or outcast, and
 * request introductions to unknown subscribers; each insert or removal that changes the map
 * schedules a write-back.
 */
package io.miviVia.vortex.agents;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.WriteBack;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeEvent;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;
import io.miviVia.notification.Notification;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@code Conversation Agent} keeps track of the {@link Conversation}s that are pending a decision on whether to
 * join them, and persists them between runs.
 */
public final class ConversationAgent implements ConversationChangeListener {

     private static final Logger LOG = Logger.getLogger(ConversationAgent.class.getSimpleName());

     /**
      * Written from callers' threads and read by the save task that the write-back runs with the
      * agent's executor, so it must be a concurrent map.
      */
     private final ConcurrentMap<ConversationID, VortexConversationContainer> pendingConversations;
     /**
      * Single thread whose name starts with "ConversationAgent"; stopped for good in shutdown().
      */
     private final ScheduledExecutorService executorService;
     /**
      * Each save writes a full snapshot of the map, or deletes the file when the map is empty, so
      * repeated requests never need to be merged.
      */
     private final WriteBack pendingConversationWriteBack;

     /**
      * Read and cleared only inside synchronized shutdown(), which makes a second shutdown call do
      * nothing.
      */
     private boolean keepRunning;

     /**
      * Holder idiom: the JVM initialises this class, and so builds the single agent, the first
      * time getInstance reads INSTANCE.
      */
     private static class SingletonHelper {

          private static final ConversationAgent INSTANCE = new ConversationAgent();
     }

     public static ConversationAgent getInstance() {

          return ConversationAgent.SingletonHelper.INSTANCE;
     }

     /**
      * Order matters: the map must exist before the save lambda and init() use it, and init() runs
      * last because it reads the file and publishes this as a listener.
      */
     private ConversationAgent() {

          this.pendingConversations = new ConcurrentHashMap<>();
          this.keepRunning = true;
          this.executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("ConversationAgent"));
          this.pendingConversationWriteBack = new WriteBack(executorService, 12, 10, TimeUnit.MILLISECONDS, () -> {

               // Deleting the file when the map is empty lets the next restore see an empty file
               // and restore nothing.
               SecureFile secureFile = SecureFileSystem.getSecureFile("pendingConversations");
               if (!pendingConversations.isEmpty()) {
                    long start = MiviVia.getSystemCurrentTimeMillis();
                    JSONObject map = new JSONObject();
                    // The map is keyed by the ID's string form so restorePendingConversations can
                    // rebuild the ID with ConversationID.fromString.
                    pendingConversations.forEach((conversationID, container) -> map.put(conversationID.toString(), container.toJSON()));
                    secureFile.putJSON(map);
                    secureFile.save();
                    // Size is read again after saving, so it can differ from the saved count if
                    // the map changed during the save.
                    LOG.log(Level.FINE, "Saved {0} pending conversations in {1} ms",
                            new Object[]{pendingConversations.size(), MiviVia.getSystemCurrentTimeMillis() - start});
               } else {
                    if (secureFile.delete()) {
                         LOG.log(Level.FINE, "Removed pending conversations file");
                    }
               }
          });

          init();
     }

     /**
      * Called once from the constructor; restoring first means listener callbacks start against an
      * already populated map.
      */
     private void init() {

          LOG.log(Level.INFO, "Starting Conversation Agent");

          // We are initializing so get any pending conversations,
          restorePendingConversations();

          // Now that we restored any pending conversations, listen for changes.
          ConversationFactory.addChangeListener(this);
     }

     /**
      * True from the moment an invite is recorded until an add, delete or outcast callback, or an
      * accepting invite, removes the entry.
      */
     public boolean isPendingConversation(ConversationID conversationID) {

          return pendingConversations.containsKey(conversationID);
     }

     /**
      * Keeps a saved entry only if the conversation is not yet known locally and a relationship
      * with its owner exists. Example: the file holds three entries and one is already joined, so
      * two are restored, changed becomes true, and the write-back rewrites the file with two; if
      * every entry is dropped, the save task deletes the file instead.
      */
     private void restorePendingConversations() {

          boolean changed = false;
          SecureFile secureFile = SecureFileSystem.getSecureFile("pendingConversations");
          if (!secureFile.isEmpty()) {
               JSONObject map = secureFile.getJSONObject();
               for (String cid : map.keySet()) {

                    ConversationID conversationID = ConversationID.fromString(cid);

                    // See if we already have that conversation.
                    if (ConversationFactory.getConversation(conversationID) == null) {

                         // If we have no relationship with the owner, forget about the pending join.
                         if (EndpointFactory.doIHaveARelationshipWith(conversationID.getOwner())) {
                              // The container is only deserialised for entries that are kept.
                              VortexConversationContainer container = VortexConversationContainer.fromJSON(map.getJSONObject(cid));
                              pendingConversations.put(conversationID, container);
                         } else {
                              LOG.log(Level.FINE, "Ignoring pending conversation {0}, no relationship to owner", conversationID);
                              changed = true;
                         }
                    } else {
                         LOG.log(Level.FINE, "Found pending conversation {0} that we already have resolved", conversationID);
                         changed = true;
                    }
               }
          }

          // No write when nothing was dropped, since the file already matches the map.
          if (changed) {
               writeBackPendingConversations();
          }

          if (!pendingConversations.isEmpty()) {
               LOG.log(Level.FINE, "Restored {0} pending conversations", pendingConversations.size());
          } else {
               LOG.log(Level.FINE, "There are no pending conversations");
          }
     }

     /**
      * Every persistence request goes through the write-back, which decides when the save task
      * runs.
      */
     private void writeBackPendingConversations() {

          pendingConversationWriteBack.writeBack();
     }

     /**
      * Returns the live values view of the concurrent map, so it reflects later additions and
      * removals and iterates without throwing on concurrent change.
      */
     public Collection<VortexConversationContainer> getPendingConversations() {

          return pendingConversations.values();
     }

     /**
      * Called after a conversation owned by someone else is deleted or outcast; it only logs.
      */
     private void userDeletedConversation(ConversationID conversationID, boolean wasPending) {

          LOG.log(Level.FINE, "Learning for deleting conversation {0}", conversationID);
     }

     private void userAcceptedConversation(Conversation conversation) {

          LOG.log(Level.FINE, "Learning for accepting conversation {0}", conversation.getConversationID());
     }

     /**
      * Stops the write-back first and then the executor; shutdownNow interrupts a running task and
      * discards queued ones.
      */
     public synchronized void shutdown() {

          if (keepRunning) {
               keepRunning = false;
               LOG.log(Level.INFO, "Shut down");
               pendingConversationWriteBack.shutdown();
               executorService.shutdownNow();
          }
     }

     /**
      * Example: title "Plans" yields " about [Plans]"; a null or empty title yields " between ["
      * plus the synthetic title built with argument 4 plus "]". The leading space lets it be
      * appended to other text.
      */
     private String getDescription(Conversation conversation) {

          String title = conversation.getTitle();
          String description = null;
          if (title != null && !title.isEmpty()) {
               description = " about [" + title + "]";
          }

          if (description == null) {
               description = " between [" + conversation.getSyntheticTitle(4) + "]";
          }

          return description;
     }

     public void handleInviteToJoinConversation(Conversation conversation, long time) {

          // Outcast conversations are rejected before the policy is consulted, whatever the policy
          // is.
          if (ConversationFactory.isOutcast(conversation.getConversationID())) {
               ConversationFactory.rejectConversation(conversation, time);
          } else {

               switch (EndpointFactory.getMyMetaData().conversationDecisionPolicy) {

                    case autonomic:
                         
                         // Read before accepting, because accepting makes the conversation known
                         // and the notification is only sent on a first join.
                         boolean existingConversation = ConversationFactory.isConversation(conversation.getConversationID());
                         // Acceptance time is never before now. Example: invite time 1000 and now
                         // 5000 gives 5000; an invite time of 9000 keeps 9000.
                         ConversationFactory.acceptConversation(conversation, Math.max(MiviVia.getSystemCurrentTimeMillis(), time));
                         if (!existingConversation) {
                              MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                      Notification.vortexAcceptConversation(conversation.getConversationID(), Reason.existingConversation));
                         }
                         // Clears any entry left from an earlier invite that was pending.
                         removePendingConversation(conversation.getConversationID());
                         break;
                    
                    case user:
                        
                         LOG.log(Level.FINE, "User must decide about joining conversation {0}", conversation.getConversationID());
                         
                         // A single reason with value 1 is stored with the pending entry.
                         Map<Reason, Long> reasons = new HashMap<>();
                         reasons.put(Reason.userDecisionPolicy, 1l);
                         // The return value is ignored here, so the invite event is queued for new
                         // and repeated invites alike.
                         addPendingConversation(conversation, reasons);
                         ConversationFactory.queueEvent(ConversationChangeEvent.changed(conversation, ChangeType.invite, ChangeTarget.conversation, null));
                         break;
                    case vortex:

                         // State why we want the user to make the decision.
                         reasons = new HashMap<>();
                         reasons.put(Reason.lackOfKnowledge, 1l);

                         // True only for a newly pending conversation; a repeat invite for one
                         // already pending takes the else branch and its notification.
                         if (addPendingConversation(conversation, reasons)) {
                              MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                      Notification.vortexCanNotAcceptConversation(conversation.getConversationID(), Reason.lackOfKnowledge));
                         } else {
                              MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                      Notification.vortexAcceptConversation(conversation.getConversationID(), Reason.existingConversation));
                         }

                         // Allow the user to review this now.
                         ConversationFactory.queueEvent(ConversationChangeEvent.changed(conversation, ChangeType.invite, ChangeTarget.conversation, null));
                         break;
               }
          }
     }

     /**
      * Conversations marked no-introduction or post are skipped entirely. Otherwise each other
      * subscriber federation is kept only if it is not outcast, has no relationship with us and
      * compares greater than or equal to our own federation ID; one notification and one
      * introduction request then cover the whole list.
      */
     private void resolveAnonymousSubscribers(Conversation conversation) {

          if (conversation.isNoIntroduction() || conversation.isPost()) {
               LOG.log(Level.FINER, "Conversation {0} does not allow introductions", conversation.getConversationID());
          } else {

               LOG.log(Level.FINE, "Attempting to resolve anonymous subscribers for conversation {0}", conversation.getConversationID());

               FederationID myFederationID = EndpointFactory.getMyFederationID();
               ArrayList<FederationID> federationsToConnectTo = new ArrayList<>();

               conversation.getOtherSubscriberReferences().forEach(federationID -> {
                    if (!EndpointFactory.isOutcast(federationID) && !EndpointFactory.doIHaveARelationshipWith(federationID)) {
                         // Only request introductions to federations greater than or equal to ours.
                         if (myFederationID.lessThanOrEqualTo(federationID)) {
                              federationsToConnectTo.add(federationID);
                         }
                    }
               });

               // Nothing is sent when no subscriber passed the filters.
               if (!federationsToConnectTo.isEmpty()) {
                    LOG.log(Level.FINE, "Detected {0} anonymous subscribers in conversation {1}",
                            new Object[]{federationsToConnectTo.size(), conversation.getConversationID()});
                    MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                            Notification.vortexRequestingIntroductions(conversation.getConversationID(), federationsToConnectTo, Reason.existingConversation));
                    SalutationManager.getInstance().requestIntroduction(conversation, federationsToConnectTo);
               } else {
                    LOG.log(Level.FINER, "There are no anonymous subscribers in conversation {0}", conversation.getConversationID());
               }
          }
     }

     /**
      * Messages are linked and the container is replaced on every call, so a repeat invite
      * overwrites the stored reasons; only a first insertion schedules a write-back.
      */
     private boolean addPendingConversation(Conversation conversation, Map<Reason, Long> reasons) {

          ConversationFactory.linkMessages(conversation);
          // Returns true only if the conversation was not pending before.
          if (pendingConversations.put(conversation.getConversationID(), new VortexConversationContainer(conversation, reasons)) == null) {
               writeBackPendingConversations();
               return true;
          }

          return false;
     }

     /**
      * Returns true only if an entry was present, and only then schedules a write-back, so
      * removing an unknown ID costs nothing.
      */
     public boolean removePendingConversation(ConversationID conversationID) {

          if (pendingConversations.remove(conversationID) != null) {
               writeBackPendingConversations();
               return true;
          }

          return false;
     }

     /**
      * Only additions and updates are handled; any other change type falls through both switches
      * and is ignored.
      */
     @Override
     public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {

          // Only conversations owned by others are handled here.
          if (!conversation.isOwner(EndpointFactory.getMyFederationID())) {

               switch (changeType) {
                    case add:
                         switch (changeTarget) {
                              case conversation:

                                   LOG.log(Level.FINER, "Added new conversation");
                                   // A conversation being added while pending means it was joined,
                                   // so the removal counts as an acceptance.
                                   if (removePendingConversation(conversation.getConversationID())) {
                                        LOG.log(Level.FINER, "Removed conversation {0} from pending", conversation.getConversationID());
                                        userAcceptedConversation(conversation);
                                   }

                                   resolveAnonymousSubscribers(conversation);
                                   break;
                              case subscriber:
                                   LOG.log(Level.FINER, "Handling a change in subscribers for conversation {0}", conversation.getConversationID());
                                   resolveAnonymousSubscribers(conversation);
                                   break;
                         }
                         break;
                    case update:
                         // Updates matter only when subscribers changed, since that is when new
                         // anonymous subscribers can appear.
                         if (ChangeTarget.subscriber.equals(changeTarget)) {
                              LOG.log(Level.FINER, "Handling a change in subscribers for conversation {0}", conversation.getConversationID());
                              resolveAnonymousSubscribers(conversation);
                         }
                         break;
               }
          }
     }

     @Override
     public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {

          // Only whole-conversation deletions count; removing a subscriber or message leaves the
          // pending entry untouched.
          if (ChangeTarget.conversation.equals(changeTarget) && !conversation.isOwner(EndpointFactory.getMyFederationID())) {
               ConversationID conversationID = conversation.getConversationID();
               LOG.log(Level.FINER, "Detected the removal of a conversation I do not own {0}", conversationID);
               boolean wasPending = removePendingConversation(conversationID);
               userDeletedConversation(conversationID, wasPending);
          }
     }

     @Override
     public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {

          // Ownership is checked on the ID because no Conversation object is passed to this
          // callback.
          if (ChangeTarget.conversation.equals(changeTarget) && !conversationID.isOwner(EndpointFactory.getMyFederationID())) {
               LOG.log(Level.FINER, "Detected the removal of a conversation I do not own {0}", conversationID);
               boolean wasPending = removePendingConversation(conversationID);
               userDeletedConversation(conversationID, wasPending);
          }
     }

}
