/*
 * Builds a packet whose payload is encrypted under a fresh temporal key, with that key encrypted
 * for the destination signet; the payload may also be compressed and signed. toJSON writes the
 * packet as compact JSON with one-letter keys, and fromJSON rebuilds it key by key.
 * getPayloadContainer reverses setPayload through the SecurityManager singleton. It checks the
 * signature first when one is present, and otherwise accepts only relationship commands. The
 * fields are package-private, so other classes in this package can read and set them directly.
 */
package io.miviVia.networking;

import io.miviVia.MiviViaException;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.security.SecurityManager;
import io.miviVia.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;

public final class Packet {

  /**
   * toJSON and fromJSON both depend on these one-letter keys, so a key changed on one side must be
   * changed on the other.
   */
  private static final String SOURCE_ID = "a";
  private static final String ALIAS = "b";
  private static final String SOURCE_SIGNATURE = "c";
  private static final String ENCRYPTED_PAYLOAD = "d";
  private static final String ENCRYPTED_TEMPORAL_KEY = "e";
  private static final String DESTINATION_ID = "f";
  private static final String INTERMEDIATE_SIGNATURE = "g";
  private static final String UNCOMPRESSED_LENGTH = "i";
  private static final String PRIORITY = "j";
  private static final String FLOW_ID = "k";
  private static final String CONTENT_UUID = "l";

  private static final Logger LOG = Logger.getLogger(Packet.class.getSimpleName());

  EndpointID sourceID;
  EndpointID destinationID;
  Long alias;
  byte[] sourceSignature;
  byte[] intermediateSignature;
  byte[] encryptedPayload;
  byte[] encryptedTemporalKey;
  PayloadContainer payloadContainer;
  /**
   * No key records this flag itself. toJSON shows compression only by writing UNCOMPRESSED_LENGTH,
   * and fromJSON sets the flag to true whenever that key is present.
   */
  boolean payloadCompressed = false;
  int uncompressedLength = 0;
  /**
   * The values are 0 for expedited, 1 for priority and 2 for bulk, which is the default. toJSON
   * leaves out the default, so a packet read back without key "j" counts as bulk.
   */
  int priority = 2;
  FlowID flowID = null;
  UUID contentTrackingUUID = null;

  /**
   * fromJSON uses this empty constructor and then fills the fields one key at a time.
   */
  private Packet() {
  }

  public Packet(EndpointID sourceID, EndpointID destinationID, PayloadContainer payloadContainer) {
    this.sourceID = sourceID;
    this.destinationID = destinationID;
    this.payloadContainer = payloadContainer;
  }

  /**
   * Salutation packet
   *
   * @param sourceID the performer of the salutation
   */
  public Packet(EndpointID sourceID) {
    // A salutation packet addresses itself and sets no payload, key, alias or signature. With
    // sourceSignature null, isSalutation returns true.
    this.sourceID = sourceID;
    this.destinationID = sourceID;
  }

  public Packet(EndpointID sourceID, EndpointID destinationID, Signet signet, String payloadString) {
    this.sourceID = sourceID;
    this.destinationID = destinationID;
    // This constructor and the flow-ID constructor below pass sign as true, so their packets carry
    // a source signature.
    setPayload(signet, payloadString, true);
  }

  public Packet(EndpointID sourceID, EndpointID destinationID, FlowID flowID, Signet signet, String payloadString) {
    this.sourceID = sourceID;
    this.destinationID = destinationID;
    this.flowID = flowID;
    setPayload(signet, payloadString, true);
  }

  /**
   * This packet type encrypts the payload for the destination signet and is not signed.
   *
   * @param sourceID the deliverer of the payload
   * @param signet   signet of the destination of the payload
   * @param payload  the payload to be delivered
   */
  public Packet(EndpointID sourceID, Signet signet, Payload payload) {
    this.sourceID = sourceID;
    // The destination comes from the signet, so the payload is encrypted for that endpoint. Only
    // requestRelationship and requestRelationshipReply are accepted, and they are sent unsigned.
    // Any other command throws before any encryption runs.
    this.destinationID = signet.getEndpointID();
    switch (payload.getCommand()) {
      case requestRelationship:
      case requestRelationshipReply: {
        setPayload(signet, payload.toString(), false);
        break;
      }
      default: {
        throw new MiviViaException(sourceID + " : Improper command for salutation packet " + payload.getCommand());
      }
    }
  }

  public JSONObject toJSON() {
    JSONObject result = new JSONObject();
    result.put(SOURCE_ID, sourceID.toString());
    result.put(DESTINATION_ID, destinationID.toString());
    if (contentTrackingUUID != null) {
      result.put(CONTENT_UUID, contentTrackingUUID.toString());
    }
    // Unlike the signature and flow fields, the alias is written every time, even when it was
    // never set.
    result.put(ALIAS, alias);
    if (sourceSignature != null) {
      result.put(SOURCE_SIGNATURE, sourceSignature);
    }
    result.put(ENCRYPTED_PAYLOAD, encryptedPayload);
    result.put(ENCRYPTED_TEMPORAL_KEY, encryptedTemporalKey);
    if (intermediateSignature != null) {
      result.put(INTERMEDIATE_SIGNATURE, intermediateSignature);
    }
    // A compressed packet writes only its uncompressed length. For example, a payload of 1200
    // characters compressed to 400 bytes writes "i":1200, and the reader treats that key as the
    // compression flag.
    if (payloadCompressed) {
      result.put(UNCOMPRESSED_LENGTH, uncompressedLength);
    }
    if (priority != 2) {
      result.put(PRIORITY, priority);
    }
    if (flowID != null) {
      result.put(FLOW_ID, flowID.toString());
    }
    return result;
  }

  public static Packet fromJSON(JSONObject json) {
    Packet result = new Packet();
    // Keys the switch does not know are skipped. Fields whose keys are missing keep their
    // defaults, such as priority 2 and payloadCompressed false. Each key sets its own field, so
    // the order of the keys does not matter.
    json.keySet().forEach(key -> {
      switch (key) {
        case SOURCE_ID: {
          result.sourceID = EndpointID.fromString(json.getString(key));
          break;
        }
        case DESTINATION_ID: {
          result.destinationID = EndpointID.fromString(json.getString(key));
          break;
        }
        case CONTENT_UUID: {
          result.contentTrackingUUID = UUID.fromString(json.getString(key));
          break;
        }
        case ALIAS: {
          result.alias = json.getLong(key);
          break;
        }
        case SOURCE_SIGNATURE: {
          result.sourceSignature = json.getByteArray(key);
          break;
        }
        case INTERMEDIATE_SIGNATURE: {
          result.intermediateSignature = json.getByteArray(key);
          break;
        }
        case ENCRYPTED_PAYLOAD: {
          result.encryptedPayload = json.getByteArray(key);
          break;
        }
        case ENCRYPTED_TEMPORAL_KEY: {
          result.encryptedTemporalKey = json.getByteArray(key);
          break;
        }
        case UNCOMPRESSED_LENGTH: {
          result.uncompressedLength = json.getInt(key);
          result.payloadCompressed = true;
          break;
        }
        case PRIORITY: {
          result.priority = json.getInt(key);
          break;
        }
        case FLOW_ID: {
          result.flowID = FlowID.fromString(json.getString(key));
          break;
        }
      }
    });
    return result;
  }

  public boolean isPayloadCompressed() {
    return payloadCompressed;
  }

  public boolean isBulk() {
    // A priority outside 0, 1 and 2 makes isBulk, isPriority and isExpedited all return false.
    return priority == 2;
  }

  public boolean isPriority() {
    return priority == 1;
  }

  public boolean isExpedited() {
    return priority == 0;
  }

  public int getUncompressedLength() {
    return uncompressedLength;
  }

  public boolean isFlowID() {
    return flowID != null;
  }

  public FlowID getFlowID() {
    // Without an explicit flow ID, each call builds a new FlowID from the source and destination
    // UUIDs. It is not stored, so isFlowID still returns false afterwards.
    return Objects.requireNonNullElseGet(flowID, () -> new FlowID(sourceID.uuid, destinationID.uuid));
  }

  public void setFlowID(FlowID flowID) {
    this.flowID = flowID;
  }

  public void setContentTrackingUUID(UUID uuid) {
    contentTrackingUUID = uuid;
  }

  public UUID getContentTrackingUUID() {
    return contentTrackingUUID;
  }

  public boolean isContentTrackingUUID() {
    return contentTrackingUUID != null;
  }

  public EndpointID getSourceID() {
    return sourceID;
  }

  public Packet setSourceID(EndpointID sourceID) {
    this.sourceID = sourceID;
    return this;
  }

  public EndpointID getDestinationID() {
    return destinationID;
  }

  public Packet setDestinationID(EndpointID destinationID) {
    this.destinationID = destinationID;
    return this;
  }

  public boolean isSalutation() {
    // Whether a packet is a salutation depends only on the missing source signature, not on the
    // source and destination being equal.
    return sourceSignature == null;
  }

  /**
   * Get the alias of the payload signer
   *
   * @return the alias
   */
  public long getAlias() {
    // The boxed alias is unboxed here, so this throws NullPointerException when no alias was set.
    // That happens for a salutation packet built from one EndpointID, or one read from JSON
    // without key "b".
    return alias;
  }

  /**
   * @param alias the alias to use to decrypt the payload
   * @return this packet with alias set
   */
  public Packet setAlias(long alias) {
    this.alias = alias;
    return this;
  }

  /**
   * Verifies that the payload came from the purported signet
   *
   * @return true if valid
   */
  public boolean isOriginValid() {
    if (sourceSignature != null) {
      SecurityManager securityManager = SecurityManager.getInstance();
      Signet signet = securityManager.getSignet(this);
      return securityManager.verifySignature(signet, this);
    }
    // Unsigned packets pass this check. Their command is checked instead in getPayloadContainer,
    // which accepts only relationship commands.
    return true; // salutation - no signature
  }

  /**
   * @param intermediateEndpointID endpoint to verify signature against.
   * @return boolean indicating validity of intermediate signature.
   */
  public boolean isIntermediateValid(EndpointID intermediateEndpointID) {
    return SecurityManager.getInstance().validateIntermediateSignature(intermediateEndpointID, this);
  }

  public byte[] getEncryptedPayload() {
    return encryptedPayload;
  }

  public byte[] getSourceSignature() {
    return sourceSignature;
  }

  public void setSourceSignature(byte[] sourceSignature) {
    this.sourceSignature = sourceSignature;
  }

  public byte[] getIntermediateSignature() {
    return intermediateSignature;
  }

  public void removeIntermediateSignature() {
    intermediateSignature = null;
  }

  public boolean isIntermediateSignature() {
    return intermediateSignature != null;
  }

  public void addIntermediateSignature() {
    intermediateSignature = SecurityManager.getInstance().getIntermediateSignature(this);
  }

  /**
   * This decrypts the payload using the appropriate key and returns a complete, valid payload in a PayloadContainer
   *
   * @return the complete, valid payload, or null if validation or decryption fails
   */
  public PayloadContainer getPayloadContainer() {
    // Only the container given to the three-argument constructor is held. Decrypted results are
    // not stored, so each later call decrypts and parses again.
    if (payloadContainer != null) {
      return payloadContainer;
    }
    String clearText;
    Payload payload;
    SecurityManager securityManager = SecurityManager.getInstance();
    if (sourceSignature != null) {
      // A signed packet must pass validatePacket before it is decrypted. If the check or the
      // decryption fails, a warning is logged and null is returned.
      if (securityManager.validatePacket(this)) {
        clearText = securityManager.decryptPayload(this);
        if (clearText != null) {
          return new PayloadContainer(Payload.fromJSON(new JSONObject(clearText)), clearText);
        }
        LOG.log(Level.WARNING, "{0} : Failed to decrypt payload of length {1}", new Object[]{sourceID, encryptedPayload.length});
      } else {
        LOG.log(Level.WARNING, "{0} : Signature failure from endpoint", sourceID);
      }
    } else {
      // The unsigned path mirrors the unsigned constructor: it returns a container only for
      // requestRelationship or requestRelationshipReply, and logs and returns null for any other
      // command.
      clearText = securityManager.decryptPayload(this);
      if (clearText != null) {
        payload = Payload.fromJSON(new JSONObject(clearText));
        switch (payload.getCommand()) {
          case requestRelationship:
          case requestRelationshipReply: {
            return new PayloadContainer(payload, clearText);
          }
          default: {
            LOG.log(Level.WARNING, "{0} : No signature on packet - command {1}", new Object[]{sourceID, payload.getCommand()});
            break;
          }
        }
      } else {
        LOG.log(Level.WARNING, "{0} : Failed to decrypt payload of length {1}", new Object[]{sourceID, encryptedPayload.length});
      }
    }
    return null;
  }

  public byte[] getEncryptedTemporalKey() {
    return encryptedTemporalKey;
  }

  /**
   * The alias is taken from the signet, and a new temporal key is created and encrypted with the
   * signet's public key. The payload is then encrypted with that temporal key. Signing runs last,
   * after the encrypted payload and key are in place, because signEncryptedPayload is given the
   * finished packet.
   */
  private Packet setPayload(Signet signet, String payloadString, boolean sign) {
    SecurityManager securityManager = SecurityManager.getInstance();
    alias = signet.getAlias();
    SecretKey temporalKey = securityManager.createTemporalKey();
    encryptedTemporalKey = securityManager.encryptTemporalKey(signet.getEncodedPublicKey(), temporalKey);
    // This length counts Java chars, not UTF-8 bytes, so for non-ASCII text it differs from the
    // size of the bytes encrypted below.
    uncompressedLength = payloadString.length();
    Endpoint endpoint = EndpointFactory.getEndpoint(signet.getEndpointID());
    // Compression is tried only when EndpointFactory knows the destination endpoint, that endpoint
    // supports compression, and the payload is under 500000 chars.
    boolean compressionSupported = endpoint != null && endpoint.isCompressionSupported();
    if (compressionSupported && uncompressedLength < 500000) {
      byte[] compressedPayload = Utils.compressString(payloadString, uncompressedLength);
      // The compressed bytes are kept only when they are fewer than the char count. For example, a
      // 100-char payload that compresses to 120 bytes falls back to plain UTF-8 and stays marked
      // uncompressed.
      if (compressedPayload.length < uncompressedLength) {
        payloadCompressed = true;
        encryptedPayload = securityManager.encryptPayload(temporalKey, compressedPayload);
      } else {
        payloadCompressed = false;
        encryptedPayload = securityManager.encryptPayload(temporalKey, payloadString.getBytes(StandardCharsets.UTF_8));
      }
    } else {
      payloadCompressed = false;
      encryptedPayload = securityManager.encryptPayload(temporalKey, payloadString.getBytes(StandardCharsets.UTF_8));
    }
    if (sign) {
      securityManager.signEncryptedPayload(this);
    }
    return this;
  }

  @Override
  public String toString() {
    return toJSON().toString(0, true);
  }
}
