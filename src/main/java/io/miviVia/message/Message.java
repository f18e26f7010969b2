/*
 * Represents a message with its identity, timestamps, hyper content, type, public tags, policies,
 * votes and promotion window, plus the JSON form used to store and copy it. The package-private
 * mutators each return whether a value changed, and only a real change advances lastChanged, which
 * in turn notifies MessageFactory so the separately kept metadata stays in step. View tracking and
 * dot tags are not stored here but looked up by messageID through MessageFactory and
 * DotTagFactory. Policies left unset fall back to the owner's primary endpoint, then to defaults.
 * getMetric combines promotion, age and votes into one ranking number.
 */
package io.miviVia.message;

import io.miviVia.MiviVia;
import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.RTSControl;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagJournal;
import io.miviVia.thing.ActuatorCommand;
import io.miviVia.thing.ActuatorType;
import io.miviVia.thing.SensorType;
import io.miviVia.thing.SensorValue;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public final class Message implements Comparable<Message> {

    /**
     * Weights used by getMetric: each unit of net vote is worth 100 and each vote cast adds 10 on
     * top.
     */
    private static final long VOTE_WEIGHT = 100;

    private static final long TOTAL_VOTE_WEIGHT = 10;

    /**
     * Flat bonus in getMetric for a message younger than YOUNG_THRESHOLD.
     */
    private static final long YOUNG_FACTOR = 100;

    /**
     * Two days in milliseconds, compared against the current time minus created.
     */
    private static final long YOUNG_THRESHOLD = TimeUnit.DAYS.toMillis(2);

    /**
     * Added to getMetric as a flat amount for as long as isPromoted is true.
     */
    private static final long PROMOTION_METRIC = 0x3fffffffffffffffL;

    /**
     * Short JSON keys of the stored form; fromJSON dispatches on them and skips any key it does
     * not know.
     */
    private static final String LIFE_CYCLE_POLICY = "a";

    private static final String DISTRIBUTION_POLICY = "b";

    private static final String CREATED = "c";

    private static final String LAST_CHANGED = "d";

    private static final String MESSAGE_ID = "f";

    private static final String HYPER_CONTENT = "g";

    private static final String TRACK_VIEWS = "h";

    private static final String MESSAGE_TYPE = "j";

    private static final String TAG_JOURNAL = "l";

    private static final String VOTE = "m";

    private static final String WHEN_PROMOTION_EXPIRES = "o";

    private static final String TOTAL_VOTES = "p";

    private static final String PUBLIC_NAME = "q";

    private static final String PUBLIC_ICON = "r";

    /**
     * Null means no policy set on the message itself; getLifeCyclePolicy and getDistributionPolicy
     * then resolve one from the owner.
     */
    private LifeCyclePolicy lifeCyclePolicy;

    private DistributionPolicy distributionPolicy;

    private MessageID messageID;

    private long created;

    /**
     * Only ever raised: through updateLastChanged or the Math.max step in the tag methods.
     */
    private long lastChanged;

    private HyperContent hyperContent;

    /**
     * Package-private so other classes in this package can reach it directly; fromJSON and
     * createCopy replace it wholesale.
     */
    TagJournal publicTagJournal = new TagJournal();

    private boolean trackViews = true;

    /**
     * Kept as the enum name string, so a name read from JSON that MessageType lacks is preserved
     * and getMessageType reports it as unknown.
     */
    private String messageType = MessageType.normal.name();

    /**
     * Running sum of the deltas passed to updateVote; totalVotes counts how many calls there were.
     */
    private long vote = 0;

    private long totalVotes = 0;


    /**
     * Time the promotion ends on the MiviVia.getSystemCurrentTimeMillis clock; 0 means no
     * promotion and is left out of the JSON.
     */
    private long whenPromotionExpires = 0;

    private String publicName;

    /**
     * -1 means no icon set; toJSON then omits it.
     */
    private long publicIcon = -1;


    /**
     * Assigns a fresh MessageID owned by the endpoint's federation and stamps created and
     * lastChanged with the same time. With a null conversation both policies stay null and are
     * resolved from the owner on read.
     */
    public Message(Conversation conversation, Endpoint endpoint, HyperContent hyperContent, MessageType messageType, boolean trackViews) {
        this.messageID = new MessageID(endpoint.getFederationID());
        this.created = MiviVia.getSystemCurrentTimeMillis();
        this.lastChanged = created;
        this.hyperContent = hyperContent;
        this.messageType = messageType.name();
        this.trackViews = trackViews;
        if (null != conversation) {
            this.lifeCyclePolicy = conversation.getDefaultLifeCyclePolicy();
            this.distributionPolicy = conversation.getDefaultDistributionPolicy();
        }
        this.publicIcon = endpoint.publicIcon;
        this.publicName = endpoint.publicName;
    }

    public Message(Endpoint endpoint, HyperContent hyperContent, MessageType messageType, boolean trackViews) {
        this(null, endpoint, hyperContent, messageType, trackViews);
    }

    protected Message() {

    }

    /**
     * Only the ID and the chunk type are set; created, lastChanged and content keep their zero or
     * null defaults.
     */
    protected static Message createDummyChunk(MessageID messageID) {
        Message message = new Message();
        message.messageID = messageID;
        message.messageType = MessageType.chunk.name();
        return message;
    }

    /**
     * Builds a new MessageID for the same owner instead of reusing this one, deep-copies content
     * and tags, and shares the policy objects by reference. Votes and promotion are not carried
     * over, so the copy starts at 0 for vote, totalVotes and whenPromotionExpires.
     */
    Message createCopy() {
        Message message = new Message();

        message.messageID = new MessageID(this.messageID.getOwner());
        message.created = this.created;
        message.lastChanged = this.lastChanged;
        message.hyperContent = this.hyperContent == null ? null : this.hyperContent.createCopy();

        message.messageType = this.messageType;

        message.trackViews = this.trackViews;

        message.publicTagJournal = new TagJournal(this.publicTagJournal);
        message.distributionPolicy = distributionPolicy;
        message.lifeCyclePolicy = lifeCyclePolicy;
        message.publicName = publicName;
        message.publicIcon = publicIcon;
        return message;
    }

    /**
     * Unlike createCopy, the JSON round-trip keeps the same messageID and every serialized field,
     * including votes and promotion.
     */
    public Message getClone() {
        return Message.fromJSON(new JSONObject(this.toJSON().toString(0)));
    }

    private void updateLastChanged() {
        updateLastChanged(MiviVia.getSystemCurrentTimeMillis());
    }

    /**
     * Moves lastChanged forward only, e.g. with lastChanged 500 a call with 400 does nothing and
     * MessageFactory is not told. Every setter below goes through here.
     */
    private void updateLastChanged(long when) {
        if (when > lastChanged) {
            lastChanged = when;
            MessageFactory.updateMetaDataLastChanged(this, messageID);
        }
    }

    /**
     * Like the other package-private setters, returns true only on an actual change, and only then
     * advances lastChanged.
     */
    boolean setPublicName(String publicName) {
        if (!Objects.equals(this.publicName, publicName)) {
            this.publicName = publicName;
            updateLastChanged();
            return true;
        } else {
            return false;
        }
    }

    public String getPublicName() {
        return publicName;
    }

    boolean setPublicIcon(long publicIcon) {
        if (this.publicIcon != publicIcon) {
            this.publicIcon = publicIcon;
            updateLastChanged();
            return true;
        } else {
            return false;
        }
    }

    public long getPublicIcon() {
        return publicIcon;
    }

    /**
     * Writes only non-default values: absent policies, null content, an empty tag journal, a
     * non-positive promotion end, zero vote or totalVotes, a null or empty name and icon -1 are
     * all left out, so fromJSON leaves those fields at their current values.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        if (null != lifeCyclePolicy) {
            result.put(LIFE_CYCLE_POLICY, lifeCyclePolicy.toJSON());
        }
        if (null != distributionPolicy) {
            result.put(DISTRIBUTION_POLICY, distributionPolicy.toJSON());
        }
        result.put(MESSAGE_ID, messageID.toJSON());
        result.put(CREATED, created);
        result.put(LAST_CHANGED, lastChanged);
        if (hyperContent != null) {
            result.put(HYPER_CONTENT, hyperContent.toJSON());
        }
        if (!publicTagJournal.isEmpty()) {
            result.put(TAG_JOURNAL, publicTagJournal.toJSON());
        }
        result.put(TRACK_VIEWS, trackViews);
        result.put(MESSAGE_TYPE, messageType);
        if (0 < whenPromotionExpires) {
            result.put(WHEN_PROMOTION_EXPIRES, whenPromotionExpires);
        }
        if (0 != vote) {
            result.put(VOTE, vote);
        }
        if (0 != totalVotes) {
            result.put(TOTAL_VOTES, totalVotes);
        }
        if (null != publicName && !publicName.isEmpty()) {
            result.put(PUBLIC_NAME, publicName);
        }
        if (publicIcon != -1) {
            result.put(PUBLIC_ICON, publicIcon);
        }

        return result;
    }

    public static Message fromJSON(JSONObject json) {
        return fromJSON(new Message(), json);
    }

    /**
     * Overwrites only the fields whose keys are present, so anything missing from json keeps the
     * value result already had; fromJSON(JSONObject) passes a fresh Message so those keep the
     * field defaults.
     */
    public static Message fromJSON(Message result, JSONObject json) {
        Set<String> keySet = json.keySet();
        for (String key : keySet) {
            switch (key) {
                case MESSAGE_TYPE:
                    result.messageType = json.getString(key);
                    break;
                case TRACK_VIEWS:
                    result.trackViews = json.getBoolean(key);
                    break;
                case TAG_JOURNAL:
                    result.publicTagJournal = TagJournal.fromJSON(json.getJSONObject(key));
                    break;
                case LIFE_CYCLE_POLICY:
                    result.lifeCyclePolicy = LifeCyclePolicy.fromJSON(json.getJSONObject(key));
                    break;
                case DISTRIBUTION_POLICY:
                    result.distributionPolicy = DistributionPolicy.fromJSON(json.getJSONObject(key));
                    break;
                case MESSAGE_ID:
                    result.messageID = MessageID.fromJSON(json.getJSONObject(key));
                    break;
                case CREATED:
                    result.created = json.getLong(key);
                    break;
                case LAST_CHANGED:
                    result.lastChanged = json.getLong(key);
                    break;
                case HYPER_CONTENT:
                    result.hyperContent = HyperContent.fromJSON(json.getJSONArray(key));
                    break;
                case VOTE:
                    result.vote = json.getLong(key);
                    break;
                case TOTAL_VOTES:
                    result.totalVotes = json.getLong(key);
                    break;
                case WHEN_PROMOTION_EXPIRES:
                    result.whenPromotionExpires = json.getLong(key);
                    break;
                case PUBLIC_NAME:
                    result.publicName = json.getString(key);
                    break;
                case PUBLIC_ICON:
                    result.publicIcon = json.getLong(key);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    public boolean isNormalMessage() {
        return MessageType.normal.name().equals(messageType);
    }

    public boolean isNotificationMessage() {
        return MessageType.notification.name().equals(messageType);
    }

    public boolean isFileMessage() {
        return MessageType.file.name().equals(messageType);
    }

    public boolean isRTSControl() {
        return MessageType.rtsControl.name().equals(messageType);
    }

    public boolean isRTSData() {
        return MessageType.rtsData.name().equals(messageType);
    }

    public boolean isChunk() {
        return MessageType.chunk.name().equals(messageType);
    }

    boolean setMessageType(MessageType messageType) {
        if (!this.messageType.equals(messageType.name())) {
            this.messageType = messageType.name();
            updateLastChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Falls back to unknown when the stored name is not a MessageType constant.
     */
    public MessageType getMessageType() {
        try {
            return MessageType.valueOf(messageType);
        } catch (Exception ex) {
            return MessageType.unknown;
        }
    }

    public long getVote() {
        return vote;
    }

    public long getTotalVotes() {
        return totalVotes;
    }

    /**
     * Synchronized so concurrent votes are not lost; e.g. deltas +1 then -1 leave vote at 0 and
     * totalVotes at 2.
     */
    synchronized void updateVote(final long vote) {
        this.vote += vote;
        this.totalVotes += 1;
        updateLastChanged();
    }

    /**
     * A stored 0 means no promotion for any positive now.
     */
    public boolean isPromoted(final long now) {
        return now < whenPromotionExpires;
    }

    /**
     * Clears the promotion only once its end time is strictly in the past and returns true only
     * when it did so; at now equal to the end time isPromoted is already false but nothing is
     * cleared yet.
     */
    public boolean checkPromotionExpiration(final long now) {
        if (0 < whenPromotionExpires && whenPromotionExpires < now) {
            whenPromotionExpires = 0;
            updateLastChanged();
            return true;
        } else {
            return false;
        }
    }

    public long getWhenPromotionExpires() {
        return whenPromotionExpires;
    }

    /**
     * Non-positive amounts are refused. updateLastChanged runs first so lastChanged serves as the
     * current time: with an end time of 1200, now 1000 and 500 added the end becomes 1700; with an
     * end of 800 at now 1000 it becomes 1500.
     */
    boolean addPromotionalTime(long timeToAdd) {
        if (timeToAdd > 0) {
            updateLastChanged();
            // extend a running promotion, otherwise start a new one from now
            if (0 != whenPromotionExpires && whenPromotionExpires >= lastChanged) {
                whenPromotionExpires = whenPromotionExpires + timeToAdd;
            } else {
                whenPromotionExpires = lastChanged + timeToAdd;
            }
            return true;
        } else {
            return false;
        }
    }

    boolean setWhenPromotionExpires(long whenPromotionExpires) {
        if (this.whenPromotionExpires != whenPromotionExpires) {
            this.whenPromotionExpires = whenPromotionExpires;
            updateLastChanged();
            return true;
        } else {
            return false;
        }
    }

    public boolean isTrackViews() {
        return trackViews;
    }

    boolean setTrackViews(boolean state) {
        if (trackViews != state) {
            trackViews = state;
            updateLastChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * View data lives in the metadata MessageFactory keeps for this messageID, not in this object.
     */
    public List<FederationID> getViewedByList() {
        return getMetaData().getViewedByList();
    }

    public ConcurrentMap<FederationID, Long> getViewedByMap() {
        return getMetaData().getViewedByMap();
    }

    public boolean isViewedBy(final FederationID federationID) {
        return getMetaData().isViewedBy(federationID);
    }

    public boolean isViewedByAll(final List<FederationID> federationIDS) {
        return getMetaData().isViewedByAll(federationIDS);
    }

    /**
     * Only moves lastChanged forward, never back.
     */
    void setLastChanged(final long when) {
        updateLastChanged(when);
    }

    public MessageMetaData getMetaData() {
        return MessageFactory.getMetaData(messageID);
    }

    public MessageID getMessageID() {
        return messageID;
    }

    public FederationID getOwner() {
        return messageID.getOwner();
    }

    public long getCreated() {
        return created;
    }

    public long getLastChanged() {
        return lastChanged;
    }

    /**
     * An endpoint with no known federation is treated as not the owner.
     */
    public boolean isOwner(final EndpointID endpointID) {
        FederationID federationID = EndpointFactory.getFederationID(endpointID);
        if (null != federationID) {
            return isOwner(federationID);
        } else {
            return false;
        }

    }

    public boolean isOwner(final FederationID federationID) {
        return messageID.isOwner(federationID);
    }

    public long getNumberOfPublicTags() {
        return getPublicTags().size();
    }

    public List<Tag> getPublicTags() {
        return publicTagJournal.getActiveTags();
    }

    public List<Tag> getDotTags() {
        return DotTagFactory.getDotTags(messageID);
    }

    /**
     * Raises lastChanged straight to the tag's time with Math.max rather than through
     * updateLastChanged, so MessageFactory.updateMetaDataLastChanged is not called here.
     */
    boolean addPublicTag(Tag tag, long when) {
        if (publicTagJournal.addTag(tag, when)) {
            lastChanged = Math.max(lastChanged, when);
            return true;
        } else {
            return false;
        }
    }

    public boolean deletePublicTag(final Tag tag, final long when) {
        if (publicTagJournal.deleteTag(tag, when)) {
            lastChanged = Math.max(lastChanged, when);
            return true;
        } else {
            return false;
        }
    }

    public boolean containsPublicTag(final Tag tag) {
        return publicTagJournal.containsTag(tag);
    }

    public boolean containsDotTag(final Tag tag) {
        return DotTagFactory.containsDotTag(messageID, tag);
    }

    /**
     * Resolution order: the message's own policy, then the primary endpoint of the owner
     * federation, then the global default.
     */
    public LifeCyclePolicy getLifeCyclePolicy() {
        if (null != lifeCyclePolicy) {
            return lifeCyclePolicy;
        }
        Endpoint owner = EndpointFactory.getPrimaryEndpoint(getOwner());
        if (null != owner) {
            return owner.getLifeCyclePolicy();
        }
        return LifeCyclePolicy.DEFAULT_LIFE_CYCLE_POLICY;
    }

    /**
     * Compares against the resolved policy, so passing a value equal to the inherited one returns
     * false and leaves the field null, keeping the message tied to its owner's policy.
     */
    boolean setLifeCyclePolicy(LifeCyclePolicy lifeCyclePolicy) {
        if (!getLifeCyclePolicy().equals(lifeCyclePolicy)) {
            this.lifeCyclePolicy = lifeCyclePolicy;
            updateLastChanged();
            return true;
        } else {
            return false;
        }
    }

    public DistributionPolicy getDistributionPolicy() {
        if (null != distributionPolicy) {
            return distributionPolicy;
        }
        Endpoint owner = EndpointFactory.getPrimaryEndpoint(getOwner());
        if (null != owner) {
            return owner.getDistributionPolicy();
        }
        return DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY;
    }

    boolean setDistributionPolicy(DistributionPolicy distributionPolicy) {
        if (!getDistributionPolicy().equals(distributionPolicy)) {
            this.distributionPolicy = distributionPolicy;
            updateLastChanged();
            return true;
        } else {
            return false;
        }
    }

    public HyperContent getHyperContent() {
        return hyperContent;
    }

    /**
     * Stamps lastChanged with the supplied time rather than the current clock; equal content,
     * including both null, is not a change.
     */
    boolean setHyperContent(HyperContent hyperContent, long time) {
        if (!Objects.equals(this.hyperContent, hyperContent)) {
            this.hyperContent = hyperContent;
            updateLastChanged(time);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires hyperContent to be set; the supplied time is applied even if the replacement leaves
     * the content unchanged.
     */
    void replaceByURI(String uri, BodyPart bodyPart, long time) {
        hyperContent.replaceByURI(uri, bodyPart);
        updateLastChanged(time);
    }

    /**
     * Joins the text of every plain-text and HTML part in the order HyperContent returns them,
     * with no separator; returns null when there is no content or no such part.
     */
    public String extractTextFromMessage() {
        HyperContent hyperContent = getHyperContent();
        if (hyperContent != null) {
            List<BodyPart> bodyParts = hyperContent.getBodyPartsByMIMEType(BodyPart.MIME_TYPE_PLAIN_TEXT, BodyPart.MIME_TYPE_HTML);
            if (!bodyParts.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                bodyParts.forEach(bodyPart -> {
                    sb.append(bodyPart.getText());
                });
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * Returns the first sensor-value part of the requested type, or null if none matches.
     */
    public SensorValue extractSensorValueFromMessage(SensorType sensorType) {
        HyperContent hyperContent = getHyperContent();
        if (hyperContent != null) {
            List<BodyPart> bodyParts = hyperContent.getBodyPartsByMIMEType(BodyPart.MIME_TYPE_SENSOR_VALUE);
            if (!bodyParts.isEmpty()) {
                for (BodyPart bodyPart : bodyParts) {
                    SensorValue sensorValue = bodyPart.getSensorValue();
                    if (null != sensorValue && sensorValue.sensorType.equals(sensorType)) {
                        return sensorValue;
                    }
                }
            }
        }
        return null;
    }

    public ActuatorCommand extractActuatorCommandFromMessage(ActuatorType actuatorType) {
        HyperContent hyperContent = getHyperContent();
        if (hyperContent != null) {
            List<BodyPart> bodyParts = hyperContent.getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ACTUATOR_COMMAND);
            if (!bodyParts.isEmpty()) {
                for (BodyPart bodyPart : bodyParts) {
                    ActuatorCommand actuatorCommand = bodyPart.getActuatorCommand();
                    if (null != actuatorCommand && actuatorCommand.actuatorType.equals(actuatorType)) {
                        return actuatorCommand;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null unless the content exists and reports itself as RTS control; the same pattern
     * guards both RTS data extractors below.
     */
    public RTSControl extractRTSControl() {
        HyperContent hyperContent = getHyperContent();
        if (null != hyperContent && hyperContent.isRTSControl()) {
            return hyperContent.getRTSControl();
        } else {
            return null;
        }
    }

    public byte[] extractRTSData() {
        HyperContent hyperContent = getHyperContent();
        if (null != hyperContent && hyperContent.isRTSData()) {
            return hyperContent.getRTSData();
        } else {
            return null;
        }
    }

    public char[] extractRTSDataAsCharArray() {
        HyperContent hyperContent = getHyperContent();
        if (null != hyperContent && hyperContent.isRTSData()) {
            return hyperContent.getRTSDataAsCharArray();
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Message)) {
            return false;
        }
        return this.messageID.equals(((Message) other).getMessageID());
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 43 * hash + Objects.hashCode(this.messageID);
        return hash;
    }

    @Override
    public int compareTo(Message o) {
        return Long.compare(this.created, o.created);
    }

    private long getPromotionFactor() {
        if (isPromoted(MiviVia.getSystemCurrentTimeMillis())) {
            return PROMOTION_METRIC;
        }
        return 0;
    }

    /**
     * A message created less than two days before now gets the bonus, e.g. one day old gives 100
     * and three days old gives 0.
     */
    private long getYoungFactor() {
        if ((MiviVia.getSystemCurrentTimeMillis() - created) < YOUNG_THRESHOLD) {
            return YOUNG_FACTOR;
        } else {
            return 0;
        }
    }

    /**
     * For example an unpromoted message one day old with vote 3 from 5 votes scores 100 + 3*100 +
     * 5*10 = 450; while promoted PROMOTION_METRIC is added on top.
     */
    public long getMetric() {
        return getPromotionFactor() + getYoungFactor() + vote * VOTE_WEIGHT + totalVotes * TOTAL_VOTE_WEIGHT;
    }
}
