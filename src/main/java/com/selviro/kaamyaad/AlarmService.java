/*
 * Rings a looping alarm from a foreground service until no task is left due. start() launches the
 * service; onStartCommand() collects due tasks through dueTasks() and stops at once if there are
 * none, unless it is in test mode. Otherwise it posts the ongoing full-screen notification and
 * calls startRinging(), which takes a wake lock, lifts Do Not Disturb, raises the alarm volume,
 * takes audio focus, plays and ramps the sound, and vibrates. Callers end it through
 * refreshOrStop() once dueTasks() is empty; onDestroy() then runs stopRinging(), which undoes each
 * change and restores the saved volume and filter.
 */
package com.selviro.kaamyaad;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * AlarmService — the engine that makes KaamYaad alarm like a real alarm.
 *
 * Runs as a FOREGROUND service with its own MediaPlayer on the ALARM audio
 * stream, vibration, and a fullscreen-intent notification. It keeps ringing
 * until the service is stopped.
 */
public class AlarmService extends Service {

    private static final String TAG = "KaamYaad";
    private static final String EXTRA_TEST = "test";

    // "Ramp up" — like a real alarm clock, the sound starts gentle and builds.
    private static final float FLOOR = 0.75f;

    /**
     * Static, so activities in the same process can read it through isRinging(). startRinging()
     * sets it and stopRinging() clears it, and it starts again as false in a new process.
     */
    private static boolean ringing = false;
    public static boolean isRinging() { return ringing; }

    private NotificationManager nm;
    private MediaPlayer player;
    private Vibrator vibrator;
    private AudioManager audio;
    /**
     * Typed as Object; abandonAlarmFocus() checks instanceof before casting it back to the request
     * it releases.
     */
    private Object focusRequest;
    private PowerManager.WakeLock wakeLock;
    /**
     * -1 means no volume is saved yet. startRinging() records the volume only while this is
     * negative, so a second start does not overwrite the user's level with the already maxed one.
     */
    private int savedVolume = -1;
    private int savedFilter = -100; // sentinel: not changed
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean testMode = false;
    /**
     * Counts ramp ticks since the last startRinging(); startRinging() resets it to 0.
     */
    private int step = 0;

    /**
     * Raises the player volume every 400 ms as v = min(1, step × 0.05 + FLOOR). With FLOOR 0.75,
     * step 1 gives 0.80 and step 5 reaches 1.0, about two seconds in. It keeps reposting itself at
     * 1.0 until stopRinging() removes it.
     */
    private final Runnable ramp = new Runnable() {
        @Override public void run() {
            // Ends the chain once stopRinging() has nulled the player, even if a tick was already
            // queued.
            if (player == null) return;
            step++;
            float v = Math.min(1.0f, step * 0.05f + FLOOR);
            try {
                player.setVolume(v, v);
            } catch (Exception ignored) {}
            handler.postDelayed(this, 400);
        }
    };

    /** Is this task overdue beyond the grace window and still not done today? */
    public static boolean isMissedNow(Task t) {
        long now = System.currentTimeMillis();
        Calendar due = Logic.at(t.hour, t.minute, now, TimeZone.getDefault());
        // Due time is today's hour:minute in the default zone, plus a five-minute grace. For a
        // 9:00 task, 9:04 is not missed and 9:06 is, provided isDueToday still holds.
        return due.getTimeInMillis() + (5L * 60L * 1000L) < now
                && Logic.isDueToday(t, now, TimeZone.getDefault());
    }

    /** Start the loud alarm for a specific task. */
    public static void start(Context ctx, String taskId, boolean test) {
        Intent i = new Intent(ctx, AlarmService.class);
        i.putExtra(AlarmScheduler.EXTRA_TASK_ID, taskId);
        i.putExtra(EXTRA_TEST, test);
        try {
            // On API 26+ the start must go through startForegroundService, which obliges the
            // service to call startForeground promptly; onStartCommand does this through
            // startForegroundSafely.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception e) {
            Log.e(TAG, "could not start alarm service", e);
            // If the first start throws, it falls back to a plain start and swallows a second
            // failure, so callers never see an exception.
            try { ctx.startService(i); } catch (Exception ignored) {}
        }
    }

    /** Tasks that are due/missed today and not yet done. */
    public static List<Task> dueTasks(Context ctx) {
        // Loads every stored task and keeps those that Logic.isDueToday accepts for the current
        // time in the default zone: not done today, active today and past their time. An empty
        // list means nothing should ring.
        List<Task> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        for (Task t : TaskStore.load(ctx)) {
            if (Logic.isDueToday(t, now, tz)) out.add(t);
        }
        return out;
    }

    /** Keep the alarm going while ANY task is still unfinished. */
    public static void refreshOrStop(Context ctx) {
        // Stopping the service leads to onDestroy, which silences the alarm and restores volume
        // and Do Not Disturb. While any task remains due, the alarm keeps ringing unchanged.
        if (dueTasks(ctx).isEmpty()) {
            ctx.stopService(new Intent(ctx, AlarmService.class));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Ensures the notification channel exists before any foreground notification is built.
        Notif.init(this);
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after START_STICKY delivers a null intent, so test mode is off then and
        // ringing depends only on real due tasks.
        testMode = intent != null && intent.getBooleanExtra(EXTRA_TEST, false);

        List<Task> due = dueTasks(this);
        // Test alarms ring even when no task is due; otherwise an empty list ends the service
        // without ringing. A start through startForegroundService must still reach
        // startForeground first, so a plain notification goes up and leaves with the service.
        if (!testMode && due.isEmpty()) {
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundSafely(new Notification.Builder(this, Notif.CHANNEL)
                        .setSmallIcon(R.drawable.ic_stat_alarm).build());
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        Notification n = buildNotification(due);
        startForegroundSafely(n);

        startRinging();
        // START_STICKY asks the system to recreate the service if it is killed, and the recreated
        // service re-checks dueTasks().
        return START_STICKY;
    }

    private void startForegroundSafely(Notification n) {
        try {
            // API 29+ takes a foreground service type, and media playback matches the MediaPlayer
            // output. A failure is only logged, and ringing still proceeds.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(Notif.ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(Notif.ID, n);
            }
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed", e);
        }
    }

    private Notification buildNotification(List<Task> due) {
        Intent fi = new Intent(this, AlarmActivity.class);
        fi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        fi.putExtra(EXTRA_TEST, testMode);
        // The same PendingIntent serves as both the tap action and the full-screen intent.
        // FLAG_UPDATE_CURRENT refreshes its test-mode extra on each rebuild.
        PendingIntent fullScreen = PendingIntent.getActivity(this, 10, fi,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean missed = false;
        // The title switches to the missed wording if any due task is more than five minutes late.
        for (Task t : due) if (isMissedNow(t)) missed = true;

        String body;
        // The body is the test label, the single task's title, or a count such as "3 tasks
        // pending".
        if (testMode) body = "टेस्ट अलार्म / Test alarm";
        else if (due.size() == 1) body = due.get(0).title;
        else body = due.size() + " काम बाकी / " + due.size() + " tasks pending";

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(this, Notif.CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }

        // The notification is ongoing and not auto-cancelled, so it cannot be swiped away while
        // ringing. On releases without channels, the category and maximum priority decide how
        // prominently it appears.
        b.setSmallIcon(R.drawable.ic_stat_alarm)
         .setContentTitle(missed ? "छूटा हुआ काम! / Missed task!" : "काम का समय! / Task time!")
         .setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(body))
         .setCategory(Notification.CATEGORY_ALARM)
         .setPriority(Notification.PRIORITY_MAX)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setOngoing(true)
         .setAutoCancel(false)
         .setWhen(System.currentTimeMillis())
         .setShowWhen(true)
         .setContentIntent(fullScreen)
         .setFullScreenIntent(fullScreen, true);

        if (Build.VERSION.SDK_INT >= 21) b.setColor(0xFFC62828);
        // One due task: 'हो गया / DONE' right on the notification, handled by AlarmReceiver.
        if (!testMode && due.size() == 1) {
            Intent di = new Intent(this, AlarmReceiver.class);
            di.setAction(AlarmScheduler.ACTION_DONE);
            di.putExtra(AlarmScheduler.EXTRA_TASK_ID, due.get(0).id);
            b.addAction(R.drawable.ic_stat_alarm, "हो गया / DONE", PendingIntent.getBroadcast(this, 11,
                    di, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return b.build();
    }

    private void startRinging() {
        // Every onStartCommand runs this again, so each step guards against repeats. The wake
        // lock, player, saved volume and saved filter are created or recorded only once, while the
        // ramp counter restarts.
        ringing = true;

        // Keep the CPU alive (not the screen) so the alarm keeps playing.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null && wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KaamYaad:alarm");
            // Not reference counted, so one release frees it however many starts occurred. The
            // one-hour timeout lets the system free it if the service never stops.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(60 * 60 * 1000L);
        }

        // Cut through any Silent / Vibrate mode (needs the “Do Not Disturb” access).
        try {
            if (nm != null && nm.isNotificationPolicyAccessGranted()) {
                int current = nm.getCurrentInterruptionFilter();
                // Only remember the user's own filter, not one set by an earlier start.
                if (savedFilter == -100) savedFilter = current;
                // Any filter other than ALL is lifted so the alarm is not suppressed. Without
                // policy access the filter is left untouched.
                if (current != NotificationManager.INTERRUPTION_FILTER_ALL) {
                    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                }
            }
        } catch (Exception ignored) {}

        // Pull the alarm-stream volume up high, remember the old one to restore later.
        try {
            if (audio != null) {
                int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                if (savedVolume < 0) savedVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
                // Flags 0 set the stream to its maximum without showing the volume UI.
                audio.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
            }
        } catch (Exception ignored) {}

        requestAlarmFocus();

        // The player is built once per ringing session; a repeat start keeps the running sound and
        // only restarts the ramp.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            try {
                // Prefers the bundled raw alarm sound and falls back to the system default alarm
                // URI if that throws. If both fail, prepare and start only log errors.
                Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm);
                player.setDataSource(this, uri);
            } catch (Exception e) {
                try {
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    player.setDataSource(this, uri);
                } catch (Exception e2) {
                    Log.e(TAG, "no alarm sound", e2);
                }
            }
            player.setLooping(true);
            player.setVolume(FLOOR, FLOOR);
            try { player.prepare(); } catch (Exception e) { Log.e(TAG, "prepare failed", e); }
            try { player.start(); } catch (Exception e) { Log.e(TAG, "start failed", e); }
        }
        step = 0;
        handler.removeCallbacks(ramp);
        // Removing pending callbacks first means repeated starts never run two ramp chains at
        // once.
        handler.postDelayed(ramp, 400);

        // Strong repeating vibration.
        if (vibrator == null) vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // The pattern is off/on durations in ms: start at once, three 1200 ms buzzes with 250
            // ms gaps, then a 700 ms pause. Repeat index 0 loops the whole pattern, and the
            // amplitudes give full strength on each on segment.
            long[] pattern = new long[]{0, 1200, 250, 1200, 250, 1200, 700};
            if (Build.VERSION.SDK_INT >= 26) {
                int[] amps = new int[]{0, 255, 0, 255, 0, 255, 0};
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, amps, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        }
    }

    /** Take audio focus for the ALARM stream so music/podcasts duck out of the way. */
    private void requestAlarmFocus() {
        // Requests transient gain and does not pause when ducked. On API 26+ the request is kept
        // in focusRequest for abandoning later; older releases use the stream-based call with no
        // listener.
        if (audio == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                AudioFocusRequest req = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attrs)
                        .setWillPauseWhenDucked(false)
                        .build();
                focusRequest = req;
                audio.requestAudioFocus(req);
            } else {
                audio.requestAudioFocus(null, AudioManager.STREAM_ALARM,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        } catch (Exception ignored) {}
    }

    private void abandonAlarmFocus() {
        if (audio == null) return;
        try {
            // On API 26+ it abandons focus only if a request object was stored; before 26 it
            // abandons the listener-less request from requestAlarmFocus().
            if (Build.VERSION.SDK_INT >= 26 && focusRequest instanceof AudioFocusRequest) {
                audio.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
            } else if (Build.VERSION.SDK_INT < 26) {
                audio.abandonAudioFocus(null);
            }
        } catch (Exception ignored) {}
        focusRequest = null;
    }

    private void stopRinging() {
        // Undoes startRinging() step by step. The ramp is cancelled before the player is released,
        // then vibration, focus and the wake lock go, and finally the saved volume and filter are
        // restored.
        ringing = false;
        handler.removeCallbacks(ramp);
        if (player != null) {
            try { if (player.isPlaying()) player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
        }
        abandonAlarmFocus();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        // Restore the user's previous alarm volume and Silent/Vibrate state.
        try {
            if (audio != null && savedVolume >= 0) {
                audio.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
                // Resetting to the sentinel lets the next ringing session record fresh user
                // values.
                savedVolume = -1;
            }
        } catch (Exception ignored) {}
        try {
            // Restores the filter only while access is still granted; if access was revoked,
            // savedFilter keeps its value.
            if (nm != null && savedFilter != -100 && nm.isNotificationPolicyAccessGranted()) {
                nm.setInterruptionFilter(savedFilter);
                savedFilter = -100;
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // Also reached through stopService from refreshOrStop(); after silencing, it removes the
        // foreground notification.
        stopRinging();
        if (nm != null) nm.cancel(Notif.ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
