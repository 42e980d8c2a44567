/*
 * Shared set-up for the Robolectric tests: the default zone is chosen so that the local clock
 * reads 12:00 when each test starts, whatever the real hour, so time rules give the same answer
 * at any time of day. Helpers store tasks and read back the app's armed alarms and services.
 */
package com.selviro.kaamyaad;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public abstract class TaskFixture {
    protected Application app;
    private TimeZone savedZone;

    @Before
    public void atNoon() {
        app = RuntimeEnvironment.getApplication();
        savedZone = TimeZone.getDefault();
        long sinceMidnightUtc = System.currentTimeMillis() % 86_400_000L;
        TimeZone.setDefault(new SimpleTimeZone((int) (43_200_000L - sinceMidnightUtc), "noon"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    protected static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return Logic.dateKey(c);
    }

    /** Today (plus offset days) at hour:minute in the test zone. */
    protected static long at(int offset, int hour, int minute) {
        Calendar c = Logic.at(hour, minute, System.currentTimeMillis(), TimeZone.getDefault());
        c.add(Calendar.DATE, offset);
        return c.getTimeInMillis();
    }

    /** A task stored as the app saves it: dated today. */
    protected Task stored(String id, String title, int hour, int minute, boolean daily) {
        Task t = new Task(id, title, hour, minute, daily);
        t.startDate = day(0);
        TaskStore.upsert(app, t);
        return t;
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Trigger time of the FIRE alarm armed for this task id, or -1 if none. */
    protected long alarmFor(String taskId) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (taskId.equals(i.getStringExtra(AlarmScheduler.EXTRA_TASK_ID))) return a.triggerAtTime;
        }
        return -1;
    }

    protected Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    protected boolean serviceStopped() {
        Intent i = shadowOf(app).getNextStoppedService();
        return i != null && AlarmService.class.getName().equals(i.getComponent().getClassName());
    }
}
