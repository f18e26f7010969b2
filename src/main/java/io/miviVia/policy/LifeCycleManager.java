/*
 * Deletes conversations and messages when their life cycle policy says they have aged out, and
 * deletes registered messages once every subscriber has viewed them, through a single shared
 * instance. Change and delete callbacks from ConversationFactory and MessageFactory lead to
 * addConversation and addMessage. These place timers in conversationAging and messageAging, or
 * entries in viewedByMessageIDs. Timers fire on one scheduler thread and call the factories'
 * delete methods. The three collections are saved to a secure file through stateWriteBack and
 * rebuilt from it at startup. When no file exists, a background migration scans existing
 * conversations instead. After shutdown, pending timers are dropped and timeouts no longer delete
 * anything.
 */
package io.miviVia.policy;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.WriteBack;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 manages:
 1.) expiration/deletion of messages from conversations
 2.) deletion of messages once viewed by all subscribers
 3.) expiration/deletion of conversations
 */
public class LifeCycleManager implements ConversationChangeListener, MessageChangeListener
{
    /**
     * Keys of the saved state JSON object; restoreState switches on these exact strings, so
     * changing one leaves entries saved under the old key unread, since the switch skips unknown
     * keys.
     */
    private static final String DELAYED_CONVERSATION_IDS = "a";
    private static final String DELAYED_MESSAGE_IDS = "b";
    private static final String VIEWED_BY_MESSAGE_IDS = "c";

    private static final Logger LOG = Logger.getLogger(LifeCycleManager.class.getSimpleName());

    //Singleton pattern
    private static class SingletonHelper{private static final LifeCycleManager INSTANCE = new LifeCycleManager();}
    /**
     * Holder idiom: the instance is built on the first call, under the JVM's class initialisation
     * lock, and building it reads the saved state and registers both listeners.
     */
    public static LifeCycleManager getInstance(){return SingletonHelper.INSTANCE;}

    /**
     * One thread runs every aging timer and the write-back, so timeouts execute one at a time in
     * schedule order and shutdownNow on it ends them all together.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("LifeCycleManager"));
    //Is True if I'm an MCP Device.
    private final boolean iAmAnMCP = DeviceType.mcp.equals(MiviVia.getDeviceType());

    //Tracks if the LifeCycle Manager is still running, state changed in shutdown method.
    private boolean keepRunning = true;
    
    //Contains general conversation aging information scheduled for the future.
    private final ConcurrentMap<DelayedConversationID, ScheduledFuture<?>> conversationAging = new ConcurrentHashMap<>();

    //Contains general message aging information scheduled for the future.
    private final ConcurrentMap<DelayedMessageID, ScheduledFuture<?>> messageAging = new ConcurrentHashMap<>();

    //Contains messages that are deleted once viewed by all subscribers.
    private final Set<DelayedMessageID> viewedByMessageIDs = ConcurrentHashMap.newKeySet();

    /**
     * Assigned only after restoreState; the restore path does not touch it because the schedule
     * methods never call writeBack.
     */
    private WriteBack stateWriteBack;

    private LifeCycleManager()
    {init();}

    /**
     * Order matters: state is restored first, then the writer is built, and only then are
     * listeners registered, so no change callback, each of which may call writeBack, can run
     * before stateWriteBack is set.
     */
    private void init()
    {
        restoreState();

        //Handles the scheduling of LifeCycle objects to be written to disk.
        stateWriteBack = new WriteBack(executorService, 30, 10, TimeUnit.SECONDS, () -> {
            // The saver rebuilds the whole file from the current collections each time; only the
            // keys of the aging maps are stored, not their futures, and restoreState recreates the
            // timers from them.
            SecureFile secureFile = SecureFileSystem.getSecureFile("lifeCycleState");
            JSONObject json = new JSONObject();

            //if the Conversation aging object is not empty, convert to a JSON array.
            if (!conversationAging.isEmpty())
            {
                JSONArray array = new JSONArray();
                conversationAging.forEach((delayedConversationID, future) -> {
                    array.put(delayedConversationID.toJSON());
                });
                // An empty collection is left out of the object entirely, so on restore its key is
                // absent and the matching collection simply stays empty.
                json.put(DELAYED_CONVERSATION_IDS, array);
            }

            //if the Message aging object is not empty, convert to a JSON array.
            if (!messageAging.isEmpty())
            {
                JSONArray array = new JSONArray();
                messageAging.forEach((delayedMessageID, future) -> {
                    array.put(delayedMessageID.toJSON());
                });
                json.put(DELAYED_MESSAGE_IDS, array);
            }

            //if the ViewedBy object list is not empty, convert to a JSON array.
            if (!viewedByMessageIDs.isEmpty())
            {
                JSONArray array = new JSONArray();
                viewedByMessageIDs.forEach(delayedMessageID -> {
                    array.put(delayedMessageID.toJSON());
                });
                json.put(VIEWED_BY_MESSAGE_IDS, array);
            }

            //Write the non-empty arrays to disk.
            secureFile.putJSON(json);
            // putJSON replaces the content before save writes it, so entries removed since the
            // last save disappear from disk.
            secureFile.save();
        });

        //Register the local object as a Conversation Change listener.
        ConversationFactory.addChangeListener(this);
        //Register the local object as a Message Change listener.
        MessageFactory.addChangeListener(this, null);
    }

    /**
     * Saved entries are rescheduled with the delay their getDelay() reports at restore time;
     * viewed-by entries are put back in the set with no timer.
     */
    private void restoreState()
    {
        //Reads the saved delayedConversationID/delayedMessageID entries.
        SecureFile secureFile = SecureFileSystem.getSecureFile("lifeCycleState");
        //File is not empty
        if (!secureFile.isEmpty())
        {
            JSONObject json = secureFile.getJSONObject();
            json.keySet().forEach(key -> {
                switch (key)
                {
                    case DELAYED_CONVERSATION_IDS:
                    {
                        JSONArray array = json.getJSONArray(key);
                        for (int i = 0; i < array.length(); i++)
                            scheduleConversationAging(DelayedConversationID.fromJSON(array.getJSONObject(i)));

                        break;
                    }
                    case DELAYED_MESSAGE_IDS:
                    {
                        JSONArray array = json.getJSONArray(key);
                        for (int i = 0; i < array.length(); i++)
                            scheduleMessageAging(DelayedMessageID.fromJSON(array.getJSONObject(i)));

                        break;
                    }
                    case VIEWED_BY_MESSAGE_IDS:
                    {
                        JSONArray array = json.getJSONArray(key);
                        for (int i = 0; i < array.length(); i++)
                            viewedByMessageIDs.add(DelayedMessageID.fromJSON(array.getJSONObject(i)));

                        break;
                    }
                }
            });
        }
        else//No saved state: migrate the existing conversations and messages.
        {
            //Separate thread: sleeps for 20 seconds, then iterates through existing conversations and messages **we own** and adds them to the schedule if aging.
            new Thread(() -> {
                // An interrupt only shortens the wait; the scan still runs unless shutdown has
                // cleared keepRunning.
                try {TimeUnit.SECONDS.sleep(20);} catch (InterruptedException ignored) {}

                if (keepRunning)
                {
                    FederationID myFederationID = EndpointFactory.getMyFederationID();
                    //iterate through all conversation Ids in the database
                    ConversationFactory.getAllConversationIDs().forEach(conversationID -> {
                        // Checked once per conversation so a shutdown during the scan stops it
                        // before the next conversation.
                        if (keepRunning)
                        {
                            //Get the conversation or null.
                            Conversation conversation = ConversationFactory.getConversation(conversationID);
                            if (conversation != null)
                            {
                                //Am I the owner or a moderator of the conversation.
                                boolean owner = conversation.isOwnerOrModerator(myFederationID);
                                // Only conversations this endpoint owns or moderates are passed
                                // here, although addConversation would also accept posts on an MCP
                                // device.
                                if (owner)
                                    addConversation(myFederationID, conversation);
                                conversation.getAllMessageReferences().forEach(messageID -> {
                                    //if I am the Owner of the conversation or the Message.
                                    if (owner || messageID.isOwner(myFederationID))
                                    {
                                        Message message = MessageFactory.getMessage(messageID, false);
                                        if (message != null)
                                        {
                                            //Monitor the life cycle of the message
                                            addMessage(conversationID, message);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }, "LifeCycle Migration").start();
        }
    }

    /**
     * Synchronized together with the flag, so a second call is a no-op.
     */
    public synchronized void shutdown()
    {
        if (keepRunning)
        {
            keepRunning = false;

            LOG.log(Level.FINE, "Shutdown Life Cycle Manager");
            // The WriteBack is stopped before the executor it was built on.
            stateWriteBack.shutdown();
            // shutdownNow discards queued aging timers and interrupts a running one; entries that
            // were already saved are scheduled again by restoreState on the next start.
            executorService.shutdownNow();
        }
    }

    /**
     * Replace semantics: any previous timer for an equal key is removed and, if still pending,
     * cancelled before the new one is stored. Example: a conversation scheduled to expire in 5
     * days whose policy changes to 1 day ends up with a single 1-day timer. A delay of zero or
     * less makes the executor run the timeout at once.
     */
    private synchronized void scheduleConversationAging(DelayedConversationID delayedConversationID)
    {
        long delay =  delayedConversationID.getDelay();
        ScheduledFuture<?> currentFuture = conversationAging.remove(delayedConversationID);
        if (currentFuture != null && (!currentFuture.isCancelled() && !currentFuture.isDone()))
            currentFuture.cancel(true);

        // The method is synchronized so two concurrent calls for the same key cannot both leave a
        // live timer.
        conversationAging.put(delayedConversationID, executorService.schedule(() -> {
            processConversationTimeout(delayedConversationID);
        }, delay, TimeUnit.MILLISECONDS));
    }

    //Cancel Aging...removes from Conversation Aging.
    private synchronized void cancelConversationAging(ConversationID conversationID)
    {
        //Key object only used to look up the entry by its conversation ID.
        DelayedConversationID delayedConversationID = new DelayedConversationID(conversationID, null, 0, 0);
        // An entry whose timer has already finished is dropped silently; only a still pending
        // timer is cancelled, logged and triggers a save.
        ScheduledFuture<?> future = conversationAging.remove(delayedConversationID);
        if (future != null && (!future.isCancelled() && !future.isDone()))
        {
            future.cancel(true);
            //The saved state will now be written without this conversation.
            LOG.log(Level.FINER, "No longer monitoring lifeCycle of conversation {0}", conversationID);
            stateWriteBack.writeBack();
        }
    }

    /**
     * Runs on the scheduler thread without the instance lock; removing the entry acts as a claim,
     * so a timeout whose entry cancelConversationAging already removed does nothing.
     */
    private void processConversationTimeout(DelayedConversationID delayedConversationID)
    {
        //Check if Delayed object is still there without a null.
        if (keepRunning && conversationAging.remove(delayedConversationID) != null)
        {
            //See delayedConversation->isPromotionExpired.
            if (delayedConversationID.isPromotionExpired())
            {
                //Fetch the conversation associated with conversationID in delayedConversationId.
                Conversation conversation = ConversationFactory.getConversation(delayedConversationID.conversationID);
                //if conversation not null and the Promotion is still expired.
                if (conversation != null && conversation.checkPromotionExpiration(MiviVia.getSystemCurrentTimeMillis()))
                {
                    //Then we put the conversation
                    ConversationFactory.handlePutConversation(conversation);
                    // Clearing promotionExpires and rescheduling the same key means the next run
                    // is judged with no promotion time, usually reaching the deletion branch.
                    delayedConversationID.promotionExpires = 0;
                    scheduleConversationAging(delayedConversationID);
                }
            }else{
                //Otherwise the conversation has expired and is deleted.
                LOG.log(Level.FINE, "Conversation {0} expired", delayedConversationID.conversationID);
                // Deletion is stamped with the current system time, and the save that follows
                // writes state without this conversation.
                ConversationFactory.deleteConversation(delayedConversationID.conversationID, MiviVia.getSystemCurrentTimeMillis());
                stateWriteBack.writeBack();
            }
        }
    }

    //Check to see if the Conversation is even worth aging.
    private void addConversation(FederationID myFederationID, Conversation conversation)
    {
        //if I am the conversation owner or moderator, or an MCP and the conversation is a post.
        if (conversation.isOwnerOrModerator(myFederationID) || (iAmAnMCP && conversation.isPost()))
        {
            //Grab conversation life cycle policy.
            LifeCyclePolicy policy = conversation.getLifeCyclePolicy();

            // Aging is wanted when relative death is on or an absolute death value is set;
            // otherwise any existing timer is cancelled, so switching both off stops a running
            // countdown.
            if (policy.isEnableRelativeDeath() || policy.getDeath() != null)
            {
                //Create the delayed conversation ID.
                DelayedConversationID delayedConversationID = new DelayedConversationID(conversation.getConversationID(), conversation.getLifeCyclePolicy(),
                        conversation.getLastChanged(), conversation.getWhenPromotionExpires());
                //Schedule the conversation for expiration
                scheduleConversationAging(delayedConversationID);
                // The save follows every successful schedule, including a reschedule of an entry
                // already present.
                LOG.log(Level.FINER, "Monitoring LifeCycle of conversation {0}", conversation.getConversationID());
                //Save the state
                stateWriteBack.writeBack();
            }else{
                cancelConversationAging(conversation.getConversationID());
            }
        }
    }

    /**
     * Only conversation-level changes re-evaluate aging; message-level changes reach this class
     * through messageChanged.
     */
    @Override
    public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs)
    {
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        if (ChangeTarget.conversation.equals(changeTarget))
        {
            addConversation(myFederationID, conversation);
        }
    }

    @Override
    public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs)
    {
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        if (ChangeTarget.conversation.equals(changeTarget))
        {
            // Only an owner or moderator ever scheduled conversation aging, so only then is there
            // something to cancel.
            if (conversation.isOwnerOrModerator(myFederationID))
                cancelConversationAging(conversation.getConversationID());
        }else if (ChangeTarget.message.equals(changeTarget)) {
            boolean owner = conversation.isOwnerOrModerator(myFederationID);
            messageIDs.forEach(messageID -> {
                if (owner || messageID.isOwner(myFederationID))
                {
                    // Key built only to remove the viewed-by entry; its null policy and zero time
                    // are not used for scheduling.
                    DelayedMessageID delayedMessageID = new DelayedMessageID(conversation.getConversationID(), messageID, null, 0);
                    // cancelMessageAging saves on its own; the extra save below happens only when
                    // a viewed-by entry was actually removed.
                    cancelMessageAging(conversation.getConversationID(), messageID);
                    if (viewedByMessageIDs.remove(delayedMessageID))
                    {
                        LOG.log(Level.FINER, "No longer monitoring ViewedBy LifeCycle for message {0} in conversation {1}",
                                new Object[]{messageID, conversation.getConversationID()});
                        stateWriteBack.writeBack();
                    }
                }
            });
        }
    }

    @Override
    public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs)
    {
        // Cancels without an ownership check; when no live timer exists the call changes nothing
        // and writes nothing.
        cancelConversationAging(conversationID);
    }

    //Does the same thing as the conversation aging, but for messages.
    private synchronized void scheduleMessageAging(DelayedMessageID delayedMessageID)
    {
        // Same replace semantics as scheduleConversationAging, applied to messageAging.
        long delay =  delayedMessageID.getDelay();
        ScheduledFuture<?> currentFuture = messageAging.remove(delayedMessageID);
        if (currentFuture != null && (!currentFuture.isCancelled() && !currentFuture.isDone()))
            currentFuture.cancel(true);

        messageAging.put(delayedMessageID, executorService.schedule(() -> {
            processMessageTimeout(delayedMessageID);
        }, delay, TimeUnit.MILLISECONDS));
    }

    private synchronized void cancelMessageAging(ConversationID conversationID, MessageID messageID)
    {
        // Lookup key for messageAging; a save follows only when a still pending timer was
        // cancelled.
        DelayedMessageID delayedMessageID = new DelayedMessageID(conversationID, messageID, null, 0);
        ScheduledFuture<?> future = messageAging.remove(delayedMessageID);
        if (future != null && (!future.isCancelled() && !future.isDone()))
        {
            future.cancel(true);
            LOG.log(Level.FINER, "No longer monitoring lifeCycle of message {0} in conversation {1}",
                    new Object[]{messageID, conversationID});
            stateWriteBack.writeBack();
        }
    }

    private void processMessageTimeout(DelayedMessageID delayedMessageID)
    {
        // The entry is removed before the delete; a timer cancelled by cancelMessageAging finds
        // nothing here.
        if (messageAging.remove(delayedMessageID) != null && keepRunning)
        {
            LOG.log(Level.FINE, "Message {0} expired in conversation {1}",
                    new Object[]{delayedMessageID.messageID, delayedMessageID.conversationID});
            // Only this one message ID is passed, for this one conversation.
            ConversationFactory.deleteMessagesFromConversation(delayedMessageID.conversationID, Collections.singletonList(delayedMessageID.messageID),
                    MiviVia.getSystemCurrentTimeMillis());
            stateWriteBack.writeBack();
        }
    }

    /**
     * Re-evaluated on every change, so a policy edit can start, move or stop both the timer and
     * viewed-by tracking.
     */
    private void addMessage(ConversationID conversationID, Message message)
    {
        MessageID messageID = message.getMessageID();
        LifeCyclePolicy policy = message.getLifeCyclePolicy();
        DelayedMessageID delayedMessageID = new DelayedMessageID(conversationID, messageID, policy, message.getLastChanged());

        if (policy.isEnableRelativeDeath() || policy.getDeath() != null)
        {
            scheduleMessageAging(delayedMessageID);
            LOG.log(Level.FINER, "Monitoring LifeCycle of message {0} in conversation {1}",
                    new Object[]{messageID, conversationID});
        }else{
            cancelMessageAging(conversationID, messageID);
        }

        // Viewed-by deletion needs both the policy flag and view tracking on the message; if
        // either is off, a previous entry is dropped.
        if (policy.isEnableDeathAfterViewed() && message.isTrackViews())
        {
            viewedByMessageIDs.add(delayedMessageID);
            LOG.log(Level.FINER, "Monitoring ViewedBy LifeCycle of message {0} in conversation {1}",
                    new Object[]{messageID, conversationID});
        }else if (viewedByMessageIDs.remove(delayedMessageID))
        {
            LOG.log(Level.FINER, "No longer Monitoring ViewedBy LifeCycle of message {0} in conversation {1}",
                    new Object[]{messageID, conversationID});
        }
        // Saves on every call, even when neither the timer nor the set changed.
        stateWriteBack.writeBack();
    }

    /**
     * Deletes the message only when its viewed-by list covers every subscriber. Example:
     * subscribers {A, B} with viewedBy {A} keeps it, and once B views it, {A, B} contains both and
     * it is deleted. An empty subscriber list makes containsAll true at once.
     */
    private void checkViewedByStatus(Conversation conversation, Message message)
    {
        if (message.isTrackViews())
        {
            // Delete the message once it has been viewed by all subscribers of the conversation.
            if (message.getViewedByList().containsAll(conversation.getSubscriberReferences())){
                MessageID messageID = message.getMessageID();
                ConversationID conversationID = conversation.getConversationID();
                // Removal from the set acts as a claim: only messages registered by addMessage are
                // deleted, and only once even if several change events arrive.
                if (viewedByMessageIDs.remove(new DelayedMessageID(conversationID, messageID, null, 0)))
                {
                    // The aging timer is cancelled first so it does not fire later for a message
                    // that is already gone.
                    cancelMessageAging(conversationID, messageID);
                    LOG.log(Level.FINE, "Message {0} viewedBy all subscribers in conversation {1}", new Object[]{messageID, conversationID});
                    ConversationFactory.deleteMessagesFromConversation(conversationID, Collections.singletonList(messageID),
                            MiviVia.getSystemCurrentTimeMillis());
                    stateWriteBack.writeBack();
                }
            }
        }
    }

    @Override
    public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget)
    {
        switch (changeTarget)
        {
            case message:
            case viewedByList:
            {
                // Chunks are skipped; only whole messages are tracked.
                if (!message.isChunk())
                {
                    FederationID myFederationID = EndpointFactory.getMyFederationID();
                    MessageID messageID = message.getMessageID();
                    // Each conversation referencing the message is handled on its own, with the
                    // ownership rule applied per conversation.
                    MessageFactory.getReferencingConversationIDs(messageID).forEach(conversationID -> {
                        Conversation conversation = ConversationFactory.getConversation(conversationID);
                        if (conversation != null)
                        {
                            if (conversation.isOwnerOrModerator(myFederationID) || messageID.isOwner(myFederationID))
                            {
                                if (ChangeTarget.viewedByList.equals(changeTarget))
                                    checkViewedByStatus(conversation, message);
                                else
                                    addMessage(conversationID, message);
                            }
                        }else{
                            // A reference to a conversation that no longer loads is removed from
                            // the message.
                            MessageFactory.unlinkConversation(messageID, conversationID);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget)
    {
        // Acts only when the message object is still supplied, is not a chunk and the change
        // concerns the viewed-by list; it then reruns the viewed-by check under the same ownership
        // rule as messageChanged.
        if (message != null && !message.isChunk())
        {
            FederationID myFederationID = EndpointFactory.getMyFederationID();
            if (ChangeTarget.viewedByList.equals(changeTarget))
            {
                MessageFactory.getReferencingConversationIDs(messageID).forEach(conversationID -> {
                    Conversation conversation = ConversationFactory.getConversation(conversationID);
                    if (conversation != null && (conversation.isOwnerOrModerator(myFederationID) || messageID.isOwner(myFederationID)))
                        checkViewedByStatus(conversation, message);
                });
            }
        }
    }
}
