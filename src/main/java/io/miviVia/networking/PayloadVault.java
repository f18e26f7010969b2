/*
 * Stores a payload encrypted under a fresh temporal key. That key is encrypted through the
 * one-argument encryptTemporalKey, so no recipient public key is given, unlike Packet. toJSON and
 * fromJSON save and restore the vault with one-letter keys, and getPayload decrypts and parses the
 * payload again on each call.
 */
package io.miviVia.networking;

import io.miviVia.json.JSONObject;
import io.miviVia.security.SecurityManager;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

public final class PayloadVault {
  private static final String ALIAS = "a"; // required
  private static final String ENCRYPTED_PAYLOAD = "b"; // required
  private static final String ENCRYPTED_TEMPORAL_KEY = "c"; // required
  private static final String PAYLOAD_COMPRESSED = "d"; // optional
  private static final String UNCOMPRESSED_LENGTH = "e"; // optional; required if PAYLOAD_COMPRESSED

  private Long alias;
  private byte[] encryptedTemporalKey;
  private byte[] encryptedPayload;
  private boolean payloadCompressed = false;
  private int uncompressedLength = 0;

  /**
   * The alias is recorded but not used in the encryption here. uncompressedLength counts chars.
   * Compression is never applied, so payloadCompressed is always false after this call.
   */
  public PayloadVault setPayload(Long alias, String payloadString) {
    this.alias = alias;
    SecurityManager sm = SecurityManager.getInstance();
    SecretKey temporalKey = sm.createTemporalKey();
    encryptedTemporalKey = sm.encryptTemporalKey(temporalKey);
    uncompressedLength = payloadString.length();
    encryptedPayload = sm.encryptPayload(temporalKey, payloadString.getBytes(StandardCharsets.UTF_8));
    payloadCompressed = false;
    return this;
  }

  public Payload getPayload() {
    // The decrypted text goes straight into JSONObject, so getPayload returns only after a
    // successful decrypt and parse.
    return Payload.fromJSON(new JSONObject(SecurityManager.getInstance().decryptPayload(this)));
  }

  public byte[] getEncryptedTemporalKey() {
    return encryptedTemporalKey;
  }

  public Long getAlias() {
    return alias;
  }

  public byte[] getEncryptedPayload() {
    return encryptedPayload;
  }

  public boolean isPayloadCompressed() {
    return payloadCompressed;
  }

  public int getUncompressedLength() {
    return uncompressedLength;
  }

  public JSONObject toJSON() {
    JSONObject result = new JSONObject();
    result.put(ALIAS, alias);
    result.put(ENCRYPTED_TEMPORAL_KEY, encryptedTemporalKey);
    result.put(ENCRYPTED_PAYLOAD, encryptedPayload);
    // The compression flag and the length are written only together, matching the rule noted on
    // UNCOMPRESSED_LENGTH.
    if (payloadCompressed) {
      result.put(PAYLOAD_COMPRESSED, true);
      result.put(UNCOMPRESSED_LENGTH, uncompressedLength);
    }
    return result;
  }

  public static PayloadVault fromJSON(JSONObject json) {
    PayloadVault result = new PayloadVault();
    // Unknown keys are skipped. Unlike Packet, compression is read only from key "d", so a length
    // key without that flag leaves payloadCompressed false.
    json.keySet().forEach(key -> {
      switch (key) {
        case ALIAS: {
          result.alias = json.getLong(key);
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
        case PAYLOAD_COMPRESSED: {
          result.payloadCompressed = json.getBoolean(key);
          break;
        }
        case UNCOMPRESSED_LENGTH: {
          result.uncompressedLength = json.getInt(key);
          break;
        }
      }
    });
    return result;
  }
}
