/*
 * Adapts a plain string to Indexable: its single indexed field is the word itself. toString
 * returns the word unchanged, so a ScoredObject prints as word[score].
 */
package io.miviVia.vortex.completely.data;

import java.util.Collections;
import java.util.List;

public final class WordWrapper implements Indexable{
    private final String word;

    public WordWrapper(String word) {
        this.word = word;
    }

    @Override
    public List<String> getFields() {
        return Collections.singletonList(word);
    }

    public String getWord() {
        return word;
    }

    @Override
    public String toString() {
        return word;
    }
}
