/*
 * Wraps AlarmManager for the app. Each task gets one broadcast PendingIntent to AlarmReceiver,
 * keyed by its id, which is set at the time Logic.nextTriggerMillis gives or cancelled when that
 * time is non-positive. scheduleAll rolls stored dates over to today, re-arms every task and books
 * the next midnight refresh; that refresh calls scheduleAll again, so the chain keeps itself
 * going. scheduleRepeat adds two-minute follow-ups while a fired task stays undone, and
 * scheduleTest sends a FIRE with id "test" through the same receiver path.
 */
package com.selviro.kaamyaad;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Schedules the task alarms with AlarmManager.
 *
 * On Android 12+ exact alarms are used when allowed, otherwise a non-exact
 * alarm is set instead (so scheduling never fails).
 */
public final class AlarmScheduler {

    public static final String ACTION_FIRE     = "com.selviro.kaamyaad.FIRE";
    public static final String ACTION_DONE     = "com.selviro.kaamyaad.DONE";
    public static final String ACTION_MIDNIGHT = "com.selviro.kaamyaad.MIDNIGHT";
    public static final String EXTRA_TASK_ID   = "task_id";

    private AlarmScheduler() {}

    /**
     * The request code is the id's hashCode, and extras are ignored when PendingIntents are
     * matched, so every call for one id yields the same PendingIntent: setting it again replaces
     * the pending alarm, and cancelTask removes it. FLAG_IMMUTABLE is required on API 31 and
     * newer.
     */
    private static PendingIntent fireIntent(Context c, String taskId) {
        Intent i = new Intent(c, AlarmReceiver.class);
        i.setAction(ACTION_FIRE);
        i.putExtra(EXTRA_TASK_ID, taskId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(c, taskId.hashCode(), i, flags);
    }

    /** True when we may schedule EXACT alarms on this OS. */
    public static boolean canExact(Context c) {
        // Before API 31 exact alarms need no permission check.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    /** Set an alarm at {@code triggerAt}, using exact if allowed, else inexact. */
    public static void setExact(Context c, long triggerAt, PendingIntent pi) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Both branches use the allow-while-idle variants, so the alarm can still fire while the
        // device dozes.
        try {
            if (canExact(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            }
        } catch (SecurityException e) {
            // Permission missing -> fall back to a plain set.
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    /** Schedule the next fire of the task, or cancel it when there is none. */
    public static void scheduleTask(Context context, Task task) {
        long now = System.currentTimeMillis();
        long first = Logic.nextTriggerMillis(task, now, TimeZone.getDefault());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A non-positive trigger means there is no further fire, so any pending alarm for the task
        // is removed instead of left set.
        if (first <= 0) {
            if (am != null) am.cancel(fireIntent(context, task.id));
            return;
        }
        setExact(context, first, fireIntent(context, task.id));
    }

    public static void cancelTask(Context context, String taskId) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(fireIntent(context, taskId));
    }

    /**
     * Called after a task fires while still not done: fires the task again
     * in 2 minutes. A one-time task stops repeating when the next fire would
     * fall after 23:59.
     */
    public static void scheduleRepeat(Context context, String taskId) {
        Task t = TaskStore.find(context, taskId);
        // No follow-up is booked for a deleted task or for one already done today.
        if (t == null || Logic.isDoneToday(t, System.currentTimeMillis(), TimeZone.getDefault())) return;
        if (!t.repeatDaily) {
            // One-time task: skip the repeat if it would land after 23:59 today.
            Calendar now = Calendar.getInstance();
            Calendar midnight = (Calendar) now.clone();
            midnight.set(Calendar.HOUR_OF_DAY, 23);
            midnight.set(Calendar.MINUTE, 59);
            // midnight keeps the current seconds, so the cutoff is 23:59 plus those seconds. At
            // 23:57:10 the repeat lands at 23:59:10, which is not later, so it is booked; at
            // 23:58:00 it would land at 00:00:00 and is skipped.
            if (now.getTimeInMillis() + Logic.REPEAT_MS > midnight.getTimeInMillis()) return;
        }
        // This uses the task's own fire PendingIntent, so the follow-up replaces whatever next
        // trigger the task had pending.
        setExact(context, System.currentTimeMillis() + Logic.REPEAT_MS, fireIntent(context, taskId));
    }

    /**
     * Schedule a test alarm {@code seconds} from now. Fires through the REAL
     * AlarmReceiver/service path, so it proves real alarms work. Uses a fixed
     * id "test" so it doesn't touch real task rows.
     */
    public static void scheduleTest(Context context, int seconds) {
        Intent i = new Intent(context, AlarmReceiver.class);
        i.setAction(ACTION_FIRE);
        i.putExtra(EXTRA_TASK_ID, "test");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // A fixed request code, separate from the midnight one, means a new test replaces any
        // pending test alarm instead of adding another. Multiplying by 1000L keeps the delay in
        // long arithmetic.
        PendingIntent pi = PendingIntent.getBroadcast(context, 999001, i, flags);
        setExact(context, System.currentTimeMillis() + seconds * 1000L, pi);
    }

    /** Roll dates then re-arm every task. */
    public static void scheduleAll(Context context) {
        // Dates roll over before the load, so every trigger is computed against today's stored
        // dates.
        TaskStore.rollOver(context, Logic.dateKey(Calendar.getInstance()));
        List<Task> all = TaskStore.load(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (Task t : all) {
            long first = Logic.nextTriggerMillis(t, System.currentTimeMillis(), TimeZone.getDefault());
            if (first <= 0) {
                if (am != null) am.cancel(fireIntent(context, t.id));
                continue;
            }
            setExact(context, first, fireIntent(context, t.id));
        }
        // Booked on every call; the fixed request code makes it replace the previous midnight
        // alarm.
        scheduleMidnight(context);
    }

    /** Daily midnight refresh so the date rollover + every task is re-armed. */
    public static void scheduleMidnight(Context context) {
        Intent i = new Intent(context, AlarmReceiver.class);
        i.setAction(ACTION_MIDNIGHT);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getBroadcast(context, 999002, i, flags);
        // When this fires, AlarmReceiver calls scheduleAll, which books the following midnight
        // again.
        long at = Logic.nextMidnightMillis(System.currentTimeMillis(), TimeZone.getDefault());
        setExact(context, at, pi);
    }
}
