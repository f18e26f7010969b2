/*
 * Formats a millisecond span as text by splitting it greedily into units from years down to
 * milliseconds, largest first, using either full names with a plural s or short abbreviations. A
 * static ordered table fixes the unit lengths and order, and every overload, whether given a
 * TimeUnit duration or two Dates, ends in the millisecond-based method.
 */
package io.miviVia.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class TimeAgo {

    /**
     * Iteration follows insertion order, which must run from the largest to the smallest unit for
     * the greedy split; a year counts as 365 days and a month as 30.
     */
    private static final Map<String, Long> times = new LinkedHashMap<>();
    private static final Map<String, String> abbreviations = new HashMap<>();

    static{
        times.put("year", TimeUnit.DAYS.toMillis(365));
        times.put("month", TimeUnit.DAYS.toMillis(30));
        times.put("week", TimeUnit.DAYS.toMillis(7));
        times.put("day", TimeUnit.DAYS.toMillis(1));
        times.put("hour", TimeUnit.HOURS.toMillis(1));
        times.put("minute", TimeUnit.MINUTES.toMillis(1));
        times.put("second", TimeUnit.SECONDS.toMillis(1));
        times.put("millisecond", TimeUnit.MILLISECONDS.toMillis(1));

        abbreviations.put("year","y");
        abbreviations.put("month","M");
        abbreviations.put("week","w");
        abbreviations.put("day","d");
        abbreviations.put("hour","h");
        abbreviations.put("minute","m");
        abbreviations.put("second","s");
        abbreviations.put("millisecond","ms");
    }


    /**
     * Each unit with a nonzero count is appended and subtracted from the remainder, and maxLevel
     * caps how many units appear. Example: 90061000 ms with maxLevel 2 in long form gives 1 day,
     * leaving 3661000 ms, then 1 hour; level reaches 2 and the loop stops with "1 day, 1 hour".
     * Zero or negative input appends nothing.
     */
    public static String toRelative(long durationInMillis, int maxLevel, boolean addAgo, boolean shortForm) {
        StringBuilder stringBuilder = new StringBuilder();

        int level = 0;
        for (Map.Entry<String, Long> time : times.entrySet()) {
            long timeDelta = durationInMillis / time.getValue();
            if (timeDelta > 0) {
                if(shortForm){
                    stringBuilder
                            .append(timeDelta)
                            .append(abbreviations.get(time.getKey()));
                }else {
                    stringBuilder
                            .append(timeDelta)
                            .append(" ")
                            .append(time.getKey())
                            .append(timeDelta > 1 ? "s" : "");
                }
                stringBuilder.append(", ");
                durationInMillis -= time.getValue() * timeDelta;
                level++;
            }

            // This check also runs after a skipped unit, so a maxLevel of 0 stops right after the
            // year entry.
            if (level == maxLevel) {
                break;
            }
        }

        // Empty output means no unit fit, as with a span under one millisecond.
        if ("".equals(stringBuilder.toString())) {
            if(addAgo) return"0 seconds ago";
            return "0";
        } else {
            //Cropped the last ", "
            stringBuilder.setLength(stringBuilder.length() - 2);
            if(addAgo) stringBuilder.append(" ago");
            return stringBuilder.toString();
        }
    }

    public static String toRelative(long duration, TimeUnit timeUnit, boolean addAgo, boolean shortForm) {
        // Passing times.size() as maxLevel lets every unit appear.
        return toRelative(timeUnit.toMillis(duration), times.size(), addAgo, shortForm);
    }

    public static String toRelative(Date startDate, Date endDate, boolean addAgo, boolean shortForm){
        // A start after the end gives a negative span and therefore the zero result.
        return toRelative(endDate.getTime() - startDate.getTime(), TimeUnit.MILLISECONDS, addAgo, shortForm);
    }

    public static String toRelative(Date startDate, Date endDate, int maxLevel, boolean addAgo, boolean shortForm){
        return toRelative(endDate.getTime() - startDate.getTime(),maxLevel, addAgo, shortForm);
    }

}
