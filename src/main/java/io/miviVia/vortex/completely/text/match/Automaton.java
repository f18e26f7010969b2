/*
 * Matcher that consumes symbols through step calls, each returning an Automaton. It reports
 * acceptance, rejection and a score.
 */
package io.miviVia.vortex.completely.text.match;

public interface Automaton {
    boolean isWordAccepted();
    boolean isWordRejected();

    String getPattern();
    String getWord();
    double getScore();

    Automaton step(char symbol);
    Automaton step(String symbols);
    Automaton stepUntilWordAccepted(String symbols);
}
