/*
 * Creates the single high-importance alarm channel that the foreground alarm notification posts
 * to. Releases before API 26 have no channels, so init returns early there. Callers run it before
 * any notification is posted.
 */
package com.selviro.kaamyaad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** Notification channel setup. Call before any notification/foreground service. */
public final class Notif {
    public static final String CHANNEL = "alarm";
    public static final int ID = 4711;
    private Notif() {}

    public static void init(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "अलार्म / Alarm", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("काम का अलार्म / Task alarm");
        ch.setSound(null, null); // the service plays its own looping alarm on ALARM stream
        ch.enableVibration(false); // the service vibrates itself
        // Bypassing Do Not Disturb lets the alarm notification appear while a restrictive filter
        // is active.
        ch.setBypassDnd(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setShowBadge(true);
        nm.createNotificationChannel(ch);
    }
}
