package io.miviVia.security.password.utils;

import me.gosimple.nbvcxz.resources.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Feedback information to recommend to a user about a password.
 */
public final class Feedback {
  private final String result;
  private final String warning;
  private final List<String> suggestions;
  private final Configuration configuration;

  /**
   * @param result        Password score log10 guesses
   * @param configuration Configuration
   */
  public Feedback(Configuration configuration, String result) {
    this.configuration = configuration;
    this.result = result;
    // This constructor sets no warning key, so getWarningKey returns null.
    warning = null;
    suggestions = new ArrayList<>();
  }

  /**
   * @param result        Password score log10 guesses
   * @param warning       i18n warning "key" identifying the type of warning localized in {@link io.miviVia.security.password.utils.Configuration Configuration}
   *                      localizedFeedbackBundle
   * @param suggestions   i18n suggestion "keys" identifying the suggestions localized in {@link io.miviVia.security.password.utils.Configuration Configuration}
   *                      localizedFeedbackBundle
   * @param configuration Configuration
   */
  public Feedback(Configuration configuration, String result, String warning, String... suggestions) {
    this.configuration = configuration;
    this.result = result;
    this.warning = warning;
    this.suggestions = new ArrayList<>();
    // Suggestion keys are copied into a new list in the order given. A null array throws here.
    Collections.addAll(this.suggestions, suggestions);
  }

  /**
   * Gets the password score (log10 guesses)
   *
   * @return Password score (log10 guesses)
   */
  public String getResult() {
    return result;
  }

  /**
   * Warning "key" identifying the type of warning. Use this to get i18n text from {@link io.miviVia.security.password.utils.Configuration Configuration}
   * localizedFeedbackBundle.
   *
   * @return Warning "key"
   */
  public String getWarningKey() {
    return warning;
  }

  /**
   * Gets the warning for the password.
   *
   * @return I18n warning for password, or null if it cannot be resolved
   */
  public String getWarning() {
    try {
      return configuration.getFeedbackResource().getString(warning);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Suggestion "keys" to recommend password improvements. Use these to get i18n
   * text from {@link io.miviVia.security.password.utils.Configuration Configuration} localizedFeedbackBundle.
   *
   * @return Suggestion "keys"
   */
  public List<String> getSuggestionKeys() {
    // This is the live list, so changes by the caller also change later getSuggestion results.
    return suggestions;
  }

  /**
   * Gets I18n suggestions to recommend password improvements.
   *
   * @return I18n suggestions to recommend password improvements.
   */
  public List<String> getSuggestion() {
    // Unlike getWarning, a failed lookup is not caught here. One unresolvable key makes the whole
    // call throw.
    List<String> convertedSuggestions = new ArrayList<>();
    suggestions.forEach(suggestion -> convertedSuggestions.add(configuration
                                                                   .getFeedbackResource()
                                                                   .getString(suggestion)));
    return convertedSuggestions;
  }
}
