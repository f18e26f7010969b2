package io.miviVia.endpoint;

import io.miviVia.json.JSONObject;
import io.miviVia.security.SecurityManager;

import java.util.Objects;

/**
 * An e-mail address with its hash (SecurityManager.hashEmailAddress), the endpoint's signature of the hash's bytes and the
 * MiviVia Core's countersignature of that signature (as SecurityManager.verifySignedEmailAddress checks them).
 * The clear-text address is covered by no signature; strip() drops it and keeps the rest.
 */
public class SignedEmailAddress {

    private static final String EMAIL_ADDRESS = "a";
    private static final String HASHED_EMAIL_ADDRESS = "b";
    private static final String SIGNATURE_OF_HASHED_EMAIL_ADDRESS = "c";
    private static final String SIGNATURE_OF_SIGNATURE_OF_HASHED_EMAIL_ADDRESS = "d";

    public String emailAddress = "";
    public String hashedEmailAddress;
    public byte[] signatureOfHashedEmailAddress;
    public byte[] signatureOfSignatureOfHashedEmailAddress;

    public SignedEmailAddress() {}

    /**
     * Hashes emailAddress and signs the hash with my key; the Core adds its countersignature later.
     */
    public SignedEmailAddress(String emailAddress) {
        SecurityManager securityManager = SecurityManager.getInstance();
        this.emailAddress = emailAddress;
        hashedEmailAddress = securityManager.hashEmailAddress(emailAddress);
        signatureOfHashedEmailAddress = securityManager.signDataWithMyKey(hashedEmailAddress.getBytes());
    }

    /**
     * @return true if this address is complete, its hash matches it, and it is signed by my key and countersigned by the Core
     */
    public boolean isValid() {
        if (emailAddress.isEmpty() || hashedEmailAddress == null
                || signatureOfHashedEmailAddress == null || signatureOfSignatureOfHashedEmailAddress == null) {
            return false;
        }
        SecurityManager securityManager = SecurityManager.getInstance();
        return hashedEmailAddress.equals(securityManager.hashEmailAddress(emailAddress))
                && securityManager.verifySignedEmailAddress(securityManager.getEncodedPublicKey(), this);
    }

    /**
     * @return a copy without the clear-text address, keeping the hash and both signatures
     */
    public SignedEmailAddress strip() {
        SignedEmailAddress result = new SignedEmailAddress();
        result.hashedEmailAddress = hashedEmailAddress;
        result.signatureOfHashedEmailAddress = signatureOfHashedEmailAddress;
        result.signatureOfSignatureOfHashedEmailAddress = signatureOfSignatureOfHashedEmailAddress;
        return result;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        if (!emailAddress.isEmpty()) {
            result.put(EMAIL_ADDRESS, emailAddress);
        }
        if (hashedEmailAddress != null) {
            result.put(HASHED_EMAIL_ADDRESS, hashedEmailAddress);
        }
        if (signatureOfHashedEmailAddress != null) {
            result.put(SIGNATURE_OF_HASHED_EMAIL_ADDRESS, signatureOfHashedEmailAddress);
        }
        if (signatureOfSignatureOfHashedEmailAddress != null) {
            result.put(SIGNATURE_OF_SIGNATURE_OF_HASHED_EMAIL_ADDRESS, signatureOfSignatureOfHashedEmailAddress);
        }
        return result;
    }

    public static SignedEmailAddress fromJSON(JSONObject json) {
        SignedEmailAddress result = new SignedEmailAddress();
        json.keySet().forEach(key -> {
            switch (key) {
                case EMAIL_ADDRESS -> result.emailAddress = json.getString(key);
                case HASHED_EMAIL_ADDRESS -> result.hashedEmailAddress = json.getString(key);
                case SIGNATURE_OF_HASHED_EMAIL_ADDRESS -> result.signatureOfHashedEmailAddress = json.getByteArray(key);
                case SIGNATURE_OF_SIGNATURE_OF_HASHED_EMAIL_ADDRESS -> result.signatureOfSignatureOfHashedEmailAddress = json.getByteArray(key);
                default -> {}
            }
        });
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(hashedEmailAddress);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(hashedEmailAddress, ((SignedEmailAddress) obj).hashedEmailAddress);
    }

    @Override
    public String toString() {
        return "SignedEmailAddress " + hashedEmailAddress;    // not the clear-text address: this goes to logs
    }
}
