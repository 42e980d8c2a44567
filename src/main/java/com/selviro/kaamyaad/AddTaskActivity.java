/*
 * Edits or creates one task. On start it reads an optional task id from the launching intent and
 * loads that task from TaskStore to prefill the form; for a new task it takes the time from the
 * current clock. The time button opens a dialog whose header uses Logic to preview how far away
 * the next ring is, and confirming copies the picked hour and minute into the activity's fields.
 * Saving writes the task with TaskStore.upsert and then re-arms every alarm through
 * AlarmScheduler.scheduleAll. Deleting removes the task, cancels its alarm and refreshes the
 * ringing service before re-arming the rest.
 */
package com.selviro.kaamyaad;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Add / edit a task. The time is chosen in our own dialog layout with a
 * header showing the picked time and how soon the alarm would ring.
 */
public class AddTaskActivity extends Activity {

    private EditText title;
    private Button timeBtn;
    private CheckBox repeat;
    private Button delete;
    /**
     * hour and minute hold the chosen time in 24-hour form and are what save() writes; onCreate
     * overwrites them from the stored task or the clock, and the dialog changes them only on
     * confirm.
     */
    private int hour = 8;
    private int minute = 0;
    /**
     * Null means a new task; when set, save() carries over the stored task's id and doneDate, and
     * the delete button acts on it.
     */
    private String taskId = null;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_add);
        title = findViewById(R.id.title);
        timeBtn = findViewById(R.id.time);
        repeat = findViewById(R.id.repeat);
        delete = findViewById(R.id.delete);

        if (getIntent() != null) {
            taskId = getIntent().getStringExtra(AlarmScheduler.EXTRA_TASK_ID);
        }
        // An id with no matching stored task leaves the 8:00 defaults in place and the delete
        // button hidden or shown as the layout has it.
        if (taskId != null) {
            Task t = TaskStore.find(this, taskId);
            if (t != null) {
                title.setText(t.title);
                hour = t.hour;
                minute = t.minute;
                repeat.setChecked(t.repeatDaily);
                delete.setVisibility(View.VISIBLE);
            }
        } else {
            Calendar now = Calendar.getInstance();
            hour = now.get(Calendar.HOUR_OF_DAY);
            minute = now.get(Calendar.MINUTE);
        }
        // Runs after hour and minute are settled, so the button shows the loaded or current time.
        updateTime();

        timeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showTimePicker(); }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { save(); }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (taskId != null) {
                    // The row is removed before the rest are re-armed, so scheduleAll, which loads
                    // every stored task, cannot set this task's alarm again.
                    TaskStore.delete(AddTaskActivity.this, taskId);
                    AlarmScheduler.cancelTask(AddTaskActivity.this, taskId);
                    AlarmService.refreshOrStop(AddTaskActivity.this);
                    AlarmScheduler.scheduleAll(AddTaskActivity.this);
                }
                finish();
            }
        });
    }

    /** The custom time picker dialog. */
    private void showTimePicker() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = getLayoutInflater().inflate(R.layout.dialog_time, null);
        final TimePicker picker = view.findViewById(R.id.picker);
        final TextView header = view.findViewById(R.id.header);
        final TextView sub = view.findViewById(R.id.header_sub);

        // getHour still returns 0 to 23 in 12-hour mode, so hour keeps its 24-hour form.
        picker.setIs24HourView(false);
        picker.setHour(hour);
        picker.setMinute(minute);
        // Fills the header once before any wheel moves, so it matches the starting time.
        refreshHeader(header, sub, picker);

        // live preview as the user spins the wheels
        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            public void onTimeChanged(TimePicker view, int h, int m) {
                refreshHeader(header, sub, picker);
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dialog.dismiss(); }
        });
        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only confirm copies the picker into the fields; cancelling or dismissing the
                // dialog keeps the previous time.
                hour = picker.getHour();
                minute = picker.getMinute();
                updateTime();
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        dialog.show();

        // transparent background, full width, height wrapping the content
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Updates the dialog header from the current picker value, and shows how
     *  soon the alarm would actually ring at that time. */
    private void refreshHeader(TextView header, TextView sub, TimePicker picker) {
        int h = picker.getHour();
        int m = picker.getMinute();
        header.setText(Logic.formatTime(h, m));

        // Build a quick preview task to compute the real next trigger.
        Task preview = new Task("probe", "", h, m, repeat.isChecked());
        preview.startDate = Logic.dateKey(Calendar.getInstance());
        long now = System.currentTimeMillis();
        long next = Logic.nextTriggerMillis(preview, now, TimeZone.getDefault());
        // A non-positive result means Logic found no upcoming trigger, for example a one-time task
        // whose time has passed today; the else branch then measures to the same clock time
        // tomorrow. At 18:00, picking 07:30 once gives 0, so the text shows the distance to 07:30
        // tomorrow, 13.5 hours away.
        if (next > 0) {
            sub.setText("अलार्म " + Logic.distanceText(next - now));
        } else {
            // time already gone today -> it will fire tomorrow
            Calendar cal = Logic.at(h, m, now, TimeZone.getDefault());
            cal.add(Calendar.DAY_OF_MONTH, 1);
            sub.setText("कल अलार्म " + Logic.distanceText(cal.getTimeInMillis() - now));
        }
    }

    private void updateTime() { timeBtn.setText(Logic.formatTime(hour, minute)); }

    private void save() {
        String name = title.getText().toString().trim();
        // A blank or whitespace-only title is rejected with a toast and nothing is stored.
        if (name.length() == 0) {
            Toast.makeText(this, "काम का नाम लिखें / Please write the task", Toast.LENGTH_LONG).show();
            return;
        }
        Task t = new Task();
        // When editing, the stored id and doneDate are kept, while the title, time and repeat
        // always come from the form.
        if (taskId != null) {
            Task old = TaskStore.find(this, taskId);
            if (old != null) {
                t.id = old.id;
                t.doneDate = old.doneDate;
            }
        }
        t.title = name;
        t.hour = hour;
        t.minute = minute;
        t.repeatDaily = repeat.isChecked();
        long now = System.currentTimeMillis();
        String today = Logic.dateKey(Calendar.getInstance());
        // True when today's occurrence of the chosen time is still ahead; at 14:05, choosing 14:00
        // gives false.
        boolean timeStillComing =
                Logic.at(hour, minute, now, TimeZone.getDefault()).getTimeInMillis() > now;
        // startDate moves up to today when it is unset or in the past. Dates compare as strings,
        // so the dateKey format must sort in date order.
        if (t.startDate == null || t.startDate.length() == 0 || t.startDate.compareTo(today) < 0) {
            t.startDate = today;
        }
        // A one-time task whose time has passed today is moved to start tomorrow and its doneDate
        // is cleared. Saving a once task for 09:00 at 10:00 therefore stores tomorrow's date key.
        if (!t.repeatDaily && !timeStillComing && t.startDate.compareTo(today) <= 0) {
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            t.startDate = Logic.dateKey(tomorrow);
            t.doneDate = "";
            Toast.makeText(this,
                    "यह समय बीत चुका है, कल के लिए सेट किया / That time has passed, set for tomorrow",
                    Toast.LENGTH_LONG).show();
        }

        // The task is stored first, because scheduleAll re-arms from the stored list, not from
        // this object.
        TaskStore.upsert(this, t);
        AlarmScheduler.scheduleAll(this);
        finish();
    }
}
