/*
 * Checks MainActivity, the home screen, against stored tasks at the fixture's noon. It covers
 * routing to setup, the order and status text of rows, toggling done and undo, the check that
 * starts AlarmService for long-overdue tasks, and how the stored text survives odd titles and bad
 * lines. Each test opens a fresh activity through home() and reads rows from the list view.
 */
package com.selviro.kaamyaad;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeScreenTest extends TaskFixture {

    private MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static LinearLayout list(MainActivity a) {
        return a.findViewById(R.id.list);
    }

    @Test
    public void launcherOpensHomeThenSetupUntilSetupIsDone() {
        // The launcher entry resolves to MainActivity. While setup is not done, opening it also
        // starts SetupActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(text(a.getWindow().getDecorView(), R.id.today).contains("Today"));
        assertEquals(SetupActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        Prefs.setSetupDone(app, true);
        // Once the flag is set, a fresh home screen starts nothing.
        assertNull(shadowOf(home()).getNextStartedActivity());
    }

    @Test
    public void listsOpenTasksByTimeThenDoneOnesWithTheirStatus() {
        // Rows: one due at 11:58, one daily pending at 15:00 and one at 7:00 done today. The done
        // row goes last despite having the earliest time.
        stored("late", "Chai", 15, 0, true);
        stored("due", "Dawa", 11, 58, false);
        Task done = stored("done", "Walk", 7, 0, false);
        TaskStore.markDone(app, done.id, day(0));
        LinearLayout list = list(home());

        assertEquals(3, list.getChildCount());
        View first = list.getChildAt(0), second = list.getChildAt(1), third = list.getChildAt(2);
        assertEquals("11:58 AM", text(first, R.id.time));
        assertEquals("Dawa", text(first, R.id.title));
        assertEquals("अभी करना है / Due now", text(first, R.id.status));
        assertEquals("Chai", text(second, R.id.title));
        assertTrue(text(second, R.id.status).contains("Daily"));
        assertTrue(text(second, R.id.status).endsWith("बाकी है / Pending"));
        assertEquals("Walk", text(third, R.id.title));
        assertEquals("हो गया ✓ / Done", text(third, R.id.status));
        // On a done row, the done button shows the pending label, which reopens the task.
        assertEquals("बाकी है", text(third, R.id.done));
    }

    @Test
    public void emptyListShowsMessageAndWarningAndSetupOpenSetup() {
        Prefs.setSetupDone(app, true);
        MainActivity a = home();
        LinearLayout list = list(a);
        // With no tasks, the list holds a single text view with the empty message.
        assertEquals(1, list.getChildCount());
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().contains("No tasks yet"));

        View warning = a.findViewById(R.id.warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // The warning row and the setup button both start SetupActivity.
        warning.performClick();
        assertEquals(SetupActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.setup).performClick();
        assertEquals(SetupActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void doneButtonMarksDoneStopsRingingAndUndoReopens() {
        stored("chai", "Chai", 15, 0, true);
        MainActivity a = home();
        // Opening home arms the task for 15:00 today.
        assertEquals(at(0, 15, 0), alarmFor("chai"));

        // The list is rebuilt in place after each tap, so index 0 is still this task.
        list(a).getChildAt(0).findViewById(R.id.done).performClick();
        assertEquals(day(0), TaskStore.find(app, "chai").doneDate);
        assertTrue(serviceStopped());
        assertEquals(at(1, 15, 0), alarmFor("chai"));
        assertEquals("हो गया ✓ / Done", text(list(a).getChildAt(0), R.id.status));

        // A second tap undoes: doneDate returns to "" and the alarm returns to today.
        list(a).getChildAt(0).findViewById(R.id.done).performClick();
        assertEquals("", TaskStore.find(app, "chai").doneDate);
        assertEquals(at(0, 15, 0), alarmFor("chai"));
    }

    @Test
    public void openingHomeRingsOnlyForATaskOverdueByMoreThanFiveMinutes() {
        // 11:58 is two minutes overdue, under the five-minute limit, so no service starts.
        stored("soon", "Call", 11, 58, false);
        home();
        assertNull(nextService());

        stored("late", "Dawa", 9, 0, false);
        home();
        // 9:00 is three hours overdue, so this launch starts AlarmService for that task, with the
        // test extra false.
        Intent ring = nextService();
        assertEquals(AlarmService.class.getName(), ring.getComponent().getClassName());
        assertEquals("late", ring.getStringExtra(AlarmScheduler.EXTRA_TASK_ID));
        assertFalse(ring.getBooleanExtra("test", true));
    }

    @Test
    public void storedTasksSurviveWithTabsAndNewlinesAndCorruptLinesAreSkipped() {
        Task t = stored("odd", "line1\nline2\tend", 15, 0, true);
        // The raw value holds one task per line with fields split by tabs. A title that contains
        // both characters must still load intact.
        String raw = app.getSharedPreferences("kaamyaad", 0).getString("tasks", "");
        // commit writes synchronously before home reads. A seven-field line with a non-numeric
        // field is put before the real task and a two-field line after it; both are skipped.
        app.getSharedPreferences("kaamyaad", 0).edit()
                .putString("tasks", "bad\tx\tnine\t0\t1\t\t\n" + raw + "short\tline\n").commit();

        LinearLayout list = list(home());
        assertEquals(1, list.getChildCount());
        assertEquals(t.title, text(list.getChildAt(0), R.id.title));
        assertEquals(1, TaskStore.load(app).size());
    }
}
