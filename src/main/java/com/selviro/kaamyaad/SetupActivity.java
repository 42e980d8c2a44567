/*
 * Shows a checklist of the device settings reminders rely on, one row per setting. Each row has a
 * status tick and a button that opens the matching system screen or permission prompt. The list is
 * rebuilt from live Perms checks in onResume and after any permission result, so coming back from
 * a settings page refreshes the ticks without any saved state. Which rows appear depends on the
 * Android version and the manufacturer. The finish button marks setup done in Prefs and schedules
 * all alarms before closing, and the test button schedules one alarm a few seconds ahead.
 */
package com.selviro.kaamyaad;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * One-time, step-by-step device setup for the permissions/settings the
 * reminder needs.
 */
public class SetupActivity extends Activity {

    /**
     * Request code for the notification prompt; onRequestPermissionsResult does not compare it,
     * and any result triggers a rebuild.
     */
    private static final int REQ_NOTIF = 41;
    /**
     * Row container that build empties and refills; it is assigned in onCreate, which runs before
     * the first onResume calls build.
     */
    private LinearLayout steps;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Notif.init(this);
        setContentView(R.layout.activity_setup);

        steps = findViewById(R.id.steps);

        findViewById(R.id.test).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The 10 matches the seconds stated in the toast text, so changing one means
                // changing the other.
                AlarmScheduler.scheduleTest(SetupActivity.this, 10);
                Toast.makeText(SetupActivity.this,
                    "10 सेकंड में अलार्म बजेगा। फ़ोन बंद करके देखें।\n"
                        + "Alarm rings in 10 seconds. Lock the phone to test.",
                    Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.finish).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Stored with a synchronous commit, so the flag persists even though the activity
                // closes right after.
                Prefs.setSetupDone(SetupActivity.this, true);
                AlarmScheduler.scheduleAll(SetupActivity.this);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluate every time the user comes back from a system settings page.
        build();
    }

    /** Builds the whole checklist from the current permission state. */
    private void build() {
        // Clearing first stops rows piling up, because build runs on every resume and after every
        // permission result.
        steps.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);

        // 1) Notifications (runtime, Android 13+)
        if (Build.VERSION.SDK_INT >= 33) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33; below that the row is
            // not shown, but Perms.requiredOk still checks notificationsOn.
            add(inf, "1. सूचना / Notifications",
                "अलार्म की सूचना दिखाने के लिए ज़रूरी है। / Needed to show the alarm.",
                new Check() { public boolean ok() { return Perms.notificationsOn(SetupActivity.this); } },
                new Action() { public void run() {
                    // The outcome arrives in onRequestPermissionsResult, which rebuilds the list.
                    requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
                } });
        }

        // 2) Exact alarms (Android 12+)
        if (Build.VERSION.SDK_INT >= 31) {
            add(inf, "2. अलार्म और रिमाइंडर / Alarms & reminders",
                "इसके बिना अलार्म ठीक समय पर नहीं बजेगा। / Without this the alarm rings late or not at all.",
                new Check() { public boolean ok() { return Perms.exactOk(SetupActivity.this); } },
                new Action() { public void run() {
                    // If no activity handles the exact-alarm request, startActivity throws and the
                    // general settings screen opens instead.
                    try {
                        Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + getPackageName()));
                        startActivity(i);
                    } catch (Exception e) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                } });
        }

        // 3) Battery (no restrictions)
        add(inf, "3. बैटरी बचत बंद करें / Battery: no restriction",
            "फ़ोन ऐप को बंद न करे, इसलिए। / So the phone does not stop the app.",
            new Check() { public boolean ok() { return Perms.batteryOk(SetupActivity.this); } },
            new Action() { public void run() {
                // Tries three screens in order: the direct per-app exemption request, then the
                // battery optimization list, then this app's details page.
                try {
                    Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                } catch (Exception e) {
                    try {
                        startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    } catch (Exception e2) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                    }
                }
            } });

        // 4) Full-screen alarm (Android 14+)
        if (Build.VERSION.SDK_INT >= 34) {
            // Shown only from API 34, matching Perms.fullScreenOk, which returns true below that,
            // so the row would always read done there.
            add(inf, "4. फुल स्क्रीन अलार्म / Full-screen alarm",
                "लॉक स्क्रीन पर अलार्म खुलने के लिए। / So the alarm opens over the lock screen.",
                new Check() { public boolean ok() { return Perms.fullScreenOk(SetupActivity.this); } },
                new Action() { public void run() {
                    try {
                        Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + getPackageName()));
                        startActivity(i);
                    } catch (Exception e) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                    }
                } });
        }

        // 5) Do Not Disturb (optional)
        add(inf, "5. डू नॉट डिस्टर्ब / Do Not Disturb (ज़रूरी नहीं / optional)",
            "साइलेंट या DND में भी अलार्म बजे, इसके लिए। / Lets the alarm sound even in silent or DND.",
            new Check() { public boolean ok() { return Perms.dndOk(SetupActivity.this); } },
            new Action() { public void run() {
                // Shown on every version; Perms.requiredOk does not count it.
                try {
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                } catch (Exception e) {
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
            } });

        // 6) Autostart (only on Xiaomi/Oppo/Vivo/Realme/OnePlus/etc.)
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        // The manufacturer was lowercased with Locale.US, so these substring tests do not depend
        // on the device language. A null manufacturer becomes "" and matches nothing.
        boolean chinaOem = brand.contains("xiaomi") || brand.contains("redmi")
            || brand.contains("oppo") || brand.contains("vivo") || brand.contains("realme")
            || brand.contains("oneplus") || brand.contains("poco")
            || brand.contains("tecno") || brand.contains("infinix");
        if (chinaOem) {
            // The check always returns false, so this row always shows the open-settings button,
            // even after the user turns autostart on.
            add(inf, "6. ऑटोस्टार्ट / Autostart",
                "इस फ़ोन पर Autostart भी चालू करें, वरना अलार्म रुक सकता है। / On this phone also turn on Autostart.",
                new Check() { public boolean ok() { return false; } }, // cannot be detected
                new Action() { public void run() {
                    try {
                        // Names one vendor security-center screen by explicit class; on devices
                        // without it startActivity throws and this app's details page opens
                        // instead.
                        Intent i = new Intent();
                        i.setClassName("com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity");
                        startActivity(i);
                    } catch (Exception e) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                    }
                } });
        }
    }

    /**
     * Inflates with steps as parent only for layout params (attachToRoot false), then adds the row
     * explicitly, so rows appear in call order. The check runs once here, so the tick shows the
     * state at build time only.
     */
    private void add(LayoutInflater inf, String title, String desc, Check check, final Action action) {
        View row = inf.inflate(R.layout.item_setup_row, steps, false);
        boolean ok = check.ok();

        TextView t = row.findViewById(R.id.step_title);
        TextView d = row.findViewById(R.id.step_desc);
        Button btn = row.findViewById(R.id.step_btn);

        t.setText((ok ? "✓  " : "") + title);
        // Literal ARGB colors, one for a done step and one for a pending step.
        t.setTextColor(ok ? 0xFF2E7D32 : 0xFF1B1B1F);
        d.setText(desc);
        if (ok) {
            btn.setText("✓  हो गया / Done");
            btn.setBackgroundResource(R.drawable.bg_done_btn);
        } else {
            btn.setText("सेटिंग खोलें / Open settings");
            btn.setBackgroundResource(R.drawable.bg_big_btn);
        }
        // The button stays clickable when the step is done, so the user can reopen the screen.
        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { action.run(); }
        });
        steps.addView(row);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        // Rebuilds whatever the request code or grant outcome, so a denial just leaves the row
        // unticked.
        build();
    }

    /**
     * Each row carries its own status test and settings action through these two callbacks.
     */
    private interface Check { boolean ok(); }
    private interface Action { void run(); }
}
