package io.miviVia.security;

import java.util.List;

/**
 * How strong a password is.
 */
public final class PasswordAnalysis {

    /** what is wrong with the password, or null */
    public final String warning;
    /** how to make it stronger */
    public final List<String> suggestions;
    /** 0 (weakest) to 4 (strongest) */
    public final int basicScore;
    /** the time to crack it, formatted for the user */
    public final String timeToCrack;
    /** the seconds an online attack needs to guess it */
    public final double secondsToHack;
    /** the password analysed */
    public final String password;

    public PasswordAnalysis(String warning, List<String> suggestions, int basicScore, String timeToCrack, double secondsToHack, String password) {
        this.warning = warning;
        this.suggestions = suggestions;
        this.basicScore = basicScore;
        this.timeToCrack = timeToCrack;
        this.secondsToHack = secondsToHack;
        this.password = password;
    }

    /**
     * @return the seconds an online attack needs to guess the password
     */
    public double getSecondsToHack() {
        return secondsToHack;
    }
}
