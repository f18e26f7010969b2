package io.miviVia.security.password.scoring;

import io.miviVia.security.PasswordValidationResult;

/**
 * The project's part of the time estimates; the time to crack a password is estimated by
 * {@link me.gosimple.nbvcxz.scoring.TimeEstimate me.gosimple.nbvcxz.scoring.TimeEstimate}.
 */
public final class TimeEstimate {
  private static final long MINUTE = 60L;
  private static final long HOUR = MINUTE * 60L;
  private static final long DAY = HOUR * 24L;
  private static final long MONTH = DAY * 30L;
  private static final long YEAR = MONTH * 12L;
  private static final long CENTURY = YEAR * 100L;

  private TimeEstimate() {
  }

  /**
   * Says how soon a password expires, on the scale nbvcxz uses to format the time to crack it.
   *
   * @param secondsRemaining Seconds until the password expires
   * @return The {@link PasswordValidationResult PasswordValidationResult} for that time; never throws
   */
  public static PasswordValidationResult timeToPasswordValidationResult(long secondsRemaining) {
    if (secondsRemaining < MINUTE) {
      return PasswordValidationResult.expiresInSeconds;
    } else if (secondsRemaining < HOUR) {
      return PasswordValidationResult.expiresInMinutes;
    } else if (secondsRemaining < DAY) {
      return PasswordValidationResult.expiresInHours;
    } else if (secondsRemaining < MONTH) {
      return PasswordValidationResult.expiresInDays;
    } else if (secondsRemaining < YEAR) {
      return PasswordValidationResult.expiresInMonths;
    } else if (secondsRemaining < CENTURY) {
      return PasswordValidationResult.expiresInYears;
    } else {
      return PasswordValidationResult.expiresInCenturies;
    }
  }
}
