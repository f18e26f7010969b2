/*
 * Holds the zeroizer trigger settings: a salted hash of the trigger password and whether that
 * password is enabled. toJSON and fromJSON move both values under one-letter keys. Both setters
 * return whether the stored value actually changed.
 */
package io.miviVia.security;

import io.miviVia.json.JSONObject;

public class ZeroizerTriggerModel {

    private static final String TRIGGER_PASSWORD = "a";
    private static final String PASSWORD_ENABLED = "b";

    private String triggerPassword = "";    // salted hash made by SecurityManager.createHashedPassword, "" when not set
    private boolean passwordEnabled;

    public ZeroizerTriggerModel(){}

    public final JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(TRIGGER_PASSWORD, triggerPassword);
        result.put(PASSWORD_ENABLED, passwordEnabled);
        return result;
    }

    public static ZeroizerTriggerModel fromJSON(JSONObject json) {
        ZeroizerTriggerModel result = new ZeroizerTriggerModel();
        // Unknown keys are skipped, and a missing key leaves that field at its default: no trigger
        // password, and disabled.
        json.keySet().forEach((key) -> {
            switch (key) {
                case TRIGGER_PASSWORD:
                    result.triggerPassword=json.getString(key);
                    break;
                case PASSWORD_ENABLED:
                    result.passwordEnabled=json.getBoolean(key);
                    break;
                default:
                    break;
            }
        });
        return result;
    }

    public boolean getPasswordEnabled() {
        return passwordEnabled;
    }

    /**
     * @return true if the state changed
     */
    public boolean setPasswordEnabled(boolean passwordEnabled) {
        if (this.passwordEnabled == passwordEnabled) {
            return false;
        }
        this.passwordEnabled = passwordEnabled;
        return true;
    }

    /**
     * @return the salted hash of the trigger password, "" if none is set
     */
    public String getTriggerPassword() {
        return triggerPassword;
    }

    /**
     * Stores the salted hash of clearTextPassword.
     * @return true if the trigger password changed
     */
    public boolean setTriggerPassword(String clearTextPassword) {
        SecurityManager securityManager = SecurityManager.getInstance();
        // A salted hash can't be compared as a string, so the cleartext is checked against the
        // stored hash instead; setting the same password again returns false and keeps the old
        // hash.
        if (securityManager.validateHashedPassword(clearTextPassword, triggerPassword)) {
            return false;
        }
        triggerPassword = securityManager.createHashedPassword(clearTextPassword);
        return true;
    }

}
