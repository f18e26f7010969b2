/*
 * Deletes messages in the background. IDs queued by collectMessage or collectMessages are taken
 * one at a time by a thread started in the constructor, which purges each through MessageFactory.
 * A ReentrantLock with a notEmpty condition lets that thread wait while the queue is empty, and it
 * also makes purging and cancelCollectMessages exclusive, so cancellation can pull IDs back out
 * before they are purged. Pending IDs are also recorded in MessageFactory.MESSAGE_REQUESTS. They
 * are persisted through toJSON/fromJSON and writeBackMessageGarbageCollector.
 */
package io.miviVia.message;

import io.miviVia.content.BodyPart;
import io.miviVia.content.ChunkContainer;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.json.JSONArray;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MessageGarbageCollector {

    private static final Logger LOG = Logger.getLogger(MessageGarbageCollector.class.getSimpleName());

    private final LinkedBlockingQueue<MessageID> messagesToCollect = new LinkedBlockingQueue<>();
    /**
     * Cleared by shutdown. The worker loop checks it once per iteration and again before each
     * purge.
     */
    private boolean keepRunning = true;

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();

    /**
     * Taking the lock is required before signalling the condition. It wakes the worker if it is
     * waiting in await.
     */
    private void signalNotEmpty() {
        lock.lock();
        try {
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    public MessageGarbageCollector() {
        init();
    }

    private void init() {

        // The worker starts with a five-second delay before the loop begins taking IDs.
        new Thread(() -> {
            try {
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
            }

            while (keepRunning) {
                try {
                    lock.lockInterruptibly();
                    try {
                        // Checking isEmpty before awaiting means a signal sent before the worker
                        // started waiting is not lost, e.g. the one fromJSON sends while the
                        // worker is still in its initial sleep.
                        while (messagesToCollect.isEmpty()) {
                            notEmpty.await();
                        }
                        MessageID messageID = messagesToCollect.poll();
                        // After shutdown, the wake-up ID offered by shutdown is dequeued here and
                        // skipped, so the loop exits without purging it.
                        if (keepRunning) {
                            purgeMessage(messageID);
                            LOG.log(Level.FINER, "{0} messages to be deleted", messagesToCollect.size());
                        }
                    } finally {
                        lock.unlock();
                    }
                } catch (InterruptedException e) {
                }
            }

            LOG.log(Level.INFO, "Exiting message garbage collector thread");
        }, "Message Garbage Collector").start();

    }

    /**
     * Called with the worker already holding the lock. Because the lock is reentrant, this extra
     * acquire just raises the hold count. Any exception from the purge or write-back is swallowed,
     * so one bad ID doesn't stop the worker.
     */
    private void purgeMessage(MessageID messageID) {
        try {
            lock.lock();
            MessageFactory.purgeMessage(messageID);
            MessageFactory.MESSAGE_REQUESTS.remove(messageID);
            MessageFactory.writeBackMessageGarbageCollector();
        }catch (Exception ex) {
            // eat the exception
        }finally {
            if(lock.isLocked()) {
                lock.unlock();
            }
        }
    }

    /**
     * Serialises the IDs still waiting, in queue order, for persistence.
     */
    public JSONArray toJSON() {
        JSONArray result = new JSONArray();
        messagesToCollect.forEach(messageID -> {
            result.put(messageID.toJSON());
        });
        return result;
    }

    /**
     * Builds a new collector, whose thread is already running, and reloads the saved IDs. The
     * HashSet drops duplicates from the array before they are re-marked and queued.
     */
    public static MessageGarbageCollector fromJSON(JSONArray array) {
        MessageGarbageCollector result = new MessageGarbageCollector();

        HashSet<MessageID> messageIDs = new HashSet<>();

        for(int i=0; i<array.length(); i++) {
            MessageID messageID = MessageID.fromJSON(array.getJSONObject(i));
            messageIDs.add(messageID);
        }

        MessageFactory.MESSAGE_REQUESTS.addAll(messageIDs);
        result.messagesToCollect.addAll(messageIDs);
        result.signalNotEmpty();

        return result;

    }

    public void collectMessages(List<MessageID> messageIDs) {
        messageIDs.forEach(this::collectMessage);
    }

    /**
     * Marks the ID as pending and queues it, then persists the queue. If the queue refuses the ID,
     * it is purged at once instead.
     */
    public void collectMessage(MessageID messageID) {
        MessageFactory.MESSAGE_REQUESTS.add(messageID);
        if (messagesToCollect.offer(messageID)) {
            signalNotEmpty();
            MessageFactory.writeBackMessageGarbageCollector();
        }else {
            purgeMessage(messageID);
        }
    }

    /**
     * Under the lock, each ID still waiting is removed, unmarked and re-linked to the
     * conversation. The chunk-container messages of that message's root-chunk body parts are
     * pulled out too, so its file chunks are not purged separately. IDs not in the queue are
     * ignored.
     */
    public void cancelCollectMessages(ConversationID conversationID, List<MessageID> messageIDs) {
        boolean changed = false;
        try {
            lock.lock();
            for(MessageID messageID: messageIDs) {
                if (messagesToCollect.remove(messageID)) {
                    MessageFactory.MESSAGE_REQUESTS.remove(messageID);
                    MessageFactory.linkConversation(messageID, conversationID);
                    changed = true;

                    // also walk the chunk containers of the message's body parts
                    Message message = MessageFactory.getMessage(messageID, false);
                    if (message != null) {
                        HyperContent hyperContent = message.getHyperContent();
                        if (hyperContent != null) {
                            List<BodyPart> bodyParts = hyperContent.getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK);
                            bodyParts.forEach(bodyPart -> {
                                RootChunk rootChunk = bodyPart.getRootChunk();
                                for (ChunkContainer container : rootChunk.chunkContainers) {
                                    if (messagesToCollect.remove(container.messageID)) {
                                        MessageFactory.MESSAGE_REQUESTS.remove(container.messageID);
                                    }
                                }
                            });
                        }
                    }

                }
            }
        }finally {
            // The queue is written back only if something was actually removed, and only after the
            // lock is released.
            lock.unlock();
            if (changed) {
                MessageFactory.writeBackMessageGarbageCollector();
            }
        }
    }

    public long getTotalMessagesToCollect() {
        return messagesToCollect.size();
    }

    /**
     * Unmarks every pending ID in MESSAGE_REQUESTS before clearing, so nothing stays recorded as
     * pending.
     */
    public void clearMessagesToCollect() {
        messagesToCollect.forEach(MessageFactory.MESSAGE_REQUESTS::remove);
        messagesToCollect.clear();
    }

    /**
     * Clears the queue, then offers a fresh throwaway ID and signals. This makes the worker's
     * isEmpty wait end, so it can see keepRunning is false and exit. Calling it again does
     * nothing.
     */
    public void shutdown() {
        if (keepRunning) {
            keepRunning = false;
            messagesToCollect.clear();
            messagesToCollect.offer(new MessageID(EndpointFactory.getMyFederationID()));
            signalNotEmpty();
        }
    }

}
