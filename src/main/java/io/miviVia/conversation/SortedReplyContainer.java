/*
 * Keeps a tree of replies. Each node holds its children in two concurrent sorted lists, one
 * newest-first by creation time and one hottest-first by metric, and every mutator writes both
 * lists. A node with a null replyID is the root and is the only node that matches a null parentID.
 * Each mutator searches depth-first through the hot-to-cold list for the node whose replyID equals
 * parentID, stops at the first match, and returns false if no node matches. getFlatList finds its
 * parent the same way and then writes that node's subtree in pre-order, using the list the sort
 * order picks.
 */
package io.miviVia.conversation;

import io.miviVia.MiviViaException;
import io.miviVia.common.ConcurrentSortedArrayList;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;
import io.miviVia.vortex.lookupService.SortOrder;

import java.util.List;

public final class SortedReplyContainer {
    /**
     * Null only for the root; equals and hashCode read this field alone, so two containers with
     * the same ID are equal whatever their times.
     */
    final MessageID replyID;
    final long whenCreated;
    final long metric;
    /**
     * The comparator swaps its arguments, so larger whenCreated sorts first: times 30, 10, 20 are
     * held as 30, 20, 10.
     */
    final ConcurrentSortedArrayList<SortedReplyContainer> childrenSortedNewToOld = new ConcurrentSortedArrayList<>(100, (o1, o2) -> Long.compare(o2.whenCreated, o1.whenCreated));
    /**
     * Same children, ordered by metric descending; the parent search in every method walks this
     * list.
     */
    final ConcurrentSortedArrayList<SortedReplyContainer> childrenSortedHotToCold = new ConcurrentSortedArrayList<>(100, (o1, o2) -> Long.compare(o2.metric, o1.metric));

    public SortedReplyContainer(MessageID replyID, long whenCreated, long metric) {
        this.replyID = replyID;
        this.whenCreated = whenCreated;
        this.metric = metric;
    }

    public long getWhenCreated() {
        return whenCreated;
    }

    /**
     * Checking one list is enough because every mutator changes both lists together.
     */
    public boolean isEmpty() {
        return childrenSortedHotToCold.isEmpty();
    }

    boolean addChild(MessageID parentID, Message message) {
        // Matches the root when both IDs are null, or any node whose replyID equals parentID.
        if ((replyID == null && parentID == null) || (replyID != null && replyID.equals(parentID))) {
            SortedReplyContainer container = new SortedReplyContainer(message.getMessageID(), message.getCreated(), message.getMetric());
            this.childrenSortedNewToOld.add(container);
            this.childrenSortedHotToCold.add(container);
            return true;
        } else {
            // Recurses child by child and returns at the first subtree that took the message.
            for (SortedReplyContainer container : this.childrenSortedHotToCold.getSubList(0L, this.childrenSortedHotToCold.size())) {
                if (container.addChild(parentID, message)) return true;
            }
        }
        return false;
    }

    /**
     * Same search as addChild, but every message in the list becomes a direct child of the one
     * matched parent; an empty list still returns true once the parent is found.
     */
    boolean addAllChildren(MessageID parentID, List<Message> messages) {
        if ((replyID == null && parentID == null) || (replyID != null && replyID.equals(parentID))) {
            messages.forEach(message -> {
                SortedReplyContainer container = new SortedReplyContainer(message.getMessageID(), message.getCreated(), message.getMetric());
                this.childrenSortedNewToOld.add(container);
                this.childrenSortedHotToCold.add(container);
            });
            return true;
        } else {
            for (SortedReplyContainer container : this.childrenSortedHotToCold.getSubList(0L, this.childrenSortedHotToCold.size())) {
                if (container.addAllChildren(parentID, messages)) return true;
            }
        }
        return false;
    }

    boolean updateChild(MessageID parentID, Message message) {
        if ((replyID == null && parentID == null) || (replyID != null && replyID.equals(parentID))) {
            // The fresh container has the message's current creation time and metric and no
            // children; because equals compares only replyID, it is equal to the stored child with
            // that ID.
            SortedReplyContainer container = new SortedReplyContainer(message.getMessageID(), message.getCreated(), message.getMetric());
            this.childrenSortedNewToOld.update(container);
            this.childrenSortedHotToCold.update(container);
            return true;
        } else {
            for (SortedReplyContainer container : this.childrenSortedHotToCold.getSubList(0L, this.childrenSortedHotToCold.size())) {
                if (container.updateChild(parentID, message)) return true;
            }
        }
        return false;
    }

    boolean removeChild(MessageID parentID, MessageID messageID) {
        if ((replyID == null && parentID == null) || (replyID != null && replyID.equals(parentID))) {
            // The probe carries only the ID; since equals ignores both times, zeros are enough for
            // it to equal the stored child.
            SortedReplyContainer container = new SortedReplyContainer(messageID, 0L, 0L);
            this.childrenSortedNewToOld.remove(container);
            this.childrenSortedHotToCold.remove(container);
            return true;
        } else {
            for (SortedReplyContainer container : this.childrenSortedHotToCold.getSubList(0L, this.childrenSortedHotToCold.size())) {
                if (container.removeChild(parentID, messageID)) return true;
            }
        }
        return false;
    }

    /**
     * Appends IDs to result and returns true once the subtree of parentID has been written, or
     * false if parentID is not under this node; a null parentID writes this node's whole subtree.
     */
    boolean getFlatList(SortOrder sortOrder, MessageID parentID, List<MessageID> result) {
        if (parentID != null && (replyID == null || !replyID.equals(parentID))) {
            for (SortedReplyContainer container : this.childrenSortedHotToCold.getSubList(0L, this.childrenSortedHotToCold.size())) {
                if (container.getFlatList(sortOrder, parentID, result)) return true;
            }
            return false;
        }

        // Each case adds a child's ID and then all its descendants before the next sibling. For
        // example, if the root has children A (metric 5) and B (metric 9), and B has child C,
        // hotToCold gives B, C, A and coldToHot gives A, B, C.
        switch (sortOrder) {
            case hotToCold:
                this.childrenSortedHotToCold.getSubList(0L, this.childrenSortedHotToCold.size()).forEach(container -> {
                    result.add(container.replyID);
                    // Passing the child's own ID makes the recursive call match at once and skip
                    // the search.
                    container.getFlatList(sortOrder, container.replyID, result);
                });
                break;
            case coldToHot:
                this.childrenSortedHotToCold.getReverseSubList(0L, this.childrenSortedHotToCold.size()).forEach(container -> {
                    result.add(container.replyID);
                    container.getFlatList(sortOrder, container.replyID, result);
                });
                break;
            case newToOld:
                this.childrenSortedNewToOld.getSubList(0L, this.childrenSortedHotToCold.size()).forEach(container -> {
                    result.add(container.replyID);
                    container.getFlatList(sortOrder, container.replyID, result);
                });
                break;
            case oldToNew:
                this.childrenSortedNewToOld.getReverseSubList(0L, this.childrenSortedHotToCold.size()).forEach(container -> {
                    result.add(container.replyID);
                    container.getFlatList(sortOrder, container.replyID, result);
                });
                break;
            default:
                // A sort order with no case above throws here, before anything is appended.
                throw new MiviViaException("Failed to flatten replies: unsupported sort order [" + sortOrder.name() + "]");
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SortedReplyContainer that = (SortedReplyContainer) o;
        return this.replyID.equals(that.replyID);
    }

    @Override
    public int hashCode() {
        return this.replyID.hashCode();
    }
}
