/*
 * Holds the given list of reply message IDs as passed, plus a mutable next value.
 */
package io.miviVia.conversation;

import io.miviVia.message.MessageID;

import java.util.List;

public final class SortedReplies {
	
	public final List<MessageID> replyIDs;
	public long next;
	
	public SortedReplies(List<MessageID> replyIDs) {
		this.replyIDs = replyIDs;
	}
	
}
