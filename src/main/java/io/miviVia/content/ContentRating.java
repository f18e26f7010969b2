package io.miviVia.content;

/**
 * The ContentRating specifies the maximum level of permissible content for a federation.
 * This works in a similar manner to the ratings applied to movies.
 * A contentRating of R will include U,G,PG,PG13 and R content but will exclude NC17
 */
public enum ContentRating {
    /**
     * Universal, no adult or violent content
     */
    U,
    /**
     * General audience.
     * Some mild violence may be present but not excessive.
     */
    G,
    /**
     * Parental guidance recommended.
     * More significant violence and some profanity is allowed but no gratuitous violence
     */
    PG,
    /**
     * Similar to PG but with increased prevalence and intensity.
     * Films with this rating are regarded as being possibly not suitable for children under 13 years of age.
     */
    PG13,
    /**
     * Restricted viewing.
     * Children below 17 years of age require a parent or legal guardian.
     * Extreme violence, gory sex scenes and bad language are common.
     */
    R,
    /**
     * No children should be admitted under any circumstances.
     * Pornography, explicit sex and extreme violence are common
     */
    NC17;

    /**
     * Returns true only when left is strictly lower in the order U, G, PG, PG13, R, NC17. For
     * example, isLessThan(PG, R) is true and isLessThan(R, R) is false. The order comes from the
     * cases below, not from ordinal(), so a new constant needs its own case and an entry in each
     * inner switch. A null left throws a NullPointerException.
     */
    public static boolean isLessThan(ContentRating left, ContentRating right) {
        switch (left) {
            case U:
                return right != U;

            case G:
                switch (right) {
                    case U:
                    case G:
                        return false;
                }
                return true;

            case PG:
                switch (right) {
                    case U:
                    case G:
                    case PG:
                        return false;
                }
                return true;

            case PG13:
                switch (right) {
                    case U:
                    case G:
                    case PG:
                    case PG13:
                        return false;
                }
                return true;

            case R:
                switch (right) {
                    case U:
                    case G:
                    case PG:
                    case PG13:
                    case R:
                        return false;
                }
                return true;
        }
        // Only NC17 reaches here, and nothing ranks above it.
        return false;
    }
}
