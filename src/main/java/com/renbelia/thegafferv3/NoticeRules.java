package com.renbelia.thegafferv3;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pure scheduling logic for the local match notifications: one pending notice, shown at most
 * once per local day and never inside quiet hours.
 */
final class NoticeRules {
    static final int QUIET_FROM = 22; // no notices from 22:00 ...
    static final int QUIET_TO = 8;    // ... until 08:00 local
    static final int MAX_TITLE = 80;
    static final int MAX_BODY = 200;

    private NoticeRules() {}

    /** True during the quiet window (wraps midnight). */
    static boolean quiet(int hour) {
        // Hours 22..23 and 0..7 are quiet; 21 and 8 are not.
        return hour >= QUIET_FROM || hour < QUIET_TO;
    }

    private static Calendar cal(long millis, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(millis);
        return c;
    }

    /** Local calendar day as YYYY-MM-DD. */
    static String day(long millis, TimeZone zone) {
        Calendar c = cal(millis, zone);
        // Calendar.MONTH is zero-based. Fixed-width zero padding makes string order match date
        // order, which fireAt relies on.
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Move a wanted instant out of the quiet window to 08:00 local. */
    static long nextAllowed(long wanted, TimeZone zone) {
        Calendar c = cal(wanted, zone);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        if (!quiet(hour)) {
            return wanted;
        }
        // After 22:00 the next 08:00 is tomorrow; before 08:00 it is today, so 23:30 goes to 08:00
        // next day and 03:00 to 08:00 the same day.
        if (hour >= QUIET_FROM) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, QUIET_TO);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * When a notice may fire: at `wanted` (or now, if later), but never inside quiet hours, and
     * never on a day already shown.
     */
    static long fireAt(long wanted, long now, String shownDay, TimeZone zone) {
        long due = nextAllowed(Math.max(wanted, now), zone);
        // "<= 0" also catches a due day earlier than the shown day. The result is 08:00, outside
        // quiet hours, so nextAllowed is not needed again.
        if (shownDay != null && day(due, zone).compareTo(shownDay) <= 0) {
            Calendar c = cal(due, zone);
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, QUIET_TO);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            due = c.getTimeInMillis();
        }
        return due;
    }

    /** Show only if it is time, we are out of quiet hours, and we have not shown yet today. */
    static boolean mayShow(long wanted, long now, String shownDay, TimeZone zone) {
        if (now < wanted) {
            return false;
        }
        if (quiet(cal(now, zone).get(Calendar.HOUR_OF_DAY))) {
            return false;
        }
        return shownDay == null || !shownDay.equals(day(now, zone));
    }

    /** Strip control characters (except newline) and bound length; null when nothing is left. */
    static String clean(String value, int max) {
        if (value == null) {
            return null;
        }
        // Removes tabs and carriage returns too; only "\n" survives.
        String cleaned = value.replaceAll("[\\p{Cntrl}&&[^\\n]]", "").trim();
        if (cleaned.isEmpty()) {
            return null;
        }
        // Cut to max-1 characters plus the ellipsis, so the result is exactly max long: 100
        // characters with max 80 give 79 plus "…".
        return cleaned.length() > max ? cleaned.substring(0, max - 1) + "…" : cleaned;
    }

    /** Only the kinds that may be scheduled. */
    static boolean kindOk(String kind) {
        return "match".equals(kind) || "goals".equals(kind)
            || "weekly".equals(kind) || "ramadan".equals(kind);
    }
}
