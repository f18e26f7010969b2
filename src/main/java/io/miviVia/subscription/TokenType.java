/*
 * Kinds of usage whose totals FederationInformation keeps per token type.
 */
package io.miviVia.subscription;

public enum TokenType {
    bytesTransferred,
    filesTransferred,
    starTagCreated,
    miviViaShellCreated,
    emailSent,
    webHookCalled,
    virusDetected,
    contentSanitized,
    contentRedacted
}
