/*
 * Holds the rules for how content may be redistributed, copied, annotated and sent, with defaults
 * set in the field initializers. toJSON writes only the fields that differ from those defaults.
 * fromJSON starts from a fresh default instance and overwrites just the keys present, so a default
 * policy serializes to an empty object and reads back equal. Setters return this for chaining, and
 * equals and hashCode cover every field.
 */
package io.miviVia.policy;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class DistributionPolicy {
    /**
     * Twenty seconds in milliseconds, 20000; toJSON compares idleTime with it to decide whether to
     * write that field.
     */
    private static final long DEFAULT_IDLE_TIME = TimeUnit.SECONDS.toMillis(20);
    // JSON
    private static final String LOCATION = "a";
    private static final String WHEN_NEAR_LOCATION = "b";
    private static final String ENABLE_REDISTRIBUTION = "c";
    private static final String MAX_REDISTRIBUTION_DEPTH = "d";
    private static final String IDLE_TIME = "e";
    private static final String ENABLE_SEND_AFTER_IDLE = "f";
    private static final String ENABLE_SEND_TO_ALL = "g";
    private static final String ENABLE_SEND_TO_ANY = "h";
    private static final String ENABLE_READ_ONLY_COPY = "i";
    private static final String ENABLE_ANNOTATION = "j";

    /**
     * Each initializer here is the default that toJSON leaves out, so changing one changes what an
     * omitted key means for JSON stored earlier.
     */
    private boolean enableRedistribution = false;
    private Long maxRedistributionDepth = 0L;
    private Long idleTime = DEFAULT_IDLE_TIME;
    /**
     * Null means no location; within this class it is assigned only in fromJSON.
     */
    private Long[] location;
    private boolean enableSendAfterIdle = true;
    private boolean enableSendToAll = true;
    private boolean enableSendToAny = false;
    private boolean whenNearLocation = false;
    private boolean enableReadOnlyCopy = false;
    private boolean enableAnnotation = false;

    // shared default instance; its setters should not be called.
    public final static DistributionPolicy DEFAULT_DISTRIBUTION_POLICY = new DistributionPolicy();

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        if (enableRedistribution) {
            json.put(ENABLE_REDISTRIBUTION, enableRedistribution);
        }
        // Only a positive depth is written, so a negative depth reads back as the default 0.
        if (maxRedistributionDepth > 0) {
            json.put(MAX_REDISTRIBUTION_DEPTH, maxRedistributionDepth);
        }
        // idleTime is unboxed for a numeric comparison, so an explicit 20000 counts as the default
        // and is omitted, e.g. setIdleTime(20000) followed by toJSON writes no IDLE_TIME key.
        if (idleTime != DEFAULT_IDLE_TIME) {
            json.put(IDLE_TIME, idleTime);
        }
        // Send-after-idle and send-to-all default to true, so only a false value is written.
        if (!enableSendAfterIdle) {
            json.put(ENABLE_SEND_AFTER_IDLE, enableSendAfterIdle);
        }
        if (!enableSendToAll) {
            json.put(ENABLE_SEND_TO_ALL, enableSendToAll);
        }
        // Send-to-any, read-only copy and annotation default to false, so only a true value is
        // written.
        if (enableSendToAny) {
            json.put(ENABLE_SEND_TO_ANY, enableSendToAny);
        }
        if (enableReadOnlyCopy) {
            json.put(ENABLE_READ_ONLY_COPY, enableReadOnlyCopy);
        }
        if (enableAnnotation) {
            json.put(ENABLE_ANNOTATION, enableAnnotation);
        }
        // Values are written in array order and restored in the same order. An empty array is
        // still written and reads back as a zero-length array, not null.
        if (location != null) {
            JSONArray array = new JSONArray();
            for (Long value: location) {
                array.put(value);
            }
            json.put(LOCATION, array);
        }
        if (whenNearLocation != false) {
            json.put(WHEN_NEAR_LOCATION, whenNearLocation);
        }
        return json;
    }

    public static DistributionPolicy fromJSON(JSONObject json) {
        DistributionPolicy result = new DistributionPolicy();
        // Keys absent from the JSON keep the defaults from the field initializers, and
        // unrecognised keys are skipped.
        for (String key: json.keySet()) {
            switch (key) {
                case ENABLE_READ_ONLY_COPY: {
                    result.enableReadOnlyCopy = json.getBoolean(key);
                    break;
                }
                case ENABLE_ANNOTATION: {
                    result.enableAnnotation = json.getBoolean(key);
                    break;
                }
                case ENABLE_REDISTRIBUTION: {
                    result.enableRedistribution = json.getBoolean(key);
                    break;
                }
                case MAX_REDISTRIBUTION_DEPTH: {
                    result.maxRedistributionDepth = json.getLong(key);
                    break;
                }
                case IDLE_TIME: {
                    result.idleTime = json.getLong(key);
                    break;
                }
                case ENABLE_SEND_AFTER_IDLE: {
                    result.enableSendAfterIdle = json.getBoolean(key);
                    break;
                }
                case ENABLE_SEND_TO_ALL: {
                    result.enableSendToAll = json.getBoolean(key);
                    break;
                }
                case ENABLE_SEND_TO_ANY: {
                    result.enableSendToAny = json.getBoolean(key);
                    break;
                }
                case LOCATION: {
                    JSONArray array = json.getJSONArray(key);
                    result.location = new Long[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        result.location[i] = array.getLong(i);
                    }
                    break;
                }
                case WHEN_NEAR_LOCATION: {
                    result.whenNearLocation = json.getBoolean(key);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    // true when either redistribution or a read-only copy is allowed
    public boolean isRightToExport() {
        return isEnableRedistribution() || isEnableReadOnlyCopy();
    }

    public boolean isEnableAnnotation() {
        return enableAnnotation;
    }

    /**
     * Setters mutate this instance and return it, so calling one on DEFAULT_DISTRIBUTION_POLICY
     * would change it for every holder.
     */
    public DistributionPolicy setEnableAnnotation(boolean state) {
        this.enableAnnotation = state;
        return this;
    }

    public boolean isEnableReadOnlyCopy() {
        return enableReadOnlyCopy;
    }

    /**
     * Sets enableReadOnlyCopy, one of the two flags that isRightToExport checks.
     */
    public DistributionPolicy setEnableReadyOnlyCopy(boolean state) {
        this.enableReadOnlyCopy = state;
        return this;
    }

    public boolean isEnableRedistribution() {
        return enableRedistribution;
    }

    /**
     * Also feeds isRightToExport; turning it on grants export even when read-only copy is off.
     */
    public DistributionPolicy setEnableRedistribution(boolean enableRedistribution) {
        this.enableRedistribution = enableRedistribution;
        return this;
    }

    public long getMaxRedistributionDepth() {
        return maxRedistributionDepth;
    }

    /**
     * Accepts any long, but values of zero or below are dropped by toJSON and reload as 0.
     */
    public DistributionPolicy setMaxRedistributionDepth(long maxRedistributionDepth) {
        this.maxRedistributionDepth = maxRedistributionDepth;
        return this;
    }

    public long getIdleTime() {
        return idleTime;
    }

    /**
     * Milliseconds, matching DEFAULT_IDLE_TIME; any value other than 20000 is serialized.
     */
    public DistributionPolicy setIdleTime(long idleTime) {
        this.idleTime = idleTime;
        return this;
    }

    public boolean isEnableSendAfterIdle() {
        return enableSendAfterIdle;
    }

    public DistributionPolicy setEnableSendAfterIdle(boolean enableSendAfterIdle) {
        this.enableSendAfterIdle = enableSendAfterIdle;
        return this;
    }

    public boolean isEnableSendToAll() {
        return enableSendToAll;
    }

    public DistributionPolicy setEnableSendToAll(boolean enableSendToAll) {
        this.enableSendToAll = enableSendToAll;
        return this;
    }

    public boolean isEnableSendToAny() {
        return enableSendToAny;
    }

    public DistributionPolicy setEnableSendToAny(boolean enableSendToAny) {
        this.enableSendToAny = enableSendToAny;
        return this;
    }

    /**
     * Booleans and the boxed Long fields are compared by value. location counts as equal when both
     * are null, or when both hold equal elements in the same order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DistributionPolicy that = (DistributionPolicy) o;
        if (enableRedistribution != that.enableRedistribution) return false;
        if (enableSendAfterIdle != that.enableSendAfterIdle) return false;
        if (enableSendToAll != that.enableSendToAll) return false;
        if (enableSendToAny != that.enableSendToAny) return false;
        if (whenNearLocation != that.whenNearLocation) return false;
        if (enableReadOnlyCopy != that.enableReadOnlyCopy) return false;
        if (enableAnnotation != that.enableAnnotation) return false;
        if (!Objects.equals(maxRedistributionDepth, that.maxRedistributionDepth))
            return false;
        if (!Objects.equals(idleTime, that.idleTime)) return false;
        if (location != null && that.location != null) {
            return Arrays.equals(location, that.location);
        } else if (location == null && that.location == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Combines every field with the usual multiply-by-31 scheme. Arrays.hashCode gives 0 for a
     * null location, which matches equals treating two nulls as equal.
     */
    @Override
    public int hashCode() {
        int result = (enableRedistribution ? 1 : 0);
        result = 31 * result + (maxRedistributionDepth != null ? maxRedistributionDepth.hashCode() : 0);
        result = 31 * result + (idleTime != null ? idleTime.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(location);
        result = 31 * result + (enableSendAfterIdle ? 1 : 0);
        result = 31 * result + (enableSendToAll ? 1 : 0);
        result = 31 * result + (enableSendToAny ? 1 : 0);
        result = 31 * result + (whenNearLocation ? 1 : 0);
        result = 31 * result + (enableReadOnlyCopy ? 1 : 0);
        result = 31 * result + (enableAnnotation ? 1 : 0);
        return result;
    }
}
