/*
 * Holds one conversation's state: identity, owner-derived name and icon, title, type, feature
 * flags, life-cycle and distribution policies, promotion and voting counters, an optional vault
 * tree, and journals of subscribers, messages and public tags. The public constructor builds a new
 * conversation and picks features and policies by type, while fromJSON rebuilds one from its
 * compact single-letter JSON form produced by toJSON. Package-private setters and journal wrappers
 * change state and return true only when something changed, stamping lastChanged either with the
 * current system time or, for journal events, with the later of the old value and the event time.
 * Read methods mostly delegate to the subscriber and message journals, to the owner's primary
 * endpoint for delegated policies, and to ConversationFactory and DotTagFactory for metadata and
 * dot tags.
 */
package io.miviVia.conversation;

import io.miviVia.MiviVia;
import io.miviVia.content.BodyPart;
import io.miviVia.content.BodyPartID;
import io.miviVia.content.ContentRating;
import io.miviVia.content.HyperContent;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.policy.WordPolicy;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagJournal;
import io.miviVia.tag.TagTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public final class Conversation implements Comparable<Conversation> {

    // JSON tokens
    private static final String LIFE_CYCLE_POLICY = "a";
    /**
     * These single-character keys are the stored field names, so changing one makes previously
     * saved JSON unreadable by fromJSON; each must also stay distinct, because fromJSON dispatches
     * on them as case labels in one switch.
     */
    private static final String DISTRIBUTION_POLICY = "b";
    private static final String CONVERSATION_FEATURES = "c";
    private static final String CREATED = "d";
    private static final String LAST_CHANGED = "e";
    private static final String HYPER_CONTENT = "g";
    private static final String DEFAULT_LIFE_CYCLE_POLICY = "h";
    private static final String DEFAULT_DISTRIBUTION_POLICY = "i";
    private static final String CONVERSATION_ID = "l";
    private static final String TITLE = "m";
    private static final String IMAGE = "n";
    private static final String CONVERSATION_TYPE = "o";
    private static final String MESSAGE_REFERENCE_JOURNAL = "p";
    private static final String TAG_JOURNAL = "q";
    private static final String SUBSCRIBER_REFERENCE_JOURNAL = "r";
    private static final String PARENT_CONVERSATION_ID = "s";
    private static final String TOTAL_SUBSCRIBERS = "t";
    private static final String WHEN_PROMOTION_EXPIRES = "u";
    private static final String VOTE = "v";
    private static final String VAULT_FILE_SYSTEM = "w";
    private static final String TOTAL_VOTES = "x";
    private static final String TOTAL_POSTS = "y";
    private static final String PUBLIC_NAME = "z";
    private static final String PUBLIC_ICON = "A";
    private static final String WORD_POLICY = "B";
    private static final String ACTUATOR_COMMAND_PRIORITY = "C";
    private static final String SCENE_STATE = "D";
    private static final String SUBSCRIBER_TAG_JOURNAL = "E";
    private static final String MESSAGE_TAG_JOURNAL = "F";

    /**
     * Weights used by getMetric: each subscriber counts 10, each point of net vote counts 100 and
     * each vote cast counts 10.
     */
    private static final long MEMBER_WEIGHT = 10;
    private static final long VOTE_WEIGHT = 100;
    private static final long TOTAL_VOTE_WEIGHT = 10;

    /**
     * Long.MAX_VALUE >> 1 is 4,611,686,018,427,387,903, so adding it lifts any promoted
     * conversation above every unpromoted one as long as the other terms of getMetric stay below
     * this value.
     */
    private static final long PROMOTION_METRIC = Long.MAX_VALUE >> 1;

    /**
     * A null defaultLifeCyclePolicy is treated as absent by isDefaultLifeCyclePolicy and is left
     * out of the JSON.
     */
    private LifeCyclePolicy defaultLifeCyclePolicy;
    /**
     * Null means the policy is delegated: getLifeCyclePolicy then falls back to the owner's
     * primary endpoint and finally to the library default.
     */
    private LifeCyclePolicy lifeCyclePolicy;
    private DistributionPolicy defaultDistributionPolicy;
    private DistributionPolicy distributionPolicy;
    /**
     * Replaced wholesale by fromJSON, applyJournalsFrom and getStrippedConversation, so other
     * holders of the old journal object stop seeing this conversation's later changes.
     */
    protected MessageReferenceJournal messageJournal = new MessageReferenceJournal();
    private SubscriberReferenceJournal subscriberJournal = new SubscriberReferenceJournal();
    /**
     * Only fromJSON and getStrippedConversation set this; getTotalSubscribers uses it only when
     * the live subscriber journal reports zero, and getMetric reads it directly.
     */
    private long totalSubscribers;
    private ConversationID conversationID;
    private long created;
    private long lastChanged;
    private String title;
    private ConversationID parentConversationID;
    private HyperContent image;
    private HyperContent hyperContent;
    /**
     * Package-private so other classes in this package can reach the three tag journals; each
     * holds tags for one TagTarget (conversation, subscribers, messages).
     */
    TagJournal publicTagJournal = new TagJournal();
    TagJournal publicSubscriberTagJournal = new TagJournal();
    TagJournal publicMessageTagJournal = new TagJournal();
    /**
     * Kept as a String rather than the enum so a type name read from JSON that this build does not
     * know survives a clone or re-save unchanged; getConversationType maps such names to unknown.
     */
    private String conversationType = ConversationType.messaging.name();
    /**
     * A copy-on-write list lets readers iterate features while another thread adds or removes one;
     * addIfAbsent keeps each feature at most once when added through the constructor or
     * addConversationFeature.
     */
    private CopyOnWriteArrayList<ConversationFeature> conversationFeatures = new CopyOnWriteArrayList<ConversationFeature>();
    private long vote;
    private long totalVotes;
    private long whenPromotionExpires;

    public VaultNode vaultFileSystem;
    public long totalPosts;
    public String publicName;
    /**
     * -1 marks "no icon": toJSON omits the key in that case and fromJSON leaves it at -1 when the
     * key is absent.
     */
    public long publicIcon = -1;
    public CopyOnWriteArrayList<WordPolicy> wordPolicies = new CopyOnWriteArrayList<WordPolicy>();
    public int actuatorCommandPriority = 0;
    /**
     * active is the default; toJSON writes SCENE_STATE only for other states, so a missing key
     * reads back as active.
     */
    public SceneState sceneState = SceneState.active;

    /**
     * Used by fromJSON and getStrippedConversation; every field starts at its declared default,
     * including fresh empty journals and a conversationID that stays null until assigned.
     */
    private Conversation() {

    }

    /**
     * Same as the full constructor with no hyper content.
     */
    public Conversation(Endpoint endpoint, String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType, List<ConversationFeature> conversationFeatures) {
        this(endpoint, title, parentConversationID, image, conversationType, conversationFeatures, null);
    }

    /**
     * The conversation ID is derived from the creating endpoint's federation ID, and that endpoint
     * is entered as the first subscriber at the creation time.
     */
    public Conversation(Endpoint endpoint, String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType, List<ConversationFeature> conversationFeatures, HyperContent hyperContent) {
        conversationID = new ConversationID(endpoint.getFederationID());
        created = MiviVia.getSystemCurrentTimeMillis();
        lastChanged = created;
        this.title = title;
        this.parentConversationID = parentConversationID;
        this.image = image;
        this.conversationType = conversationType.name();
        this.hyperContent = hyperContent;
        // Uses created rather than a new clock read, so the creator's subscription time equals the
        // creation time and lastChanged.
        subscriberJournal.addSubscriber(endpoint.getFederationID(), created);
        publicIcon = endpoint.publicIcon;
        publicName = endpoint.publicName;

        // Caller features are added first; the type-specific introduction feature below is then
        // added with addIfAbsent, which, unlike addConversationFeature, does not remove a
        // different introduction feature the caller already supplied.
        if (conversationFeatures != null) {
            this.conversationFeatures.addAllAbsent(conversationFeatures);
        }
        switch (conversationType) {
            case community:
                this.conversationFeatures.addIfAbsent(ConversationFeature.noIntroduction);
                this.lifeCyclePolicy = new LifeCyclePolicy();
                this.lifeCyclePolicy.setEnableRelativeDeath(false);
                break;
            case post:
                this.conversationFeatures.addIfAbsent(ConversationFeature.openIntroduction);
                // TimeUnit.DAYS.toMillis(180) is 15,552,000,000 ms; setDeath returns the policy so
                // it can be assigned directly.
                this.lifeCyclePolicy = new LifeCyclePolicy().setDeath(TimeUnit.DAYS.toMillis(180));
                break;
            // Dashboards and both scene types get an own policy with relative death off, plus a
            // separate default policy with relative death on and a death of
            // TimeUnit.DAYS.toMillis(5) = 432,000,000 ms.
            case dashboard:
            case scene:
            case scheduledScene:
                this.conversationFeatures.addIfAbsent(ConversationFeature.openIntroduction);
                this.lifeCyclePolicy = new LifeCyclePolicy();
                this.lifeCyclePolicy.setEnableRelativeDeath(false);
                this.defaultLifeCyclePolicy = new LifeCyclePolicy();
                defaultLifeCyclePolicy.setEnableRelativeDeath(true);
                defaultLifeCyclePolicy.setDeath(TimeUnit.DAYS.toMillis(5));
                break;
            case jumpGate:
            case settings:
            case loadBalancer:
                this.conversationFeatures.addIfAbsent(ConversationFeature.noIntroduction);
                this.lifeCyclePolicy = new LifeCyclePolicy();
                this.lifeCyclePolicy.setEnableRelativeDeath(false);
                // Here the default policy is the very same object as lifeCyclePolicy, so a change
                // made through one reference is seen through the other.
                this.defaultLifeCyclePolicy = lifeCyclePolicy;
                break;
            // Messaging sets no lifeCyclePolicy, so it stays null and is delegated to the owner's
            // endpoint through getLifeCyclePolicy.
            case messaging:
                this.conversationFeatures.addIfAbsent(ConversationFeature.openIntroduction);
                break;
            case scif:
                this.conversationFeatures.addIfAbsent(ConversationFeature.moderatedIntroduction);
                this.lifeCyclePolicy = new LifeCyclePolicy();
                this.lifeCyclePolicy.setEnableRelativeDeath(false);
                break;
            case vaultFileSystem:
                // Only this type gets a root vault node at construction; isVaultFileSystem and the
                // vault operations depend on this root being non-null.
                this.vaultFileSystem = new VaultNode("/", null);
                this.conversationFeatures.addIfAbsent(ConversationFeature.noIntroduction);
                this.lifeCyclePolicy = new LifeCyclePolicy();
                this.lifeCyclePolicy.setEnableRelativeDeath(false);
                break;
            default:
                this.conversationFeatures.addIfAbsent(ConversationFeature.noIntroduction);
        }
    }

    /**
     * Writes mandatory fields always and skips optional ones at their default value (null
     * policies, empty lists, zero counters, messaging type, icon -1, active scene), so fromJSON
     * must leave those fields at the same defaults when their keys are missing.
     */
    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        if (!conversationFeatures.isEmpty()) {
            final JSONArray array = new JSONArray();
            conversationFeatures.forEach((e) -> {
                array.put(e.name());
            });
            result.put(CONVERSATION_FEATURES, array);
        }
        if (defaultLifeCyclePolicy != null) {
            result.put(DEFAULT_LIFE_CYCLE_POLICY, defaultLifeCyclePolicy.toJSON());
        }
        if (lifeCyclePolicy != null) {
            result.put(LIFE_CYCLE_POLICY, lifeCyclePolicy.toJSON());
        }
        if (defaultDistributionPolicy != null) {
            result.put(DEFAULT_DISTRIBUTION_POLICY, defaultDistributionPolicy.toJSON());
        }
        if (distributionPolicy != null) {
            result.put(DISTRIBUTION_POLICY, distributionPolicy.toJSON());
        }

        result.put(MESSAGE_REFERENCE_JOURNAL, messageJournal.toJSON());
        result.put(SUBSCRIBER_REFERENCE_JOURNAL, subscriberJournal.toJSON());
        result.put(CONVERSATION_ID, conversationID.toJSON());
        result.put(CREATED, created);
        result.put(LAST_CHANGED, lastChanged);
        result.put(TAG_JOURNAL, publicTagJournal.toJSON());
        result.put(SUBSCRIBER_TAG_JOURNAL, publicSubscriberTagJournal.toJSON());
        result.put(MESSAGE_TAG_JOURNAL, publicMessageTagJournal.toJSON());
        if (hyperContent != null) {
            result.put(HYPER_CONTENT, hyperContent.toJSON());
        }
        if (image != null) {
            result.put(IMAGE, image.toJSON());
        }
        result.put(TITLE, title);
        // Messaging is the field default, so omitting it here still reads back as messaging.
        if (!ConversationType.messaging.name().equals(conversationType)) {
            result.put(CONVERSATION_TYPE, conversationType);
        }
        if (parentConversationID != null) {
            result.put(PARENT_CONVERSATION_ID, parentConversationID.toJSON());
        }
        result.put(TOTAL_SUBSCRIBERS, totalSubscribers);
        // Zero means "never promoted or promotion cleared", matching the check in
        // checkPromotionExpiration.
        if (whenPromotionExpires > 0) {
            result.put(WHEN_PROMOTION_EXPIRES, whenPromotionExpires);
        }
        if (vote != 0) {
            result.put(VOTE, vote);
        }
        if (totalVotes != 0) {
            result.put(TOTAL_VOTES, totalVotes);
        }

        if (vaultFileSystem != null) {
            result.put(VAULT_FILE_SYSTEM, vaultFileSystem.toJSON());
        }

        if (totalPosts != 0) {
            result.put(TOTAL_POSTS, totalPosts);
        }

        if (publicName != null && !publicName.isEmpty()) {
            result.put(PUBLIC_NAME, publicName);
        }
        if (publicIcon != -1) {
            result.put(PUBLIC_ICON, publicIcon);
        }
        if (!wordPolicies.isEmpty()) {
            final JSONArray array = new JSONArray();
            wordPolicies.forEach((e) -> {
                array.put(e.toJSON());
            });
            result.put(WORD_POLICY, array);
        }
        if (actuatorCommandPriority != 0) {
            result.put(ACTUATOR_COMMAND_PRIORITY, actuatorCommandPriority);
        }
        if (!sceneState.equals(SceneState.active)) {
            result.put(SCENE_STATE, sceneState.name());
        }
        return result;
    }

    /**
     * Walks every key in whatever order the JSONObject yields; each key sets one field
     * independently, so order does not matter, and keys not listed are silently ignored.
     */
    public static Conversation fromJSON(JSONObject json) {
        Conversation result = new Conversation();
        json.keySet().forEach((key) -> {
            switch (key) {
                case CONVERSATION_FEATURES:
                    final JSONArray array = json.getJSONArray(key);
                    final List<ConversationFeature> list = new ArrayList<ConversationFeature>();
                    // Feature names that no longer match a ConversationFeature constant are
                    // dropped one by one by the empty catch, so the rest of the array still loads.
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            list.add(ConversationFeature.valueOf(array.getString(i)));
                        } catch (Exception ex) {
                        }
                    }
                    // addAll rather than addAllAbsent, so a feature repeated in the stored array
                    // is kept twice.
                    result.conversationFeatures.addAll(list);
                    break;
                case WORD_POLICY:
                    final JSONArray array1 = json.getJSONArray(key);
                    for (int i = 0; i < array1.length(); i++) {
                        // Appends to the list, so the result holds policies in stored array order.
                        result.wordPolicies.add(WordPolicy.fromJSON(array1.getJSONObject(i)));
                    }
                    break;
                case DEFAULT_LIFE_CYCLE_POLICY:
                    result.defaultLifeCyclePolicy = LifeCyclePolicy.fromJSON(json.getJSONObject(key));
                    break;
                case LIFE_CYCLE_POLICY:
                    result.lifeCyclePolicy = LifeCyclePolicy.fromJSON(json.getJSONObject(key));
                    break;
                case DEFAULT_DISTRIBUTION_POLICY:
                    result.defaultDistributionPolicy = DistributionPolicy.fromJSON(json.getJSONObject(key));
                    break;
                case DISTRIBUTION_POLICY:
                    result.distributionPolicy = DistributionPolicy.fromJSON(json.getJSONObject(key));
                    break;
                case MESSAGE_REFERENCE_JOURNAL:
                    result.messageJournal = MessageReferenceJournal.fromJSON(json.getJSONObject(key));
                    break;
                case SUBSCRIBER_REFERENCE_JOURNAL:
                    result.subscriberJournal = SubscriberReferenceJournal.fromJSON(json.getJSONObject(key));
                    break;
                case CONVERSATION_ID:
                    result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
                    break;
                case CREATED:
                    result.created = json.getLong(key);
                    break;
                case LAST_CHANGED:
                    result.lastChanged = json.getLong(key);
                    break;
                case HYPER_CONTENT:
                    // Hyper content and image are stored as JSON arrays, unlike most nested values
                    // here, which are objects.
                    result.hyperContent = HyperContent.fromJSON(json.getJSONArray(key));
                    break;
                case TAG_JOURNAL:
                    result.publicTagJournal = TagJournal.fromJSON(json.getJSONObject(key));
                    break;
                case SUBSCRIBER_TAG_JOURNAL:
                    result.publicSubscriberTagJournal = TagJournal.fromJSON(json.getJSONObject(key));
                    break;
                case MESSAGE_TAG_JOURNAL:
                    result.publicMessageTagJournal = TagJournal.fromJSON(json.getJSONObject(key));
                    break;
                case IMAGE:
                    result.image = HyperContent.fromJSON(json.getJSONArray(key));
                    break;
                case TITLE:
                    result.title = json.getString(key);
                    break;
                case CONVERSATION_TYPE:
                    result.conversationType = json.getString(key);
                    break;
                case PARENT_CONVERSATION_ID:
                    result.parentConversationID = ConversationID.fromJSON(json.getJSONObject(key));
                    break;
                case TOTAL_SUBSCRIBERS:
                    result.totalSubscribers = json.getLong(key);
                    break;
                case WHEN_PROMOTION_EXPIRES:
                    result.whenPromotionExpires = json.getLong(key);
                    break;
                case VOTE:
                    result.vote = json.getLong(key);
                    break;
                case TOTAL_VOTES:
                    result.totalVotes = json.getLong(key);
                    break;
                case TOTAL_POSTS:
                    result.totalPosts = json.getLong(key);
                    break;
                case VAULT_FILE_SYSTEM:
                    result.vaultFileSystem = VaultNode.fromJSON(json.getJSONObject(key));
                    break;
                case PUBLIC_NAME:
                    result.publicName = json.getString(key);
                    break;
                case PUBLIC_ICON:
                    result.publicIcon = json.getLong(key);
                    break;

                case ACTUATOR_COMMAND_PRIORITY:
                    result.actuatorCommandPriority = json.getInt(key);
                    break;
                // An unrecognised scene state name becomes SceneState.unknown instead of failing
                // the whole load; unlike conversationType, the original string is not kept.
                case SCENE_STATE:
                    try {
                        result.sceneState = SceneState.valueOf(json.getString(key));
                    } catch (Exception ex) {
                        result.sceneState = SceneState.unknown;
                    }
                    break;
            }
        });
        return result;
    }

    public ConversationID getConversationID() {
        return conversationID;
    }

    public boolean isOwner(FederationID owner) {
        return conversationID.isOwner(owner);
    }

    /**
     * Ownership is checked first so the owner counts even if the subscriber journal does not list
     * them as a moderator.
     */
    public boolean isOwnerOrModerator(FederationID owner) {
        return conversationID.isOwner(owner) || isModerator(owner);
    }

    public FederationID getOwner() {
        return conversationID.getOwner();
    }

    /**
     * Appends the owner to the journal's moderator list when absent, so the owner is always in the
     * returned list.
     */
    public List<FederationID> getModerators() {
        final List<FederationID> result = subscriberJournal.getModerators();
        if (!result.contains(conversationID.getOwner())) {
            result.add(conversationID.getOwner());
        }
        return result;
    }

    public long getCreated() {
        return created;
    }

    public long getLastChanged() {
        return lastChanged;
    }

    /**
     * Takes the five journals by reference from the given instance, so afterwards both
     * conversations share and mutate the same journal objects.
     */
    void applyJournalsFrom(Conversation coreVersionOfConversation) {
        subscriberJournal = coreVersionOfConversation.subscriberJournal;
        messageJournal = coreVersionOfConversation.messageJournal;
        publicTagJournal = coreVersionOfConversation.publicTagJournal;
        publicMessageTagJournal = coreVersionOfConversation.publicMessageTagJournal;
        publicSubscriberTagJournal = coreVersionOfConversation.publicSubscriberTagJournal;
    }

    @Override
    public String toString() {
        // Renders the full JSON form with no indentation.
        return (toJSON().toString(0));
    }

    /**
     * Any stored name that is not a ConversationType constant yields unknown instead of throwing.
     */
    public ConversationType getConversationType() {
        try {
            return ConversationType.valueOf(conversationType);
        } catch (Exception ex) {
            return ConversationType.unknown;
        }
    }

    /**
     * Compares via the parsed enum, so a stored unknown name differs from every real type; it does
     * not update lastChanged.
     */
    boolean setConversationType(ConversationType conversationType) {
        if (getConversationType() != conversationType) {
            this.conversationType = conversationType.name();
            return true;
        }
        return false;
    }

    public List<String> getSubscriberNames() {
        return subscriberJournal.getActiveSubscriberNames();
    }

    public String getTitle() {
        return title;
    }

    /**
     * With no title, builds one from active subscriber names. The loop stops after the name whose
     * zero-based index equals max and then adds ", + remainder" where remainder is size minus max.
     * Example: names A, B, C, D, E and max 2 give "A, B, C, + 3"; with only two names nothing is
     * appended after them.
     */
    public String getSyntheticTitle(int max) {
        if (title != null && !title.isEmpty()) {
            return title;
        }
        final List<String> subscribers = getSubscriberNames();
        if (subscribers.isEmpty()) {
            return "No title";
        } else {
            final long remainder = subscribers.size() - max;
            final StringBuilder sb = new StringBuilder();
            boolean first = true;
            long count = 0;
            for (String name : subscribers) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append(name);
                if (count++ == max) {
                    if (remainder > 0) {
                        sb.append(", + ").append(remainder);
                    }
                    break;
                }
            }
            return (sb.toString());
        }
    }

    /**
     * Null-safe comparison via Objects.equals; only a real change stamps lastChanged with the
     * current time and returns true.
     */
    boolean setTitle(String title) {
        if (!Objects.equals(this.title, title)) {
            this.title = title;
            this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    boolean setPublicName(String publicName) {
        if (!Objects.equals(this.publicName, publicName)) {
            this.publicName = publicName;
            this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public String getPublicName() {
        return publicName;
    }

    boolean setPublicIcon(long publicIcon) {
        if (this.publicIcon != publicIcon) {
            this.publicIcon = publicIcon;
            this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public long getPublicIcon() {
        return publicIcon;
    }

    /**
     * Metadata is kept outside this object and looked up by conversation ID each call.
     */
    public ConversationMetaData getMetaData() {
        return ConversationFactory.getMetaData(conversationID);
    }

    public boolean isScif() {
        return ConversationType.scif.name().equals(conversationType);
    }

    /**
     * Tests the root node rather than the type name, so a conversation loaded from JSON with a
     * vault key counts as a vault whatever its type.
     */
    public boolean isVaultFileSystem() {
        return vaultFileSystem != null;
    }

    public boolean isJumpgate() {
        return ConversationType.jumpGate.name().equals(conversationType);
    }

    public boolean isSettings() {
        return ConversationType.settings.name().equals(conversationType);
    }

    /**
     * Adds the node directly under the root; the root must exist, as only vault conversations have
     * one.
     */
    VaultNode addVaultNode(VaultNode vaultNode) {
        return (addVaultNode(vaultFileSystem, vaultNode));
    }

    VaultNode addVaultNode(VaultNode directory, String name, ConversationID conversationID) {
        return addVaultNode(directory, new VaultNode(name, conversationID));
    }

    VaultNode addVaultNode(String name, ConversationID conversationID) {
        return addVaultNode(vaultFileSystem, new VaultNode(name, conversationID));
    }

    /**
     * Returns the child when the directory accepted it and null otherwise, stamping lastChanged
     * only on success.
     */
    VaultNode addVaultNode(VaultNode directory, VaultNode child) {
        if (directory.addChild(child)) {
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return child;
        }
        return null;
    }

    /**
     * A node without a parent, such as the root, cannot be removed; this method does not update
     * lastChanged.
     */
    boolean removeVaultNode(VaultNode vaultNode) {
        if (vaultNode.getParent() != null) {
            return vaultNode.getParent().removeChild(vaultNode);
        }
        return false;
    }

    /**
     * Searches the whole tree from the root for the first node holding the given conversation ID
     * and detaches it; the root must be non-null.
     */
    VaultNode removeVaultNodeRecursively(ConversationID conversationID) {
        final VaultNode vaultNode = vaultFileSystem.removeFirstChildRecursively(conversationID);
        if (vaultNode != null) {
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
        }
        return vaultNode;
    }

    /**
     * Renames in place; the node is assumed to belong to this conversation's tree, which is not
     * checked.
     */
    boolean renameVaultNode(VaultNode vaultNode, String toName) {
        if (!Objects.equals(vaultNode.name, toName)) {
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            vaultNode.name = toName;
            return true;
        }
        return false;
    }

    /**
     * Relies entirely on toParent.addChild; no removal from the node's current parent happens in
     * this method.
     */
    boolean moveVaultNode(VaultNode vaultNodeToMove, VaultNode toParent) {
        if (toParent.addChild(vaultNodeToMove)) {
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    VaultNode getRoot() {
        return vaultFileSystem;
    }

    public boolean isMessaging() {
        return ConversationType.messaging.name().equals(conversationType);
    }

    public boolean isDashboard() {
        return ConversationType.dashboard.name().equals(conversationType);
    }

    public boolean isScene() {
        return ConversationType.scene.name().equals(conversationType);
    }

    public boolean isScheduledScene() {
        return ConversationType.scheduledScene.name().equals(conversationType);
    }

    public boolean isSceneOrScheduledScene() {
        return isScene() || isScheduledScene();
    }

    public boolean isStarDrop() {
        return ConversationType.starDrop.name().equals(conversationType);
    }

    public boolean isPost() {
        return ConversationType.post.name().equals(conversationType);
    }

    public boolean isCommunity() {
        return ConversationType.community.name().equals(conversationType);
    }

    public boolean isPostOrCommunity() {
        return isPost() || isCommunity();
    }

    public long getTotalPosts() {
        return totalPosts;
    }

    /**
     * Builds a view that shares the same policy, journal, tag and feature objects with this one
     * (no copies). The subscriber count is fixed at the live total, and the subscriber journal is
     * replaced by the journal's strip for the given ID; with a null ID the result keeps the
     * private constructor's empty journal. Fields not set here, such as promotion expiry, vault,
     * word policies, priority and scene state, keep their defaults.
     */
    public Conversation getStrippedConversation(FederationID federationID) {
        Conversation result = new Conversation();
        result.defaultLifeCyclePolicy = defaultLifeCyclePolicy;
        result.lifeCyclePolicy = lifeCyclePolicy;
        result.defaultDistributionPolicy = defaultDistributionPolicy;
        result.distributionPolicy = distributionPolicy;
        result.messageJournal = messageJournal;
        result.conversationID = conversationID;
        result.created = created;
        result.lastChanged = lastChanged;
        result.title = title;
        result.parentConversationID = parentConversationID;
        result.image = image;
        result.hyperContent = hyperContent;
        result.publicTagJournal = publicTagJournal;
        result.publicSubscriberTagJournal = publicSubscriberTagJournal;
        result.publicMessageTagJournal = publicMessageTagJournal;
        result.conversationType = conversationType;
        result.conversationFeatures = conversationFeatures;
        result.totalSubscribers = subscriberJournal.getTotalSubscribers();
        if (federationID != null) {
            result.subscriberJournal = subscriberJournal.strip(federationID);
        }
        result.vote = vote;
        result.totalVotes = totalVotes;
        result.totalPosts = totalPosts;
        result.publicName = publicName;
        result.publicIcon = publicIcon;
        return result;
    }

    /**
     * Clones by serialising to JSON text and parsing it back, so the result is built from fresh
     * objects created by the fromJSON methods rather than shared with this one.
     */
    public Conversation getClone() {
        return fromJSON(new JSONObject(toJSON().toString(0)));
    }

    public long getVote() {
        return vote;
    }

    public long getTotalVotes() {
        return totalVotes;
    }

    /**
     * Adds a signed delta to the net vote and counts one more vote; for example updateVote(1) then
     * updateVote(-1) leaves vote 0 and totalVotes 2.
     */
    synchronized void updateVote(long vote) {
        this.vote += vote;
        totalVotes++;
        lastChanged = MiviVia.getSystemCurrentTimeMillis();
    }

    /**
     * Both post counters stamp lastChanged with the current time on every call; no bounds are
     * applied.
     */
    void addPost() {
        totalPosts++;
        lastChanged = MiviVia.getSystemCurrentTimeMillis();
    }

    void deletePost() {
        totalPosts--;
        lastChanged = MiviVia.getSystemCurrentTimeMillis();
    }

    boolean setTotalPosts(long totalPosts) {
        if (this.totalPosts != totalPosts) {
            this.totalPosts = totalPosts;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * A cleared or never-set expiry of 0 is never promoted for any positive time.
     */
    public boolean isPromoted(long now) {
        return now < whenPromotionExpires;
    }

    /**
     * Resets an expiry that lies strictly in the past to 0 and reports true, which is when the
     * change needs persisting; expiries of 0 are left untouched.
     */
    public boolean checkPromotionExpiration(long now) {
        if (whenPromotionExpires > 0 && whenPromotionExpires < now) {
            whenPromotionExpires = 0;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public long getWhenPromotionExpires() {
        return whenPromotionExpires;
    }

    /**
     * If no promotion is running (0 or already past the current time), the new expiry is now plus
     * the extra time; otherwise time stacks on the existing expiry. Example with now 1000: expiry
     * 500 and timeToAdd 60 gives 1060, expiry 2000 gives 2060. Non-positive amounts change
     * nothing.
     */
    boolean addPromotionalTime(long timeToAdd) {
        if (timeToAdd > 0) {
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            if (whenPromotionExpires == 0 || whenPromotionExpires < lastChanged) {
                whenPromotionExpires = lastChanged + timeToAdd;
            } else {
                whenPromotionExpires += timeToAdd;
            }
            return true;
        }
        return false;
    }

    boolean setWhenPromotionExpires(long whenPromotionExpires) {
        if (this.whenPromotionExpires != whenPromotionExpires) {
            this.whenPromotionExpires = whenPromotionExpires;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    boolean setParentConversationID(ConversationID parentConversationID) {
        if (!Objects.equals(this.parentConversationID, parentConversationID)) {
            this.parentConversationID = parentConversationID;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public ConversationID getParentConversationID() {
        return parentConversationID;
    }

    boolean setImage(HyperContent image) {
        if (!Objects.equals(this.image, image)) {
            this.image = image;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public HyperContent getImage() {
        return image;
    }

    public HyperContent getHyperContent() {
        return hyperContent;
    }

    /**
     * Stamps lastChanged with the caller's time as given, not the later of old and new, so it can
     * move lastChanged back.
     */
    boolean setHyperContent(HyperContent hyperContent, long time) {
        if (!Objects.equals(this.hyperContent, hyperContent)) {
            this.hyperContent = hyperContent;
            lastChanged = time;
            return true;
        }
        return false;
    }

    /**
     * Returns the rating of the first body part that is a content rating part, defaulting to U
     * when there is none or no hyper content.
     */
    public ContentRating getContentRating() {
        if (hyperContent != null) {
            for (BodyPart bodyPart : hyperContent.getBodyParts()) {
                if (bodyPart.isContentRating()) {
                    return bodyPart.getContentRating();
                }
            }
        }
        return ContentRating.U;
    }

    public ContentRating getOverallContentRating() {
        if (hyperContent != null) {
            return hyperContent.getOverallContentRating();
        }
        return ContentRating.U;
    }

    public boolean isNoIntroduction() {
        return conversationFeatures.contains(ConversationFeature.noIntroduction);
    }

    public boolean isModeratedIntroduction() {
        return conversationFeatures.contains(ConversationFeature.moderatedIntroduction);
    }

    public boolean isOpenIntroduction() {
        return conversationFeatures.contains(ConversationFeature.openIntroduction);
    }

    public boolean isAnyoneCanPost() {
        return conversationFeatures.contains(ConversationFeature.anyoneCanPost);
    }

    public boolean isAllowsReplies() {
        return !conversationFeatures.contains(ConversationFeature.noRepliesAllowed) && !conversationFeatures.contains(ConversationFeature.freezeReplies);
    }

    public boolean isSticky() {
        return conversationFeatures.contains(ConversationFeature.sticky);
    }

    public boolean isAcceptsPayments() {
        return conversationFeatures.contains(ConversationFeature.acceptsPayments);
    }

    /**
     * The three introduction features exclude each other, as do noRepliesAllowed and
     * freezeReplies, so the others of the group are removed first. Those removals can stamp
     * lastChanged even when the feature was already present and the method returns false. Example:
     * with openIntroduction set, adding noIntroduction removes it and returns true.
     */
    public boolean addConversationFeature(ConversationFeature conversationFeature) {
        switch (conversationFeature) {
            case noIntroduction:
                removeConversationFeature(ConversationFeature.moderatedIntroduction);
                removeConversationFeature(ConversationFeature.openIntroduction);
                break;
            case openIntroduction:
                removeConversationFeature(ConversationFeature.moderatedIntroduction);
                removeConversationFeature(ConversationFeature.noIntroduction);
                break;
            case moderatedIntroduction:
                removeConversationFeature(ConversationFeature.noIntroduction);
                removeConversationFeature(ConversationFeature.openIntroduction);
                break;
            case noRepliesAllowed:
                removeConversationFeature(ConversationFeature.freezeReplies);
                break;
            case freezeReplies:
                removeConversationFeature(ConversationFeature.noRepliesAllowed);
                break;
            default:
            //do nothing
        }
        if (conversationFeatures.addIfAbsent(conversationFeature)) {
            this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public boolean removeConversationFeature(ConversationFeature conversationFeature) {
        if (conversationFeatures.remove(conversationFeature)) {
            this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Returns the live internal list, not a copy, so changes made through it skip the exclusivity
     * rules and the lastChanged stamp.
     */
    public List<ConversationFeature> getConversationFeatures() {
        return conversationFeatures;
    }

    public SubscriberReferenceJournal getSubscriberReferenceJournal() {
        return subscriberJournal;
    }

    public List<FederationID> getSubscriberReferences() {
        return subscriberJournal.getSubscriberReferences();
    }

    public List<FederationID> getDeletedSubscriberReferences() {
        return subscriberJournal.getDeletedSubscriberReferences();
    }

    public List<FederationID> getOtherSubscriberReferences() {
        return subscriberJournal.getOtherSubscriberReferences();
    }

    /**
     * The live journal count wins; the stored total is used only when the journal reports zero, as
     * on a stripped conversation or one loaded with an empty subscriber journal.
     */
    public long getTotalSubscribers() {
        final long result = subscriberJournal.getTotalSubscribers();
        return result != 0 ? result : totalSubscribers;
    }

    /**
     * Journal events carry their own time; taking the maximum keeps lastChanged from moving
     * backwards when an older event is applied late.
     */
    boolean addModeratorReferences(List<FederationID> federationIDs, long time) {
        if (subscriberJournal.addModerators(federationIDs, time)) {
            this.lastChanged = Math.max(this.lastChanged, time);
            return true;
        }
        return false;
    }

    boolean addModeratorReference(FederationID federationID, long time) {
        if (subscriberJournal.addModerator(federationID, time)) {
            this.lastChanged = Math.max(this.lastChanged, time);
            return true;
        }
        return false;
    }

    boolean addSubscriberReferences(List<FederationID> federationIDs, long time) {
        if (subscriberJournal.addSubscribers(federationIDs, time)) {
            this.lastChanged = Math.max(this.lastChanged, time);
            return true;
        }
        return false;
    }

    boolean addSubscriberReference(FederationID federationID, long time) {
        if (subscriberJournal.addSubscriber(federationID, time)) {
            this.lastChanged = Math.max(this.lastChanged, time);
            return true;
        }
        return false;
    }

    boolean deleteSubscriberReferences(List<FederationID> federationIDs, long time) {
        if (subscriberJournal.deleteSubscribers(federationIDs, time)) {
            this.lastChanged = Math.max(this.lastChanged, time);
            return true;

        }
        return false;
    }

    boolean deleteSubscriberReference(FederationID federationID, long time) {
        if (subscriberJournal.deleteSubscriber(federationID, time)) {
            this.lastChanged = Math.max(this.lastChanged, time);
            return true;
        }
        return false;
    }

    boolean isSubscriber(FederationID federationID) {
        return subscriberJournal.isSubscriber(federationID);
    }

    boolean isModerator(FederationID federationID) {
        return subscriberJournal.isModerator(federationID) || conversationID.isOwner(federationID);
    }

    /**
     * True if at least one of the IDs is a subscriber, not all of them; an empty list gives false.
     */
    boolean isSubscribers(List<FederationID> federationIDS) {
        return federationIDS.stream()
                .map(this::isSubscriber)
                .reduce(false, (accumulator, item) -> accumulator | item);
    }

    boolean inviteSubscribers(List<FederationID> federationIDs, long time) {
        if (subscriberJournal.inviteSubscribers(federationIDs, time)) {
            this.lastChanged = Math.max(this.lastChanged, time);
            return true;
        }
        return false;
    }

    boolean inviteSubscriber(FederationID federationID, long time) {
        if (subscriberJournal.inviteSubscriber(federationID, time)) {
            this.lastChanged = Math.max(this.lastChanged, time);
            return true;
        }
        return false;
    }

    boolean rejectInvitation(FederationID federationID, long time) {
        if (subscriberJournal.rejectInvitation(federationID, time)) {
            this.lastChanged = Math.max(this.lastChanged, time);
            return true;
        }
        return false;
    }

    public boolean isInvited(FederationID federationID) {
        return subscriberJournal.isInvited(federationID);
    }

    public boolean isSubscriberOrInvited(FederationID federationID) {
        return isSubscriber(federationID) || isInvited(federationID);
    }

    public long getTotalInvited() {
        return subscriberJournal.getTotalInvited();
    }

    public long getWhenInvited(FederationID federationID) {
        return subscriberJournal.getWhenInvited(federationID);
    }

    public long getWhenSubscribed(FederationID federationID) {
        return subscriberJournal.getWhenSubscribed(federationID);
    }

    public long getWhenFirstSubscribed(FederationID federationID) {
        return subscriberJournal.getWhenFirstSubscribed(federationID);
    }

    /**
     * For posts the join time comes from the conversation metadata and is the same for every
     * federation ID.
     */
    public long getTimeJoined(FederationID federationID) {
        if (isPost()) {
            return getMetaData().whenFirstJoined;
        }
        return subscriberJournal.getWhenFirstSubscribed(federationID);
    }

    public List<FederationID> getInvitedFederationIDs() {
        return subscriberJournal.getInvitedFederationIDs();
    }

    public long getTotalOutcasts() {
        return getMetaData().totalOutcasts;
    }

    public long getTotalAnonymous() {
        return getMetaData().totalAnonymous;
    }

    public boolean isDefaultLifeCyclePolicy() {
        return defaultLifeCyclePolicy != null;
    }

    public LifeCyclePolicy getDefaultLifeCyclePolicy() {
        return defaultLifeCyclePolicy;
    }

    boolean setDefaultLifeCyclePolicy(LifeCyclePolicy defaultLifeCyclePolicy) {
        if (!Objects.equals(this.defaultLifeCyclePolicy, defaultLifeCyclePolicy)) {
            this.defaultLifeCyclePolicy = defaultLifeCyclePolicy;
            this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public DistributionPolicy getDefaultDistributionPolicy() {
        return defaultDistributionPolicy;
    }

    boolean setDefaultDistributionPolicy(DistributionPolicy defaultDistributionPolicy) {
        if (!Objects.equals(this.defaultDistributionPolicy, defaultDistributionPolicy)) {
            this.defaultDistributionPolicy = defaultDistributionPolicy;
            this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public boolean isDelegatedLifeCyclePolicy() {
        return lifeCyclePolicy == null;
    }

    /**
     * Resolution order: own policy, then the owner's primary endpoint policy if that endpoint is
     * known, then the library default.
     */
    public LifeCyclePolicy getLifeCyclePolicy() {
        if (lifeCyclePolicy != null) {
            return lifeCyclePolicy;
        } else {
            final Endpoint owner = EndpointFactory.getPrimaryEndpoint(getOwner());
            if (owner != null) {
                return owner.getLifeCyclePolicy();
            }
        }
        return LifeCyclePolicy.DEFAULT_LIFE_CYCLE_POLICY;
    }

    /**
     * Compares with the effective policy, so setting a policy equal to the delegated one returns
     * false and leaves the conversation delegated.
     */
    boolean setLifeCyclePolicy(LifeCyclePolicy lifeCyclePolicy) {
        if (!getLifeCyclePolicy().equals(lifeCyclePolicy)) {
            this.lifeCyclePolicy = lifeCyclePolicy;
            this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Same three-step fallback as getLifeCyclePolicy, applied to distribution policies.
     */
    public DistributionPolicy getDistributionPolicy() {
        if (distributionPolicy != null) {
            return distributionPolicy;
        } else {
            final Endpoint owner = EndpointFactory.getPrimaryEndpoint(getOwner());
            if (owner != null) {
                return owner.getDistributionPolicy();
            }
        }
        return DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY;
    }

    /**
     * Like setLifeCyclePolicy, compares against the effective policy, including one inherited from
     * the owner.
     */
    boolean setDistributionPolicy(DistributionPolicy distributionPolicy) {
        if (!getDistributionPolicy().equals(distributionPolicy)) {
            this.distributionPolicy = distributionPolicy;
            this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public boolean isDelegatedDistributionPolicy() {
        return distributionPolicy == null;
    }

    /**
     * The local endpoint, when it owns the conversation, may always export; otherwise the body
     * part must exist and carry a distribution policy that grants export.
     */
    public boolean isRightToExport(BodyPartID bodyPartID) {
        if (isOwner(EndpointFactory.getMyFederationID())) {
            return true;
        }
        if (hyperContent == null) {
            return false;
        }
        final BodyPart bodyPart = hyperContent.getBodyPartByBodyPartID(bodyPartID);
        if (bodyPart != null) {
            return (bodyPart.distributionPolicy != null && bodyPart.distributionPolicy.isRightToExport());
        }
        return false;
    }

    public long getMessageDepth(MessageID messageID) {
        return messageJournal.getDepth(messageID);
    }

    public boolean containsMessages() {
        return !messageJournal.isEmpty();
    }

    public long getTotalMessages() {
        return messageJournal.getTotalActiveMessages();
    }

    /**
     * Message journal changes return the journal's own result and, unlike the subscriber wrappers,
     * do not update lastChanged here.
     */
    boolean addMessageReferences(MessageID parentMessageID, List<MessageID> messageIDs, long time) {
        return messageJournal.addMessageReferences(parentMessageID, messageIDs, time);
    }

    boolean addMessageReference(MessageID parentMessageID, MessageID childMessageID, long time) {
        return (messageJournal.addMessageReference(parentMessageID, childMessageID, time));
    }

    List<MessageID> deleteMessageReferences(List<MessageID> messageIDs, long time) {
        return messageJournal.deleteMessageReferences(messageIDs, time);
    }

    List<MessageID> deleteMessageReference(MessageID messageID, long time) {
        return messageJournal.deleteMessageReference(messageID, time);
    }

    public boolean referencesMessage(MessageID messageID) {
        return messageJournal.referencesMessage(messageID);
    }

    public List<MessageID> getMessagesOwnedBy(FederationID subscriberID) {
        return messageJournal.getMessagesOwnedBy(subscriberID);
    }

    public List<MessageID> getRootMessageReferences() {
        return messageJournal.getRootMessageReferences();
    }

    public List<MessageID> getAllMessageReferences() {
        return messageJournal.getAllMessageReferences();
    }

    public List<Message> getRootMessages() {
        return messageJournal.getRootMessages();
    }

    public List<Message> getAllActiveMessages() {
        return messageJournal.getAllActiveMessages();
    }

    /**
     * Returns a new journal constructed from the current one rather than the field itself.
     */
    public MessageReferenceJournal getMessageReferenceJournal() {
        MessageReferenceJournal result = new MessageReferenceJournal(messageJournal);
        return result;
    }

    public List<MessageID> getChildrenOf(MessageID parentMessageID) {
        return messageJournal.getChildrenOf(parentMessageID);
    }

    public List<MessageID> getDescendantsOf(MessageID parentMessageID) {
        return messageJournal.getDescendantsOf(parentMessageID);
    }

    public MessageID getParentOf(MessageID childMessageID) {
        return messageJournal.getParentOf(childMessageID);
    }

    public long getTotalChildrenOf(MessageID parentMessageID) {
        return messageJournal.getTotalChildrenOf(parentMessageID);
    }

    public boolean hasChildren(MessageID parentMessageID) {
        return messageJournal.hasChildren(parentMessageID);
    }

    public long getNumberOfPublicTags() {
        return getPublicTags().size();
    }

    public List<Tag> getPublicTags() {
        return publicTagJournal.getActiveTags();
    }

    /**
     * Dot tags come from DotTagFactory by conversation ID and are not held in this object's tag
     * journals.
     */
    public List<Tag> getDotTags() {
        return DotTagFactory.getDotTags(conversationID);
    }

    public List<Tag> getDotTags(TagTarget tagTarget) {
        return DotTagFactory.getDotTags(conversationID, tagTarget);
    }

    public List<Tag> getSubscribersDotTags() {
        return DotTagFactory.getDotTags(conversationID, TagTarget.subscribers);
    }

    public List<Tag> getMessagesDotTags() {
        return DotTagFactory.getDotTags(conversationID, TagTarget.messages);
    }

    /**
     * Each target maps to its own journal; any other target gets an empty immutable list.
     */
    public List<Tag> getPublicTags(TagTarget tagTarget) {
        switch (tagTarget) {
            case conversation:
                return publicTagJournal.getActiveTags();
            case subscribers:
                return publicSubscriberTagJournal.getActiveTags();
            case messages:
                return publicMessageTagJournal.getActiveTags();

            default:
                return Collections.emptyList();
        }
    }

    /**
     * Only a change accepted by the target journal moves lastChanged, and only forward to the
     * event time.
     */
    boolean addPublicTag(Tag tag, long when, TagTarget tagTarget) {
        switch (tagTarget) {
            case conversation:
                if (publicTagJournal.addTag(tag, when)) {
                    lastChanged = Math.max(lastChanged, when);
                    return true;
                }
                return false;
            case subscribers:
                if (publicSubscriberTagJournal.addTag(tag, when)) {
                    lastChanged = Math.max(lastChanged, when);
                    return true;
                }
                return false;
            case messages:
                if (publicMessageTagJournal.addTag(tag, when)) {
                    lastChanged = Math.max(lastChanged, when);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public boolean deletePublicTag(Tag tag, long when, TagTarget tagTarget) {
        switch (tagTarget) {
            case conversation:
                if (publicTagJournal.deleteTag(tag, when)) {
                    lastChanged = Math.max(lastChanged, when);
                    return true;
                }
                return false;
            case subscribers:
                if (publicSubscriberTagJournal.deleteTag(tag, when)) {
                    lastChanged = Math.max(lastChanged, when);
                    return true;
                }
                return false;
            case messages:
                if (publicMessageTagJournal.deleteTag(tag, when)) {
                    lastChanged = Math.max(lastChanged, when);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public boolean containsPublicSubscriberTag(Tag tag) {
        return publicSubscriberTagJournal.containsTag(tag);
    }

    public boolean containsPublicMessageTag(Tag tag) {
        return publicMessageTagJournal.containsTag(tag);
    }

    public boolean containsPublicTag(Tag tag, TagTarget tagTarget) {
        switch (tagTarget) {
            case conversation:
                return publicTagJournal.containsTag(tag);
            case subscribers:
                return publicSubscriberTagJournal.containsTag(tag);
            case messages:
                return publicMessageTagJournal.containsTag(tag);
            default:
                return false;
        }
    }

    /**
     * Identity rests on the conversation ID alone: 41 * 7 + the ID hash, that is 287 + hash,
     * matching equals.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 41 * hash + Objects.hashCode(this.conversationID);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Conversation other = (Conversation) obj;
        return Objects.equals(this.conversationID, other.conversationID);
    }

    /**
     * Orders by creation time only, independent of the ID that equals uses; two conversations
     * created in the same millisecond compare as 0.
     */
    @Override
    public int compareTo(Conversation otherConversation) {
        return Long.compare(created, otherConversation.created);
    }

    private long getPromotionFactor() {
        if (isPromoted(MiviVia.getSystemCurrentTimeMillis())) {
            return PROMOTION_METRIC;
        }
        return 0;
    }

    /**
     * Example without promotion: 3 subscribers, net vote 2, 4 votes cast and 5 active messages
     * give 30 + 200 + 40 + 5 = 275. Reads the stored subscriber field, not getTotalSubscribers,
     * and checks promotion against the current system time.
     */
    public long getMetric() {
        return getPromotionFactor() + totalSubscribers * MEMBER_WEIGHT + vote * VOTE_WEIGHT + totalVotes * TOTAL_VOTE_WEIGHT + getTotalMessages();
    }

    public int getActuatorCommandPriority() {
        return actuatorCommandPriority;
    }

    /**
     * Priority 0 is the default and is omitted from JSON.
     */
    boolean setActuatorCommandPriority(int priority) {
        if (actuatorCommandPriority != priority) {
            this.actuatorCommandPriority = priority;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public SceneState getSceneState() {
        return sceneState;
    }

    /**
     * Uses equals on the current state, which is never null unless set to null through the public
     * field.
     */
    boolean setSceneState(SceneState sceneState) {
        if (!this.sceneState.equals(sceneState)) {
            this.sceneState = sceneState;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }
}
