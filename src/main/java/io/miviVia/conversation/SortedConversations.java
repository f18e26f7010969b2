/*
 * Holds conversation IDs and titles in two lists, plus a mutable next value.
 */
package io.miviVia.conversation;

import java.util.ArrayList;
import java.util.List;

public final class SortedConversations {
	
	public final List<ConversationID> conversationIDs = new ArrayList<>();
	public final List<String> conversationTitles = new ArrayList<>();
	public long next;
	
}
