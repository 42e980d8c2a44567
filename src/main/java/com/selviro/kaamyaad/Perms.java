/*
 * Reports whether each system setting the reminders depend on is currently granted. Every call
 * reads the notification or power system service again, so the answer reflects changes the user
 * has just made in settings. Each check returns false if the service lookup gives null. requiredOk
 * combines the four essential checks and leaves out the Do-Not-Disturb check.
 */
package com.selviro.kaamyaad;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/** Checks every special permission/setting the app needs. */
public final class Perms {
    private Perms() {}

    public static boolean notificationsOn(Context c) {
        NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }

    public static boolean exactOk(Context c) {
        return AlarmScheduler.canExact(c);
    }

    public static boolean batteryOk(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // Asks about this app's own package only.
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    /** Full-screen alarm (wake the locked phone) — Android 14+. */
    public static boolean fullScreenOk(Context c) {
        if (Build.VERSION.SDK_INT < 34) return true; // fine on older Android
        NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.canUseFullScreenIntent();
    }

    /** Cut through Do-Not-Disturb (optional/extra). */
    public static boolean dndOk(Context c) {
        NotificationManager nm =
            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.isNotificationPolicyAccessGranted();
    }

    /** The everyday essentials (DND is optional, so not counted here). */
    public static boolean requiredOk(Context c) {
        // Evaluated left to right with short-circuiting, so later checks are skipped once one
        // returns false.
        return notificationsOn(c) && exactOk(c) && batteryOk(c) && fullScreenOk(c);
    }
}
