/*
 * Holds an account's login count and password creation time and converts them to and from a
 * compact JSON object with one-letter keys. fromJSON starts from zero values and fills in only the
 * keys it recognizes, so unknown keys are ignored and missing ones stay 0.
 */
package io.miviVia.security;

import io.miviVia.json.JSONObject;

public class AccountStatistics {

    /**
     * These short keys are the JSON field names, and toJSON and fromJSON must agree on them.
     */
    private static final String TOTAL_LOGINS="a";
    private static final String PASSWORD_CREATION_DATE="b";

    private long totalLogins;
    private long passwordCreationDate;

    AccountStatistics(){}

    public final JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(TOTAL_LOGINS, totalLogins);
        result.put(PASSWORD_CREATION_DATE, passwordCreationDate);
        return result;
    }

    public static AccountStatistics fromJSON(JSONObject json) {
        AccountStatistics result = new AccountStatistics();
        // Keys are matched one by one, so the order of the JSON fields does not matter.
        json.keySet().forEach((key) -> {
            switch (key) {
                case TOTAL_LOGINS:
                    result.totalLogins=json.getLong(key);
                    break;
                case PASSWORD_CREATION_DATE:
                    result.passwordCreationDate=json.getLong(key);
                    break;
                default:
                    break;
            }
        });
        return result;
    }

    public long getTotalLogins() {
        return totalLogins;
    }

    public void incrementTotalLogins(){
        totalLogins++;
    }

    public void setTotalLogins(long totalLogins) {
        this.totalLogins = totalLogins;
    }

    public long getPasswordCreationDate() {
        return passwordCreationDate;
    }

    public void setPasswordCreationDate(long passwordCreationDate) {
        this.passwordCreationDate = passwordCreationDate;
    }

    @Override
    public String toString() {
        // toString(0) produces the compact JSON text.
        return this.toJSON().toString(0);
    }

}
