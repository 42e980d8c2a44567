/*
 * The start under Robolectric: resolves the launcher activity from the packaged manifest as
 * Android's launcher does, starts it, prints the texts its screen shows and the screen it opens
 * next. Not a test (surefire's name pattern skips it); run with mvn -q test-compile exec:exec@start.
 */
package com.selviro.kaamyaad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Start.class);
        if (!r.wasSuccessful()) System.out.println(r.getFailures());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(cls, launch).setup().get();
        System.out.println("== " + cls.getSimpleName());
        print(screen.getWindow().getDecorView());
        Intent next = shadowOf(screen).getNextStartedActivity();
        System.out.println("== opens next: "
                + (next == null ? "nothing" : next.getComponent().getClassName()));
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
