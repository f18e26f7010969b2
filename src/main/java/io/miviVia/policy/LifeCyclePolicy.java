/*
 * Holds one item's life cycle settings: birth and death values, their enable flags, a location
 * with a near-location flag, and a persistence flag. It offers chainable setters, a JSON form with
 * one-letter keys and value equality. LifeCycleManager reads isEnableRelativeDeath, getDeath and
 * isEnableDeathAfterViewed to decide whether to start a timer or viewed-by tracking. A new
 * instance has relative death and persistence on and everything else off or null.
 */
package io.miviVia.policy;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class LifeCyclePolicy
{
    /**
     * Keys shared by toJSON and fromJSON; renaming one makes stored policies fall back to the
     * default for that setting.
     */
    private static final String BIRTH = "a";
    private static final String ENABLE_BIRTH = "b";
    private static final String DEATH = "c";
    private static final String ENABLE_RELATIVE_DEATH = "d";
    private static final String ENABLE_DEATH_AFTER_VIEWED = "e";
    private static final String LOCATION = "g";
    private static final String WHEN_NEAR_LOCATION = "h";
    private static final String PERSISTENT = "i";
    /**
     * Null birth or death means unset; a non-null death alone is enough for LifeCycleManager to
     * age the item.
     */
    private Long birth = null;
    private boolean enableBirth = false;
    private Long death = null;
    private boolean enableRelativeDeath = true;
    private boolean enableDeathAfterViewed = false;//after viewed by all subscribers, the message will be deleted.
    /**
     * Stays null until set, and toJSON then leaves the location key out.
     */
    private Long[] location;
    private boolean whenNearLocation = false;
    private boolean persistent = true;

    //Default policy: expires after 60 days.
    public static final LifeCyclePolicy DEFAULT_LIFE_CYCLE_POLICY = new LifeCyclePolicy().setDeath(TimeUnit.DAYS.toMillis(60));

    public Long getBirth()
    {return birth;}

    /**
     * Setters return this so calls chain, as DEFAULT_LIFE_CYCLE_POLICY does with setDeath of 60
     * days, that is 5,184,000,000 ms, while keeping relative death on.
     */
    public LifeCyclePolicy setBirth(Long birth)
    {
        this.birth = birth;
        return this;
    }

    public boolean isEnableBirth()
    {return enableBirth;}

    public LifeCyclePolicy setEnableBirth(boolean enableBirth)
    {
        this.enableBirth = enableBirth;
        return this;
    }

    public Long getDeath()
    {return death;}

    public LifeCyclePolicy setDeath(Long death)
    {
        this.death = death;
        return this;
    }

    public boolean isEnableRelativeDeath()
    {return enableRelativeDeath;}

    public LifeCyclePolicy setEnableRelativeDeath(boolean enableDeath)
    {
        this.enableRelativeDeath = enableDeath;
        return this;
    }

    public boolean isEnableDeathAfterViewed()
    {return enableDeathAfterViewed;}

    public LifeCyclePolicy setEnableDeathAfterViewed(boolean state)
    {enableDeathAfterViewed = state; return this;}

    /**
     * Returns the stored array itself, and setLocation stores the caller's array, so edits through
     * either reference change this policy.
     */
    public Long[] getLocation()
    {return location;}

    public LifeCyclePolicy setLocation(Long[] location)
    {
        this.location = location;
        return this;
    }

    public boolean isWhenNearLocation()
    {return whenNearLocation;}

    public LifeCyclePolicy setWhenNearLocation(boolean whenNearLocation)
    {
        this.whenNearLocation = whenNearLocation;
        return this;
    }

    public LifeCyclePolicy setPersistent(boolean value)
    {
        this.persistent = value;
        return this;
    }

    public boolean isPersistent()
    {return persistent;}

    @Override
    public String toString()
    {
        // The JSON form, with an indent argument of 4.
        return toJSON().toString(4);
    }

    /**
     * Every flag and both birth and death are always written; location is written only when set,
     * as an array of its values in order.
     */
    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        json.put(BIRTH, birth);
        json.put(ENABLE_BIRTH, enableBirth);
        json.put(DEATH, death);
        json.put(ENABLE_RELATIVE_DEATH, enableRelativeDeath);
        json.put(ENABLE_DEATH_AFTER_VIEWED, enableDeathAfterViewed);
        json.put(PERSISTENT, persistent);
        if (location != null)
        {
            JSONArray array = new JSONArray();
            for (Long value: location)
                array.put(value);
            json.put(LOCATION, array);
        }
        json.put(WHEN_NEAR_LOCATION, whenNearLocation);
        return json;
    }

    /**
     * Starts from a fresh default instance, so an absent key keeps its default (a missing
     * relative-death key leaves it on) and unrecognised keys are ignored.
     */
    public static LifeCyclePolicy fromJSON(JSONObject json) {
        LifeCyclePolicy result = new LifeCyclePolicy();

        for (String key: json.keySet())
        {
            switch (key)
            {
                case PERSISTENT -> result.persistent = json.getBoolean(key);
                case BIRTH -> result.birth = json.getLong(key);
                case ENABLE_BIRTH -> result.enableBirth = json.getBoolean(key);
                case DEATH -> result.death = json.getLong(key);
                case ENABLE_RELATIVE_DEATH -> result.enableRelativeDeath = json.getBoolean(key);
                case ENABLE_DEATH_AFTER_VIEWED -> result.enableDeathAfterViewed = json.getBoolean(key);
                case LOCATION -> {
                    JSONArray array = json.getJSONArray(key);
                    // The array is sized from the JSON array's length, so an empty JSON array
                    // yields an empty, non-null location.
                    result.location = new Long[array.length()];
                    for (int i = 0; i < array.length(); i++)
                        result.location[i] = array.getLong(i);
                }
                case WHEN_NEAR_LOCATION -> result.whenNearLocation = json.getBoolean(key);
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; deepHashCode returns 0 for a null location, in line with
        // equals treating two null locations as equal.
        int hash = 7;
        hash = 59 * hash + Objects.hashCode(this.birth);
        hash = 59 * hash + (this.enableBirth ? 1 : 0);
        hash = 59 * hash + Objects.hashCode(this.death);
        hash = 59 * hash + (this.enableRelativeDeath ? 1 : 0);
        hash = 59 * hash + (this.enableDeathAfterViewed ? 1 : 0);
        hash = 59 * hash + Arrays.deepHashCode(this.location);
        hash = 59 * hash + (this.whenNearLocation ? 1 : 0);
        hash = 59 * hash + (this.persistent ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LifeCyclePolicy other = (LifeCyclePolicy) obj;
        if (this.enableBirth != other.enableBirth) {
            return false;
        }
        if (this.enableRelativeDeath != other.enableRelativeDeath) {
            return false;
        }
        if (this.enableDeathAfterViewed != other.enableDeathAfterViewed) {
            return false;
        }
        if (this.whenNearLocation != other.whenNearLocation) {
            return false;
        }
        if (this.persistent != other.persistent) {
            return false;
        }
        if (!Objects.equals(this.birth, other.birth)) {
            return false;
        }
        if (!Objects.equals(this.death, other.death)) {
            return false;
        }
        // Location is compared last: both set means element-wise comparison, exactly one null
        // means unequal, and both null falls through to equal.
        if (this.location != null && other.location != null) {
            return Arrays.equals(this.location, other.location);
        }else if (this.location == null ^ other.location == null) {
            return false;

        }
        return true;
    }
}
