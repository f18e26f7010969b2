/*
 * Pairs a Conversation with a weight for each Reason it is kept for, serialised under the short
 * keys a and b. Reasons are stored by enum name, so renaming a Reason constant makes older data
 * fail Reason.valueOf.
 */
package io.miviVia.vortex.agents;

import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class represents a Conversation in a Vortex. In addition to a conversation, it also keeps track
 * of the reasons why we keep this conversation in this vortex.
 */
public final class VortexConversationContainer {
	private static final String CONVERSATION = "a";
	private static final String REASONING = "b";

	/**
	 * Not final so that fromJSON can assign it. It stays null until the conversation key is read,
	 * and isConversation, getConversationID and toJSON dereference it.
	 */
	public Conversation conversation;

	public final ConcurrentMap<Reason, Long> reasoning = new ConcurrentHashMap<>();

	private VortexConversationContainer() {

	}

	public VortexConversationContainer(final Conversation conversation) {
		this.conversation = conversation;
	}

	/**
	 * Copies the entries, so later changes to the passed map do not reach this container.
	 */
	public VortexConversationContainer(final Conversation conversation, final Map<Reason, Long> reasoning) {
		this.conversation = conversation;
		this.reasoning.putAll(reasoning);
	}

	/**
	 * putIfAbsent keeps an existing weight rather than replacing it, and returns true only when
	 * the reason was new.
	 */
	public boolean addReason(final Reason reason, final long weight) {
		return reasoning.putIfAbsent(reason, weight) == null;
	}

	public boolean removeReasoning(final Reason reason) {
		return reasoning.remove(reason) != null;
	}

	public JSONObject toJSON() {
		final JSONObject result = new JSONObject();

		result.put(CONVERSATION, conversation.toJSON());

		final JSONObject map = new JSONObject();

		reasoning.forEach((reason, weight) -> map.put(reason.name(), weight));

		result.put(REASONING, map);

		return result;
	}

	/**
	 * Unknown keys are ignored, and the private constructor leaves reasoning empty if the key is
	 * missing.
	 */
	public static VortexConversationContainer fromJSON(final JSONObject json) {
		final VortexConversationContainer result = new VortexConversationContainer();

		json.keySet().forEach(key -> {
			switch (key) {
				case CONVERSATION:
					result.conversation = Conversation.fromJSON(json.getJSONObject(key));
					break;
				case REASONING:
					final JSONObject map = json.getJSONObject(key);
					map.keySet().forEach(reasonName -> result.reasoning.put(Reason.valueOf(reasonName), map.getLong(reasonName)));
					break;
			}
		});

		return result;
	}

	public boolean isConversation(final ConversationID conversationID) {
		return conversation.getConversationID().equals(conversationID);
	}

	public ConversationID getConversationID() {
		return conversation.getConversationID();
	}

	public Conversation getConversation() {
		return conversation;
	}

	/**
	 * Returns the live map itself, so callers' edits change this container.
	 */
	public ConcurrentMap<Reason, Long> getReasoning() {
		return reasoning;
	}
}
