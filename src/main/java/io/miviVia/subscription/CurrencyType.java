package io.miviVia.subscription;

/**
 * A {@link CurrencyType} enum is used to specify the accepted currency for a paid service
 */
public enum CurrencyType {
  /**
   * valueOf lookups must match these exact lower camel case names.
   */
  bitcoin, ethereum, litecoin, bitcoinCash;
}
