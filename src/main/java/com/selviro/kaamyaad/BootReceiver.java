/*
 * After a reboot, recreates the channel and re-arms every task alarm through
 * AlarmScheduler.scheduleAll. If any task is already due, it starts ringing at once with the first
 * due task's id.
 */
package com.selviro.kaamyaad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/** Re-arms every alarm after the phone reboots — otherwise nothing would ring. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Notif.init(ctx);
        AlarmScheduler.scheduleAll(ctx);
        List<Task> due = AlarmService.dueTasks(ctx);
        if (!due.isEmpty()) {
            AlarmService.start(ctx, due.get(0).id, false);
        }
    }
}
