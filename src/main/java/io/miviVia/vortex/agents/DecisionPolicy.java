/*
 * Four policy constants with no fields or methods.
 */
package io.miviVia.vortex.agents;

public enum DecisionPolicy {
    autonomic, user, vortex, acceptTrustedRelationships
}
