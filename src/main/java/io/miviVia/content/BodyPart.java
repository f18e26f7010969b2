/*
 * Holds one piece of message content as a type-code string plus raw bytes, along with a content
 * rating, a description, a uri, a distribution policy and a BodyPartID. Constructors and put
 * methods encode a typed value (text, image bytes, JSON, properties, sensor values, actuator
 * commands, chunks, RTS control and similar) into contentBody and set contentType to match. Typed
 * getters decode the bytes back; several of them parse once and keep the result in a private
 * field. toJSON and fromJSON carry the fields under single-letter keys and leave defaults out,
 * createCopy runs through both, and equality depends only on the BodyPartID.
 */
package io.miviVia.content;

import io.miviVia.MiviViaException;
import io.miviVia.conversation.RTSControl;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.security.JumpgateContainer;
import io.miviVia.thing.ActuatorCommand;
import io.miviVia.thing.SensorValue;

import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <pre>Object to hold data within a message.</pre>
 * 
 */
public final class BodyPart {

    /**
     * Used only by fromJSON, at FINE level, to record a key whose value could not be read.
     */
    private static final Logger LOG = Logger.getLogger(BodyPart.class.getSimpleName());

    /**
     * Type codes are decimal strings held in contentType and compared with equals by the is*
     * tests, so they must stay distinct from one another.
     */
    public static final String MIME_TYPE_PLAIN_TEXT = "0";
    public static final String MIME_TYPE_HTML = "1";
    public static final String MIME_TYPE_JPEG = "2";
    public static final String MIME_TYPE_ACTUATOR_COMMAND = "3";
    public static final String MIME_TYPE_SENSOR_VALUE = "4";
    public static final String MIME_TYPE_PROPERTIES = "6";
    public static final String MIME_TYPE_JSON = "7";
    public static final String MIME_TYPE_GIF = "8";
    public static final String MIME_TYPE_AUDIO = "9";
    public static final String MIME_TYPE_VIDEO = "10";
    public static final String MIME_TYPE_RTS_CONTROL = "11";
    public static final String MIME_TYPE_RTS_DATA = "12";
    public static final String MIME_TYPE_ROOT_CHUNK = "13";
    public static final String MIME_TYPE_ENDPOINT = "14";
    public static final String MIME_TYPE_CONVERSATION = "15";
    public static final String MIME_TYPE_PNG = "16";
    public static final String MIME_TYPE_CONTENT_RATING = "17";
    public static final String MIME_TYPE_FILE_NAME = "18";
    public static final String MIME_TYPE_CSS = "19";
    public static final String MIME_TYPE_WSML = "20";
    public static final String MIME_TYPE_MESSAGES = "21";
    public static final String MIME_TYPE_MESSAGE = "22";
    public static final String MIME_TYPE_SVG = "23";
    public static final String MIME_TYPE_CHUNK = "24";
    public static final String MIME_TYPE_JUMPGATE_CONTAINER = "25";

    /**
     * Values for the uri field; the chunk, root chunk and RTS control constructors set URI_CHUNK,
     * URI_ROOT_CHUNK and URI_RTS_CONTROL.
     */
    public static final String URI_ROOT_CHUNK = "rc";
    public static final String URI_THUMBNAIL = "tn";
    public static final String URI_RTS_CONTROL = "rtsc";
    public static final String URI_RTS_DATA = "rtsd";
    public static final String URI_POST_OWNER_REPLIES = "por";
    public static final String URI_REPLY_OWNER_REPLIES = "ror";
    public static final String URI_CHUNK = "c";
    
    /**
     * JSON keys shared by toJSON and fromJSON; any serialized body part depends on both sides
     * using the same letters.
     */
    private static final String CONTENT_TYPE = "a";
    private static final String CONTENT_BODY = "b";
    private static final String BODY_PART_ID = "c";
    private static final String CONTENT_RATING = "d";
    private static final String CONTENT_DESCRIPTION = "e";
    private static final String URI = "f";
    private static final String DISTRIBUTION_POLICY = "g";

    /**
     * Both stay null after the private constructor and after fromJSON when key "a" or "b" is
     * absent; getDescription switches on contentType and so needs it non-null.
     */
    public String contentType;
    public byte[] contentBody;

    /**
     * Each instance gets its own BodyPartID, and equals and hashCode use only this id; fromJSON
     * replaces it with the serialized one.
     */
    private BodyPartID bodyPartID = new BodyPartID();
    /**
     * toJSON calls name() on any rating other than U, so this must not be set to null before
     * serializing.
     */
    public ContentRating contentRating = ContentRating.U;
    public String contentDescription = "";
    public String uri = "";
    public DistributionPolicy distributionPolicy = DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY;

    /**
     * Decoded views of contentBody, filled on first call by the matching getter and returned
     * unchanged afterwards; toJSON does not write them.
     */
    private RootChunk rootChunk = null;
    private Chunk chunk = null;
    private JSONObject jsonObject = null;
    private JSONArray jsonArray = null;
    private JumpgateContainer jumpgateContainer = null;
    private RTSControl rtsControl = null;
    
    /**
     * Called only from fromJSON, which fills the fields from the JSON keys.
     */
    private BodyPart() {}

    /**
     * Round-trips through toJSON and fromJSON, so the copy carries the same BodyPartID and is
     * equal to this part, while its decoded caches start empty.
     */
    public BodyPart createCopy() {
        return BodyPart.fromJSON(new JSONObject(toJSON().toString(0)));
    }
    
    /**
     * Creates the <b>contentType</b>: MIME_TYPE_CHUNK and initializes the <b>contentBody</b> 
     * of this body part with the serialization of the specified chunk (JSON).</br>
     * The <b>uri</b> is set to "c".
     * @param chunk 
     */
    public BodyPart(Chunk chunk) {
        // There is no null check here, so a null chunk ends in NullPointerException rather than
        // MiviViaException.
        contentBody = chunk.toByteArray();
        contentType = MIME_TYPE_CHUNK;
        uri = URI_CHUNK;
    }

    /**
     * Creates the <b>contentType</b>: MIME_TYPE_JUMPGATE_CONTAINER and initializes the <b>contentBody</b> 
     * of this body part with the serialization of the specified jumpgate container.</br>
     * @param jumpgateContainer 
     */
    public BodyPart(JumpgateContainer jumpgateContainer) {
        if(jumpgateContainer==null) throw new MiviViaException("Can't create a body part with empty jumpgateContainer");
        contentType = MIME_TYPE_JUMPGATE_CONTAINER;
        // The uri is left at "", unlike the chunk, root chunk and RTS control constructors.
        contentBody = jumpgateContainer.toByteArray();
    }

    /**
     * Creates the <b>contentType</b>: MIME_TYPE_RTS_CONTROL and initializes the <b>contentBody</b> 
     * of this body part with the serialization of the specified RTS control (JSON).
     * The <b>uri</b> is set to "rtsc"
     * @param rtsControl 
     */
    public BodyPart(RTSControl rtsControl) {
        if(rtsControl==null) throw new MiviViaException("Can't create body part with empty contentBody");
        contentBody = rtsControl.toByteArray();
        contentType = MIME_TYPE_RTS_CONTROL;
        uri = URI_RTS_CONTROL;
    }

    /**
     * Initializes this body part with the given content type, byte contentBody and uri.
     * @param mimeType 
     * @param contentBody 
     * @param uri 
     */
    public BodyPart(String mimeType, byte[] contentBody, String uri) {
        // Only contentBody is checked; mimeType and uri are stored as given, and the array
        // reference is kept, so later changes by the caller show through.
        if(contentBody==null) throw new MiviViaException("Can't create body part with empty contentBody");
        this.contentBody = contentBody;
        contentType = mimeType;
        this.uri = uri;
    }

    /**
     * Creates the <b>contentType</b>: MIME_TYPE_ROOT_CHUNK and initializes the <b>contentBody</b> 
     * of this body part with the serialization of the specified root chunk (JSON).
     * The <b>uri</b> field is set to "rc".
     * @param rootChunk 
     */
    public BodyPart(RootChunk rootChunk) {
        if(rootChunk==null) throw new MiviViaException("Can't create body part with empty contentBody");
        contentBody = rootChunk.toByteArray();
        contentType = MIME_TYPE_ROOT_CHUNK;
        uri = URI_ROOT_CHUNK;
    }

    /**
     * Creates the <b>contentType</b>: MIME_TYPE_PLAIN_TEXT and initializes the <b>contentBody</b> 
     * of this body part with the passed in text.
     * @param contentBody 
     */
    public BodyPart(String contentBody) {
        // Delegates to putText, which sets the plain-text type with rating U.
        if(contentBody==null) throw new MiviViaException("Can't create body part with empty contentBody");
        putText(contentBody);
    }

    /**
     * Creates the <b>contentType</b>: MIME_TYPE_PLAIN_TEXT and initializes the <b>contentBody</b> 
     * of this body part with the passed in text.
     * @param contentBody 
     * @param contentRating 
     */
    public BodyPart(String contentBody, ContentRating contentRating) {
        if(contentBody==null) throw new MiviViaException("Can't create body part with empty contentBody");
        putText(contentBody, contentRating);
    }

    /**
     * Initializes this body part with a String contentBody.
     * @param contentType 
     */
    public BodyPart(String contentType, String contentBody) {
        // getBytes uses the platform default charset, the same one getText decodes with, so text
        // round-trips on one platform.
        if(contentBody==null) throw new MiviViaException("Can't create body part with empty contentBody");
        this.contentType = contentType;
        this.contentBody = contentBody.getBytes();
    }

    /**
     * Initializes this body part with a String contentBody.
     * @param contentType 
     */
    public BodyPart(String contentType, String contentBody, String uri) {
        if(contentBody==null) throw new MiviViaException("Can't create body part with empty contentBody");
        this.contentType = contentType;
        this.contentBody = contentBody.getBytes();
        this.uri = uri;
    }

    public BodyPart(String contentType, String contentBody, ContentRating contentRating) {
        if(contentBody==null) throw new MiviViaException("Can't create body part with empty contentBody");
        this.contentBody = contentBody.getBytes();
        this.contentRating = contentRating;
        this.contentType = contentType;
    }
    
    /**
     * The bytes are always labelled JPEG through putJPEG, whatever their real format.
     */
    public BodyPart(byte[] image) {
        if(image==null) throw new MiviViaException("Can't create body part with empty contentBody");
        putJPEG(image);
    }
    
    public BodyPart(byte[] image, ContentRating contentRating) {
        if(image==null) throw new MiviViaException("Can't create body part with empty contentBody");
        putJPEG(image, contentRating);
    }

    /**
     * Initializes contentType and contentBody.</br>
     * The contentBody must not be empty.
     * @param contentType
     * @param contentBody
     */
    public BodyPart(String contentType, byte[] contentBody) {
        if(contentBody==null) throw new MiviViaException("Can't create body part with empty contentBody");
        this.contentType = contentType;
        this.contentBody = contentBody;
    }

    /**
     * Initializes contentType and contentBody with a content rating.</br>
     * If the contentType is <b>contentRating</b> (MIME_TYPE_CONTENT_RATING) then the contentBody can be empty,
     * otherwise it must not be empty.
     * @param contentType
     * @param contentBody
     * @param contentRating
     */
    public BodyPart(String contentType, byte[] contentBody, ContentRating contentRating) {
        // Only the content-rating type may carry a null body; a null contentType still enters the
        // check because equals is called on the constant.
        if(!MIME_TYPE_CONTENT_RATING.equals(contentType)) {
            if(contentBody==null) throw new MiviViaException("Can't create body part with empty contentBody");
        }
        this.contentRating = contentRating;
        this.contentType = contentType;
        this.contentBody = contentBody;
    }

    /**
     * Initializes this body part with a sensor value
     * @param sensorValue
     */
    public BodyPart(SensorValue sensorValue) {
        if(sensorValue==null) throw new MiviViaException("Can't create body part with empty contentBody");
        putSensorValue(sensorValue);
    }

    /**
     * Initializes this body part with an actuator command
     * @param actuatorCommand
     */
    public BodyPart(ActuatorCommand actuatorCommand) {
        if(actuatorCommand==null) throw new MiviViaException("Can't create body part with empty contentBody");
        putActuatorCommand(actuatorCommand);
    }

    /**
     * Initializes this body part with properties
     * @param properties
     */
    public BodyPart(Properties properties) {
        if(properties==null) throw new MiviViaException("Can't create body part with empty contentBody");
        putProperties(properties);
    }

    /**
     * Initializes the body part using the specified json object.
     * @param json
     */
    public BodyPart(JSONObject json) {
        if(json==null) throw new MiviViaException("Can't create body part with empty contentBody");
        // Compact form toString(0); the part gets the JSON type, and isJSONObject later looks for
        // '{' as the first byte.
        putJSON(json.toString(0));
    }

    /**
     * Initializes the body part using the specified json array.
     * @param json
     */
    public BodyPart(JSONArray json) {
        if(json==null) throw new MiviViaException("Can't create body part with empty contentBody");
        // Stored the same way as the object form; isJSONArray later looks for '[' as the first
        // byte.
        putJSON(json.toString(0));
    }

    /**
     * Always writes keys "a", "b" and "c"; the rating, description, uri and policy are written
     * only when they differ from their defaults. For example, a text part with rating U,
     * description "", uri "" and the default policy yields exactly three keys.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(CONTENT_TYPE, contentType);
        result.put(CONTENT_BODY, contentBody);
        result.put(BODY_PART_ID, bodyPartID.toString());
        // ContentRating.U.equals(null) is false, so a null rating reaches name() and throws.
        if(!ContentRating.U.equals(contentRating)) result.put(CONTENT_RATING, contentRating.name());
        if(contentDescription!=null && !contentDescription.isEmpty()) result.put(CONTENT_DESCRIPTION, contentDescription);
        if(uri!=null && !uri.isEmpty()) result.put(URI, uri);
        // A null policy is skipped as well as the default one; fromJSON then leaves the field at
        // DEFAULT_DISTRIBUTION_POLICY.
        if(distributionPolicy!=null && !distributionPolicy.equals(DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY)) result.put(DISTRIBUTION_POLICY, distributionPolicy.toJSON());
        return result;
    }
    
    /**
     * Each key sets its own field, so key order does not matter and unknown keys are ignored. A
     * value that fails to read is logged and skipped, leaving that field at its default instead of
     * failing the whole parse. A missing "a" or "b" leaves contentType or contentBody null.
     */
    public static BodyPart fromJSON(JSONObject json) {
        BodyPart result = new BodyPart();
        json.keySet().forEach(key-> {
            try {
                switch(key) {
                    case CONTENT_TYPE: result.contentType = json.getString(key); break;
                    case CONTENT_BODY: result.contentBody = json.getByteArray(key); break;
                    case BODY_PART_ID: result.bodyPartID = BodyPartID.fromString(json.getString(key)); break;
                    // A non-string value and an unknown enum name are both caught by this inner
                    // try, so neither reaches the FINE log below.
                    case CONTENT_RATING: {
                        // an unknown rating keeps the default
                        try { result.contentRating = ContentRating.valueOf(json.getString(key));} catch(Exception ex){}
                    }
                    break;
                    case CONTENT_DESCRIPTION: result.contentDescription = json.getString(key); break;
                    case URI: result.uri = json.getString(key); break;
                    case DISTRIBUTION_POLICY: result.distributionPolicy = DistributionPolicy.fromJSON(json.getJSONObject(key)); break;
                }
            } catch(Exception ex) {
                // FINE is below the default INFO level of java.util.logging, so these entries stay
                // hidden unless logging is configured lower.
                LOG.log(Level.FINE, "Fault reading body part", ex);
            }
        });
        return result;
    }

    /**
     * Returns contentDescription when it is non-empty, otherwise a label for the type. Text and
     * HTML return the body itself and ignore the description. Root chunk, actuator and sensor
     * types decode the body to build their text. For example, a PNG with description "" gives "An
     * Image". A null contentDescription throws on isEmpty in most branches.
     */
    public String getDescription() {
        switch(contentType) {
            case BodyPart.MIME_TYPE_RTS_CONTROL: return contentDescription.isEmpty() ? "RTS Control" : contentDescription;
            case BodyPart.MIME_TYPE_PROPERTIES: return contentDescription.isEmpty() ? "Properties" : contentDescription;
            // Plain text falls through into the HTML case, so both return the decoded body, or
            // "Empty text" when it is null or empty.
            case BodyPart.MIME_TYPE_PLAIN_TEXT: 
            case BodyPart.MIME_TYPE_HTML: if(contentBody!=null) {
                String result = new String(contentBody);
                return result.isEmpty() ? "Empty text" : result;
            } else return "Empty text";
            case BodyPart.MIME_TYPE_ROOT_CHUNK: {
                // getRootChunk throws unless the type is root chunk, which holds in this case; the
                // parsed root chunk is cached on the first call.
                if(contentDescription.isEmpty()) {
                    final RootChunk rootChunk = getRootChunk();
                    return rootChunk.fileName;
                } else return contentDescription;
            }
            case BodyPart.MIME_TYPE_JPEG: return contentDescription.isEmpty() ? "An Image" : contentDescription;
            case BodyPart.MIME_TYPE_PNG: return contentDescription.isEmpty() ? "An Image" : contentDescription;
            case BodyPart.MIME_TYPE_GIF: return contentDescription.isEmpty() ? "An Image" : contentDescription;
            case BodyPart.MIME_TYPE_SVG: return contentDescription.isEmpty() ? "An Image" : contentDescription;
            case BodyPart.MIME_TYPE_AUDIO: return contentDescription.isEmpty() ? "Audio" : contentDescription;
            case BodyPart.MIME_TYPE_VIDEO: return contentDescription.isEmpty() ? "Video" : contentDescription;
            case BodyPart.MIME_TYPE_JSON: return contentDescription.isEmpty() ? "A JSON Object" : contentDescription;
            case BodyPart.MIME_TYPE_RTS_DATA: return contentDescription.isEmpty() ? "RTS Data" : contentDescription;
            case BodyPart.MIME_TYPE_CSS: return contentDescription.isEmpty() ? "CSS" : contentDescription;
            case BodyPart.MIME_TYPE_WSML: return contentDescription.isEmpty() ? "MiviVia ML" : contentDescription;
            case BodyPart.MIME_TYPE_ACTUATOR_COMMAND: {
                // Parsed from the body on every call; no cache is kept for actuator commands.
                final ActuatorCommand actuatorCommand = getActuatorCommand();
                if(actuatorCommand!=null) {
                    return actuatorCommand.getActuatorType() + " " + actuatorCommand.getCurrentValue();
                } else return "";
            }
            case BodyPart.MIME_TYPE_SENSOR_VALUE: {
                final SensorValue sensorValue = getSensorValue();
                if(sensorValue!=null) {
                    return sensorValue.getParameterSpec().getUnits().name() + "=" + sensorValue.getParameterSpec().getCurrentValue();
                } else return "";
            }
            // Reached by types with no case, such as chunk, jumpgate container, message or file
            // name, and by unknown codes; with no description this returns the code itself, for
            // example "24" for a chunk.
            default: return contentDescription.isEmpty() ? contentType : contentDescription;
        }
    }
    
    public long getSize() {
        // The byte length of the stored body, or 0 when no body is set.
        return contentBody!=null ? contentBody.length : 0;
    }
    
    public boolean isImage() {
        // Root chunks count as images here along with GIF, JPEG, PNG and SVG.
        return isGIF() || isJPEG() || isPNG() || isSVG() || isRootChunk();
    }
    
    public boolean isGIF() {
        return MIME_TYPE_GIF.equals(contentType);
    }
    
    public boolean isPNG() {
        return MIME_TYPE_PNG.equals(contentType);
    }
    
    public boolean isAudio() {
        return MIME_TYPE_AUDIO.equals(contentType);
    }
    
    public boolean isVideo() {
        return MIME_TYPE_VIDEO.equals(contentType);
    }
    
    public boolean isJumpgateContainer() {
        return MIME_TYPE_JUMPGATE_CONTAINER.equals(contentType);
    }
    
    public boolean isRTSControl() {
        return MIME_TYPE_RTS_CONTROL.equals(contentType);
    }
    
    public boolean isRTSData() {
        return MIME_TYPE_RTS_DATA.equals(contentType);
    }
    
    public boolean isRootChunk() {
        return MIME_TYPE_ROOT_CHUNK.equals(contentType);
    }
    
    public boolean isChunk() {
        return MIME_TYPE_CHUNK.equals(contentType);
    }
    
    public boolean isText() {
        return MIME_TYPE_PLAIN_TEXT.equals(contentType);
    }
    
    public boolean isHTML() {
        return MIME_TYPE_HTML.equals(contentType);
    }
    
    public boolean isJPEG() {
        return MIME_TYPE_JPEG.equals(contentType);
    }
    
    public boolean isActuatorCommand() {
        return MIME_TYPE_ACTUATOR_COMMAND.equals(contentType);
    }
    
    public boolean isSensorValue() {
        return MIME_TYPE_SENSOR_VALUE.equals(contentType);
    }
    
    public boolean isProperties() {
        return MIME_TYPE_PROPERTIES.equals(contentType);
    }
    
    public boolean isJSON() {
        return MIME_TYPE_JSON.equals(contentType);
    }
    
    public boolean isSVG() {
        return MIME_TYPE_SVG.equals(contentType);
    }
    
    public boolean isJSONArray() {
        // Only the first byte is examined: "[1,2]" gives true, while a body starting with
        // whitespace gives false from both this test and isJSONObject.
        if(isJSON() && contentBody!=null && contentBody.length>0) {
            return contentBody[0]=='[';
        }
        return false;
    }
    
    public boolean isJSONObject() {
        if(isJSON() && contentBody!=null && contentBody.length>0) {
            return contentBody[0]=='{';
        }
        return false;
    }
    
    public boolean isContentRating() {
        return MIME_TYPE_CONTENT_RATING.equals(contentType);
    }
    
    /**
     * Throws unless the type is chunk; otherwise decodes contentBody once through
     * Chunk.fromByteArray and returns the same object on later calls.
     */
    public Chunk getChunk() {
        if(isChunk()) {
            if(chunk==null) {
                chunk = Chunk.fromByteArray(contentBody);
            }
            return chunk;
        } else throw new MiviViaException("This body part does not contain a chunk object");
    }

    public void putText(String text) {
        putText(text, ContentRating.U);
    }

    /**
     * Replaces type, rating and body; uri, description, policy and id are left as they were.
     */
    public void putText(String text, ContentRating contentRating) {
        if(text==null) throw new MiviViaException("Can't create body part with empty contentBody");
        contentType = MIME_TYPE_PLAIN_TEXT;
        this.contentRating = contentRating;
        contentBody = text.getBytes();
    }

    /**
     * Leaves contentType untouched and replaces a null body with an empty array, so toJSON writes
     * a body for a rating-only part.
     */
    public void putContentRating(ContentRating contentRating) {
        this.contentRating = contentRating;
        if(contentBody==null) contentBody = "".getBytes();
    }

    public ContentRating getContentRating() {
        return contentRating;
    }

    public void putHTML(String html) {
        putHTML(html, ContentRating.U);
    }

    public void putHTML(String html, ContentRating contentRating) {
        if(html==null) throw new MiviViaException("Can't create body part with empty contentBody");
        this.contentRating = contentRating;
        contentType = MIME_TYPE_HTML;
        contentBody = html.getBytes();
    }

    public void putJPEG(byte[] jpeg) {
        putJPEG(jpeg, ContentRating.U);
    }

    /**
     * Like the other put methods for raw bytes, this keeps the caller's array reference rather
     * than a copy.
     */
    public void putJPEG(byte[] jpeg, ContentRating contentRating) {
        if(jpeg==null) throw new MiviViaException("Can't create body part with empty contentBody");
        this.contentRating = contentRating;
        contentType = MIME_TYPE_JPEG;
        contentBody = jpeg;
    }

    public void putGIF(byte[] gif) {
        putGIF(gif, ContentRating.U);
    }

    public void putGIF(byte[] gif, ContentRating contentRating) {
        if(gif==null) throw new MiviViaException("Can't create body part with empty contentBody");
        this.contentRating = contentRating;
        contentType = MIME_TYPE_GIF;
        contentBody = gif;
    }

    public void putPNG(byte[] png) {
        putPNG(png, ContentRating.U);
    }

    public void putPNG(byte[] png, ContentRating contentRating) {
        if(png==null) throw new MiviViaException("Can't create body part with empty contentBody");
        this.contentRating = contentRating;
        contentType = MIME_TYPE_PNG;
        contentBody = png;
    }

    public void putSVG(byte[] svg) {
        putSVG(svg, ContentRating.U);
    }

    public void putSVG(byte[] svg, ContentRating contentRating) {
        if(svg==null) throw new MiviViaException("Can't create body part with empty contentBody");
        this.contentRating = contentRating;
        contentType = MIME_TYPE_SVG;
        contentBody = svg;
    }

    public void putAudio(byte[] audio) {
        putAudio(audio, ContentRating.U);
    }

    public void putAudio(byte[] audio, ContentRating contentRating) {
        if(audio==null) throw new MiviViaException("Can't create body part with empty contentBody");
        this.contentRating = contentRating;
        contentType = MIME_TYPE_AUDIO;
        contentBody = audio;
    }

    public void putVideo(byte[] video) {
        putVideo(video, ContentRating.U);
    }

    public void putVideo(byte[] video, ContentRating contentRating) {
        if(video==null) throw new MiviViaException("Can't create body part with empty contentBody");
        this.contentRating = contentRating;
        contentType = MIME_TYPE_VIDEO;
        contentBody = video;
    }

    /**
     * Throws unless the type is jumpgate container; the decoded container is kept and returned on
     * later calls.
     */
    public JumpgateContainer getJumpgateContainer() {
        if(isJumpgateContainer()) {
            if(jumpgateContainer== null) {
                jumpgateContainer = JumpgateContainer.fromByteArray(contentBody);
            }
            return jumpgateContainer;
        } else throw new MiviViaException("This body part does not contain a jumpgateContainer object");
    }

    public void putRTSControl(RTSControl rtsControl) {
        putRTSControl(rtsControl, ContentRating.U);
    }

    /**
     * Unlike the RTSControl constructor, this does not set uri to "rtsc"; the existing uri stays.
     */
    public void putRTSControl(RTSControl rtsControl, ContentRating contentRating) {
        if(rtsControl==null) throw new MiviViaException("Can't create body part with empty contentBody");
        this.contentRating = contentRating;
        contentType = MIME_TYPE_RTS_CONTROL;
        contentBody = rtsControl.toByteArray();
    }

    /**
     * Parses through getJSONObject, so both the jsonObject cache and the rtsControl cache are
     * filled on the first call.
     */
    public RTSControl getRTSControl() {
        if(isRTSControl()) {
            if(rtsControl== null) {
                rtsControl = RTSControl.fromJSON(getJSONObject());
            }
            return rtsControl;
        } else throw new MiviViaException("This body part does not contain an RTS control object");
    }

    public void putRTSData(byte[] data) {
        putRTSData(data, ContentRating.U);
    }

    public void putRTSData(byte[] data, ContentRating contentRating) {
        if(data==null) throw new MiviViaException("Can't create body part with empty contentBody");
        this.contentRating = contentRating;
        contentType = MIME_TYPE_RTS_DATA;
        contentBody = data;
    }

    /**
     * Returns the stored array itself after the type check.
     */
    public byte[] getRTSData() {
        if(isRTSData()) {
            return contentBody;
        } else throw new MiviViaException("This body part does not contain an RTS data object");
    }

    /**
     * Goes through getJSONObject like getRTSControl, and throws unless the type is root chunk.
     */
    public RootChunk getRootChunk() {
        if(isRootChunk()) {
            if(rootChunk==null) {
                rootChunk = RootChunk.fromJSON(getJSONObject());
            }
            return rootChunk;
        } else throw new MiviViaException("This body part does not contain a root chunk object");
    }

    /**
     * Sets the type and a compact JSON body but leaves the content rating unchanged.
     */
    public void putActuatorCommand(ActuatorCommand actuatorCommand) {
        if(actuatorCommand==null) throw new MiviViaException("Can't create body part with empty contentBody");
        contentType = MIME_TYPE_ACTUATOR_COMMAND;
        contentBody = actuatorCommand.toJSON().toString(0).getBytes();
    }

    public void putSensorValue(SensorValue parameterValue) {
        if(parameterValue==null) throw new MiviViaException("Can't create body part with empty contentBody");
        contentType = MIME_TYPE_SENSOR_VALUE;
        contentBody = parameterValue.toJSON().toString(0).getBytes();
    }

    /**
     * Copies each entry into a JSON object, so a key that is not a String throws
     * ClassCastException. getProperties reads the values back with getString; for example, host=a
     * is stored as {"host":"a"}.
     */
    public void putProperties(Properties properties) {
        if(properties==null) throw new MiviViaException("Can't create body part with empty contentBody");
        contentType = MIME_TYPE_PROPERTIES;
        JSONObject json = new JSONObject();
        properties.forEach((key,value)-> {
            json.put((String)key, value);
        });
        contentBody = json.toString(0).getBytes();
    }

    /**
     * The string is not parsed here; it is kept as bytes and is parsed only when getJSONObject or
     * getJSONArray is called.
     */
    public void putJSON(String jsonString) {
        if(jsonString==null) throw new MiviViaException("Can't create body part with empty contentBody");
        contentType = MIME_TYPE_JSON;
        contentBody = jsonString.getBytes();
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Changes only the code, so the caller must make sure the existing body matches the new type.
     */
    public BodyPart setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * Encodes with the platform default charset and leaves contentType unchanged.
     */
    public BodyPart setContentBody(String contentBody) {
        if(contentBody==null) throw new MiviViaException("Can't create body part with empty contentBody");
        this.contentBody = contentBody.getBytes();
        return this;
    }

    public BodyPart setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
        return this;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public BodyPart setURI(String uri) {
        this.uri = uri;
        return this;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Decodes any body, whatever its type, and returns null when no body is set.
     */
    public String getText() {
        if(contentBody!=null) {
            return new String(contentBody);
        } else return null;
    }

    public String getHTML() {
        return getText();
    }

    /**
     * Checks no type; parses contentBody on the first call and keeps the result. A null body makes
     * new String throw, so a body must be set first.
     */
    public JSONObject getJSONObject() {
        if(jsonObject==null) {
            jsonObject = new JSONObject(new String(contentBody));
        }
        return jsonObject;
    }
    
    /**
     * Parsed and kept the same way as getJSONObject, but into its own separate cache.
     */
    public JSONArray getJSONArray() {
        if(jsonArray==null) {
            jsonArray = new JSONArray(new String(contentBody));
        }
        return jsonArray;
    }
    
    /**
     * These raw getters all return the stored array reference, with no type check.
     */
    public byte[] getJPEG() {
        return contentBody;
    }

    public byte[] getByteArray() {
        return contentBody;
    }

    public byte[] getGIF() {
        return contentBody;
    }

    public byte[] getPNG() {
        return contentBody;
    }

    public byte[] getSVG() {
        return contentBody;
    }

    public byte[] getAudio() {
        return contentBody;
    }

    public byte[] getVideo() {
        return contentBody;
    }

    /**
     * Checks no type and parses on every call; it returns null only when no body is set.
     */
    public ActuatorCommand getActuatorCommand() {
        if(contentBody!=null) {
            return ActuatorCommand.fromJSON(new JSONObject(new String(contentBody)));
        } else return null;
    }

    public SensorValue getSensorValue() {
        if(contentBody!=null) {
            return SensorValue.fromJSON(new JSONObject(new String(contentBody)));
        } else return null;
    }

    /**
     * Returns an empty Properties when no body is set; otherwise each JSON key maps to its string
     * value.
     */
    public Properties getProperties() {
        Properties result = new Properties();
        if(contentBody!=null) {
            final JSONObject json = new JSONObject(new String(contentBody));
            json.keySet().forEach(key-> {
                result.put(key, json.getString(key));
            });
        }
        return result;
    }
    
    /**
     * Returns the body part as a String.</br>
     * If the contentType of this part is MIME_TYPE_PLAIN_TEXT, or MIME_TYPE_HTML, then the contentBody will be returned as a string</br>
     * Otherwise returns the contentDescription</br>
     * Returns an empty string if contentBody is empty.
     * @return 
     */
    public String getContentBodyAsString() {
        // Text and HTML give the decoded body, or "" when it is null; every other type gives
        // contentDescription, which defaults to "".
        if(isText() || isHTML()) {
            if(contentBody!=null) {
                return new String(contentBody);
            } else return "";
        } else return getContentDescription();
    }

    public BodyPartID getBodyPartID() {
        return bodyPartID;
    }

    public void setBodyPartID(BodyPartID bodyPartID) {
        this.bodyPartID = bodyPartID;
    }

    /**
     * Built only from bodyPartID to agree with equals, so two parts with different content but the
     * same id hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.bodyPartID);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The class is final, so this getClass test accepts the same objects as an instanceof
        // check.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BodyPart other = (BodyPart) obj;
        return Objects.equals(this.bodyPartID, other.bodyPartID);
    }
    
}
