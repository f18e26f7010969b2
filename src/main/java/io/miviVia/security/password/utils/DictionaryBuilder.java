package io.miviVia.security.password.utils;

import me.gosimple.nbvcxz.resources.Dictionary;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder for {@link io.miviVia.security.password.utils.Dictionary Dictionary}
 * <p>
 * Maintains internal HashMap which contains words and their corresponding ranks.
 * </p>
 */
public final class DictionaryBuilder {

  private String dictionaryName;
  private final Map<String, Integer> dictionary;
  /**
   * Defaults to false, so the built dictionary is not an exclusion dictionary unless
   * setExclusion(true) is called.
   */
  private boolean exclusion;

  public DictionaryBuilder() {
    dictionary = new HashMap<>();
  }

  /**
   * Sets the name of the {@link io.miviVia.security.password.utils.Dictionary Dictionary}
   *
   * @param dictionaryName Name of {@link io.miviVia.security.password.utils.Dictionary Dictionary}
   * @return this
   */
  public DictionaryBuilder setDictionaryName(String dictionaryName) {
    this.dictionaryName = dictionaryName;
    return this;
  }


  /**
   * If <code>true</code> added words are excluded and will be highly unlikely passwords. If passwords contain any of
   * those words it's an indication the password is brute force guessable.
   *
   * @param exclusion Sets the build {@link io.miviVia.security.password.utils.Dictionary Dictionary} to be an exclusion dictionary
   * @return this
   */
  public DictionaryBuilder setExclusion(boolean exclusion) {
    this.exclusion = exclusion;
    return this;
  }

  /**
   * Add words to the {@link io.miviVia.security.password.utils.Dictionary Dictionary}. This does NOT clear the previous words.
   *
   * @param word Word to add; it is stored in lower case
   * @param rank Rank of the word
   * @return this
   */
  public DictionaryBuilder addWord(String word, int rank) {
    // Lower-casing in the default locale makes "Word" and "word" one entry. Adding the same word
    // again replaces its earlier rank. A null word throws.
    dictionary.put(word.toLowerCase(), rank);
    return this;
  }

  /**
   * Creates {@link io.miviVia.security.password.utils.Dictionary Dictionary} from internal HashMap which has been built
   * with supplied words and their ranks.
   * <p>
   * This method would need to be called every time the internal HashMap is modified. If changes have been made
   * to internal HashMap but not {@link io.miviVia.security.password.utils.Dictionary Dictionary} on password guessing will
   * not have these changes applied.
   *
   * @return {@link io.miviVia.security.password.utils.Dictionary Dictionary} representation of the built HashMap
   */
  public Dictionary createDictionary() {
    // The name stays null if setDictionaryName was never called.
    return new Dictionary(dictionaryName, dictionary, exclusion);
  }

}
