/*
 * Handles the three alarm broadcasts. The midnight action re-arms everything, and DONE marks a
 * task finished for today and re-arms it. FIRE starts AlarmService ringing and books a follow-up
 * two minutes later, unless the task was already done today. A test fire carries the id "test" and
 * only starts the service in test mode.
 */
package com.selviro.kaamyaad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "KaamYaad";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        String taskId = intent.getStringExtra(AlarmScheduler.EXTRA_TASK_ID);

        // Midnight: roll the date and re-arm every task.
        if (AlarmScheduler.ACTION_MIDNIGHT.equals(action)) {
            AlarmScheduler.scheduleAll(context);
            return;
        }

        // 'हो गया / DONE': mark the task done today and re-arm it.
        if (AlarmScheduler.ACTION_DONE.equals(action)) {
            if (taskId != null) {
                String today = Logic.dateKey(Calendar.getInstance());
                // The row is read back after markDone, so the rescheduled trigger reflects today's
                // done date.
                TaskStore.markDone(context, taskId, today);
                AlarmScheduler.cancelTask(context, taskId);
                Task updated = TaskStore.find(context, taskId);
                if (updated != null) {
                    AlarmScheduler.scheduleTask(context, updated);
                }
            }
            // Refresh the ringing service, or stop it when nothing is due.
            AlarmService.refreshOrStop(context);
            return;
        }

        // Any other action, including a null one, is ignored.
        if (!AlarmScheduler.ACTION_FIRE.equals(action)) return;

        // A test alarm fired.
        if ("test".equals(taskId)) {
            AlarmService.start(context, "test", true);
            return;
        }
        if (taskId == null) return;

        Task task = TaskStore.find(context, taskId);
        if (task == null) return;

        // Already done today -> just arm the next fire.
        if (Logic.isDoneToday(task, System.currentTimeMillis(), TimeZone.getDefault())) {
            AlarmScheduler.scheduleTask(context, task);
            return;
        }

        Log.i(TAG, "alarm fired for " + task.title);
        // Start ringing.
        AlarmService.start(context, taskId, false);
        // Fire again in 2 minutes while the task is still not done.
        AlarmScheduler.scheduleRepeat(context, taskId);
    }
}
