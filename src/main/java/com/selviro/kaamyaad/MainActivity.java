/*
 * Shows today's tasks, open ones first, and lets the user toggle a task done or open it for
 * editing. onCreate wires the add, setup and warning views and sends users to setup until it is
 * done. Every onResume re-arms all alarms, redraws, and starts the alarm service for the first
 * overdue task if nothing is ringing. render() rebuilds the whole list from TaskStore; each row's
 * done button writes through TaskStore, updates alarms and the ringing service, then calls
 * render() again.
 */
package com.selviro.kaamyaad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Home screen: today's tasks, tap to mark done/undone or to edit a task. */
public class MainActivity extends Activity {

    private LinearLayout list;
    private TextView today, warning;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Notif.init(this);
        setContentView(R.layout.activity_main);
        list = findViewById(R.id.list);
        today = findViewById(R.id.today);
        warning = findViewById(R.id.warning);

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AddTaskActivity.class));
            }
        });
        findViewById(R.id.setup).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SetupActivity.class));
            }
        });
        warning.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SetupActivity.class));
            }
        });

        // Opens setup on top of the home screen until Prefs reports setup done.
        if (!Prefs.isSetupDone(this)) {
            startActivity(new Intent(this, SetupActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AlarmScheduler.scheduleAll(this); // keep alarms armed every time user opens app
        render();
        // If tasks are overdue and no alarm is ringing, ring now for the first one.
        if (!AlarmService.isRinging()) {
            for (Task t : AlarmService.dueTasks(this)) {
                if (AlarmService.isMissedNow(t)) {
                    AlarmService.start(this, t.id, false);
                    break;
                }
            }
        }
    }

    private void render() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("EEEE, d MMMM", Locale.US);
        today.setText(df.format(now.getTime()) + "  •  आज / Today");

        // The warning banner shows whenever Perms.requiredOk reports false; tapping it opens
        // setup.
        warning.setVisibility(Perms.requiredOk(this) ? View.GONE : View.VISIBLE);

        list.removeAllViews();
        List<Task> tasks = TaskStore.load(this);
        final TimeZone tz = TimeZone.getDefault();
        // One instant and zone are captured so sorting and every row's status agree.
        final long nowMs = System.currentTimeMillis();
        // Sorts the freshly loaded list in place, with done tasks last.
        Collections.sort(tasks, new Comparator<Task>() {
            @Override public int compare(Task a, Task b) {
                return Logic.compareForList(a, b, nowMs, tz);
            }
        });

        // With no tasks, a single message replaces the list and the method returns early.
        if (tasks.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("\u0905\u092d\u0940 \u0915\u094b\u0908 \u0915\u093e\u092e \u0928\u0939\u0940\u0902 \u0939\u0948\u0964\n\u0928\u0940\u091a\u0947 '+ \u0928\u092f\u093e \u0915\u093e\u092e \u091c\u094b\u0921\u093c\u0947\u0902' \u0926\u092c\u093e\u090f\u0901\u0964\n\nNo tasks yet. Tap Add task below.");
            empty.setTextSize(19);
            empty.setPadding(20, 60, 20, 20);
            list.addView(empty);
            return;
        }

        LayoutInflater inf = LayoutInflater.from(this);
        for (final Task t : tasks) {
            View row = inf.inflate(R.layout.item_task, list, false);
            TextView time = row.findViewById(R.id.time);
            TextView title = row.findViewById(R.id.title);
            TextView status = row.findViewById(R.id.status);
            Button done = row.findViewById(R.id.done);

            time.setText(Logic.formatTime(t.hour, t.minute));
            title.setText(t.title);

            // Each row shows one of three states: done with an undo label, due now, or pending
            // with a daily prefix for repeating tasks.
            if (Logic.isDoneToday(t, nowMs, tz)) {
                status.setText("हो गया ✓ / Done");
                status.setTextColor(0xFF2E7D32);
                done.setText("बाकी है");          // undo
                done.setBackgroundResource(R.drawable.bg_big_btn);
            } else if (Logic.isDueToday(t, nowMs, tz)) {
                status.setText("अभी करना है / Due now");
                status.setTextColor(0xFFC62828);
                done.setText("हो गया ✓");
            } else {
                String when = (t.repeatDaily ? "\u0930\u094b\u091c\u093c / Daily \u2022 " : "") + "बाकी है / Pending";
                status.setText(when);
                status.setTextColor(0xFF5F6368);
                done.setText("हो गया ✓");
            }

            done.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Rechecks with a fresh clock at tap time, because the row may have been drawn
                    // before midnight.
                    if (Logic.isDoneToday(t, System.currentTimeMillis(), TimeZone.getDefault())) {
                        // Undo
                        TaskStore.markUndone(MainActivity.this, t.id);
                    } else {
                        // Mark done for today and silence its alarm.
                        TaskStore.markDone(MainActivity.this, t.id, Logic.dateKey(Calendar.getInstance()));
                        // Marking done cancels this task's pending alarm and stops the service if
                        // no other task is still due. scheduleAll then re-arms alarms after either
                        // branch, and render() redraws with the new state.
                        AlarmScheduler.cancelTask(MainActivity.this, t.id);
                        AlarmService.refreshOrStop(MainActivity.this);
                    }
                    AlarmScheduler.scheduleAll(MainActivity.this);
                    render();
                }
            });
            // Tapping the row outside the button opens the editor with this task's id.
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent i = new Intent(MainActivity.this, AddTaskActivity.class);
                    i.putExtra(AlarmScheduler.EXTRA_TASK_ID, t.id);
                    startActivity(i);
                }
            });

            list.addView(row);
        }
    }
}
