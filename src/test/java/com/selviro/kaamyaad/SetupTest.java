/*
 * Exercises SetupActivity's permission checklist and its two buttons. The checklist has one row
 * per check, and each row's button opens the matching system screen or permission prompt. The test
 * button arms a real alarm that goes through the receiver and AlarmService to AlarmActivity. The
 * finish button stores the setup flag and arms every task. Row ticks come from live checks, which
 * are re-run on resume and after a permission result.
 */
package com.selviro.kaamyaad;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetupTest extends TaskFixture {

    private static String title(LinearLayout steps, int row) {
        return ((TextView) steps.getChildAt(row).findViewById(R.id.step_title)).getText().toString();
    }

    /**
     * Clicks the row's button and returns the activity it started.
     */
    private static Intent openedBy(SetupActivity a, LinearLayout steps, int row) {
        steps.getChildAt(row).findViewById(R.id.step_btn).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void checklistTicksLiveChecksAndItsButtonsOpenEachSetting() {
        ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity a = c.get();
        LinearLayout steps = a.findViewById(R.id.steps);
        // Five rows by default. Under the test's defaults the first starts ticked and the others
        // do not.
        assertEquals(5, steps.getChildCount());
        assertTrue(title(steps, 0).startsWith("✓  1. "));
        assertTrue(title(steps, 1).startsWith("2. "));
        assertTrue(title(steps, 4).startsWith("5. "));

        String[] actions = {Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS};
        // Row r opens actions[r - 1]; row 0 is the permission row checked below.
        for (int row = 1; row <= 4; row++) {
            assertEquals(actions[row - 1], openedBy(a, steps, row).getAction());
        }

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Pause then resume re-runs the checks, so the exact-alarm row is now ticked.
        c.pause().resume();
        assertTrue(title(steps, 1).startsWith("✓  2. "));

        steps.getChildAt(0).findViewById(R.id.step_btn).performClick();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        // A permission result refreshes the list. With notifications now disabled, the first row
        // loses its tick.
        a.onRequestPermissionsResult(41, new String[0], new int[0]);
        assertTrue(title(steps, 0).startsWith("1. "));
    }

    @Test
    public void makersThatNeedAutostartGetItsRow() {
        // On this maker a sixth row appears, and its button opens that maker's autostart screen by
        // class name.
        ShadowBuild.setManufacturer("Xiaomi");
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        LinearLayout steps = a.findViewById(R.id.steps);
        assertEquals(6, steps.getChildCount());
        assertTrue(title(steps, 5).startsWith("6. "));
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity",
                openedBy(a, steps, 5).getComponent().getClassName());
    }

    @Test
    public void testAlarmRingsThroughTheReceiverAndItsCardStopsIt() {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        long before = System.currentTimeMillis();
        a.findViewById(R.id.test).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Alarm rings in 10 seconds"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm is checked against the clock before and after the click, each plus ten
        // seconds.
        assertTrue(alarm.triggerAtTime >= before + 10_000L);
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 10_000L);

        // Firing through the shadow and idling delivers the alarm to the receiver, which starts
        // AlarmService with test set to true.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent ring = nextService();
        assertTrue(ring.getBooleanExtra("test", false));
        ServiceController<AlarmService> s =
                Robolectric.buildService(AlarmService.class, ring).create().startCommand(0, 1);
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        assertEquals("टेस्ट अलार्म / Test alarm", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(AlarmService.isRinging());

        // The screen is opened from the notification's own full-screen intent, so it gets the same
        // extras. It shows a single test card rather than stored tasks.
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(n.fullScreenIntent).getSavedIntent()).setup().get();
        LinearLayout cards = screen.findViewById(R.id.list);
        assertEquals(1, cards.getChildCount());
        assertEquals("टेस्ट अलार्म / Test alarm",
                ((TextView) cards.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Done on the test card stops the service and closes the screen; destroy then clears the
        // ringing flag.
        cards.getChildAt(0).findViewById(R.id.done).performClick();
        assertTrue(serviceStopped());
        assertTrue(screen.isFinishing());
        s.destroy();
        assertFalse(AlarmService.isRinging());
    }

    @Test
    public void finishMarksSetupDoneArmsAlarmsAndCloses() {
        stored("t1", "Chai", 15, 0, true);
        // The task is stored before setup opens. Finish must arm it, which shows that finish
        // schedules all tasks.
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertFalse(Prefs.isSetupDone(app));
        a.findViewById(R.id.finish).performClick();
        assertTrue(Prefs.isSetupDone(app));
        assertEquals(at(0, 15, 0), alarmFor("t1"));
        assertTrue(a.isFinishing());
    }
}
