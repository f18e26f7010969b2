/*
 * Fixed set of target kinds, from subscriber through coreSensor, with unknown declared last. Each
 * constant's ordinal follows its declared position.
 */
package io.miviVia.common;

public enum ChangeTarget {
    subscriber,
    content,
    endpoint,
    conversation,
    message,
    tag,
    signet,
    viewedByList,
    owner,
    distributionPolicy,
    lifeCyclePolicy,
    metaData,
    recovery,
    conversationAgent,
    connectionAgent,
    federation,
    activeFederationMember,
    threat,
    vote,
    vaultNode,
    postNotification,
    commandedValues,
    coreSensor,

    unknown
}
