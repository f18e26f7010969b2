/*
 * Holds the results of one lookup: the caller's tag, the result list and a status. It converts
 * them to and from a JSON object with one-letter keys.
 */
package io.miviVia.vortex.lookupService;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a Projection: one LookupResult per ProjectionEntry, with the Projection's application defined tag.
 */
public final class LookupResults {
	public String applicationDefinedTag;
	public List<LookupResult> lookupResults = new ArrayList<>();
	/**
	 * Defaults to success unless set, or unless a JSON status overrides it.
	 */
	public LookupResultsStatus lookupResultsStatus = LookupResultsStatus.success;

	private static final String APPLICATION_DEFINED_TAG = "a";
	private static final String LOOKUP_RESULTS = "b";
	private static final String LOOKUP_RESULTS_STATUS = "c";

	public JSONObject toJSON() {
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put(APPLICATION_DEFINED_TAG, applicationDefinedTag);
		final JSONArray jsonArray = new JSONArray();
		lookupResults.forEach(lookupResult -> jsonArray.put(lookupResult.toJSON()));
		jsonObject.put(LOOKUP_RESULTS, jsonArray);
		jsonObject.put(LOOKUP_RESULTS_STATUS, lookupResultsStatus);
		return jsonObject;
	}

	public static LookupResults fromJSON(JSONObject jsonObject) {
		final LookupResults lookupResults = new LookupResults();
		// Unknown keys are ignored. A missing key keeps its default: a null tag, an empty list or
		// the success status.
		jsonObject.keySet().forEach(key -> {
			switch (key) {
				case APPLICATION_DEFINED_TAG:
					lookupResults.applicationDefinedTag = jsonObject.getString(key);
					break;
				case LOOKUP_RESULTS:
					// Each array element is cast to JSONObject, so any other kind of element
					// throws ClassCastException.
					jsonObject.getJSONArray(key).forEach(lookupResult -> lookupResults.lookupResults.add(LookupResult.fromJSON((JSONObject) lookupResult)));
					break;
				case LOOKUP_RESULTS_STATUS:
					// valueOf throws IllegalArgumentException for a name that is not a
					// LookupResultsStatus constant.
					lookupResults.lookupResultsStatus = LookupResultsStatus.valueOf(jsonObject.getString(key));
					break;
			}
		});
		return lookupResults;
	}

	@Override
	public String toString() {
		return toJSON().toString(0);
	}
}
