package io.miviVia.security;

/**
 * The outcome of a login. Every value but fail means the password opened the key vault; the expiresIn values say how
 * soon the password expires.
 */
public enum PasswordValidationResult {
    /** wrong password: the key vault stays closed */
    fail,
    /** the password is right but has expired, or was a recovery password: it must be changed */
    changePassword,
    /** the password is right; its strength was not measured */
    notMeasured,
    expiresInSeconds,
    expiresInMinutes,
    expiresInHours,
    expiresInDays,
    expiresInMonths,
    expiresInYears,
    expiresInCenturies;

    /**
     * @param passwordValidationResult the result of a login
     * @return true if the password opened the key vault, so the login may go on
     */
    public static boolean isPass(PasswordValidationResult passwordValidationResult) {
        return passwordValidationResult != null && passwordValidationResult != fail;
    }
}
