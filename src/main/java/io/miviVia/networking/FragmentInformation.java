/*
 * Records where one fragment of a split payload belongs: which assembler collects it, the whole
 * payload's size, how many fragments there are, this fragment's index and its start index in the
 * payload. toJSON writes these five values under one-letter keys and fromJSON reads the same keys
 * back, so the two must change together. toString prints that JSON, and equals and hashCode both
 * use all five fields.
 */
package io.miviVia.networking;

import io.miviVia.json.JSONObject;

import java.util.Objects;

/**
 * Where one fragment of a payload too large to send whole belongs in the payload that the assembler rebuilds.
 */
final class FragmentInformation {

    /**
     * Renaming any of these keys stops fromJSON from reading JSON written under the old key.
     */
    private static final String ASSEMBLER_ID = "a";
    private static final String TOTAL_PAYLOAD_SIZE = "b";
    private static final String TOTAL_FRAGMENTS = "c";
    private static final String FRAGMENT_INDEX = "d";
    private static final String FRAGMENT_START_INDEX = "e";

    final AssemblerID assemblerID;
    final long totalPayloadSize;
    final int totalFragments;
    final int fragmentIndex;
    final long fragmentStartIndex;

    FragmentInformation(AssemblerID assemblerID, long totalPayloadSize, int totalFragments, int fragmentIndex, long fragmentStartIndex) {
        this.assemblerID = assemblerID;
        this.totalPayloadSize = totalPayloadSize;
        this.totalFragments = totalFragments;
        this.fragmentIndex = fragmentIndex;
        this.fragmentStartIndex = fragmentStartIndex;
    }

    JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // The assembler ID is written as its string form, which fromJSON parses back with
        // AssemblerID.fromString.
        result.put(ASSEMBLER_ID, assemblerID.toString());
        result.put(TOTAL_PAYLOAD_SIZE, totalPayloadSize);
        result.put(TOTAL_FRAGMENTS, totalFragments);
        result.put(FRAGMENT_INDEX, fragmentIndex);
        result.put(FRAGMENT_START_INDEX, fragmentStartIndex);
        return result;
    }

    static FragmentInformation fromJSON(JSONObject json) {
        return new FragmentInformation(AssemblerID.fromString(json.getString(ASSEMBLER_ID)), json.getLong(TOTAL_PAYLOAD_SIZE),
                json.getInt(TOTAL_FRAGMENTS), json.getInt(FRAGMENT_INDEX), json.getLong(FRAGMENT_START_INDEX));
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FragmentInformation other = (FragmentInformation) obj;
        return totalPayloadSize == other.totalPayloadSize && totalFragments == other.totalFragments && fragmentIndex == other.fragmentIndex
                && fragmentStartIndex == other.fragmentStartIndex && assemblerID.equals(other.assemblerID);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal instances always hash alike.
        return Objects.hash(assemblerID, totalPayloadSize, totalFragments, fragmentIndex, fragmentStartIndex);
    }
}
