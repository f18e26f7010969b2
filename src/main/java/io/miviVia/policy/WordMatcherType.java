/*
 * Ways a word policy matches words; unknown is the fallback value.
 */
package io.miviVia.policy;

public enum WordMatcherType {
  unknown, exact, similar, regex;
}
