/*
 * Builds a lookup request through chained setters and converts it to JSON with single-letter keys
 * and back. toJSON writes every field, and hands the entries and exclusions to ProjectionEntry's
 * serializers. fromJSON starts from a default instance and overwrites only the keys it finds,
 * ignoring unknown ones, so any missing key keeps its default.
 */
package io.miviVia.vortex.lookupService;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A lookup: its entries, each matched and answered on its own, the values to exclude from the answers, and where it is
 * processed (on the Core by default).
 */
public final class Projection {
	public String applicationDefinedTag;
	/**
	 * This default stays in place when the JSON given to fromJSON has no scope key.
	 */
	public ProjectionScope projectionScope = ProjectionScope.core;
	public List<ProjectionEntry> projectionEntries = new ArrayList<>();
	public Map<FieldType, List<String>> exclusions = new HashMap<>();

	private static final String APPLICATION_DEFINED_TAG = "a";
	private static final String PROJECTION_SCOPE = "b";
	private static final String PROJECTION_ENTRIES = "c";
	private static final String EXCLUSIONS = "d";

	public Projection setApplicationDefinedTag(String applicationDefinedTag) {
		this.applicationDefinedTag = applicationDefinedTag;
		return this;
	}

	public Projection addProjectionEntry(ProjectionEntry projectionEntry) {
		projectionEntries.add(projectionEntry);
		return this;
	}

	public Projection addExclusions(List<EndpointID> endpointIDs) {
		// computeIfAbsent reuses the endpointID list, so repeated calls append and keep
		// duplicates; e.g. calls with [x] and then [x, y] give [x, x, y].
		final List<String> values = exclusions.computeIfAbsent(FieldType.endpointID, k -> new ArrayList<>());
		endpointIDs.forEach(endpointID -> values.add(endpointID.toString()));
		return this;
	}

	/**
	 * True as soon as any field type has a list, even an empty one: addExclusions with an empty
	 * list still creates the endpointID key.
	 */
	public boolean isExclusions() {
		return !exclusions.isEmpty();
	}

	public JSONObject toJSON() {
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put(APPLICATION_DEFINED_TAG, applicationDefinedTag);
		jsonObject.put(PROJECTION_SCOPE, projectionScope);
		final JSONArray entries = new JSONArray();
		projectionEntries.forEach(projectionEntry -> entries.put(projectionEntry.toJSON()));
		jsonObject.put(PROJECTION_ENTRIES, entries);
		jsonObject.put(EXCLUSIONS, ProjectionEntry.fieldsToJSON(exclusions));
		return jsonObject;
	}

	public static Projection fromJSON(JSONObject jsonObject) {
		final Projection projection = new Projection();
		jsonObject.keySet().forEach(key -> {
			switch (key) {
				case APPLICATION_DEFINED_TAG:
					projection.applicationDefinedTag = jsonObject.getString(key);
					break;
				case PROJECTION_SCOPE:
					projection.projectionScope = ProjectionScope.valueOf(jsonObject.getString(key));
					break;
				case PROJECTION_ENTRIES:
					// Entries are appended in array order, so the rebuilt list keeps the order in
					// which they were added before serialization.
					jsonObject.getJSONArray(key).forEach(entry -> projection.projectionEntries.add(ProjectionEntry.fromJSON((JSONObject) entry)));
					break;
				case EXCLUSIONS:
					// putAll merges into the map created at construction instead of replacing it.
					projection.exclusions.putAll(ProjectionEntry.fieldsFromJSON(jsonObject.getJSONObject(key)));
					break;
			}
		});
		return projection;
	}

	@Override
	public String toString() {
		return toJSON().toString(0);
	}
}
