/*
 * Takes a snapshot of the conversation fields used for sorting: ID, metric, creation time, the
 * time the local federation subscribed, and a normalised title. Equality and hash use only
 * conversationID, so two snapshots of one conversation match in sets even if their titles or
 * metrics differ.
 */
package io.miviVia.conversation;

import com.vdurmont.emoji.EmojiParser;

import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import org.htmlcleaner.HtmlCleaner;

import java.util.Objects;

public final class SortedConversationContainer {

	public final ConversationID conversationID;
	public final String title;
	public final long metric;
	public final long whenCreated;
	public final long whenJoined;
	
	private static final HtmlCleaner cleaner = new HtmlCleaner();
	private static final EmojiParser.EmojiTransformer emojiTransformer = unicodeCandidate -> "";
	
	public SortedConversationContainer(Conversation conversation) {
		conversationID = conversation.getConversationID();
		metric = conversation.getMetric();
		whenCreated = conversation.getCreated();
		// A null title becomes empty, the text is lowercased, HtmlCleaner reduces markup to text,
		// and each emoji is replaced by an empty string, so "<b>Team</b>" becomes "team".
		title = EmojiParser.parseFromUnicode(cleaner.clean(Objects.toString(conversation.getTitle(), "").toLowerCase()).getText().toString(), emojiTransformer);
		FederationID myFederationID = EndpointFactory.getMyFederationID();
		whenJoined = conversation.getWhenSubscribed(myFederationID);
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;
		SortedConversationContainer that = (SortedConversationContainer) o;
		return conversationID.equals(that.conversationID);
	}

	@Override
	public int hashCode() {
		return conversationID.hashCode();
	}
	
}
