/*
 * Drives AddTaskActivity, the form for adding, editing and deleting a task, through its views. The
 * helpers open the form, turn the time dialog's wheels and fill and save fields. Tests then read
 * back TaskStore and the alarms the fixture sees. At the fixture's noon, a time before 12:00 falls
 * on tomorrow. Save trims the title, refuses a blank one and arms the task's alarm.
 */
package com.selviro.kaamyaad;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TaskFormTest extends TaskFixture {

    /**
     * A null id opens an empty form for a new task; an id loads that stored task for editing.
     */
    private AddTaskActivity form(String taskId) {
        Intent i = new Intent(app, AddTaskActivity.class);
        if (taskId != null) i.putExtra(AlarmScheduler.EXTRA_TASK_ID, taskId);
        return Robolectric.buildActivity(AddTaskActivity.class, i).setup().get();
    }

    /** Opens the time dialog and turns its wheels to hour:minute. */
    private static Dialog pick(AddTaskActivity a, int hour, int minute) {
        // The dialog is left open so the caller can read the live preview and then confirm or
        // cancel.
        a.findViewById(R.id.time).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TimePicker picker = d.findViewById(R.id.picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        return d;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * When save is refused the activity stays open, so the same form can be filled again.
     */
    private static void fill(AddTaskActivity a, String title, int hour, int minute, boolean daily) {
        ((EditText) a.findViewById(R.id.title)).setText(title);
        pick(a, hour, minute).findViewById(R.id.confirm).performClick();
        ((CheckBox) a.findViewById(R.id.repeat)).setChecked(daily);
        a.findViewById(R.id.save).performClick();
    }

    @Test
    public void addingATaskStoresItAndArmsItsAlarm() {
        AddTaskActivity a = form(null);
        // A new task has no delete button.
        assertEquals(View.GONE, a.findViewById(R.id.delete).getVisibility());
        // Surrounding spaces are trimmed on save, and startDate is set to today.
        fill(a, "  Dawa lo  ", 15, 30, true);

        Task t = TaskStore.load(app).get(0);
        assertEquals("Dawa lo", t.title);
        assertEquals(15, t.hour);
        assertEquals(30, t.minute);
        assertTrue(t.repeatDaily);
        assertEquals(day(0), t.startDate);
        assertEquals(at(0, 15, 30), alarmFor(t.id));
        assertTrue(a.isFinishing());
    }

    @Test
    public void blankTitleIsRefusedAndPassedOneTimeTaskMovesToTomorrow() {
        AddTaskActivity a = form(null);
        // A title that is blank after trimming is refused with a toast and nothing is stored.
        fill(a, "   ", 15, 0, false);
        assertEquals("काम का नाम लिखें / Please write the task", ShadowToast.getTextOfLatestToast());
        assertTrue(TaskStore.load(app).isEmpty());

        // 9:00 is before noon, so the one-time task is dated tomorrow and armed for 9:00 tomorrow.
        fill(a, "Bijli bill", 9, 0, false);
        Task t = TaskStore.load(app).get(0);
        assertEquals(day(1), t.startDate);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("set for tomorrow"));
        assertEquals(at(1, 9, 0), alarmFor(t.id));
    }

    @Test
    public void timeDialogPreviewsTheRingLiveAndCancelKeepsTheOldTime() {
        AddTaskActivity a = form(null);
        Button time = a.findViewById(R.id.time);
        String before = time.getText().toString();

        Dialog d = pick(a, 15, 0);
        assertEquals("3:00 PM", text(d, R.id.header));
        assertTrue(text(d, R.id.header_sub).startsWith("अलार्म "));
        // Some milliseconds pass after the fixture's 12:00:00, so 15:00 is just under three hours
        // away and truncates to 2 h 59 min.
        assertTrue(text(d, R.id.header_sub).endsWith(" बाद / 2 h 59 min"));

        ((TimePicker) d.findViewById(R.id.picker)).setHour(9);
        assertEquals("9:00 AM", text(d, R.id.header));
        assertTrue(text(d, R.id.header_sub).startsWith("कल अलार्म "));
        assertTrue(text(d, R.id.header_sub).endsWith(" बाद / 20 h 59 min"));

        // Cancel leaves the time button as it was; confirm replaces its text.
        d.findViewById(R.id.cancel).performClick();
        assertEquals(before, time.getText().toString());
        pick(a, 9, 5).findViewById(R.id.confirm).performClick();
        assertEquals("9:05 AM", time.getText().toString());
    }

    @Test
    public void editingKeepsTheIdAndDoneDate() {
        stored("t1", "Chai", 15, 0, true);
        TaskStore.markDone(app, "t1", day(0));
        // Editing pre-fills the title, the time and the repeat box from the stored task.
        AddTaskActivity a = form("t1");
        assertEquals("Chai", ((EditText) a.findViewById(R.id.title)).getText().toString());
        assertEquals("3:00 PM", ((Button) a.findViewById(R.id.time)).getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.repeat)).isChecked());

        ((EditText) a.findViewById(R.id.title)).setText("Green chai");
        // Save keeps the id, so there is still one task. The doneDate is kept, so the daily alarm
        // stays on tomorrow.
        a.findViewById(R.id.save).performClick();
        assertEquals(1, TaskStore.load(app).size());
        Task t = TaskStore.find(app, "t1");
        assertEquals("Green chai", t.title);
        assertEquals(day(0), t.doneDate);
        assertEquals(at(1, 15, 0), alarmFor("t1"));
    }

    @Test
    public void deleteRemovesTheTaskAndItsAlarm() {
        stored("t1", "Chai", 15, 0, true);
        // scheduleAll arms every stored task.
        AlarmScheduler.scheduleAll(app);
        assertEquals(at(0, 15, 0), alarmFor("t1"));

        AddTaskActivity a = form("t1");
        View delete = a.findViewById(R.id.delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Delete removes the task, cancels its alarm, stops AlarmService and closes the form.
        delete.performClick();
        assertNull(TaskStore.find(app, "t1"));
        assertEquals(-1, alarmFor("t1"));
        assertTrue(serviceStopped());
        assertTrue(a.isFinishing());
    }
}
