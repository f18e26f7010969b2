/*
 * Answers projection lookups. A projection holds entries whose match-any and match-all fields
 * select endpoints, federations, tags, conversations, posts, replies or IP addresses. Its return
 * fields pick what comes back, either as one map per matched endpoint (associated) or as per-field
 * value lists. Local-scope projections are evaluated here by processLocalProjection against
 * conversation data, while other scopes are sent out as payloads; projections arriving from other
 * endpoints are evaluated by handleProcessProjection, and the results go back to the origin under
 * the caller's transaction ID. Both evaluators first build exclusion lists with gatherExclusions,
 * then fill one LookupResult per entry and keep it only if it has results. Results passed to
 * handleLookupResults are queued and handed to registered listeners on one background thread,
 * which the static initializer starts and shutdown stops.
 */
package io.miviVia.vortex.lookupService;

import io.miviVia.MiviVia;
import io.miviVia.common.GeoLocation;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.conversation.PostSummary;
import io.miviVia.conversation.SortedConversations;
import io.miviVia.conversation.SortedReplies;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.subscription.ApplicationType;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.FederationInformation;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.TrustedTagMember;
import io.miviVia.tag.TagID;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every field and method is static, so all callers in the process share one listener list, one
 * result queue, one dispatch thread and one set of external processors.
 */
public final class LookupService {

  private static final Logger LOG = Logger.getLogger(LookupService.class.getSimpleName());
  /**
   * Listeners called for each dequeued LookupResults. Copy-on-write iteration means listeners
   * added or removed while a dispatch is running do not change the pass already in progress.
   */
  private final static CopyOnWriteArrayList<LookupServiceListener> LISTENERS = new CopyOnWriteArrayList<LookupServiceListener>();
  /**
   * Unbounded queue between callers of handleLookupResults and the dispatch thread, so offering
   * never blocks and results are delivered in the order they were queued.
   */
  private final static BlockingQueue<LookupResults> EVENT_QUEUE = new LinkedBlockingQueue<LookupResults>();
  /**
   * A pool of exactly one thread, so listener calls never overlap with each other and always run
   * off the caller's thread.
   */
  private final static ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1, new ThreadFactoryWithNamePrefix("Lookup Service"));
  /**
   * Receivers for projections forwarded by handleProcessExternalProjection; addIfAbsent keeps each
   * instance registered once.
   */
  private final static CopyOnWriteArrayList<ExternalProjectionProcessorInterface> EXTERNAL_PROCESSORS = new CopyOnWriteArrayList<>();
  /**
   * Cleared by shutdown. The dispatch loop, the post-wake check and the fault logging all read it,
   * so after shutdown nothing more reaches listeners.
   */
  private static boolean keepRunning = true;
  /**
   * Thirty days in milliseconds, 2,592,000,000. lookupReturnValuesByEndpointIDs subtracts it from
   * the current time to get the cutoff passed to the discoverability and signet checks.
   */
  private static final long DISCOVERY_GRACE_PERIOD = TimeUnit.DAYS.toMillis(30);

  static {
    // Runs once when the class is initialized, so the dispatch thread is waiting before any result
    // can be queued.
    startEventHandler();
  }

  /**
   * Submits one long-running task that blocks on the queue and then calls every listener in turn
   * with the same LookupResults before taking the next one.
   */
  private static void startEventHandler() {
    LOG.log(Level.INFO, "Starting lookup result event handler");
    EXECUTOR.submit(()->{
      while(keepRunning) {
        try {
          // take blocks until a result arrives. shutdownNow interrupts this wait; the
          // InterruptedException is swallowed below so the loop re-checks keepRunning and exits
          // when it is false.
          LookupResults lookupResults = EVENT_QUEUE.take();
          // Re-checked after waking because shutdown offers an empty LookupResults only to unblock
          // take; that sentinel must not reach any listener.
          if(keepRunning) {
            LISTENERS.forEach(listener -> {
              // Each listener call has its own try, so a listener that throws neither stops the
              // listeners after it nor ends the dispatch thread.
              try {
                listener.handleLookupResult(lookupResults);
              } catch(Exception ex) {
                // Exceptions raised once shutdown has begun are dropped without logging.
                if(keepRunning) {
                  LOG.log(Level.INFO, "Fault in event dispatcher", ex);
                }
              }
            });
          }
        } catch(InterruptedException ignored) {
        }
      }
    });
  }

  /**
   * Returns at once; listeners see the results later on the dispatch thread. After shutdown the
   * results are still queued, but the loop that would deliver them has stopped.
   */
  public static void handleLookupResults(LookupResults results) {
    EVENT_QUEUE.offer(results);
  }

  /**
   * Registering the same listener twice has no effect, so it is never notified twice for one
   * result.
   */
  public static void addLookupServiceListener(LookupServiceListener listener) {
    LISTENERS.addIfAbsent(listener);
  }

  public static void removeLookupServiceListener(LookupServiceListener listener) {
    LISTENERS.remove(listener);
  }

  /**
   * Registering twice has no effect; processors are only reached through
   * handleProcessExternalProjection.
   */
  public static void addExternalProjectionProcessor(ExternalProjectionProcessorInterface processor) {
    EXTERNAL_PROCESSORS.addIfAbsent(processor);
  }

  public static void removeExternalProjectionProcessor(ExternalProjectionProcessorInterface processor) {
    EXTERNAL_PROCESSORS.remove(processor);
  }

  /**
   * Asynchronous form. Local-scope projections are evaluated at once and their results queued for
   * listeners. Other scopes are sent to a replicator; if that send is refused, a LookupResults
   * carrying only the projection's tag and the failedNoReplicator status is queued instead, so
   * listeners still hear about the attempt.
   */
  public static void lookup(Projection projection) {
    if(ProjectionScope.local.equals(projection.projectionScope)) {
      Payload payload = processLocalProjection(projection);
      handleLookupResults(payload.getLookupResults());
    } else {
      Payload payload = Payload.lookup(EndpointFactory.getMyEndpointID(), projection);
      if(!Transporter.getInstance().sendToReplicator(payload, payload.toString())) {
        // The failure result copies the projection's applicationDefinedTag so a listener can tell
        // which request failed.
        LookupResults lookupResults = new LookupResults();
        lookupResults.applicationDefinedTag = projection.applicationDefinedTag;
        lookupResults.lookupResultsStatus = LookupResultsStatus.failedNoReplicator;
        handleLookupResults(lookupResults);
      }
    }
  }

  /**
   * Request/reply form. Local projections ack the handler with the evaluated payload; other scopes
   * are sent to the core with the given wait and this handler. nak is called and false returned
   * only when that send is refused.
   */
  public static boolean lookup(Projection projection, ReplyHandler replyHandler, long timeToWait) {
    // A positive wait is raised to at least five seconds, e.g. 2000 becomes 5000 and 8000 stays
    // 8000; zero or negative values pass through unchanged.
    if(timeToWait > 0) {
      timeToWait = Math.max(TimeUnit.SECONDS.toMillis(5l), timeToWait);
    }
    // Local projections never touch the network: ack runs synchronously on the caller's thread,
    // and the method returns true.
    if(ProjectionScope.local.equals(projection.projectionScope)) {
      Payload payload = processLocalProjection(projection);
      replyHandler.ack(payload);
      return true;
    } else if (Transporter.getInstance().sendRequestToCore(Payload.lookup(EndpointFactory.getMyEndpointID(), projection, true), timeToWait, replyHandler)){
      return true;
    }
    replyHandler.nak();
    return false;
  }

  /**
   * Evaluates a projection against locally held conversation data and wraps the results in a
   * lookupResults payload sent from this endpoint. Exclusions are gathered with this endpoint as
   * origin. The match-any cases are conversationID, parentConversationID, conversationType and
   * postReplyReference; other types are logged as unsupported, and match-all fields are iterated
   * with an empty body.
   */
  public static Payload processLocalProjection(Projection projection) {
    LOG.log(Level.FINE, "Processing local projection {0}", projection.applicationDefinedTag);
    LookupResults lookupResults = new LookupResults();
    SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
    List<EndpointID> excludeEndpointIDs = new ArrayList<>();
    List<MessageID> excludeMessageIDs = new ArrayList<>();
    List<ConversationID> excludeConversations = new ArrayList<>();
    List<FederationID> excludeFederationIDs = new ArrayList<>();
    EndpointID originID = EndpointFactory.getMyEndpointID();
    // Must run before the entries are walked: gatherExclusions fills these lists in place, and the
    // per-field helpers read them.
    gatherExclusions(originID, projection, subscriptionManager, excludeEndpointIDs, excludeMessageIDs, excludeConversations, excludeFederationIDs);
    lookupResults.applicationDefinedTag = projection.applicationDefinedTag;
    // Each entry yields its own LookupResult tagged with the entry's applicationDefinedTag; an
    // exception in one entry is logged and the remaining entries still run.
    projection.projectionEntries.forEach(projectionEntry -> {
      try {
        LookupResult lookupResult = new LookupResult();
        lookupResult.applicationDefinedTag = projectionEntry.applicationDefinedTag;
        LOG.log(Level.FINE, "Processing local projection entry {0}", lookupResult.applicationDefinedTag);
        // Field types are handled one after another, all writing into the same LookupResult, so
        // two field types in one entry merge their values into shared return lists.
        projectionEntry.matchAnyFields.forEach((matchFieldType, matchList) -> {
          try {
            switch(matchFieldType) {
              case conversationID: {
                ArrayList<ConversationID> conversationIDs = new ArrayList<>();
                // If fromString throws for any string, the rest of this field type is abandoned
                // through the catch below, while results already added by earlier field types
                // stay.
                matchList.forEach(text -> conversationIDs.add(ConversationID.fromString(text)));
                localLookupReturnValuesByConversationReferences(projectionEntry, conversationIDs, lookupResult, excludeFederationIDs, excludeMessageIDs);
                LOG.log(Level.FINER, "Local projection entry {0}, matchAny messageIDs {1}", new Object[] {lookupResult.applicationDefinedTag, matchList});
                break;
              }
              case parentConversationID: {
                ArrayList<ConversationID> conversationIDs = new ArrayList<>();
                matchList.forEach(cid -> conversationIDs.add(ConversationID.fromString(cid)));
                lookupReturnValuesByParentConversationIDs(originID, projectionEntry, conversationIDs, lookupResult, excludeConversations, excludeFederationIDs);
                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny conversationID {2}", new Object[] {lookupResult.applicationDefinedTag, originID, matchList});
                break;
              }
              case conversationType: {
                ArrayList<ConversationType> conversationTypes = new ArrayList<>();
                // Names that are not ConversationType constants are skipped one at a time, so a
                // list with one valid and one unknown name still searches the valid type, and an
                // all-unknown list searches nothing.
                matchList.forEach(ct->{
                  try {
                    conversationTypes.add(ConversationType.valueOf(ct));
                  } catch(Exception ignored) {
                  }
                });
                localLookupReturnValuesByConversationType(projectionEntry, conversationTypes, lookupResult, excludeConversations, excludeFederationIDs);
                LOG.log(Level.FINER, "Local projection entry {0}, matchAny conversationType {1}", new Object[] {lookupResult.applicationDefinedTag, matchList});
                break;
              }
              case postReplyReference: {
                ArrayList<PostReplyReference> postReplyReferences = new ArrayList<>();
                // Each match string is parsed as a JSON object and then converted into a
                // PostReplyReference.
                matchList.forEach(text -> postReplyReferences.add(PostReplyReference.fromJSON(new JSONObject(text))));
                lookupReturnValuesByPostReplyReferences(originID, projectionEntry, postReplyReferences, lookupResult, excludeFederationIDs, excludeMessageIDs);
                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny postReplyReferences {2}", new Object[] {lookupResult.applicationDefinedTag, originID, matchList});
                break;
              }
              default: {
                LOG.log(Level.WARNING, "Fault: Local projection entry {0}, matchAny unsupported field {1}", new Object[]{lookupResult.applicationDefinedTag, matchFieldType});
              }
            }
          } catch(Exception ex1) {
            LOG.log(Level.WARNING, "Fault processing local projection, matchAny fieldType = {0}, ex = {1}", new Object[]{matchFieldType, ex1});
          }
        });
        projectionEntry.matchAllFields.forEach((matchFieldType, matchList) -> {
        });
        // Entries that found nothing are left out, so positions in the result list need not match
        // positions in projectionEntries; the applicationDefinedTag identifies each result.
        if(lookupResult.hasResults()) {
          lookupResults.lookupResults.add(lookupResult);
          LOG.log(Level.FINE, "lookup {0} for local projection entry {1}, added lookupResult", new Object[]{projection.applicationDefinedTag, lookupResult.applicationDefinedTag});
        }
      } catch(Exception ex) {
        LOG.log(Level.WARNING, "Fault processing local projection, projectionEntry {0}, ex = {1}", new Object[]{projectionEntry.toString(), ex});
      }
    });
    // Built even when no entry produced results, in which case the payload carries the
    // projection's tag and an empty result list.
    return Payload.lookupResults(EndpointFactory.getMyEndpointID(), lookupResults);
  }

  /**
   * Local search by conversation type. With associated return values requested it only logs and
   * adds nothing; otherwise the conversation return field collects every conversation of the
   * listed types, and other return fields are ignored because the switch has no other case.
   */
  private static void localLookupReturnValuesByConversationType(ProjectionEntry projectionEntry, List<ConversationType> conversationTypes, LookupResult lookupResult, List<ConversationID> excludeConversations, List<FederationID> excludedFederationIDs) {
    if(projectionEntry.associateReturnValues) {
      LOG.log(Level.FINE, "Gathering associated results searching {0} conversationTypes", conversationTypes.size());
    } else {
      LOG.log(Level.FINE, "Gathering non-associated results");
      projectionEntry.returnFields.forEach(returnField -> {
        switch(returnField) {
          case conversation: {
            List<ConversationID> conversationIDs = new ArrayList<>();
            // IDs for all listed types are gathered into a new list that the helper below then
            // trims in place.
            conversationTypes.forEach(conversationType -> conversationIDs.addAll(ConversationFactory.getAllConversationIDsByType(conversationType)));
            addLocalConversationsToReturnValues(projectionEntry, conversationIDs, lookupResult, excludeConversations, excludedFederationIDs);
            break;
          }
        }
      });
    }
  }

  /**
   * Removes excluded conversations from the passed list itself, then adds each remaining
   * conversation as toString().getBytes(), which uses the platform default charset, under the
   * conversation field. Conversations owned by an excluded federation, or that can no longer be
   * loaded, are skipped.
   */
  private static void addLocalConversationsToReturnValues(ProjectionEntry projectionEntry, List<ConversationID> conversationIDs, LookupResult lookupResult, List<ConversationID> excludeConversationIDs, List<FederationID> excludedFederationIDs) {
    conversationIDs.removeAll(excludeConversationIDs);
    // Paginated entries read one sorted page and report where the next starts; non-paginated
    // entries return every listed conversation in list order and leave next untouched.
    if(projectionEntry.isPaginated()) {
      if(!conversationIDs.isEmpty()) {
        // A paginated entry without a limit asks for Long.MAX_VALUE entries starting at
        // startPosition, so it reads to the end of the sorted list.
        long limit = (projectionEntry.limit!=null) ? projectionEntry.limit : Long.MAX_VALUE;
        SortedConversations sortedConversations = ConversationFactory.getPageOfSortedConversationIDs(conversationIDs, projectionEntry.sortOrder, projectionEntry.startPosition, limit);
        for(ConversationID conversationID: sortedConversations.conversationIDs) {
          // Owner exclusion is applied after paging, so a page can hold fewer than limit
          // conversations while next still comes from the unfiltered page.
          if(!excludedFederationIDs.contains(conversationID.getOwner())) {
            Conversation conversation = ConversationFactory.getConversation(conversationID);
            if(conversation != null) {
              lookupResult.returnValues.computeIfAbsent(FieldType.conversation, k -> new ArrayList<>()).add(conversation.toString().getBytes());
            }
          }
        }
        lookupResult.next = sortedConversations.next;
      } else {
        // -1 is written when the filtered ID list is empty, so a paginated entry always leaves
        // with next set.
        lookupResult.next = -1L;
      }
    } else {
      for(ConversationID conversationID : conversationIDs) {
        if(!excludedFederationIDs.contains(conversationID.getOwner())) {
          Conversation conversation = ConversationFactory.getConversation(conversationID);
          if (conversation != null) {
            lookupResult.returnValues.computeIfAbsent(FieldType.conversation, k -> new ArrayList<>()).add(conversation.toString().getBytes());
          }
        }
      }
    }
  }

  /**
   * Local reply listing. Only the messageID return field produces values, and only the first
   * conversation ID is used; with an empty list get(0) throws, and the caller's per-field catch
   * logs it. Associated requests only log.
   */
  private static void localLookupReturnValuesByConversationReferences(ProjectionEntry projectionEntry, List<ConversationID> conversationIDs, LookupResult lookupResult, List<FederationID> excludeFederationIDs, List<MessageID> excludeMessageIDs) {
    if(projectionEntry.associateReturnValues) {
      LOG.log(Level.FINE, "Gathering associated results, searching {0} conversationIDs", conversationIDs.size());
    } else {
      LOG.log(Level.FINE, "Gathering non-associated results");
      projectionEntry.returnFields.forEach(returnField -> {
        switch(returnField) {
          case messageID: {
            ConversationID conversationID = conversationIDs.get(0);
            // Paginated entries read limit IDs from startPosition, e.g. startPosition 10 and limit
            // 25 ask for positions 10 through 34; otherwise everything from index 0 is requested.
            long count = projectionEntry.isPaginated() ? projectionEntry.limit : Long.MAX_VALUE;
            long beginIndex = projectionEntry.isPaginated() ? projectionEntry.startPosition : 0l;
            SortedReplies sortedReplies = ConversationFactory.getSortedMessageIDs(conversationID, projectionEntry.sortOrder, beginIndex, count);
            // Directly excluded messages are removed first, then IDs owned by an excluded
            // federation are dropped, so the returned list can be shorter than count.
            sortedReplies.replyIDs.removeAll(excludeMessageIDs);
            List<byte[]> byteArrayList = new ArrayList<>();
            sortedReplies.replyIDs.forEach(id-> {
              if(!excludeFederationIDs.contains(id.getOwner())) {
                byteArrayList.add(id.toString().getBytes());
              }
            });
            // Values are the IDs' string forms as bytes, appended to any messageID values already
            // in this result.
            lookupResult.returnValues.computeIfAbsent(FieldType.messageID, k -> new ArrayList<>()).addAll(byteArrayList);
            lookupResult.next = sortedReplies.next;
            break;
          }
          default: {
            LOG.log(Level.WARNING, "Unsupported return type [{0}] for projection {1}", new Object[]{returnField, projectionEntry});
          }
        }
      });
    }
  }

  /**
   * Acts only on the first call. Interrupts the dispatch thread, drops listeners and undelivered
   * results, then offers an empty LookupResults. If the interrupt lands before keepRunning is
   * cleared, the loop blocks in take again, and this sentinel wakes it so it sees keepRunning
   * false and ends.
   */
  public static void shutdown() {
    if(keepRunning) {
      EXECUTOR.shutdownNow();
      LISTENERS.clear();
      keepRunning = false;
      EVENT_QUEUE.clear();
      EVENT_QUEUE.offer(new LookupResults());
    }
  }

  /**
   * Passes the projection to every registered external processor on the caller's thread; an
   * exception from one processor propagates and skips the processors after it.
   */
  public static void handleProcessExternalProjection(EndpointID originID, Projection projection, TransactionID transactionID) {
    EXTERNAL_PROCESSORS.forEach(processor->processor.handleProcessExternalProjection(originID, projection, transactionID));
  }

  /**
   * Evaluates a projection sent by originID against subscription and conversation data and sends
   * the results back to that origin under the given transaction ID. Exclusions are gathered first;
   * each entry then fills its own LookupResult from its match-any fields and then its match-all
   * fields, and entries without results are dropped. The payload format depends on the origin's
   * reported API version.
   */
  public static void handleProcessProjection(EndpointID originID, Projection projection, TransactionID transactionID) {
    LOG.log(Level.FINE, "Processing projection {0} for {1}", new Object[]{projection.applicationDefinedTag,originID});
    LookupResults lookupResults = new LookupResults();
    SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
    List<EndpointID> excludeEndpointIDs = new ArrayList<>();
    List<MessageID> excludeMessageIDs = new ArrayList<>();
    List<ConversationID> excludeConversations = new ArrayList<>();
    List<FederationID> excludeFederationIDs = new ArrayList<>();
    gatherExclusions(originID, projection, subscriptionManager, excludeEndpointIDs, excludeMessageIDs, excludeConversations, excludeFederationIDs);
    // Shared by every entry of this projection: once an endpoint has had its signet returned, or
    // has produced an associated map, later non-associated signet lookups in any entry skip it.
    HashSet<EndpointID> foundEndpointIDs = new HashSet<>();
    lookupResults.applicationDefinedTag = projection.applicationDefinedTag;
    projection.projectionEntries.forEach(projectionEntry -> {
      try {
        LookupResult lookupResult = new LookupResult();
        lookupResult.applicationDefinedTag = projectionEntry.applicationDefinedTag;
        LOG.log(Level.FINE, "Processing projection entry {0} for {1}", new Object[]{lookupResult.applicationDefinedTag, originID});
        projectionEntry.matchAnyFields.forEach((matchFieldType, matchList) -> {
          try {
            switch(matchFieldType) {
              // Federation IDs select both their known endpoints, filtered by the endpoint
              // exclusions, and the federations themselves for federation-level return fields such
              // as publicKey; the federation list is not filtered by exclusions.
              case federationID: {
                List<EndpointID> endpointIDs = new ArrayList<>();
                List<FederationID> federationIDs = new ArrayList<>();
                matchList.forEach(federationIDString->{
                  FederationID federationID = FederationID.fromString(federationIDString);
                  federationIDs.add(federationID);
                  endpointIDs.addAll(subscriptionManager.findEndpointIDsByFederationID(federationID));
                });
                endpointIDs.removeAll(excludeEndpointIDs);
                lookupReturnValuesByEndpointIDs(originID, projectionEntry, foundEndpointIDs, subscriptionManager, lookupResult, endpointIDs);
                lookupReturnValuesByFederationIDs(originID, projectionEntry, lookupResult, federationIDs);
                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny federationID {2}", new Object[] {lookupResult.applicationDefinedTag, originID, matchList});
                break;
              }
              case email: {
                ArrayList<EndpointID> endpointIDs = new ArrayList<>();
                // Match values are passed as they are to the hashed-address lookup; no hashing
                // happens here.
                matchList.forEach(emailAddress -> endpointIDs.addAll(subscriptionManager.findEndpointIDsByHashedEmailAddress(emailAddress)));
                endpointIDs.removeAll(excludeEndpointIDs);
                lookupReturnValuesByEndpointIDs(originID, projectionEntry, foundEndpointIDs, subscriptionManager, lookupResult, endpointIDs);
                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny Email {2}", new Object[] {lookupResult.applicationDefinedTag, originID, matchList});
                break;
              }
              case endpointID: {
                ArrayList<EndpointID> endpointIDs = new ArrayList<>();
                // Explicit endpoint IDs get the same exclusion filtering as IDs found through
                // federations or addresses.
                matchList.forEach(endpointIDString -> endpointIDs.add(EndpointID.fromString(endpointIDString)));
                endpointIDs.removeAll(excludeEndpointIDs);
                lookupReturnValuesByEndpointIDs(originID, projectionEntry, foundEndpointIDs, subscriptionManager, lookupResult, endpointIDs);
                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny endpointID {2}", new Object[] {lookupResult.applicationDefinedTag, originID, matchList});
                break;
              }
              case conversationID: {
                ArrayList<ConversationID> conversationIDs = new ArrayList<>();
                matchList.forEach(cid -> conversationIDs.add(ConversationID.fromString(cid)));
                lookupReturnValuesByConversationIDs(originID, projectionEntry, conversationIDs, lookupResult, excludeConversations, excludeFederationIDs);
                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny conversationID {2}", new Object[] {lookupResult.applicationDefinedTag, originID, matchList});
                break;
              }
              // Tag lookups take no exclusions; lookupReturnValuesByTagIDs decides how a match-all
              // applicationType narrows the members returned.
              case tagID: {
                List<TagID> tagIDs = new ArrayList<>();
                matchList.forEach(tagIDString -> tagIDs.add(TagID.fromString(tagIDString)));
                lookupReturnValuesByTagIDs(originID, projectionEntry, lookupResult, tagIDs);
                break;
              }
              case parentConversationID: {
                ArrayList<ConversationID> conversationIDs = new ArrayList<>();
                matchList.forEach(cid -> conversationIDs.add(ConversationID.fromString(cid)));
                lookupReturnValuesByParentConversationIDs(originID, projectionEntry, conversationIDs, lookupResult, excludeConversations, excludeFederationIDs);
                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny conversationID {2}", new Object[]{lookupResult.applicationDefinedTag, originID, matchList});
                break;
              }
              case conversationType: {
                ArrayList<ConversationType> conversationTypes = new ArrayList<>();
                matchList.forEach(ct->{
                  try {
                    conversationTypes.add(ConversationType.valueOf(ct));
                  } catch(Exception ignored) {
                  }
                });
                lookupReturnValuesByConversationType(originID, projectionEntry, conversationTypes, lookupResult, excludeConversations, excludeFederationIDs);
                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny conversationType {2}", new Object[]{lookupResult.applicationDefinedTag, originID, matchList});
                break;
              }
              // Post summary IDs share the ConversationID format and are parsed as such.
              case postSummaryID: {
                ArrayList<ConversationID> conversationIDs = new ArrayList<>();
                matchList.forEach(cid -> conversationIDs.add(ConversationID.fromString(cid)));
                lookupReturnValuesByPostSummaryIDs(originID, projectionEntry, conversationIDs, lookupResult, excludeConversations, excludeFederationIDs);
                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny postSummaryID {2}", new Object[]{lookupResult.applicationDefinedTag, originID, matchList});
                break;
              }
              case postReplyReference: {
                ArrayList<PostReplyReference> postReplyReferences = new ArrayList<>();
                matchList.forEach(text -> postReplyReferences.add(PostReplyReference.fromJSON(new JSONObject(text))));
                lookupReturnValuesByPostReplyReferences(originID, projectionEntry, postReplyReferences, lookupResult, excludeFederationIDs, excludeMessageIDs);
                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny postReplyReferences {2}", new Object[] {lookupResult.applicationDefinedTag, originID, matchList});
                break;
              }
              // Addresses pass through as strings; each is resolved separately in
              // addGeoLocationToReturnValues.
              case ipAddress: {
                lookupReturnValuesByIPAddress(originID, projectionEntry, matchList, lookupResult);
                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny ipAddress {2}", new Object[] {lookupResult.applicationDefinedTag, originID, matchList});
                break;
              }
              default: {
                LOG.log(Level.WARNING, "Fault: Projection entry {0} for {1}, matchAny unsupported field {2}", new Object[]{lookupResult.applicationDefinedTag, originID, matchFieldType});
              }
            }
          } catch(Exception ex1) {
            LOG.log(Level.WARNING, "Fault processing projection for {0}, matchAny fieldType = {1}, ex = {2}", new Object[]{originID, matchFieldType, ex1});
            ex1.printStackTrace();
          }
        });
        // Match-all fields run after all match-any fields and write into the same LookupResult
        // through the same helpers, so their values are added to the match-any values rather than
        // intersected with them.
        projectionEntry.matchAllFields.forEach((matchFieldType, matchList) -> {
          try {
            switch(matchFieldType) {
              // Unlike the match-any branch, no endpoint lookup runs here; only federation-level
              // return values are gathered.
              case federationID: {
                List<FederationID> federationIDs = new ArrayList<>();
                matchList.forEach(federationIDString->{
                  FederationID federationID = FederationID.fromString(federationIDString);
                  federationIDs.add(federationID);
                });
                lookupReturnValuesByFederationIDs(originID, projectionEntry, lookupResult, federationIDs);
                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAll federationID {2}, {3}", new Object[] {lookupResult.applicationDefinedTag, originID, matchList, projectionEntry.matchAllFields});
                break;
              }
              case tagID: {
                List<TagID> tagIDs = new ArrayList<>();
                matchList.forEach(tagIDString -> tagIDs.add(TagID.fromString(tagIDString)));
                lookupReturnValuesByTagIDs(originID, projectionEntry, lookupResult, tagIDs);
                break;
              }
              case applicationType: {
                // Application types only filter the tag lookup
                break;
              }
              default: {
                LOG.log(Level.WARNING, "Fault: Projection entry {0} for {1}, matchAll unsupported field {2}", new Object[]{lookupResult.applicationDefinedTag, originID, matchFieldType});
              }
            }
          } catch(Exception ex1) {
            LOG.log(Level.WARNING, "Fault processing projection for {0}, matchAll fieldType = {1}, ex = {2}", new Object[]{originID, matchFieldType, ex1});
            ex1.printStackTrace();
          }
        });
        if(lookupResult.hasResults()) {
          lookupResults.lookupResults.add(lookupResult);
          LOG.log(Level.FINE, "lookup {0} for projection entry {1} for {2}, added lookupResult", new Object[]{projection.applicationDefinedTag, lookupResult.applicationDefinedTag, originID});
        }
      } catch(Exception ex) {
        LOG.log(Level.WARNING, "Fault processing projection for {0}, projectionEntry {1}, ex = {2}", new Object[]{originID, projectionEntry.toString(), ex});
        ex.printStackTrace();
      }
    });
    // Origins with no endpoint information, or with an apiVersion at or below this threshold, get
    // the standard lookupResults payload; the rest get the fast form.
    EndpointInformation endpointInformation = SubscriptionManager.getInstance().getEndpointInformation(originID);
    boolean fast = (endpointInformation!=null) && (endpointInformation.apiVersion>49090L);
    Transporter.getInstance().send(originID, fast ? Payload.fastLookupResults(originID, lookupResults, transactionID) : Payload.lookupResults(originID, lookupResults, transactionID));
  }

  /**
   * Turns the projection's exclusions into four lists filled in place. Excluding a federation also
   * excludes its endpoints, and excluding endpoints also excludes their federations. Field types
   * are processed in the map's iteration order, and each derivation reads the lists as they stand
   * at that moment, so which IDs get derived depends on that order.
   */
  private static void gatherExclusions(EndpointID originID, Projection projection, SubscriptionManager subscriptionManager, List<EndpointID> excludeEndpointIDs, List<MessageID> excludeMessageIDs, List<ConversationID> excludeConversations, List<FederationID> excludeFederationIDs) {
    if(projection.isExclusions()) {
      projection.exclusions.forEach((fieldType, valueList)-> {
        try {
          switch (fieldType) {
            case federationID: {
              valueList.forEach(federationIDString->excludeFederationIDs.add(FederationID.fromString(federationIDString)));
              // Walks the whole federation list, including federations added by an earlier
              // endpoint or address exclusion, so those also have all their endpoints excluded.
              // Repeats can build up, which the later removeAll calls tolerate.
              excludeFederationIDs.forEach(federationID->excludeEndpointIDs.addAll(subscriptionManager.findEndpointIDsByFederationID(federationID)));
              break;
            }
            case email: {
              valueList.forEach(hashedEmailAddress -> excludeEndpointIDs.addAll(subscriptionManager.findEndpointIDsByHashedEmailAddress(hashedEmailAddress)));
              // Derives federations from every endpoint excluded so far, not just those found by
              // these addresses.
              excludeFederationIDs.addAll(subscriptionManager.findFederationIDsByEndpointIDs(excludeEndpointIDs));
              break;
            }
            case endpointID: {
              valueList.forEach(stringValueOfEndpointID->excludeEndpointIDs.add(EndpointID.fromString(stringValueOfEndpointID)));
              excludeFederationIDs.addAll(subscriptionManager.findFederationIDsByEndpointIDs(excludeEndpointIDs));
              break;
            }
            case messageID: {
              // Message exclusions are read by the reply listings; the post-reply listing also
              // removes their descendants.
              valueList.forEach(stringValueOfMessageID->excludeMessageIDs.add(MessageID.fromString(stringValueOfMessageID)));
              break;
            }
            case conversationID: {
              valueList.forEach(stringValueOfConversationID->excludeConversations.add(ConversationID.fromString(stringValueOfConversationID)));
              break;
            }
            case starTag:
            case hashTag: {
              // Tag exclusions are accepted but not applied
              break;
            }
            default: {
              LOG.log(Level.WARNING, "{0} used an unsupported exclusion {1}", new Object[] {originID, fieldType});
            }
          }
        } catch(Exception ex) {
          // A value that fails to parse ends the rest of its field type, but values already added
          // stay excluded and the other field types still run.
          LOG.log(Level.WARNING, "Fault processing projection for {0}, exclusion fieldType = {1}, ex = {2}", new Object[]{originID, fieldType, ex});
        }
      });
    }
    if(!excludeEndpointIDs.isEmpty()) {
      LOG.log(Level.FINE, "Excluding {0} endpointIDs from projection for {1}", new Object[] {excludeEndpointIDs.size(), originID});
    }
    if(!excludeFederationIDs.isEmpty()) {
      LOG.log(Level.FINE, "Excluding {0} federationIDs from projection for {1}", new Object[] {excludeFederationIDs.size(), originID});
    }
    if(!excludeConversations.isEmpty()) {
      LOG.log(Level.FINE, "Excluding {0} conversationIDs from projection for {1}", new Object[] {excludeConversations.size(), originID});
    }
    if(!excludeMessageIDs.isEmpty()) {
      LOG.log(Level.FINE, "Excluding {0} messageIDs from projection for {1}", new Object[] {excludeMessageIDs.size(), originID});
    }
  }

  /**
   * Serves only the geoLocation return field, and only for non-associated entries; associated
   * requests log a warning and add nothing.
   */
  private static void lookupReturnValuesByIPAddress(EndpointID originID, ProjectionEntry projectionEntry, List<String> ipAddresses, LookupResult lookupResult) {
    if(projectionEntry.associateReturnValues) {
      LOG.log(Level.WARNING, "Can not current gather associated values by ip address");
    } else {
      LOG.log(Level.FINE, "Gather non-associated results for {0}", originID);
      projectionEntry.returnFields.forEach(returnField -> {
        switch(returnField) {
          case geoLocation: {
            addGeoLocationToReturnValues(ipAddresses, lookupResult);
            break;
          }
        }
      });
    }
  }

  private static void addGeoLocationToReturnValues(List<String> ipAddresses, LookupResult lookupResult) {
    ipAddresses.forEach(ipAddress -> {
      try {
        // InetAddress.getByName accepts literal addresses and also host names, which it resolves
        // through DNS on the calling thread; any failure is logged for that address alone.
        GeoLocation geoLocation = Navigator.getInstance().getGeoLocation(InetAddress.getByName(ipAddress));
        if(geoLocation != null) {
          // One value is added per located address, so the values line up with the input only when
          // every address resolves.
          lookupResult.returnValues.computeIfAbsent(FieldType.geoLocation, k -> new ArrayList<>()).add(LookupResult.toFieldValue(geoLocation));
        } else {
          LOG.log(Level.WARNING, "Unable to determine the geoLocation of {0}", ipAddress);
        }
      } catch(Exception ex) {
        LOG.log(Level.WARNING, "Failed to convert "+ipAddress+" to an INetAddress", ex);
      }
    });
  }

  /**
   * Remote lookup by conversation ID. postSummary, community, conversation and title each have
   * their own helper, all sharing one ID list that the helpers trim in place; associated requests
   * only log.
   */
  private static void lookupReturnValuesByConversationIDs(EndpointID originID, ProjectionEntry projectionEntry, List<ConversationID> conversationIDs, LookupResult lookupResult, List<ConversationID> excludeConversations, List<FederationID> excludedFederationIDs) {
    if(projectionEntry.associateReturnValues) {
      LOG.log(Level.FINE, "Gathering associated results for {0}, searching {1} conversationIDs", new Object[] {originID, conversationIDs.size()});
    } else {
      LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
      projectionEntry.returnFields.forEach(returnField -> {
        switch(returnField) {
          case postSummary: {
            addPostSummariesToResults(projectionEntry, conversationIDs, lookupResult, excludeConversations, excludedFederationIDs);
            break;
          }
          case community: {
            addConversationsToReturnValues(conversationIDs, lookupResult, excludeConversations, excludedFederationIDs, FieldType.community);
            break;
          }
          case conversation: {
            addConversationsToReturnValues(conversationIDs, lookupResult, excludeConversations, excludedFederationIDs, FieldType.conversation);
            break;
          }
          case title: {
            addTitlesToResults(projectionEntry, conversationIDs, lookupResult, excludeConversations, excludedFederationIDs);
            break;
          }
          default: {
          }
        }
      });
    }
  }

  /**
   * Unlike the local variant, each conversation is encoded as toJSON().toString(0) bytes under the
   * given field type, without pagination or limit. Excluded IDs are removed from the caller's list
   * first.
   */
  private static void addConversationsToReturnValues(List<ConversationID> conversationIDs, LookupResult lookupResult, List<ConversationID> excludeConversations, List<FederationID> excludedFederationIDs, FieldType fieldType) {
    conversationIDs.removeAll(excludeConversations);
    for(ConversationID conversationID : conversationIDs) {
      if(!excludedFederationIDs.contains(conversationID.getOwner())) {
        Conversation conversation = ConversationFactory.getConversation(conversationID);
        if (conversation != null) {
          lookupResult.returnValues.computeIfAbsent(fieldType, k -> new ArrayList<>()).add(conversation.toJSON().toString(0).getBytes());
        }
      }
    }
  }

  /**
   * Treats the listed IDs as parents: postSummary returns a community's posts, community returns
   * its sub-communities, and conversation returns its posts stripped for the requester's
   * federation.
   */
  private static void lookupReturnValuesByParentConversationIDs(EndpointID originID, ProjectionEntry projectionEntry, List<ConversationID> conversationIDs, LookupResult lookupResult, List<ConversationID> excludeConversations, List<FederationID> excludedFederationIDs) {
    if(projectionEntry.associateReturnValues) {
      LOG.log(Level.FINE, "Gathering associated results for {0}, searching {1} conversationIDs", new Object[] {originID, conversationIDs.size()});
    } else {
      LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
      projectionEntry.returnFields.forEach(returnField -> {
        switch(returnField) {
          case postSummary: {
            addPostSummariesToResults(projectionEntry, conversationIDs, lookupResult, excludeConversations, excludedFederationIDs);
            break;
          }
          case community: {
            addSubCommunitiesToResults(originID, projectionEntry, conversationIDs, lookupResult, excludeConversations, excludedFederationIDs);
            break;
          }
          case conversation: {
            addStrippedConversationsToResults(originID, projectionEntry, conversationIDs, lookupResult, excludeConversations, excludedFederationIDs);
            break;
          }
          default: {
          }
        }
      });
    }
  }

  /**
   * Reads post summaries directly by ID, skipping any whose own or parent conversation belongs to
   * an excluded federation; excluded conversation IDs are removed from the caller's list first.
   */
  private static void lookupReturnValuesByPostSummaryIDs(EndpointID originID, ProjectionEntry projectionEntry, List<ConversationID> conversationIDs, LookupResult lookupResult, List<ConversationID> excludeConversations, List<FederationID> excludedFederationIDs) {
    if(projectionEntry.associateReturnValues) {
      LOG.log(Level.FINE, "Gathering associated results for {0}, searching {1} postSummaryIDs", new Object[] {originID, conversationIDs.size()});
    } else {
      LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
      conversationIDs.removeAll(excludeConversations);
      projectionEntry.returnFields.forEach(returnField -> {
        switch(returnField) {
          case postSummary: {
            long count = 0;
            for(ConversationID postSummaryID : conversationIDs) {
              PostSummary postSummary = ConversationFactory.getPostSummary(postSummaryID);
              if((postSummary != null) && !excludedFederationIDs.contains(postSummary.parentConversationID.getOwner()) && !excludedFederationIDs.contains(postSummary.conversationID.getOwner())) {
                lookupResult.returnValues.computeIfAbsent(FieldType.postSummary, k -> new ArrayList<>()).add(postSummary.fieldValue);
                // The limit counts added summaries only, and the return leaves just this return
                // field's lambda. E.g. a limit of 2 over five IDs with the second missing stops
                // after the third ID.
                if(projectionEntry.limit != null) {
                  if (++count >= projectionEntry.limit) {
                    return;
                  }
                }
              }
            }
            break;
          }
          default: {
          }
        }
      });
    }
  }

  /**
   * Lists reply IDs under one post. Only the first reference is used; its postID and parentID
   * choose which replies are read. Only the messageID return field produces values.
   */
  private static void lookupReturnValuesByPostReplyReferences(EndpointID originID, ProjectionEntry projectionEntry, List<PostReplyReference> postReplyReferences, LookupResult lookupResult, List<FederationID> excludeFederationIDs, List<MessageID> excludeMessageIDs) {
    if(projectionEntry.associateReturnValues) {
      LOG.log(Level.FINE, "Gathering associated results for {0}, searching {1} postReplyReferences", new Object[] {originID, postReplyReferences.size()});
    } else {
      LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
      projectionEntry.returnFields.forEach(returnField -> {
        switch(returnField) {
          case messageID: {
            PostReplyReference postReplyReference = postReplyReferences.get(0);
            // Same paging as the local reply listing: limit from startPosition when paginated,
            // otherwise everything from index 0.
            long count = projectionEntry.isPaginated() ? projectionEntry.limit : Long.MAX_VALUE;
            long beginIndex = projectionEntry.isPaginated() ? projectionEntry.startPosition : 0l;
            SortedReplies sortedReplies = ConversationFactory.getSortedReplyIDs(postReplyReference.postID, projectionEntry.sortOrder, postReplyReference.parentID, beginIndex, count);
            sortedReplies.replyIDs.removeAll(excludeMessageIDs);
            //Remove all descendants
            for(MessageID excludeMessageID : excludeMessageIDs) {
              // Excluding a message also hides its whole reply subtree under this post, so a reply
              // to an excluded reply disappears even if it is not listed itself.
              sortedReplies.replyIDs.removeAll(ConversationFactory.getDescendantsOf(postReplyReference.postID, excludeMessageID));
            }
            List<byte[]> byteArrayList = new ArrayList<>();
            sortedReplies.replyIDs.forEach(id-> {
              if(!excludeFederationIDs.contains(id.getOwner())) {
                byteArrayList.add(id.toString().getBytes());
              }
            });
            lookupResult.returnValues.computeIfAbsent(FieldType.messageID, k -> new ArrayList<>()).addAll(byteArrayList);
            // next comes from the factory's page and is not adjusted for the IDs filtered out
            // above.
            lookupResult.next = sortedReplies.next;
            break;
          }
          default: {
          }
        }
      });
    }
  }

  /**
   * Lists the sub-communities of the first ID only, each stripped for the requester's federation.
   * When the origin has no known federation nothing is added, though the paginated path still sets
   * next.
   */
  private static void addSubCommunitiesToResults(EndpointID originID, ProjectionEntry projectionEntry, List<ConversationID> conversationIDs, LookupResult lookupResult, List<ConversationID> excludeConversations, List<FederationID> excludedFederationIDs) {
    conversationIDs.removeAll(excludeConversations);
    if(projectionEntry.isPaginated()) {
      if(!conversationIDs.isEmpty()) {
        long limit = (projectionEntry.limit!=null) ? projectionEntry.limit : Long.MAX_VALUE;
        ConversationID parentCommunityID = conversationIDs.get(0);
        // Excluded conversations are removed both from the input list and from the fetched page.
        SortedConversations sortedConversations = ConversationFactory.getSortedCommunityIDs(parentCommunityID, projectionEntry.sortOrder, projectionEntry.startPosition, limit);
        sortedConversations.conversationIDs.removeAll(excludeConversations);
        FederationInformation federationInformation = SubscriptionManager.getInstance().getFederationInformation(originID);
        if(federationInformation!=null) {
          FederationID federationID = federationInformation.federationID;
          for(ConversationID conversationID : sortedConversations.conversationIDs) {
            if(!excludedFederationIDs.contains(conversationID.getOwner())) {
              Conversation conversation = ConversationFactory.getConversation(conversationID);
              if (conversation != null) {
                lookupResult.returnValues.computeIfAbsent(FieldType.community, k -> new ArrayList<>()).add(conversation.getStrippedConversation(federationID).toJSON().toString(0).getBytes());
              }
            }
          }
        }
        lookupResult.next = sortedConversations.next;
      } else {
        lookupResult.next = -1L;
      }
    } else {
      ConversationID parentCommunityID = conversationIDs.get(0);
      // Without pagination the whole list is read in aToZ order, whatever sortOrder the entry
      // carries; an empty input list makes get(0) throw.
      SortedConversations sortedConversations = ConversationFactory.getSortedCommunityIDs(parentCommunityID, SortOrder.aToZ, 0l, Long.MAX_VALUE);
      sortedConversations.conversationIDs.removeAll(excludeConversations);
      FederationInformation federationInformation = SubscriptionManager.getInstance().getFederationInformation(originID);
      if(federationInformation!=null) {
        FederationID federationID = federationInformation.federationID;
        for(ConversationID conversationID : sortedConversations.conversationIDs) {
          if(!excludedFederationIDs.contains(conversationID.getOwner())) {
            Conversation conversation = ConversationFactory.getConversation(conversationID);
            if (conversation != null) {
              lookupResult.returnValues.computeIfAbsent(FieldType.community, k -> new ArrayList<>()).add(conversation.getStrippedConversation(federationID).toJSON().toString(0).getBytes());
            }
          }
        }
      }
    }
  }

  /**
   * Returns posts of communities stripped for the requester's federation. Paginated requests page
   * through the first listed community only; unpaginated ones walk every listed community not
   * owned by an excluded federation, and add nothing if the origin has no known federation.
   */
  private static void addStrippedConversationsToResults(EndpointID originID, ProjectionEntry projectionEntry, List<ConversationID> conversationIDs, LookupResult lookupResult, List<ConversationID> excludeConversations, List<FederationID> excludedFederationIDs) {
    conversationIDs.removeAll(excludeConversations);
    if(projectionEntry.isPaginated()) {
      if(!conversationIDs.isEmpty()) {
        long limit = (projectionEntry.limit!=null) ? projectionEntry.limit : Long.MAX_VALUE;
        ConversationID communityID = conversationIDs.get(0);
        SortedConversations sortedConversations = ConversationFactory.getSortedPOSTIDs(communityID, projectionEntry.sortOrder, projectionEntry.startPosition, limit);
        sortedConversations.conversationIDs.removeAll(excludeConversations);
        FederationInformation federationInformation = SubscriptionManager.getInstance().getFederationInformation(originID);
        if(federationInformation!=null) {
          FederationID federationID = federationInformation.federationID;
          for(ConversationID conversationID : sortedConversations.conversationIDs) {
            if(!excludedFederationIDs.contains(conversationID.getOwner())) {
              Conversation conversation = ConversationFactory.getConversation(conversationID);
              if (conversation != null) {
                lookupResult.returnValues.computeIfAbsent(FieldType.conversation, k -> new ArrayList<>()).add(conversation.getStrippedConversation(federationID).toJSON().toString(0).getBytes());
              }
            }
          }
        }
        lookupResult.next = sortedConversations.next;
      } else {
        lookupResult.next = -1L;
      }
    } else {
      FederationInformation federationInformation = SubscriptionManager.getInstance().getFederationInformation(originID);
      if(federationInformation!=null) {
        FederationID federationID = federationInformation.federationID;
        for(ConversationID communityID : conversationIDs) {
          if(!excludedFederationIDs.contains(communityID.getOwner())) {
            // getPostConversationsByCommunity has already stripped each post, so it is encoded
            // directly; owner and conversation exclusions are checked again for each post.
            for(Conversation conversation : getPostConversationsByCommunity(communityID, federationID)) {
              if(!excludedFederationIDs.contains(conversation.getConversationID().getOwner()) && !excludeConversations.contains(conversation.getConversationID())) {
                lookupResult.returnValues.computeIfAbsent(FieldType.conversation, k -> new ArrayList<>()).add(conversation.toJSON().toString(0).getBytes());
              }
            }
          }
        }
      }
    }
  }

  /**
   * Post summaries of communities. Paginated entries read one sorted page of the first listed
   * community; unpaginated entries gather all posts of every listed community. Each summary's
   * stored fieldValue bytes are added unchanged.
   */
  private static void addPostSummariesToResults(ProjectionEntry projectionEntry, List<ConversationID> conversationIDs, LookupResult lookupResult, List<ConversationID> excludeConversations, List<FederationID> excludedFederationIDs) {
    conversationIDs.removeAll(excludeConversations);
    if(projectionEntry.isPaginated()) {
      if(!conversationIDs.isEmpty()) {
        long limit = (projectionEntry.limit!=null) ? projectionEntry.limit : Long.MAX_VALUE;
        ConversationID communityID = conversationIDs.get(0);
        SortedConversations sortedConversations = ConversationFactory.getSortedPOSTIDs(communityID, projectionEntry.sortOrder, projectionEntry.startPosition, limit);
        sortedConversations.conversationIDs.removeAll(excludeConversations);
        for(ConversationID conversationID : sortedConversations.conversationIDs) {
          if(!excludedFederationIDs.contains(conversationID.getOwner())) {
            PostSummary postSummary = ConversationFactory.getPostSummary(conversationID);
            if(postSummary != null) {
              lookupResult.returnValues.computeIfAbsent(FieldType.postSummary, k -> new ArrayList<>()).add(postSummary.fieldValue);
            }
          }
        }
        lookupResult.next = sortedConversations.next;
      } else {
        lookupResult.next = -1L;
      }
    } else {
      for(ConversationID communityID : conversationIDs) {
        if(!excludedFederationIDs.contains(communityID.getOwner())) {
          // No sort order is applied here; posts come in the iteration order of the set the
          // factory returns.
          for (PostSummary postSummary : getPostsByCommunity(communityID)) {
            if(!excludedFederationIDs.contains(postSummary.conversationID.getOwner()) && !excludeConversations.contains(postSummary.conversationID)) {
              lookupResult.returnValues.computeIfAbsent(FieldType.postSummary, k -> new ArrayList<>()).add(postSummary.fieldValue);
            }
          }
        }
      }
    }
  }

  /**
   * Adds titles as bytes in list order and stops once limit titles are added; with no limit all
   * are returned. E.g. limit 3 over five IDs with one excluded still yields 3 titles, since only
   * added titles are counted.
   */
  private static void addTitlesToResults(ProjectionEntry projectionEntry, List<ConversationID> conversationIDs, LookupResult lookupResult, List<ConversationID> excludeConversations, List<FederationID> excludedFederationIDs) {
    conversationIDs.removeAll(excludeConversations);
    int count = 0;
    for(ConversationID conversationID : conversationIDs) {
      if(excludedFederationIDs.contains(conversationID.getOwner())) {
        continue;
      }
      Conversation conversation = ConversationFactory.getConversation(conversationID);
      if(conversation == null) {
        continue;
      }
      lookupResult.returnValues.computeIfAbsent(FieldType.title, k -> new ArrayList<>()).add(conversation.getTitle().getBytes());
      if(projectionEntry.limit == null) {
        continue;
      }
      if(++count >= projectionEntry.limit) {
        break;
      }
    }
  }

  /**
   * Remote search by conversation type. postSummary, conversation and title collect the IDs of all
   * listed types. community, when paginated, passes a null parent to getSortedCommunityIDs, so the
   * listed types play no part in which communities are paged.
   */
  private static void lookupReturnValuesByConversationType(EndpointID originID, ProjectionEntry projectionEntry, List<ConversationType> conversationTypes, LookupResult lookupResult, List<ConversationID> excludeConversations, List<FederationID> excludedFederationIDs) {
    if(projectionEntry.associateReturnValues) {
      LOG.log(Level.FINE, "Gathering associated results for {0}, searching {1} conversationTypes", new Object[] {originID, conversationTypes.size() });
    } else {
      LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
      projectionEntry.returnFields.forEach(returnField -> {
        switch(returnField) {
          case postSummary: {
            List<ConversationID> conversationIDs = new ArrayList<>();
            // addPostSummariesToResults treats these IDs as communities whose posts are returned,
            // and pagination there uses only the first one.
            conversationTypes.forEach(conversationType -> conversationIDs.addAll(ConversationFactory.getAllConversationIDsByType(conversationType)));
            addPostSummariesToResults(projectionEntry, conversationIDs, lookupResult, excludeConversations, excludedFederationIDs);
            break;
          }
          case community: {
            if(projectionEntry.isPaginated()) {
              long limit = (projectionEntry.limit != null) ? projectionEntry.limit : Long.MAX_VALUE;
              SortedConversations sortedConversations = ConversationFactory.getSortedCommunityIDs(null, projectionEntry.sortOrder, projectionEntry.startPosition, limit);
              sortedConversations.conversationIDs.removeAll(excludeConversations);
              FederationInformation federationInformation = SubscriptionManager.getInstance().getFederationInformation(originID);
              if(federationInformation!=null) {
                FederationID federationID = federationInformation.federationID;
                sortedConversations.conversationIDs.forEach(conversationID -> {
                  if(!excludedFederationIDs.contains(conversationID.getOwner())) {
                    Conversation conversation = ConversationFactory.getConversation(conversationID);
                    if (conversation != null) {
                      lookupResult.returnValues.computeIfAbsent(FieldType.community, k -> new ArrayList<>()).add(conversation.getStrippedConversation(federationID).toJSON().toString(0).getBytes());
                    }
                  }
                });
              }
              lookupResult.next = sortedConversations.next;
            } else {
              List<ConversationID> conversationIDs = new ArrayList<>();
              conversationTypes.forEach(conversationType -> conversationIDs.addAll(ConversationFactory.getAllConversationIDsByType(conversationType)));
              conversationIDs.removeAll(excludeConversations);
              FederationInformation federationInformation = SubscriptionManager.getInstance().getFederationInformation(originID);
              if(federationInformation!=null) {
                FederationID federationID = federationInformation.federationID;
                for(ConversationID conversationID : conversationIDs) {
                  if(!excludedFederationIDs.contains(conversationID.getOwner())) {
                    Conversation conversation = ConversationFactory.getConversation(conversationID);
                    if (conversation != null) {
                      lookupResult.returnValues.computeIfAbsent(FieldType.community, k -> new ArrayList<>()).add(conversation.getStrippedConversation(federationID).toJSON().toString(0).getBytes());
                    }
                  }
                }
              }
            }
            break;
          }
          case conversation: {
            List<ConversationID> conversationIDs = new ArrayList<>();
            conversationTypes.forEach(conversationType -> conversationIDs.addAll(ConversationFactory.getAllConversationIDsByType(conversationType)));
            addConversationsToReturnValues(conversationIDs, lookupResult, excludeConversations, excludedFederationIDs, FieldType.conversation);
            break;
          }
          // Unlike addTitlesToResults, no limit is applied here.
          case title: {
            List<ConversationID> conversationIDs = new ArrayList<>();
            conversationTypes.forEach(conversationType -> conversationIDs.addAll(ConversationFactory.getAllConversationIDsByType(conversationType)));
            conversationIDs.removeAll(excludeConversations);
            for(ConversationID conversationID : conversationIDs) {
              if(!excludedFederationIDs.contains(conversationID.getOwner())) {
                Conversation conversation = ConversationFactory.getConversation(conversationID);
                if (conversation != null) {
                  lookupResult.returnValues.computeIfAbsent(FieldType.title, k -> new ArrayList<>()).add(conversation.getTitle().getBytes());
                }
              }
            }
            break;
          }
          default: {
          }
        }
      });
    }
  }

  /**
   * Returns trustedTagMember values for the listed tags. The first block adds all members when the
   * entry has match-any fields and no match-all applicationType; the second, whenever match-all
   * holds applicationType, adds only members of the listed types. The method runs once per tagID
   * field, so tags named in both match-any and match-all add members once per call.
   */
  private static void lookupReturnValuesByTagIDs(EndpointID originID, ProjectionEntry projectionEntry, LookupResult lookupResult, List<TagID> tagIDs) {
    LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
    projectionEntry.returnFields.forEach(returnField->{
      switch(returnField) {
        case trustedTagMember: {
          // E.g. tags listed in match-any with no match-all fields take this path; the same tags
          // with a match-all applicationType skip it and are filtered below.
          if(!projectionEntry.matchAnyFields.isEmpty() && !projectionEntry.matchAllFields.containsKey(FieldType.applicationType)) {
            tagIDs.forEach(tagID->{
              Set<TrustedTagMember> trustedTagMembers = SubscriptionManager.getInstance().getTrustedTagMembers(tagID);
              if(trustedTagMembers != null) {
                trustedTagMembers.forEach(trustedFederationMember->{
                  List<byte[]> fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.trustedTagMember, k->new ArrayList<>());
                  fieldValues.add(trustedFederationMember.toByteArray());
                });
              }
            });
          }
          if(!projectionEntry.matchAllFields.isEmpty()) {
            LOG.log(Level.FINE, "Match ALL fields {0}", projectionEntry.matchAllFields);
            // Without an applicationType entry the list is null and this block adds nothing. An
            // unknown type name makes valueOf throw out to the caller's catch, leaving whatever
            // was added before.
            List<String> list = projectionEntry.matchAllFields.get(FieldType.applicationType);
            if(list!=null) {
              Set<ApplicationType> applicationTypes = new HashSet<>();
              list.forEach(name->applicationTypes.add(ApplicationType.valueOf(name)));
              LOG.log(Level.FINER, "Match Any Application {0}", applicationTypes);
              tagIDs.forEach(tagID->{
                Set<TrustedTagMember> trustedTagMembers = SubscriptionManager.getInstance().getTrustedTagMembers(tagID);
                if(trustedTagMembers != null) {
                  trustedTagMembers.forEach(trustedTagMember->{
                    if(applicationTypes.contains(trustedTagMember.applicationType)) {
                      List<byte[]> fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.trustedTagMember, k -> new ArrayList<>());
                      fieldValues.add(trustedTagMember.toByteArray());
                    } else {
                      LOG.log(Level.FINER, "Filtered {0} because application was {1}, expected {2}", new Object[]{trustedTagMember.name, trustedTagMember.applicationType, applicationTypes});
                    }
                        }
                );
                }
              });
            }
          }
          break;
        }
        default: {
        }
      }
    });
  }

  /**
   * Gathers public keys per federation: this endpoint's own federation answers with the local
   * security manager's key, and any other federation with the key of each of its endpoints that
   * has endpoint information. publicKey is the only return field handled.
   */
  private static void lookupReturnValuesByFederationIDs(EndpointID originID, ProjectionEntry projectionEntry, LookupResult lookupResult, List<FederationID> federationIDs) {
    LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
    projectionEntry.returnFields.forEach(returnField->{
      switch(returnField) {
        case publicKey: {
          FederationID myFederationID = EndpointFactory.getMyFederationID();
          federationIDs.forEach(federationID->{
            if(federationID.equals(myFederationID)) {
              byte[] encodedPublicKey = io.miviVia.security.SecurityManager.getInstance().getEncodedPublicKey();
              List<byte[]> fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.publicKey, k->new ArrayList<>());
              fieldValues.add(encodedPublicKey);
            } else {
              FederationInformation federationInformation = SubscriptionManager.getInstance().getFederationInformation(federationID);
              if(federationInformation!=null) {
                federationInformation.endpointIDs.forEach(endpointID->{
                  EndpointInformation endpointInformation = SubscriptionManager.getInstance().getEndpointInformation(endpointID);
                  if(endpointInformation != null) {
                    List<byte[]> fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.publicKey, k -> new ArrayList<>());
                    fieldValues.add(endpointInformation.getSignet().getEncodedPublicKey());
                  }
                });
              }
            }
          });
          break;
        }
        default: {
        }
      }
    });
  }

  /**
   * Endpoint lookups. Associated mode builds one map per discoverable endpoint; non-associated
   * mode builds one list per return field, so positions in different fields' lists need not refer
   * to the same endpoint.
   */
  private static void lookupReturnValuesByEndpointIDs(EndpointID originID, ProjectionEntry projectionEntry, HashSet<EndpointID> foundEndpointIDs, SubscriptionManager subscriptionManager, LookupResult lookupResult, List<EndpointID> endpointIDs) {
    // E.g. a current time of 3,000,000,000 ms gives a cutoff of 408,000,000 ms.
    long discoveryGraceTime = MiviVia.getSystemCurrentTimeMillis() - DISCOVERY_GRACE_PERIOD;
    if(projectionEntry.associateReturnValues) {
      LOG.log(Level.FINE, "Gathering associated results for {0}, searching {1} endpoints", new Object[] {originID, endpointIDs.size()});
      endpointIDs.forEach(endpointID->{
        EndpointInformation endpointInformation = subscriptionManager.getEndpointInformation(endpointID);
        if((endpointInformation!=null)&&endpointInformation.isDiscoverable(discoveryGraceTime)) {
          LOG.log(Level.FINE, "Gathering associated results for {0} from {1}", new Object[]{originID, endpointID});
          Map<FieldType, byte[]> map = new HashMap<>();
          // The map is added before it is filled, and the puts below fill it in place. Endpoints
          // that are unknown or not discoverable get no map, so there can be fewer maps than
          // endpoint IDs.
          lookupResult.associatedReturnValues.add(map);
          // Recording the endpoint here makes a later non-associated signet lookup in another
          // entry skip it.
          foundEndpointIDs.add(endpointID);
          projectionEntry.returnFields.forEach(returnField -> {
            switch (returnField) {
              case signet: {
                map.put(FieldType.signet, LookupResult.toFieldValue(endpointInformation.signet));
                break;
              }
              case federationID: {
                map.put(FieldType.federationID, LookupResult.toFieldValue(endpointInformation.signet.getFederationID()));
                break;
              }
              case email: {
                FederationInformation federationInformation = subscriptionManager.getFederationInformation(endpointInformation.signet.getFederationID());
                if(federationInformation != null) {
                  // Every address is put under the same key, so the map keeps only the last hashed
                  // address of the federation.
                  federationInformation.hashedEmailAddresses.forEach(emailAddress -> map.put(FieldType.email, LookupResult.toFieldValue(emailAddress)));
                }
                break;
              }
              case publicKey: {
                map.put(FieldType.publicKey, endpointInformation.signet.getEncodedPublicKey());
                break;
              }
              case endpointID: {
                map.put(FieldType.endpointID, LookupResult.toFieldValue(endpointID));
                break;
              }
              case online: {
                // online is isConnected as it stands at lookup time.
                map.put(FieldType.online, LookupResult.toFieldValue(endpointInformation.isConnected()));
                break;
              }
              case nextHopID: {
                // An unknown next hop is left out of the map rather than stored as null.
                if(endpointInformation.nextHopID != null) {
                  map.put(FieldType.nextHopID, LookupResult.toFieldValue(endpointInformation.nextHopID));
                }
                break;
              }
              case lastConnected: {
                map.put(FieldType.lastConnected, LookupResult.toFieldValue(endpointInformation.lastConnected));
                break;
              }
              default: {
              }
            }
          });
          LOG.log(Level.FINEST, "Found the following results for {0} -> {1} : {2} entries", new Object[]{originID, endpointID, map.size()});
        } else {
          LOG.log(Level.INFO, "Not gathering associated results for endpoint {0}: endpointInformation is {1}", new Object[] {endpointID, endpointInformation});
        }
      });
    } else {
      LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
      projectionEntry.returnFields.forEach(returnField -> {
        switch(returnField) {
          case signet: {
            // Signets here use the signet lookup with the same cutoff and skip endpoints already
            // in foundEndpointIDs.
            endpointIDs.forEach(endpointID->addSignetToResults(foundEndpointIDs, subscriptionManager, lookupResult, endpointID, discoveryGraceTime));
            break;
          }
          // Federation IDs and addresses are not deduplicated: two endpoints of one federation
          // each add that federation's ID and its addresses.
          case federationID: {
            endpointIDs.forEach(endpointID->addFederationIDToResults(subscriptionManager ,lookupResult, endpointID));
            break;
          }
          case email: {
            endpointIDs.forEach(endpointID->addEmailAddressesToResults(subscriptionManager ,lookupResult, endpointID));
            break;
          }
          case publicKey: {
            // Public keys come straight from endpoint information, without the discoverability
            // cutoff.
            endpointIDs.forEach(endpointID->{
              EndpointInformation endpointInformation = SubscriptionManager.getInstance().getEndpointInformation(endpointID);
              if(endpointInformation != null) {
                List<byte[]> fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.publicKey, k -> new ArrayList<>());
                fieldValues.add(endpointInformation.signet.getEncodedPublicKey());
              }
            });
            break;
          }
          default: {
          }
        }
      });
    }
  }

  /**
   * Finds the federation from the endpoint ID, unlike the associated path, which goes through the
   * signet's federation ID. An empty address list adds no email key at all.
   */
  private static void addEmailAddressesToResults(SubscriptionManager subscriptionManager, LookupResult lookupResult, EndpointID endpointID) {
    FederationInformation federationInformation = subscriptionManager.getFederationInformation(endpointID);
    if(federationInformation != null) {
      List<String> emailAddresses = federationInformation.hashedEmailAddresses;
      if(!emailAddresses.isEmpty()) {
        List<byte[]> fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.email, k -> new ArrayList<>());
        emailAddresses.forEach(emailAddress->fieldValues.add(LookupResult.toFieldValue(emailAddress)));
      }
    }
  }

  /**
   * Skips endpoints whose information is unknown or whose signet has no federation ID.
   */
  private static void addFederationIDToResults(SubscriptionManager subscriptionManager, LookupResult lookupResult, EndpointID endpointID) {
    EndpointInformation endpointInformation = subscriptionManager.getEndpointInformation(endpointID);
    if(endpointInformation != null) {
      FederationID federationID = endpointInformation.signet.getFederationID();
      if(federationID != null) {
        List<byte[]> fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.federationID, k -> new ArrayList<>());
        fieldValues.add(LookupResult.toFieldValue(federationID));
      }
    }
  }

  /**
   * Adds a signet at most once per endpoint per projection; the last argument is the cutoff
   * timestamp, not a duration. An endpoint with no signet found is not recorded, so a later entry
   * may look it up again.
   */
  private static void addSignetToResults(HashSet<EndpointID> foundEndpointIDs, SubscriptionManager subscriptionManager, LookupResult lookupResult, EndpointID endpointID, long discoveryGracePeriod) {
    if(!foundEndpointIDs.contains(endpointID)) {
      Signet signet = subscriptionManager.lookupSignetByEndpointID(endpointID, discoveryGracePeriod);
      if(signet!=null) {
        List<byte[]> fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.signet, k -> new ArrayList<>());
        fieldValues.add(LookupResult.toFieldValue(signet));
        foundEndpointIDs.add(endpointID);
      }
    }
  }

  /**
   * Appends every decodable value stored under the signet field to the caller's list; values that
   * fail to decode are logged on the given logger and skipped, so the list can grow by fewer than
   * the raw count.
   */
  public static void extractSignetsFromLookupResult(List<Signet> signets, LookupResult lookupResult, Logger log) {
    lookupResult.returnValues.forEach((fieldType, list) -> {
      if(fieldType == FieldType.signet) {
        list.forEach(byteArray->{
          try {
            signets.add(LookupResult.toSignetValue(byteArray));
          } catch(Exception ex) {
            log.log(Level.INFO, "Failed to extract signet", ex);
          }
        });
      }
    });
  }

  /**
   * Loads each post of a community and strips it for the given federation, skipping IDs whose
   * conversation cannot be loaded; order follows the set the factory returns.
   */
  public static List<Conversation> getPostConversationsByCommunity(ConversationID communityID, FederationID federationID) {
    Set<ConversationID> conversationIDs = ConversationFactory.getConversationIDsByCommunity(communityID);
    List<Conversation> result = new ArrayList<>();
    conversationIDs.forEach(conversationID->{
      Conversation conversation = ConversationFactory.getConversation(conversationID);
      if(conversation != null) {
        result.add(conversation.getStrippedConversation(federationID));
      }
    });
    return result;
  }

  /**
   * Same walk as getPostConversationsByCommunity, but returns stored post summaries and skips
   * those that cannot be found.
   */
  public static List<PostSummary> getPostsByCommunity(ConversationID communityID) {
    Set<ConversationID> conversationIDs = ConversationFactory.getConversationIDsByCommunity(communityID);
    List<PostSummary> result = new ArrayList<>();
    conversationIDs.forEach(conversationID -> {
      PostSummary postSummary = ConversationFactory.getPostSummary(conversationID);
      if(postSummary != null) {
        result.add(postSummary);
      }
    });
    return result;
  }
}
