/*
 * Drives the alarm path end to end under Robolectric: broadcasts to AlarmReceiver, AlarmService's
 * ringing and restoring of device state, AlarmActivity's list of due tasks, and the notification's
 * DONE action. Each test stores tasks through the fixture, whose zone makes the local clock read
 * 12:00. It then sends a broadcast or starts a component, idles the main looper and reads back
 * what the app did: services started or stopped, alarms armed, and views or store rows changed.
 * AlarmService keeps a static ringing flag, so tests that ring destroy the service before they
 * end.
 */
package com.selviro.kaamyaad;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmFlowTest extends TaskFixture {

    /**
     * Builds an explicit intent for AlarmReceiver. A null id leaves the extra off, as the midnight
     * broadcast carries none.
     */
    private Intent action(String action, String taskId) {
        Intent i = new Intent(app, AlarmReceiver.class).setAction(action);
        return taskId == null ? i : i.putExtra(AlarmScheduler.EXTRA_TASK_ID, taskId);
    }

    /** Broadcast as the system delivers it, to the receivers in the manifest. */
    private void send(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // Idling the main looper runs the receiver's onReceive before the caller asserts on
        // started services and armed alarms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<AlarmService> ring(Intent start) {
        // Runs create and one onStartCommand with flags 0 and start id 1. A later startCommand on
        // the returned controller delivers a second command to the same instance.
        return Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void fireRingsAndRepeatsInTwoMinutesUnlessDoneToday() {
        // 11:59 is one minute before the fixture's noon, so this one-time task is overdue and
        // still open.
        stored("t1", "Dawa", 11, 59, false);
        long before = System.currentTimeMillis();
        send(action(AlarmScheduler.ACTION_FIRE, "t1"));
        Intent ring = nextService();
        assertEquals(AlarmService.class.getName(), ring.getComponent().getClassName());
        assertEquals("t1", ring.getStringExtra(AlarmScheduler.EXTRA_TASK_ID));
        long repeat = alarmFor("t1");
        // The bounds are the clock before the broadcast and after it, each plus REPEAT_MS, so the
        // check holds however long delivery took.
        assertTrue(repeat >= before + Logic.REPEAT_MS && repeat <= System.currentTimeMillis() + Logic.REPEAT_MS);

        stored("t2", "Chai", 11, 0, true);
        // A daily task already done today must not ring when its alarm fires; its alarm is moved
        // to tomorrow at 11:00 instead.
        TaskStore.markDone(app, "t2", day(0));
        send(action(AlarmScheduler.ACTION_FIRE, "t2"));
        assertNull(nextService());
        assertEquals(at(1, 11, 0), alarmFor("t2"));
    }

    @Test
    public void serviceRingsLoudThroughDndUntilNothingIsDueThenRestores() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Policy access lets the test switch DND on (FILTER_NONE) and lets the service lift it.
        // The alarm volume starts at 1 so both the raise and the restore can be seen.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alarm);
        // ShadowMediaPlayer prepares only data sources it has media info for; the raw alarm
        // resource is given a 1000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // The listener records every player built, so players.get(0) is the first one the service
        // creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        stored("t1", "Dawa", 9, 0, false);

        AlarmService.start(app, "t1", false);
        // AlarmService.start only queues the start intent; nextService reads it back and ring runs
        // it.
        ServiceController<AlarmService> s = ring(nextService());
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        // 9:00 is three hours before noon, so the title is the missed one and the text is the
        // single task's title.
        assertEquals("छूटा हुआ काम! / Missed task!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dawa", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AlarmActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        MediaPlayer player = players.get(0);
        ShadowMediaPlayer shadow = Shadow.extract(player);
        assertEquals(DataSource.toDataSource(app, sound), shadow.getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(AlarmService.isRinging());

        stored("t2", "Chai", 11, 58, true);
        // A second due task plus a new command rebuild the notification: with two tasks the text
        // shows the count rather than a title.
        s.startCommand(0, 2);
        n = shadowOf(s.get()).getLastForegroundNotification();
        assertEquals("2 काम बाकी / 2 tasks pending", n.extras.getString(Notification.EXTRA_TEXT));

        // Destroy puts back what the ringing changed: volume 1, filter NONE and vibration off. It
        // also clears the static ringing flag.
        s.destroy();
        assertFalse(AlarmService.isRinging());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        TaskStore.markDone(app, "t1", day(0));
        TaskStore.markDone(app, "t2", day(0));
        // With both tasks done and no extras there is nothing to ring. The service still posts a
        // foreground notification, stops itself and never sets the flag.
        ServiceController<AlarmService> idle = ring(new Intent(app, AlarmService.class));
        assertTrue(shadowOf(idle.get()).isStoppedBySelf());
        assertNotNull(shadowOf(idle.get()).getLastForegroundNotification());
        assertFalse(AlarmService.isRinging());
    }

    @Test
    public void alarmScreenShowsEveryDueTaskAndDoneClosesAfterTheLast() {
        // t1 is missed and t2 was due two minutes ago. t3, at 15:00, is not yet due, so only two
        // cards appear, earliest first.
        stored("t1", "Dawa", 9, 0, false);
        stored("t2", "Chai", 11, 58, true);
        stored("t3", "Walk", 15, 0, false);
        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        assertEquals(Logic.formatTime(12, 0), ((TextView) a.findViewById(R.id.clock)).getText().toString());
        LinearLayout cards = a.findViewById(R.id.list);
        assertEquals(2, cards.getChildCount());
        assertEquals("Dawa", ((TextView) cards.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("9:00 AM  •  छूट गया / missed",
                ((TextView) cards.getChildAt(0).findViewById(R.id.sub)).getText().toString());
        String sub = ((TextView) cards.getChildAt(1).findViewById(R.id.sub)).getText().toString();
        assertTrue(sub.startsWith("11:58 AM") && sub.endsWith("Daily"));

        // Back is refused with a toast while tasks remain open.
        a.onBackPressed();
        assertEquals("पहले 'हो गया' दबाएँ / Tap DONE first", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // Done stores today's date and removes only that card; one card remains, so the screen
        // stays open.
        cards.getChildAt(0).findViewById(R.id.done).performClick();
        assertEquals(day(0), TaskStore.find(app, "t1").doneDate);
        assertEquals(1, cards.getChildCount());
        assertFalse(a.isFinishing());

        // The last task is closed outside the screen. After three seconds of looper time the
        // screen has noticed the change in the store and finished on its own.
        TaskStore.markDone(app, "t2", day(0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(a.isFinishing());
    }

    @Test
    public void lastDoneOnTheAlarmScreenStopsTheServiceAndRearms() {
        stored("t2", "Chai", 11, 58, true);
        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        ((LinearLayout) a.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.done).performClick();
        assertEquals(day(0), TaskStore.find(app, "t2").doneDate);
        assertEquals(at(1, 11, 58), alarmFor("t2"));
        assertTrue(serviceStopped());
        assertTrue(a.isFinishing());
    }

    @Test
    public void doneFromTheRingingNotificationMarksDoneAndStopsRinging() throws Exception {
        stored("t1", "Dawa", 11, 58, false);
        send(action(AlarmScheduler.ACTION_FIRE, "t1"));
        ServiceController<AlarmService> s = ring(nextService());
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        // The ringing notification carries exactly one action, DONE.
        assertEquals(1, n.actions.length);
        assertEquals("हो गया / DONE", n.actions[0].title.toString());

        // Sending the action's PendingIntent and idling runs its target. Afterwards the one-time
        // task has no alarm at all, not even the repeat that the fire armed.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(day(0), TaskStore.find(app, "t1").doneDate);
        assertEquals(-1, alarmFor("t1"));
        assertTrue(serviceStopped());
        // Destroying the service clears the static state read by AlarmService.isRinging.
        s.destroy();
    }

    @Test
    public void midnightRollsDatesRearmsTasksAndBooksTheNextMidnight() {
        // Three midnight cases: a daily task done yesterday, a one-time task dated yesterday and a
        // one-time task for today.
        Task daily = stored("daily", "Chai", 15, 0, true);
        daily.doneDate = day(-1);
        TaskStore.upsert(app, daily);
        Task old = stored("old", "Bill", 15, 0, false);
        old.startDate = day(-1);
        TaskStore.upsert(app, old);
        stored("once", "Call", 16, 0, false);

        // The daily task reopens with doneDate "" and yesterday's one-time task is deleted. Both
        // remaining tasks are armed for today.
        send(action(AlarmScheduler.ACTION_MIDNIGHT, null));
        assertEquals("", TaskStore.find(app, "daily").doneDate);
        assertNull(TaskStore.find(app, "old"));
        assertEquals(at(0, 15, 0), alarmFor("daily"));
        assertEquals(at(0, 16, 0), alarmFor("once"));
        // The receiver also books the next midnight. The loop looks for an alarm at exactly that
        // time whose intent carries the midnight action.
        long midnight = Logic.nextMidnightMillis(System.currentTimeMillis(), TimeZone.getDefault());
        boolean booked = false;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            booked |= a.triggerAtTime == midnight && AlarmScheduler.ACTION_MIDNIGHT.equals(
                    shadowOf(a.operation).getSavedIntent().getAction());
        }
        assertTrue(booked);
    }

    @Test
    public void bootRearmsEveryTaskAndRingsForADueOne() {
        stored("later", "Walk", 15, 0, true);
        stored("due", "Dawa", 9, 0, false);
        // Boot rearms the 15:00 task for today. The 9:00 one-time task has no future trigger (-1),
        // but it is overdue and is rung at once.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(at(0, 15, 0), alarmFor("later"));
        assertEquals(-1, alarmFor("due"));
        Intent ring = nextService();
        assertEquals(AlarmService.class.getName(), ring.getComponent().getClassName());
        assertEquals("due", ring.getStringExtra(AlarmScheduler.EXTRA_TASK_ID));
    }
}
