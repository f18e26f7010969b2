/*
 * A plain enum of reason constants with no fields or methods; the blank lines only group them.
 * Moving a constant changes its ordinal() and its compareTo result against the others.
 */
package io.miviVia.vortex.agents;

public enum Reason {
    unknown,
    similarLastNames,
    similarEmails,
    similarTitles,
    userDecisionPolicy,
    lackOfKnowledge,
    existingConversation,
    anonymousMembersDetected,
    duplicateDetected,
    clockSkew,
    invalidEmail,
    bannedEmail,
    zombie,
    outcast,
    outcastAttack,

    discoveryNotEnabled,
    discoveredMembers,

    flaggedByCore,

    removedFromFederation,
    nak,

    automatic,
    validStarTag,
    invalidStarTag,
    federationNotTrusted,
    noStarTagDetected,
    incompatibleApplication,
    conflictDetected,

    vortexDecision
}
