package io.miviVia.vortex.lookupService;

/**
 *
 * Defines the types of field values the database can store,
 */
public enum FieldType {
    /**
     * LookupResult writes these names with name() and reads them with valueOf, so renaming a
     * constant breaks serialized results.
     */
    email,                          // A users email address
    signet,                         // A users public/private key pair or manifest of an endpoint
    endpointID,
    federationID,
    url,                            // A public url
    jpeg,                           // the url of a jpg image, or the jpeg image itself
    gif,                            // the url of a gif image
    gifMetaData,                    // a super compounded datum that is the gif meta data
    gifCategory,
    png,                            // the url of a png image, or the png image itself
    trending,                       // some trending like metric
    trendingMetaData,               // some trending like metric data
    online,                         // listed by user as online and available for connections
    nextHopID,                      // A field that defines who to send the request to for further processing
    lastConnected,                  // A number representing when a user last connected in Coordinated Universal Time
    postSummary,                    // Used ONLY as a return value, and not for matching
    conversationID,                 // Used for matching and returning the results of a conversation lookup
    conversationType,
    conversation,
    community,
    hashTag,
    starTag,
    messageID,
    postSummaryID,
    title,
    postReplyReference,
    affiliateCode,
    text,
    parentConversationID,
    publicKey,
    trustedTagMember,
    applicationType,
    geoLocation,
    ipAddress,
    tagID,

    unknown;

    
    /**
     * Types accepted as matcher fields; unknown and any constant not listed, including newly added
     * ones, give false. A null argument throws NullPointerException from the switch.
     */
    public static boolean canBeUsedForMatcher(FieldType fieldType) {
        switch (fieldType) {
            case email:
                return true;
            case federationID:
                return true;
            case endpointID:
                return true;
            case conversationID:
                return true;
            case conversationType:
                return true;
             case postSummaryID:
                return true;
            case postReplyReference:
                return true;
            case text:
                return true;
            case affiliateCode:
                return true;
            case parentConversationID:
                return true;     
            case gif:
                return true;
            case gifCategory:
                return true;    
            case gifMetaData:
                 return true;
            case trending:
                return true;     
            case trendingMetaData:
                return true;     
            case url:
                return true;  
            case applicationType:
                return true; 
            case ipAddress:
                return true; 
            case tagID:
                return true; 
            default:
                return false;
        }
    }
    
    /**
     * Much narrower set: only federationID, applicationType and tagID qualify for a match-all
     * matcher.
     */
    public static boolean canBeUsedForMatchAllMatcher(FieldType fieldType) {
        switch (fieldType) {
            
            case federationID:
                return true;  
            
    
            case applicationType:
                return true;
            case tagID:
                return true; 
                
            default:
                return false;
        }
    }

    /**
     * Types allowed in exclusions; messageID, hashTag and starTag appear here but not in the
     * matcher set.
     */
    public static boolean canBeUsedForExclusions(FieldType fieldType) {
        switch (fieldType) {
            case email:
                return true;
            case federationID:
                return true;
            case endpointID:
                return true;
            case conversationID:
                return true;
            case messageID:
                return true;
            case hashTag:
                return true;
            case starTag:
                return true;
            default:
                return false;
        }
    }
}
