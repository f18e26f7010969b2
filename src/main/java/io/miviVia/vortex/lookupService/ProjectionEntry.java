/*
 * Describes one query entry, with a fluent builder and a JSON form. The add methods collect values
 * into maps and a set, which toJSON writes under single-letter keys. fromJSON rebuilds an entry
 * key by key, replaces the match maps as a whole, and parses the enum fields with valueOf.
 * fieldsToJSON and fieldsFromJSON are package-level helpers that Projection also uses for its
 * exclusions. They turn a FieldType-to-values map into an object of string arrays keyed by name,
 * and back again.
 */
package io.miviVia.vortex.lookupService;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One question of a Projection: the fields that any or all of whose values must match, the fields to return, and for
 * paginated answers the sort order, the start position and the limit.
 */
public final class ProjectionEntry {
	public String applicationDefinedTag;
	public Map<FieldType, List<String>> matchAnyFields = new HashMap<>();
	public Map<FieldType, List<String>> matchAllFields = new HashMap<>();
	/**
	 * LinkedHashSet keeps insertion order and drops repeats, so each return field type is listed
	 * once, in the order it was first added.
	 */
	public Set<FieldType> returnFields = new LinkedHashSet<>();
	public boolean associateReturnValues;
	public SortOrder sortOrder;
	/**
	 * Boxed so that null can mean not paginated; isPaginated checks only this field, not sortOrder
	 * or startPosition.
	 */
	public Long limit;
	/**
	 * A primitive, so it defaults to 0 and toJSON always writes it, even for unpaginated entries.
	 */
	public long startPosition;

	private static final String APPLICATION_DEFINED_TAG = "a";
	private static final String MATCH_ANY_FIELDS = "b";
	private static final String MATCH_ALL_FIELDS = "c";
	private static final String RETURN_FIELDS = "d";
	private static final String ASSOCIATE_RETURN_VALUES = "e";
	private static final String SORT_ORDER = "f";
	private static final String LIMIT = "g";
	private static final String START_POSITION = "h";

	public ProjectionEntry setApplicationDefinedTag(String applicationDefinedTag) {
		this.applicationDefinedTag = applicationDefinedTag;
		return this;
	}

	public ProjectionEntry addMatchAnyField(FieldType fieldType, List<String> values) {
		// Values are appended to any list already held for the type, so calls add up; e.g. adding
		// [a] and then [b] for one type gives [a, b].
		matchAnyFields.computeIfAbsent(fieldType, k -> new ArrayList<>()).addAll(values);
		return this;
	}

	public ProjectionEntry addMatchAllField(FieldType fieldType, List<String> values) {
		matchAllFields.computeIfAbsent(fieldType, k -> new ArrayList<>()).addAll(values);
		return this;
	}

	public ProjectionEntry addReturnField(FieldType fieldType) {
		returnFields.add(fieldType);
		return this;
	}

	public ProjectionEntry setAssociateReturnValues() {
		associateReturnValues = true;
		return this;
	}

	public boolean isPaginated() {
		return limit != null;
	}

	/**
	 * Each map key becomes a property named by FieldType.name(), holding its values as a JSON
	 * array; an empty map gives an empty object.
	 */
	static JSONObject fieldsToJSON(Map<FieldType, List<String>> fields) {
		final JSONObject jsonObject = new JSONObject();
		fields.forEach((fieldType, values) -> {
			final JSONArray jsonArray = new JSONArray();
			values.forEach(jsonArray::put);
			jsonObject.put(fieldType.name(), jsonArray);
		});
		return jsonObject;
	}

	static Map<FieldType, List<String>> fieldsFromJSON(JSONObject jsonObject) {
		final Map<FieldType, List<String>> fields = new HashMap<>();
		jsonObject.keySet().forEach(fieldTypeName -> {
			final List<String> values = new ArrayList<>();
			// Each element is cast to String, so a non-string value throws ClassCastException, and
			// a name that is not a FieldType makes valueOf throw IllegalArgumentException.
			jsonObject.getJSONArray(fieldTypeName).forEach(value -> values.add((String) value));
			fields.put(FieldType.valueOf(fieldTypeName), values);
		});
		return fields;
	}

	public JSONObject toJSON() {
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put(APPLICATION_DEFINED_TAG, applicationDefinedTag);
		jsonObject.put(MATCH_ANY_FIELDS, fieldsToJSON(matchAnyFields));
		jsonObject.put(MATCH_ALL_FIELDS, fieldsToJSON(matchAllFields));
		final JSONArray jsonArray = new JSONArray();
		returnFields.forEach(jsonArray::put);
		jsonObject.put(RETURN_FIELDS, jsonArray);
		jsonObject.put(ASSOCIATE_RETURN_VALUES, associateReturnValues);
		jsonObject.put(SORT_ORDER, sortOrder);
		jsonObject.put(LIMIT, limit);
		jsonObject.put(START_POSITION, startPosition);
		return jsonObject;
	}

	public static ProjectionEntry fromJSON(JSONObject jsonObject) {
		final ProjectionEntry projectionEntry = new ProjectionEntry();
		jsonObject.keySet().forEach(key -> {
			switch (key) {
				case APPLICATION_DEFINED_TAG:
					projectionEntry.applicationDefinedTag = jsonObject.getString(key);
					break;
				case MATCH_ANY_FIELDS:
					// Replaces the map instead of merging into it, so the empty default map is
					// thrown away.
					projectionEntry.matchAnyFields = fieldsFromJSON(jsonObject.getJSONObject(key));
					break;
				case MATCH_ALL_FIELDS:
					projectionEntry.matchAllFields = fieldsFromJSON(jsonObject.getJSONObject(key));
					break;
				case RETURN_FIELDS:
					// Adding to the existing LinkedHashSet keeps the array's order and drops
					// repeated names.
					jsonObject.getJSONArray(key).forEach(value -> projectionEntry.returnFields.add(FieldType.valueOf((String) value)));
					break;
				case ASSOCIATE_RETURN_VALUES:
					projectionEntry.associateReturnValues = jsonObject.getBoolean(key);
					break;
				case SORT_ORDER:
					projectionEntry.sortOrder = SortOrder.valueOf(jsonObject.getString(key));
					break;
				case LIMIT:
					// Storing a value here makes the rebuilt entry paginated, because isPaginated
					// tests only for a non-null limit.
					projectionEntry.limit = jsonObject.getLong(key);
					break;
				case START_POSITION:
					projectionEntry.startPosition = jsonObject.getLong(key);
					break;
			}
		});
		return projectionEntry;
	}

	@Override
	public String toString() {
		return toJSON().toString(0);
	}
}
