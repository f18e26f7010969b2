/*
 * Counts how many typed characters matched the pattern at the same position, starting from an
 * empty word. Each step returns a new instance and leaves the old one unchanged.
 */
package io.miviVia.vortex.completely.text.match;

import com.miguelfonseca.completely.common.Precondition;

public final class EqualityAutomaton extends AbstractAutomaton{
    private final int currentCount;

    public EqualityAutomaton(String pattern){
        super(pattern, "");
        currentCount = 0;
    }

    private EqualityAutomaton(String pattern, String word, int currentCount){
        super(pattern, word);
        Precondition.checkArgument(currentCount>=0);
        this.currentCount = currentCount;
    }

    /**
     * Fraction of matched positions over the longer of pattern and word. Pattern "cat" after
     * typing "car" has a count of 2, so it scores 2/3. Two empty strings score 1.
     */
    @Override
    public double getScore() {
        int length = Math.max(patternLength, wordLength);
        if(length==0){
            return 1;
        }
        return currentCount/(double)length;
    }

    @Override
    public boolean isWordAccepted() {
        return currentCount==patternLength && wordLength==patternLength;
    }

    /**
     * Rejected once any typed character failed to match or ran past the pattern's end, since the
     * count then falls behind the word length.
     */
    @Override
    public boolean isWordRejected() {
        return currentCount!=wordLength;
    }

    @Override
    public EqualityAutomaton step(char symbol) {
        // A character counts only if it sits at an index still inside the pattern and equals the
        // pattern character there.
        boolean match = (wordLength<patternLength) && pattern.charAt(wordLength)==symbol;
        int nextCount = currentCount+(match ? 1 : 0);
        return new EqualityAutomaton(pattern, word+symbol, nextCount);
    }
}
