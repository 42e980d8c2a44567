/*
 * Wraps one private SharedPreferences file for app-wide flags, at present only whether the
 * one-time setup screen was completed. A missing key reads as false, so a fresh install counts as
 * not set up.
 */
package com.selviro.kaamyaad;

import android.content.Context;
import android.content.SharedPreferences;

/** Small key/value store for app-level state (e.g. one-time device setup). */
public final class Prefs {
    private static final String NAME = "kaamyaad_prefs";

    /** True once the user has been through the one-time device-setup (permission) screen. */
    public static final String KEY_SETUP_DONE = "setup_done";

    private Prefs() {}

    public static SharedPreferences get(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean isSetupDone(Context c) {
        return get(c).getBoolean(KEY_SETUP_DONE, false);
    }

    /**
     * commit writes synchronously, so the flag is on disk before this returns.
     */
    public static void setSetupDone(Context c, boolean done) {
        get(c).edit().putBoolean(KEY_SETUP_DONE, done).commit();
    }
}
