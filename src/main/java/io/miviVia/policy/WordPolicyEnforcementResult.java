/*
 * Holds, in three public final fields set once by the constructor, an enforcement action together
 * with the input text and the resulting output text.
 */
package io.miviVia.policy;

public final class WordPolicyEnforcementResult {
    public final EnforcementAction enforcementAction;
    public final String inputText;
    public final String outputText;

    public WordPolicyEnforcementResult(EnforcementAction enforcementAction, String inputText, String outputText) {
        this.enforcementAction = enforcementAction;
        this.inputText = inputText;
        this.outputText = outputText;
    }
}
