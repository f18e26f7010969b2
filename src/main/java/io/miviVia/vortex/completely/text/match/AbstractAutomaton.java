/*
 * Shared base for automata that match a typed word against a fixed pattern. It holds the pattern
 * and the word consumed so far, caching both lengths. It builds multi-symbol stepping on top of
 * the subclass's single-symbol step.
 */
package io.miviVia.vortex.completely.text.match;

import com.miguelfonseca.completely.common.Precondition;

public abstract class AbstractAutomaton implements Automaton{
    protected final String pattern;
    protected final int patternLength;
    protected final String word;
    protected final int wordLength;

    protected AbstractAutomaton(String pattern, String word){
        Precondition.checkPointer(pattern!=null);
        Precondition.checkPointer(word!=null);
        this.pattern = pattern;
        this.patternLength = pattern.length();
        this.word = word;
        this.wordLength = word.length();
    }

    @Override
    public String getPattern() {
        return pattern;
    }

    @Override
    public String getWord() {
        return word;
    }

    /**
     * Feeds symbols left to right, with one recursive call per character, and returns the
     * automaton reached after the last one. An empty string returns this.
     */
    @Override
    public Automaton step(String symbols) {
        Precondition.checkPointer(symbols!=null);
        if(symbols.isEmpty()){
            return this;
        }
        return step(symbols.charAt(0)).step(symbols.substring(1));
    }

    /**
     * Same walk, but it stops as soon as an automaton reports acceptance and leaves the remaining
     * symbols unconsumed. For example, an equality automaton for "ab" fed "abc" stops after "ab".
     */
    @Override
    public Automaton stepUntilWordAccepted(String symbols) {
        Precondition.checkPointer(symbols!=null);
        if(symbols.isEmpty() || isWordAccepted()){
            return this;
        }
        return step(symbols.charAt(0)).stepUntilWordAccepted(symbols.substring(1));
    }
}
