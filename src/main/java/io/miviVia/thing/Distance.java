package io.miviVia.thing;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.Arrays;
import java.util.Objects;

/**
 * The Distance complex type supports measurement in range finder type applications.
 * A Distance might be retrieved after asking the range finder for information
 * with a sense command. If successful, the returned value will be similar to the following:<br><br>
 *
 * <pre>
 *
 * {
 *     'c':8,
 *     'a':[115, 115, 116, 116, 117, 117, 117, 117],
 *     'b':[61, 61, 61, 61, 61, 61, 61, 61]
 * }
 * </pre>
 * <p>
 * Only the first <i>count</i> samples are serialized.  */

public final class Distance {

    // Short formatted keys for compact JSON
    private static final String DISTANCES = "a";
    /**
     * distances[i] and amplitudes[i] together form one sample, so the two arrays are always read
     * and written at the same index.
     */
    private static final String AMPLITUDES = "b";
    private static final String COUNT = "c";

    /**
     * An array of eight Distance samples. */

    public int[] distances = new int[8];

    /**
     * An array of eight amplitudes. */

    public int[] amplitudes = new int[8];

    /**
     * The count of Distance samples. Valid range is [0..8]. */

    public int count;

    /**
     * Creates a new Distance instance. */

    public Distance() {
    }

    /**
     * Converts this Distance to a JSONObject. */

    public JSONObject toJSON()
    {
        JSONObject result = new JSONObject();
        // A count of 0 or less produces an empty object and drops both arrays, even if they hold
        // data.
        if (count > 0) {
            result.put(COUNT, count);
            JSONArray array1 = new JSONArray();
            JSONArray array2 = new JSONArray();
            // The arrays are public and can be replaced with shorter ones, so the limit is the
            // smallest of the three lengths. For example, count 8 with a 5-element amplitudes
            // array writes 5 samples.
            int limit = Math.min(count, Math.min(distances.length, amplitudes.length));
            for (int i=0; i<limit; i++) {
                array1.put(distances[i]);
                array2.put(amplitudes[i]);
            }
            result.put(DISTANCES, array1);
            result.put(AMPLITUDES, array2);
        }
        return result;
    }

    /**
     * Converts a JSONObject to a Distance. */

    public static Distance fromJSON(JSONObject json) {
        Distance result = new Distance();
        json.keySet().forEach(key -> {
                    switch (key) {
                        case COUNT:
                            // Clamped to [0..8], so 12 becomes 8 and -3 becomes 0. It is not
                            // checked against the arrays actually received, since keys may arrive
                            // in any order.
                            result.count = Math.max(0, Math.min(json.getInt(key), result.distances.length));
                            break;
                        case DISTANCES:
                            JSONArray array = json.getJSONArray(key);
                            // Array entries past the eighth are dropped, and slots with no entry
                            // stay 0.
                            for (int i=0; i<Math.min(array.length(), result.distances.length); i++) {
                                result.distances[i] = array.getInt(i);
                            }
                            break;
                        case AMPLITUDES:
                            array = json.getJSONArray(key);
                            for (int i=0; i<Math.min(array.length(), result.amplitudes.length); i++) {
                                result.amplitudes[i] = array.getInt(i);
                            }
                            break;
                        default:
                            break;
                    }
        });
        return result;
    }

    /**
     * Returns a String representation of this Distance. */

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Distance distance = (Distance) o;
        // All eight slots are compared, including those past count that toJSON does not write, so
        // an instance rebuilt from its JSON can differ from its source.
        return count == distance.count && Arrays.equals(distances, distance.distances) && Arrays.equals(amplitudes, distance.amplitudes);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(count);
        result = 31 * result + Arrays.hashCode(distances);
        result = 31 * result + Arrays.hashCode(amplitudes);
        return result;
    }
}
