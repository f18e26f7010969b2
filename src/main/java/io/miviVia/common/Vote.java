/*
 * Defines the three states of one voter's vote; none means no vote.
 */
package io.miviVia.common;

public enum Vote {none,up,down}
