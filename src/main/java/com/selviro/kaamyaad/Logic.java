/*
 * Decides from a task's time, start date, daily flag and done date whether it is done today, due
 * now, or when it should next ring. Every check builds a Calendar in the caller's zone and
 * compares fixed-width yyyy-MM-dd keys from dateKey(), so string comparison orders dates
 * correctly. nextTriggerMillis and isDueToday apply the same start-date and one-time rules. The
 * remaining helpers format times and durations and order tasks for the list.
 */
package com.selviro.kaamyaad;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pure decision logic (no Android classes). All functions take "now" and a
 * TimeZone explicitly.
 *
 * Core rule: a task is due at most once per calendar day. Once it is marked
 * done-for-today it is no longer due until tomorrow. A task whose time passed
 * earlier in the day stays due as long as it is not yet done.
 */
public final class Logic {

    private Logic() {}

    /** Stable key for a calendar date, formatted yyyy-MM-dd. */
    public static String dateKey(Calendar c) {
        // Zero padding keeps keys the same width, which lets activeOn and nextTriggerMillis
        // compare dates with String.compareTo. MONTH is zero-based, hence the +1.
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Build a Calendar (in the given zone) for today at hour:minute, seconds zeroed. */
    public static Calendar at(int hour, int minute, long nowMillis, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(nowMillis);
        // Keeps today's date from nowMillis in tz and replaces only the clock fields, so the
        // result can lie before or after now.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** True if the task was already done on today's date. */
    public static boolean isDoneToday(Task t, long nowMillis, TimeZone tz) {
        Calendar now = Calendar.getInstance(tz);
        now.setTimeInMillis(nowMillis);
        // A null doneDate never equals today's key, so the task counts as not done.
        return dateKey(now).equals(t.doneDate);
    }

    /** True if the task has started on or before the given date (or has no start date). */
    public static boolean activeOn(Task t, String dateKey) {
        // A null or empty startDate counts as always active.
        return t.startDate == null || t.startDate.length() == 0
                || t.startDate.compareTo(dateKey) <= 0;
    }

    /**
     * When this task should ring next, in millis. -1 if there is nothing left
     * to ring for.
     */
    public static long nextTriggerMillis(Task t, long nowMillis, TimeZone tz) {
        Calendar now = Calendar.getInstance(tz);
        now.setTimeInMillis(nowMillis);
        String todayKey = dateKey(now);
        boolean doneToday = isDoneToday(t, nowMillis, tz);

        // Future-dated task: wake up on its start date, not today.
        if (t.startDate != null && t.startDate.length() > 0
                && t.startDate.compareTo(todayKey) > 0) {
            Calendar at = at(t.hour, t.minute, nowMillis, tz);
            // Parses the stored yyyy-MM-dd start date and moves the Calendar to it, keeping the
            // task's hour and minute; the month is converted back to zero-based.
            String[] p = t.startDate.split("-");
            at.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
            return at.getTimeInMillis();
        }
        // One-time task whose (past) date was missed — nothing to wake up for.
        if (!t.repeatDaily && t.startDate != null && t.startDate.length() > 0
                && t.startDate.compareTo(todayKey) < 0) {
            return -1;
        }

        Calendar todayAt = at(t.hour, t.minute, nowMillis, tz);
        // Example: a task at 18:00, checked at 09:00 and not done, returns today 18:00. If it is
        // done, or it is 19:00, a daily task moves to tomorrow 18:00 and a one-time task returns
        // -1.
        if (!doneToday && todayAt.getTimeInMillis() > nowMillis) {
            return todayAt.getTimeInMillis();      // later today
        }
        if (t.repeatDaily) {
            Calendar tomorrow = at(t.hour, t.minute, nowMillis, tz);
            // add(DATE, 1) rolls over month and year ends and keeps the same local clock time.
            tomorrow.add(Calendar.DATE, 1);
            return tomorrow.getTimeInMillis();
        }
        // One-time task that is done or whose time already passed today.
        return -1;
    }

    /**
     * True if the alarm should ring right now: not done today, active today,
     * and today's scheduled time has been reached.
     */
    public static boolean isDueToday(Task t, long nowMillis, TimeZone tz) {
        if (isDoneToday(t, nowMillis, tz)) return false;
        Calendar now = Calendar.getInstance(tz);
        now.setTimeInMillis(nowMillis);
        String todayKey = dateKey(now);
        if (!activeOn(t, todayKey)) return false;          // hasn't started yet
        // A one-time task with a start date is due only on that exact date.
        if (!t.repeatDaily && t.startDate != null && t.startDate.length() > 0
                && !t.startDate.equals(todayKey)) {
            return false; // one-time task on another day (past/future)
        }
        Calendar todayAt = at(t.hour, t.minute, nowMillis, tz);
        // The task is due from its exact minute onward until marked done, so a 7:30 task stays due
        // all day after 7:30.
        return todayAt.getTimeInMillis() <= nowMillis;     // reached or passed time
    }

    /** True if a one-time task is due today but the user hasn't done it. */
    public static boolean isMissed(Task t, long nowMillis, TimeZone tz) {
        return !t.repeatDaily && !isDoneToday(t, nowMillis, tz) && isDueToday(t, nowMillis, tz);
    }

    /** Five seconds past the next midnight after now, used to refresh daily statuses. */
    public static long nextMidnightMillis(long nowMillis, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(nowMillis);
        // Sets 00:00:05 today, then adds one day; for example, 23:59 yields 00:00:05 of the next
        // date.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 5);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }

    /** Human 12-hour time, e.g. "7:05 AM". */
    public static String formatTime(int hour, int minute) {
        // hour % 12 maps both 0 and 12 to 0, which becomes 12. So hour 0 is 12 AM, hour 12 is 12
        // PM, and hour 13 with minute 5 is 1:05 PM.
        int h = hour % 12;
        if (h == 0) h = 12;
        String ampm = hour < 12 ? "AM" : "PM";
        return String.format(Locale.US, "%d:%02d %s", h, minute, ampm);
    }

    /** Sort comparator: open tasks first (by time), done tasks last. */
    public static int compareForList(Task a, Task b, long nowMillis, TimeZone tz) {
        boolean ad = isDoneToday(a, nowMillis, tz);
        boolean bd = isDoneToday(b, nowMillis, tz);
        // Done tasks sort after open ones. Ties are broken first by minutes since midnight (7:05
        // is 425), then by title ignoring case.
        if (ad != bd) return ad ? 1 : -1;
        int ta = a.hour * 60 + a.minute;
        int tb = b.hour * 60 + b.minute;
        if (ta != tb) return ta - tb;
        return a.title.compareToIgnoreCase(b.title);
    }

    public static final long REPEAT_MS = 120_000;

    /** Human "time until" label — broken down into hours/minutes, e.g. "2 घंटे 5 मिनट बाद / in 2 h 5 min". */
    public static String distanceText(long millis) {
        // Zero or negative input gives an empty string, and partial minutes are truncated. 125
        // minutes gives 2 h 5 min. At exactly 120 minutes the Hindi half drops the minutes, while
        // the English half still reads 2 h 0 min. Under one minute, both halves show 0.
        if (millis <= 0) return "";
        long minutes = millis / 60000L;
        long hours = minutes / 60L;
        long mins = minutes % 60L;

        StringBuilder hi = new StringBuilder();
        if (hours > 0) hi.append(hours).append(" घंटे ");
        if (mins > 0 || hours == 0) hi.append(mins).append(" मिनट ");
        StringBuilder en = new StringBuilder();
        if (hours > 0) en.append(hours).append(" h ");
        en.append(mins).append(" min");
        return hi.toString().trim() + " बाद / " + en.toString();
    }
}
