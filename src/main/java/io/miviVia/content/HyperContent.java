/*
 * Holds a message body as a set of body parts, each indexed three ways: by content type (a list
 * per type), by URI, and by body part ID. Every add and remove updates all three maps together, so
 * lookups by type, URI or ID agree. The ID map keeps insertion order and is the one used for JSON
 * output, size, capacity and equality. The typed getters such as getText work only when exactly
 * one part is held, while the RTS getters find their part by URI and work among many parts.
 */
package io.miviVia.content;

import io.miviVia.MiviViaException;
import io.miviVia.conversation.RTSControl;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.notification.Notification;
import io.miviVia.security.JumpgateContainer;
import io.miviVia.thing.ActuatorCommand;
import io.miviVia.thing.SensorValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HyperContent {
       
	/**
	 * Upper bound used by remainingCapacity, in the same units that BodyPart.getSize reports.
	 */
	public static final long MAXIMUM_CAPACITY = 3000000l;
	
	/**
	 * Content type to every part of that type, in the order they were added; a type's entry is
	 * dropped once its list is empty, so isMIMEType means at least one such part exists.
	 */
	private final LinkedHashMap<String, List<BodyPart>> mimeTypeToBodyParts = new LinkedHashMap<>();
    /**
     * URI to part; a chunk with an empty URI is stored under the key "c" so getChunk can find it.
     * A second part with the same URI replaces the first here only.
     */
    private final LinkedHashMap<String, BodyPart> uriToBodyPart = new LinkedHashMap<>();
	/**
	 * Authoritative list of parts, keyed by ID in insertion order; adding a part whose ID is
	 * already present replaces the earlier entry but keeps its position.
	 */
	private final LinkedHashMap<BodyPartID, BodyPart> bodyPartIDToBodyPart = new LinkedHashMap<>();
	
	public HyperContent() {
    }
	
	public HyperContent createCopy() {
		// Deep copy by round trip: serialise to a compact JSON array, then rebuild, so the copy
		// shares no BodyPart objects with this one.
		return HyperContent.fromJSON(new JSONArray(toJSON().toString(0)));
	}
	
	public HyperContent(BodyPart bodyPart) {
        add(bodyPart);
    }
    
	public HyperContent(Collection<BodyPart> bodyParts) {
		bodyParts.forEach(b -> add(b));
	}
	
	public HyperContent(RTSControl rtsControl) {
		add(new BodyPart(rtsControl));		
	}
	
	/**
	 * Adds the root chunk first, then the image with the thumbnail URI, so a root chunk naming
	 * that URI can find it and getDescription leaves it out.
	 */
	public HyperContent(RootChunk rootChunk, String contentType, byte[] image) {		
		add(new BodyPart(rootChunk));
		
		BodyPart bodyPart = new BodyPart(contentType, image).setURI(BodyPart.URI_THUMBNAIL); //thumbnail uri
		
        add(bodyPart);		
	}
	
	public HyperContent(String string) {
        add(new BodyPart(string));
    }
    
    public HyperContent(byte[] image) {
        add(new BodyPart(image));
    }
    
    public HyperContent(String contentType, byte[] content) {
        add(new BodyPart(contentType, content));
    }
    
    public HyperContent(SensorValue sensorValue) {
        add(new BodyPart(sensorValue));
    }
    
    public HyperContent(ActuatorCommand actuatorCommand) {
        add(new BodyPart(actuatorCommand));
    }
    
    public HyperContent(Properties properties) {
        add(new BodyPart(properties));
    }
    
    public HyperContent(JSONObject json) {
        add(new BodyPart(json));
    }
    
    public HyperContent(JSONArray json) {
        add(new BodyPart(json));
    }
    
	/**
	 * Only the ID map is rekeyed; the part keeps its type and URI entries. Because a new key goes
	 * to the end of a LinkedHashMap, the renamed part moves to the end of toJSON order. An unknown
	 * old ID does nothing.
	 */
	public void replaceBodyPartID(BodyPartID oldBodyPartID, BodyPartID newBodyPartID) {
		BodyPart bodyPart = bodyPartIDToBodyPart.remove(oldBodyPartID);
		
		if(bodyPart != null) {
			bodyPartIDToBodyPart.put(newBodyPartID, bodyPart);
		}
	}
		
    /**
     * One JSON object per part, in ID map order; fromJSON reads this shape back.
     */
    public JSONArray toJSON() {
		JSONArray result = new JSONArray();
		
		bodyPartIDToBodyPart.forEach((bodyPartID, bodyPart) -> {
			result.put(bodyPart.toJSON());
		});
		
		return result;
	}
	
	/**
	 * Each array element must be a JSON object; parts are added in array order, so the copy keeps
	 * the order.
	 */
	public static HyperContent fromJSON(JSONArray array) {
		HyperContent result = new HyperContent();
		
		for(int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			
			result.add(BodyPart.fromJSON(json));
		}
		
		return result;
	}

    
    public long getTotalSize() {
    	// Sums every part's size; an empty content gives 0.
    	return bodyPartIDToBodyPart.values().stream().mapToLong(b -> b.getSize()).sum();
    }
    
    /**
     * Can go negative when the parts exceed the maximum; for parts of 1,000,000 and 500,000 it
     * returns 1,500,000.
     */
    public long remainingCapacity() {
    	return MAXIMUM_CAPACITY - bodyPartIDToBodyPart.values().stream().mapToLong(b -> b.getSize()).sum(); 
    }
    
    public Collection<BodyPart> getBodyParts() {
    	// A live view of the ID map's values, not a copy.
    	return bodyPartIDToBodyPart.values();
    }
    
    public long size() {
    	return bodyPartIDToBodyPart.size();
    }
            
    /**
     * The part's uri must not be null; an empty uri means none. All three maps are written before
     * returning this, so calls can be chained.
     */
    public HyperContent add(BodyPart bodyPart) {
    	mimeTypeToBodyParts.computeIfAbsent(bodyPart.contentType, k -> new ArrayList<>()).add(bodyPart);
    	
    	if(!bodyPart.uri.isEmpty()) {
	        uriToBodyPart.put(bodyPart.uri, bodyPart);
    	} else if(BodyPart.MIME_TYPE_CHUNK.equals(bodyPart.contentType)) {
    		uriToBodyPart.put("c", bodyPart);
    	}
	               
        bodyPartIDToBodyPart.put(bodyPart.getBodyPartID(), bodyPart);
                
    	return this;
    }

	public HyperContent add(RTSControl rtsControl) {
		add(new BodyPart(rtsControl));
		return this;
	}
	
	public HyperContent add(RootChunk rootChunk, String contentType, byte[] image) {		
		add(new BodyPart(rootChunk));
		
		BodyPart bodyPart = new BodyPart(contentType, image).setURI(BodyPart.URI_THUMBNAIL); //thumbnail uri
		
        add(bodyPart);

		return this;
	}
    
    public HyperContent add(String contentBody) {
    	return add(contentBody, ContentRating.U);
    }
    
    public HyperContent add(String contentBody, ContentRating contentRating) {
    	add(new BodyPart(contentBody, contentRating));
    	
    	return this;
    }
    
    public HyperContent add(String contentType, String contentBody) {
    	return add(contentType, contentBody, ContentRating.U);
    }
    
    public HyperContent add(String contentType, String contentBody, ContentRating contentRating) {
    	add(new BodyPart(contentType, contentBody, contentRating));
    	
    	return this;
    }
    
    public HyperContent add(String contentType, byte[] content) {
    	return add(contentType, content, ContentRating.U);
    }
    
    public HyperContent add(String contentType, byte[] content, ContentRating contentRating) {
    	add(new BodyPart(contentType, content, contentRating));
    	
        return this;
    }
    
    public HyperContent add(byte[] image) {
    	return add(image, ContentRating.U);
    }
    
    public HyperContent add(byte[] image, ContentRating contentRating) {
        add(new BodyPart(image, contentRating));
        
        return this;
    }
    
    public HyperContent add(SensorValue sensorValue) {
    	add(new BodyPart(sensorValue));
    	
        return this;
    }

    
    public HyperContent add(ActuatorCommand actuatorCommand) {
        add(new BodyPart(actuatorCommand));
        
        return this;
    }
    
    public HyperContent add(Properties properties) {
        add(new BodyPart(properties));

        return this;
    }
    
    public HyperContent add(JSONObject json) {
        add(json, ContentRating.U);

        return this;
    }
    
    /**
     * Passes the compact text form (indent 0) to the string-and-rating BodyPart constructor,
     * unlike the HyperContent(JSONObject) constructor, which hands the object itself to BodyPart.
     */
    public HyperContent add(JSONObject json, ContentRating contentRating) {
        add(new BodyPart(json.toString(0), contentRating));
        
        return this;
    }
    
    public HyperContent add(JSONArray json) {
        add(new BodyPart(json.toString(0)));
        
        return this;
    }
    
	public HyperContent add(Chunk chunk) {
		add(new BodyPart(chunk));
		
        return this;
	}
	
	public Chunk getChunk() {
		// Throws NullPointerException when no part is stored under "c", either a chunk with no URI
		// or a part whose URI is "c".
		return uriToBodyPart.get("c").getChunk();
	}
    
    
    /**
     * Mirrors add: removes the first equal part from its type list and drops the list if it
     * empties, clears the URI or "c" key, then reports whether the ID was present.
     */
    public boolean remove(BodyPart bodyPart) {
    	mimeTypeToBodyParts.computeIfPresent(bodyPart.contentType, (k, v) -> {
    		v.remove(bodyPart);
    		
    		return v.isEmpty() ? null : v;
    	});
    	
    	if(!bodyPart.uri.isEmpty()) {
	        uriToBodyPart.remove(bodyPart.uri);
    	} else if(BodyPart.MIME_TYPE_CHUNK.equals(bodyPart.contentType)) {
    		uriToBodyPart.remove("c");
    	}
	               
    	return bodyPartIDToBodyPart.remove(bodyPart.getBodyPartID()) != null;
    }
    
    /**
     * Removes and re-adds the part, which moves it to the end of the insertion order.
     */
    public synchronized HyperContent replace(BodyPart bodyPart) {
        remove(bodyPart);
        add(bodyPart);
        
        return this;
    }
    
    /**
     * The new part is indexed under its own uri, not under the uri argument; when nothing is found
     * under that uri it is just added.
     */
    public synchronized HyperContent replaceByURI(String uri, BodyPart bodyPart) {
        BodyPart oldBodyPart = getBodyPartByURI(uri);
        
        if(oldBodyPart != null) {
            remove(oldBodyPart);
        }
        
        add(bodyPart);
        
        return this;
    }
    
    /**
     * Throws on zero parts as well as on several, so every single-part getter below needs exactly
     * one part.
     */
    private BodyPart getFirstBodyPart() {
		if (bodyPartIDToBodyPart.size() != 1) {
			throw new MiviViaException("You can only use this method for a single body part");
		}

		return bodyPartIDToBodyPart.values().iterator().next();
	}
	
	public String getText() {
		return getFirstBodyPart().getText();
	}
		
	public String getHTML() {
		return getFirstBodyPart().getHTML();
	}
	
	public JSONObject getJSONObject() {
		return getFirstBodyPart().getJSONObject();
	}
	
	public JSONArray getJSONArray() {
		return getFirstBodyPart().getJSONArray();
	}
    
	public byte[] getByteArray() {
		return getFirstBodyPart().getByteArray();
	}
	
	public byte[] getJPEG() {
		return getFirstBodyPart().getJPEG();
	}

	public byte[] getGIF() {
		return getFirstBodyPart().getGIF();
	}
	
	public byte[] getSVG() {
		return getFirstBodyPart().getSVG();
	}
		
	public byte[] getAudio() {
		return getFirstBodyPart().getAudio();
	}
	
	public byte[] getVideo() {
		return getFirstBodyPart().getVideo();
 	}
	
	/**
	 * Looked up by URI, so this works when other parts are present; null when none has the RTS
	 * data URI.
	 */
	public byte[] getRTSData() {		
		BodyPart bodyPart = getBodyPartByURI(BodyPart.URI_RTS_DATA);
		
		if(bodyPart != null) {
			return bodyPart.getRTSData();
		}
		
		return null;
	}
	
    public char[] getRTSDataAsCharArray() {
        byte[] byteArray = getRTSData();

        if(byteArray == null) {
        	return null;
        }
        
        // The RTS bytes are decoded as UTF-8 before being split into chars.
        return new String(byteArray, StandardCharsets.UTF_8).toCharArray();
    }
	                
    public RTSControl getRTSControl() {
    	BodyPart bodyPart = getBodyPartByURI(BodyPart.URI_RTS_CONTROL);
		
		if(bodyPart != null) {
			return bodyPart.getRTSControl();
		}
		
		return null;    
	}
	
	public JumpgateContainer getJumpgateContainer() {
		return getFirstBodyPart().getJumpgateContainer();
	}
	
	public ActuatorCommand getActuatorCommand() {
        return getFirstBodyPart().getActuatorCommand();
    }
	
	public SensorValue getSensorValue() {
		return getFirstBodyPart().getSensorValue();
	}
		
	public Properties getProperties() {
        return getFirstBodyPart().getProperties();
    }
        	
	public boolean isText() {
		// Each is* check is true if any held part has the type, even when other types are present.
		return isMIMEType(BodyPart.MIME_TYPE_PLAIN_TEXT);
	}
	
	public boolean isHTML() {
		return isMIMEType(BodyPart.MIME_TYPE_HTML);
	}
	
	public boolean isJPEG() {
		return isMIMEType(BodyPart.MIME_TYPE_JPEG);
	}
	
	public boolean isGIF() {
		return isMIMEType(BodyPart.MIME_TYPE_GIF);
	}
	
	public boolean isSVG() {
		return isMIMEType(BodyPart.MIME_TYPE_SVG);
	}

	public boolean isAudio() {
		return isMIMEType(BodyPart.MIME_TYPE_AUDIO);
	}
	
	public Notification getNotification() {
		// Needs exactly one part holding the notification's JSON object.
		return Notification.fromJSON(getJSONObject());
	}
	
	public boolean isVideo() {
		return isMIMEType(BodyPart.MIME_TYPE_VIDEO);
	}
	
	public boolean isRTSData() {		
		return isMIMEType(BodyPart.MIME_TYPE_RTS_DATA);
 	}
	         
    public boolean isRTSControl() {
        return isMIMEType(BodyPart.MIME_TYPE_RTS_CONTROL);
    }
    
    public boolean isActuatorCommand() {
    	return isMIMEType(BodyPart.MIME_TYPE_ACTUATOR_COMMAND);
    }
	
	public boolean isSensorValue() {
        return isMIMEType(BodyPart.MIME_TYPE_SENSOR_VALUE);
    }
		
	public boolean isProperties() {
        return isMIMEType(BodyPart.MIME_TYPE_PROPERTIES);
    }
    
	public boolean isJSON() {
		return isMIMEType(BodyPart.MIME_TYPE_JSON);
	}
	//End type identification
	    
	public String getDescription() {
		// First collects the IDs of thumbnail parts that a root chunk names, so they are left out
		// of the text. With a root chunk, its thumbnail and a text part, the result is the root
		// chunk's description, then ", ", then the text's.
		ArrayList<BodyPartID> thumbnailBodyPartIDs = new ArrayList<>();
		
		List<BodyPart> rootChunkBodyParts = mimeTypeToBodyParts.get(BodyPart.MIME_TYPE_ROOT_CHUNK);
		
		if(rootChunkBodyParts != null) {
			rootChunkBodyParts.forEach(b -> {
				RootChunk rootChunk = b.getRootChunk();
				
				if (rootChunk.thumbnailURI != null) {
					BodyPart thumbnailBodyPart = getBodyPartByURI(rootChunk.thumbnailURI);

					if (thumbnailBodyPart != null) {
						thumbnailBodyPartIDs.add(thumbnailBodyPart.getBodyPartID());
					}
				}
			});
		}
		
        // An AtomicBoolean serves as a mutable flag inside the lambda, so ", " goes between
        // entries only, never before the first.
        AtomicBoolean first = new AtomicBoolean(true);
    	StringBuilder stringBuilder = new StringBuilder();

    	bodyPartIDToBodyPart.forEach((bodyPartID, bodyPart) -> {
			if (!thumbnailBodyPartIDs.contains(bodyPartID)) {
                if (!first.get()) {
                    stringBuilder.append(", ");
                }

                first.set(false);

				stringBuilder.append(bodyPart.getDescription());
			}
		});
	
		return stringBuilder.toString();
	};
	
	public ContentRating getOverallContentRating() {
		// Starts at U and raises to any part's rating that U or the current result is less than,
		// so empty content rates U.
		ContentRating result = ContentRating.U;
		
		for(BodyPart bodyParty: bodyPartIDToBodyPart.values()) {
			if(ContentRating.isLessThan(result, bodyParty.contentRating)) {
				result = bodyParty.contentRating;
			}
		}
		
		return result;
	}
    
    public BodyPart getBodyPartByURI(String uri) {
        return uriToBodyPart.get(uri);
    }
    
    public BodyPart getBodyPartByBodyPartID(BodyPartID bodyPartID) {
    	return bodyPartIDToBodyPart.get(bodyPartID);
    }
            
    
    /**
     * Results come grouped in argument order; a type given twice is listed twice, and unknown
     * types add nothing.
     */
    public List<BodyPart> getBodyPartsByMIMEType(String... mimeTypes) {
    	ArrayList<BodyPart> result = new ArrayList<>();
    	
    	for(String mimeType: mimeTypes) {
    		if(mimeTypeToBodyParts.containsKey(mimeType)) {
    			result.addAll(mimeTypeToBodyParts.get(mimeType));
    		}    		
    	}
    	
    	return result;
    }
    
    public List<BodyPart> getAllBodyPartsThatAreNotOfMIMEType(String... mimeTypes) {
    	ArrayList<BodyPart> result = new ArrayList<>();
    	
    	// Copied into a HashMap before removing the excluded types, so the result does not follow
    	// insertion order.
    	HashMap<String, List<BodyPart>> reducedMap = new HashMap<>(mimeTypeToBodyParts);
    	
    	for(String contentType: mimeTypes) {
    		reducedMap.remove(contentType);
    	}
    	
    	reducedMap.values().forEach(map -> result.addAll(map));
    	
    	return result;
    }
    
    public List<String> getMIMETypes() {
        return new ArrayList<>(mimeTypeToBodyParts.keySet());
    }

	public List<BodyPartID> getBodyPartIDs() {
		return new ArrayList<>(bodyPartIDToBodyPart.keySet());
	}
    
    public List<String> getURIs() {
    	return new ArrayList<>(uriToBodyPart.keySet());
    }
    
    public boolean isMIMEType(String mimeType) {
        return mimeTypeToBodyParts.containsKey(mimeType);
    }
    
    public boolean isURI(String uri) {
       return uriToBodyPart.containsKey(uri);
    }
    
    @Override
    public int hashCode() {
        int hash = 5;
        // Built from a HashSet of parts so the hash ignores order, as equals does.
        hash = 71 * hash + Objects.hashCode(new HashSet<>(bodyPartIDToBodyPart.values()));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final HyperContent other = (HyperContent) obj;
        
        Collection<BodyPart> first = bodyPartIDToBodyPart.values();
        Collection<BodyPart> second = other.bodyPartIDToBodyPart.values();
        
        // Mutual containsAll compares the parts as sets: order and repeated equal parts do not
        // matter.
        return first.containsAll(second) && second.containsAll(first);
    }
}
