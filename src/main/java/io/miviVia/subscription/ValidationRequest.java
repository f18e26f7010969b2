/*
 * Carries the data for an email validation request: base URL, application name, extra parameters,
 * time stamp, locale and a signed email address. It leaves the object only in encrypted form:
 * toEncrypted turns the compact JSON into ciphertext with SecurityManager and the given signet,
 * then Base64; fromEncrypted reverses those steps in the opposite order. toJSON and fromJSON are
 * private, so the encrypted string is the only serialised form other code can exchange.
 */
package io.miviVia.subscription;

import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.utils.Utils;

import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;

public final class ValidationRequest {
    private static final String BASE_URL = "a";
    private static final String APPLICATION_NAME = "b";
    private static final String TIME_STAMP = "d";
    private static final String LOCALE = "e";
    private static final String ADDITIONAL_PARAMETERS = "f";
    private static final String SIGNED_EMAIL_ADDRESS = "g";

    public String baseURL;
    public String applicationName;
    public HashMap<String, String> additionalParameters = new HashMap<>();
    public long timeStamp;
    public Locale locale;
    public SignedEmailAddress signedEmailAddress;

    /**
     * The plain email address is wrapped in a new SignedEmailAddress here rather than stored as a
     * string.
     */
    public ValidationRequest(String baseURL, String applicationName, HashMap<String, String> additionalParameters, String emailAddress, long timeStamp, Locale locale) {
        this.baseURL = baseURL;
        this.applicationName = applicationName;
        this.additionalParameters = additionalParameters;
        signedEmailAddress = new SignedEmailAddress(emailAddress);
        this.timeStamp = timeStamp;
        this.locale = locale;
    }

    /**
     * Used only by fromJSON; fields whose keys are absent stay null or zero, and
     * additionalParameters keeps its empty initial map.
     */
    private ValidationRequest() {}

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    private JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(BASE_URL, baseURL);
        result.put(APPLICATION_NAME, applicationName);
        // The parameters key is omitted when empty; fromJSON then leaves the empty initial map in
        // place.
        if (!additionalParameters.isEmpty()) {
            JSONObject map = new JSONObject();
            additionalParameters.forEach(map::put);
            result.put(ADDITIONAL_PARAMETERS, map);
        }
        result.put(TIME_STAMP, timeStamp);
        result.put(SIGNED_EMAIL_ADDRESS, signedEmailAddress.toJSON());
        // Called on locale without a check, so a request built with a null locale cannot be
        // serialised.
        result.put(LOCALE, locale.toString());
        return result;
    }

    private static ValidationRequest fromJSON(JSONObject json) {
        ValidationRequest result = new ValidationRequest();

        json.keySet().forEach(key -> {
            switch (key) {
                case BASE_URL -> result.baseURL = json.getString(key);
                case APPLICATION_NAME -> result.applicationName = json.getString(key);
                case ADDITIONAL_PARAMETERS -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(name -> result.additionalParameters.put(name, map.getString(name)));
                }
                case TIME_STAMP -> result.timeStamp = json.getLong(key);
                case SIGNED_EMAIL_ADDRESS -> result.signedEmailAddress = SignedEmailAddress.fromJSON(json.getJSONObject(key));
                case LOCALE -> result.locale = Utils.extractLocalFromString(json.getString(key));
            }
        });

        return result;
    }

    /**
     * Steps: compact JSON text, then encryption by SecurityManager with the signet, then standard
     * Base64 so the ciphertext travels as a string.
     */
    public String toEncrypted(Signet signet) {
        String jsonString = toJSON().toString(0);
        byte[] cipherText = io.miviVia.security.SecurityManager.getInstance().encryptValidationRequest(jsonString, signet);
        return Base64.getEncoder().encodeToString(cipherText);
    }

    /**
     * Any failure along the way, whether bad Base64, failed decryption or malformed JSON, is
     * caught and turned into a null result, so callers must check for null.
     */
    public static ValidationRequest fromEncrypted(String base64String, Signet signet) {
        try {
            byte[] cipherText = Base64.getDecoder().decode(base64String);
            String clearText = io.miviVia.security.SecurityManager.getInstance().decryptValidationRequest(cipherText, signet);
            JSONObject jsonObject = new JSONObject(clearText);
            return ValidationRequest.fromJSON(jsonObject);
        } catch (Exception ex) {
            return null;
        }
    }
}
