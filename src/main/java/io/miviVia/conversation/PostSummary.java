/*
 * PostSummary holds a snapshot of a Conversation's title, identifiers, counters, timestamps,
 * votes, promotion, content rating and payment settings, copied in the constructor. When isMCP is
 * true, the constructor also looks up the owner's accepted currencies and serializes the finished
 * object once, through toJSON, into fieldValue. fromByteArray and fromJSON rebuild an instance
 * from the single-letter keys. toJSON leaves out fields that hold their default value, so a
 * missing key leaves the default in place. compareTo orders summaries by a descending weighted
 * metric, while equals and hashCode depend only on conversationID.
 */
package io.miviVia.conversation;

import io.miviVia.content.ContentRating;
import io.miviVia.content.HyperContent;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.subscription.CurrencyType;
import io.miviVia.subscription.SubscriptionManager;

import java.util.HashSet;
import java.util.Set;

/**
 * A summary of a post.
 */
public final class PostSummary implements Comparable<PostSummary> {
    // JSON keys
    private static final String PARENT_CONVERSATION_ID = "a";
    /**
     * Each key is a distinct single-letter constant, because fromJSON switches on these values as
     * case labels and toJSON writes under the same names.
     */
    private static final String TITLE = "b";
    private static final String IMAGE = "c";
    private static final String CONVERSATION_ID = "d";
    private static final String TOTAL_SUBSCRIBERS = "e";
    private static final String TOTAL_MESSAGES = "f";
    private static final String LAST_CHANGED = "g";
    private static final String WHEN_CREATED = "h";
    private static final String SUMMARY_OF_LAST_MESSAGE = "i";
    private static final String LAST_MESSAGE_TIME = "j";
    private static final String LAST_UPDATE_TIME = "k";
    private static final String WHEN_PROMOTION_EXPIRES = "l";
    private static final String VOTE = "m";
    private static final String CURRENCIES_ACCEPTED = "n";
    private static final String CONTENT_RATING = "o";
    private static final String HYPER_CONTENT = "p";
    private static final String TOTAL_VOTES = "q";
    private static final String ALLOWS_REPLIES = "r";
    private static final String ACCEPTS_PAYMENTS = "s";
    private static final String PUBLIC_NAME = "t";
    private static final String PUBLIC_ICON = "u";
    // The weight of members
    private static final long MEMBER_WEIGHT = 10;
    // The weight of votes
    private static final long VOTE_WEIGHT = 100;
    // The weight of total votes
    private static final long TOTAL_VOTE_WEIGHT = 10;
    /**
     * This amount is added to the metric of promoted posts, so a promoted post outranks any
     * non-promoted post whose weighted sum stays below half of Long.MAX_VALUE.
     */
    private static final long PROMOTION_METRIC = Long.MAX_VALUE / 2;
    public ConversationID parentConversationID;
    public String title;
    public HyperContent image;
    public HyperContent hyperContent;
    public ConversationID conversationID;
    public long totalSubscribers;
    public long totalMessages;
    public long whenCreated;
    public long lastChanged;
    public String summaryOfLastMessage;
    public long lastMessageTime;
    public long lastUpdateTime;
    /**
     * Holds the compact JSON bytes of this summary, filled only by the isMCP constructor; it is
     * null for non-MCP instances and for instances built by fromJSON.
     */
    public final byte[] fieldValue;
    /**
     * If >0 then the topic is promoted and this is the time that
     * the promotion ends.
     */
    public long whenPromotionExpires;
    /**
     * The vote of the topic.
     */
    public long vote;
    /**
     * Total number of votes.
     */
    public long totalVotes;

    /**
     * toJSON writes this key only when it is false, and fromJSON keeps this default when the key
     * is missing, so an absent key means replies are allowed.
     */
    public boolean allowsReplies = true;
    /**
     * What currencies is accepted in this conversation.
     */
    public Set<CurrencyType> currenciesAccepted;
    /**
     * The content rating.
     */
    public ContentRating contentRating = ContentRating.U;

    /**
     * True if the conversation accepts payments.
     */
    public boolean acceptsPayments = false;

    /**
     * An empty name means unset; toJSON omits it when it is null or empty.
     */
    public String publicName = "";

    /**
     * The value -1 marks no icon; toJSON omits the key in that case.
     */
    public long publicIcon = -1L;

    /**
     * Used only by fromJSON. The final fieldValue must be assigned here, so it is set to null.
     */
    PostSummary() {fieldValue = null;}

    public long getWhenCreated() {
        return whenCreated;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAcceptsPayments() {
        return acceptsPayments;
    }

    /**
     * This tests for any non-zero value, whereas getPromotionFactor and toJSON test for a value
     * greater than zero.
     */
    public boolean isPromoted() {
        return whenPromotionExpires != 0L;
    }

    public boolean isAllowsReplies() {
        return allowsReplies;
    }

    /**
     * Creates a new PostSummary of Conversation, with isMCP=false.
     *
     * @param conversation the conversation to create the summary from.
     */
    public PostSummary(Conversation conversation) {
        // Passing false leaves currenciesAccepted and fieldValue null.
        this(conversation, false);
    }

    /**
     * Creates a new PostSummary.
     *
     * @param conversation the Conversation to create the PostSummary from.
     * @param isMCP true if created on the MCP, then the accepted currencies
     *              and the serialized fieldValue are filled in.
     */
    public PostSummary(Conversation conversation, boolean isMCP) {
        title = conversation.getTitle();
        parentConversationID = conversation.getParentConversationID();
        image = conversation.getImage();
        hyperContent = conversation.getHyperContent();
        whenCreated = conversation.getCreated();
        lastChanged = conversation.getLastChanged();
        conversationID = conversation.getConversationID();
        // The counters and the last-message details come from the conversation's metadata, not
        // from the Conversation itself.
        var conversationMetaData = conversation.getMetaData();
        totalSubscribers = conversationMetaData.totalSubscribers;
        totalMessages = conversationMetaData.totalMessages;
        summaryOfLastMessage = conversationMetaData.summaryOfLastMessage;
        lastMessageTime = conversationMetaData.lastMessageTime;
        lastUpdateTime = conversationMetaData.lastUpdateTime;
        whenPromotionExpires = conversation.getWhenPromotionExpires();
        vote = conversation.getVote();
        totalVotes = conversation.getTotalVotes();
        publicName = conversation.publicName;
        publicIcon = conversation.publicIcon;

        // Without hyperContent the rating stays at the U default, which toJSON then omits.
        if (hyperContent != null) {
            contentRating = hyperContent.getOverallContentRating();
        }
        if (isMCP) {
            // Accepted currencies are looked up for the owner taken from the conversation ID.
            currenciesAccepted = SubscriptionManager.getInstance().getCurrenciesAccepted(conversationID.getOwner());
        }
        if (!conversation.isAllowsReplies()) {
            allowsReplies = false;
        }
        acceptsPayments = conversation.isAcceptsPayments();
        if (isMCP) {
            // This step must run after every field above is set, because toJSON reads them all;
            // the bytes use the default charset, and fromByteArray decodes with the same default.
            fieldValue = toJSON().toString(0).getBytes();
        } else {
            fieldValue = null;
        }
    }

    /**
     * Adds PROMOTION_METRIC only while whenPromotionExpires is greater than zero, and 0 otherwise.
     */
    private long getPromotionFactor() {
        if (whenPromotionExpires > 0) {
            return PROMOTION_METRIC;
        } else {
            return 0;
        }
    }

    /**
     * For example, 3 subscribers, vote 2, 5 total votes and 7 messages give 3*10 + 2*100 + 5*10 +
     * 7 = 287, and PROMOTION_METRIC is added on top if the post is promoted.
     */
    private long getMetric() {
        return getPromotionFactor() +
                totalSubscribers * MEMBER_WEIGHT +
                vote * VOTE_WEIGHT +
                totalVotes * TOTAL_VOTE_WEIGHT +
                totalMessages;
    }

    /**
     * Converts the PostSummary to a JSONObject.
     *
     * @return the JSONObject.
     */
    public JSONObject toJSON() {
        // Both conversation IDs are written without a null check, so parentConversationID and
        // conversationID must be set before calling this method.
        var result = new JSONObject();

        result.put(PARENT_CONVERSATION_ID, parentConversationID.toJSON());
        result.put(TITLE, title);
        result.put(CONVERSATION_ID, conversationID.toJSON());
        result.put(TOTAL_SUBSCRIBERS, totalSubscribers);
        result.put(TOTAL_MESSAGES, totalMessages);
        result.put(WHEN_CREATED, whenCreated);
        result.put(LAST_CHANGED, lastChanged);
        result.put(SUMMARY_OF_LAST_MESSAGE, summaryOfLastMessage);
        result.put(LAST_MESSAGE_TIME, lastMessageTime);
        result.put(LAST_UPDATE_TIME, lastUpdateTime);
        // From here on, each field is written only when it differs from its default, which keeps
        // fieldValue small; fromJSON restores the defaults for the missing keys.
        if (publicName != null && !publicName.isEmpty()) {
            result.put(PUBLIC_NAME, publicName);
        }
        if (publicIcon != -1) {
            result.put(PUBLIC_ICON, publicIcon);
        }
        if (image != null) {
            result.put(IMAGE, image.toJSON());
        }
        if (whenPromotionExpires > 0) {
            result.put(WHEN_PROMOTION_EXPIRES, whenPromotionExpires);
        }
        if (vote != 0) {
            result.put(VOTE, vote);
        }
        if (totalVotes != 0) {
            result.put(TOTAL_VOTES, totalVotes);
        }
        // Currencies are stored as enum names so that fromJSON can restore them with
        // CurrencyType.valueOf.
        if (currenciesAccepted != null) {
            var array = new JSONArray();
            currenciesAccepted.forEach(currencyType -> array.put(currencyType.name()));
            result.put(CURRENCIES_ACCEPTED, array);
        }
        // The U rating is never written, because it is already the field's default.
        if (!ContentRating.U.equals(contentRating)) {
            result.put(CONTENT_RATING, contentRating.name());
        }
        if (hyperContent != null) {
            result.put(HYPER_CONTENT, hyperContent.toJSON());
        }
        if (!allowsReplies) {
            result.put(ALLOWS_REPLIES, false);
        }
        if (acceptsPayments) {
            result.put(ACCEPTS_PAYMENTS, true);
        }

        return result;
    }

    /**
     * Converts a byte[] to a PostSummary.
     *
     * @param byteArray the byte[] to convert to a PostSummary.
     * @return the PostSummary.
     */
    public static PostSummary fromByteArray(byte[] byteArray) {
        // Decodes the bytes with the platform default charset, the same charset the constructor
        // uses to produce fieldValue.
        return fromJSON(new JSONObject(new String(byteArray)));
    }

    /**
     * Converts a JSONObject to a PostSummary.
     *
     * @param json the json to create the PostSummary from.
     * @return the PostSummary.
     */
    public static PostSummary fromJSON(JSONObject json) {
        // Only keys that are present are applied, and the switch has no default branch, so unknown
        // keys are ignored and missing ones keep their field defaults.
        var result = new PostSummary();

        json.keySet().forEach(key -> {
            switch (key) {
                case PARENT_CONVERSATION_ID -> result.parentConversationID = ConversationID.fromJSON(json.getJSONObject(key));
                case TITLE -> result.title = json.getString(key);
                case CONVERSATION_ID -> result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
                case TOTAL_SUBSCRIBERS -> result.totalSubscribers = json.getLong(key);
                case TOTAL_MESSAGES -> result.totalMessages = json.getLong(key);
                case IMAGE -> result.image = HyperContent.fromJSON(json.getJSONArray(key));
                case LAST_CHANGED -> result.lastChanged = json.getLong(key);
                case WHEN_CREATED -> result.whenCreated = json.getLong(key);
                case SUMMARY_OF_LAST_MESSAGE -> result.summaryOfLastMessage = json.getString(key);
                case LAST_MESSAGE_TIME -> result.lastMessageTime = json.getLong(key);
                case LAST_UPDATE_TIME -> result.lastUpdateTime = json.getLong(key);
                case WHEN_PROMOTION_EXPIRES -> result.whenPromotionExpires = json.getLong(key);
                case VOTE -> result.vote = json.getLong(key);
                case TOTAL_VOTES -> result.totalVotes = json.getLong(key);
                // Names that CurrencyType.valueOf rejects are skipped, so the set holds only the
                // recognised currencies and may end up empty.
                case CURRENCIES_ACCEPTED -> {
                    var array = json.getJSONArray(key);
                    result.currenciesAccepted = new HashSet<>();
                    for (var index = 0; index < array.length(); index++) {
                        try {
                            result.currenciesAccepted.add(CurrencyType.valueOf(array.getString(index)));
                        } catch (Exception ignore) {
                        }
                    }
                }
                // An unrecognised rating name leaves contentRating at U.
                case CONTENT_RATING -> {
                    try {
                        result.contentRating = ContentRating.valueOf(json.getString(key));
                    } catch (Exception ignore) {
                    }
                }
                case HYPER_CONTENT -> result.hyperContent = HyperContent.fromJSON(json.getJSONArray(key));
                case ALLOWS_REPLIES -> result.allowsReplies = json.getBoolean(key);
                case ACCEPTS_PAYMENTS -> result.acceptsPayments = json.getBoolean(key);
                case PUBLIC_NAME -> result.publicName = json.getString(key);
                case PUBLIC_ICON -> result.publicIcon = json.getLong(key);
            }
        });

        return result;
    }

    @Override
    public int compareTo(PostSummary otherPostSummary) {
        // The arguments are swapped so that a higher metric sorts first: a post with metric 287
        // compared to one with 100 gives Long.compare(100, 287) = -1, so it comes first. Distinct
        // posts with equal metrics compare as 0.
        return Long.compare(otherPostSummary.getMetric(), getMetric());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        var that = (PostSummary) o;
        // Identity is the conversation ID alone, so two summaries of the same conversation with
        // different counters are equal.
        return conversationID.equals(that.conversationID);
    }

    @Override
    public int hashCode() {
        // Matches equals, which also uses only conversationID; conversationID must be non-null.
        return conversationID.hashCode();
    }
}
