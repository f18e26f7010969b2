/*
 * Holds three double values and a ten-element double array, and round-trips them through a JSON
 * object keyed by one-letter constants; equals and hashCode compare every field, the array element
 * by element.
 */
package io.miviVia.thing;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.Arrays;
import java.util.Objects;

public final class Sound {
    /**
     * These short keys are shared by toJSON and fromJSON, so changing one constant stops fromJSON
     * from reading JSON that toJSON wrote before.
     */
    private static final String DB = "a";
    private static final String DBA = "b";
    private static final String DBC = "c";
    private static final String OCTAVES = "d";

    public double dB;
    public double dBa;
    public double dBc;
    /**
     * Fixed at ten entries; fromJSON fills it in place and never resizes it.
     */
    public double[] octaves = new double[10];


    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        result.put(DB, dB);
        result.put(DBA, dBa);
        result.put(DBC, dBc);

        JSONArray array = new JSONArray();
        for(double octave:octaves){
            array.put(octave);
        }
        result.put(OCTAVES, array);

        return result;
    }

    /**
     * Unknown keys are ignored and missing keys leave their field at 0. An octave array longer
     * than ten has its extra entries dropped, and a shorter one leaves the remaining slots at 0.
     */
    public static Sound fromJSON(JSONObject json) {
        Sound result = new Sound();

        json.keySet().forEach(key -> {
            switch(key){
                case DB:result.dB = json.getDouble(key);break;
                case DBA:result.dBa = json.getDouble(key);break;
                case DBC:result.dBc = json.getDouble(key);break;
                case OCTAVES:
                    JSONArray array = json.getJSONArray(key);
                    for(int i = 0;i < array.length();i++){
                        if(i<result.octaves.length) result.octaves[i] = array.getDouble(i);
                    }
                break;
            }
        });

        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Sound sound = (Sound) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the hash built from the same fields.
        return Double.compare(sound.dB, dB) == 0 && Double.compare(sound.dBa, dBa) == 0 && Double.compare(sound.dBc, dBc) == 0 && Arrays.equals(octaves, sound.octaves);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(dB, dBa, dBc);
        result = 31 * result + Arrays.hashCode(octaves);
        return result;
    }
}
