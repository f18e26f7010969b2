/*
 * Describes a word-filter rule as a holder with public fields: the words to match, how they are
 * matched, and the action to take, plus a JSON form with one-letter keys.
 */
package io.miviVia.policy;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;

public final class WordPolicy
{
    private static final String WORDS_TO_MATCH = "a";
    private static final String WORD_MATCHER_TYPE = "b";
    private static final String ENFORCEMENT_ACTION = "c";

    public ArrayList<String> wordsToMatch;
    public WordMatcherType wordMatcherType;
    public EnforcementAction enforcementAction;

    /**
     * Used only by fromJSON, leaving every field null until a matching key is read.
     */
    private WordPolicy() {}

    public WordPolicy(ArrayList<String> wordsToMatch, WordMatcherType wordMatcherType,
                      EnforcementAction enforcementAction)
    {
        this.wordsToMatch = wordsToMatch;
        this.wordMatcherType = wordMatcherType;
        this.enforcementAction = enforcementAction;
    }
    
    // TODO: Complete method to enforce Policy onto input text.
    public WordPolicyEnforcementResult enforcePolicy(String inputText) { return null; }

    /**
     * Expects all three fields to be non-null; the two enums are written by their constant names.
     */
    public JSONObject toJSON()
    {
        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();
        wordsToMatch.forEach(array::put);
        result.put(WORDS_TO_MATCH, array);
        result.put(WORD_MATCHER_TYPE, wordMatcherType.name());
        result.put(ENFORCEMENT_ACTION, enforcementAction.name());
        return result;
    }

    /**
     * Missing keys leave their fields null. A name that matches no constant makes valueOf throw,
     * and the catch turns it into unknown.
     */
    public static WordPolicy fromJSON(JSONObject json)
    {
        WordPolicy result = new WordPolicy();
        json.keySet().forEach(key -> {
            switch (key)
            {
                case WORDS_TO_MATCH -> {
                    JSONArray array = json.getJSONArray(key);
                    // The list is created on the first words key, so a policy read without that
                    // key keeps a null list.
                    if (result.wordsToMatch == null)
                        result.wordsToMatch = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++)
                        result.wordsToMatch.add(array.getString(i));
                }
                case WORD_MATCHER_TYPE -> {
                    try {result.wordMatcherType = WordMatcherType.valueOf(json.getString(key));}
                    catch (Exception ignored) {result.wordMatcherType = WordMatcherType.unknown;}
                }
                case ENFORCEMENT_ACTION -> {
                    try {result.enforcementAction = EnforcementAction.valueOf(json.getString(key));}
                    catch (Exception ignored) {result.enforcementAction = EnforcementAction.unknown;}
                }
            }
        });
        return result;
    }
}
