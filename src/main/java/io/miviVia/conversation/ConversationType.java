/*
 * Enumerates conversation kinds and reports whether each kind requires a subscription.
 */
package io.miviVia.conversation;

public enum ConversationType {
    messaging,
    experience,
    systemNotification,
    loadBalancer,
    scif,
    stream,
    post,
    arcade,
    calendar,
    vaultFileSystem,
    community,
    settings,
    starDrop,
    starDropCompleted,
    jumpGate,
    scene,
    dashboard,
    scheduledScene,
    unknown;

    public boolean isSubscriptionRequired () {
        switch (this) {
            case systemNotification:
            case loadBalancer:
            case scif:
            case vaultFileSystem:
            case settings:
            case starDropCompleted:
            case jumpGate:
                return false;
        }

        // Any constant not listed in the switch, including unknown, requires a subscription; only
        // the seven listed kinds return false.
        return true;
    }

}
