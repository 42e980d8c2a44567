/*
 * Shows the ringing screen for every task that AlarmService reports as due, or a single test card
 * when the screen is launched with the "test" extra. render() rebuilds the card list from scratch
 * on create, on each new intent and every three seconds while the screen is resumed, and it closes
 * the screen once nothing is due. A task's DONE button marks it done for today and cancels and
 * re-arms its alarm. It then re-renders, or stops AlarmService and finishes when no due task
 * remains.
 */
package com.selviro.kaamyaad;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

/**
 * The alarm screen, shown over the lock screen. The alarm only stops when
 * ‘हो गया / DONE’ is pressed; BACK only shows a hint, so the screen cannot
 * be closed by accident.
 */
public class AlarmActivity extends Activity {

    private LinearLayout list;
    private TextView clock;
    /**
     * Taken from the intent's "test" extra; while it is true, render() shows only the test card
     * and never consults AlarmService.
     */
    private boolean testMode = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A periodic redraw keeps the clock text and the due list current; it re-posts itself every
     * 3000 ms until it is removed in onPause or finishAlarm.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            render();
            handler.postDelayed(this, 3000L);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        showOverLockScreen();
        setContentView(R.layout.activity_alarm);
        list = findViewById(R.id.list);
        clock = findViewById(R.id.clock);
        if (getIntent() != null) {
            testMode = getIntent().getBooleanExtra("test", false);
        }
        render();
    }

    private void showOverLockScreen() {
        // API 27 and newer use the activity methods; older releases get the matching window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // A new alarm intent on the open screen replaces test mode with that intent's value,
            // which defaults to false, before the redraw.
            testMode = intent.getBooleanExtra("test", false);
        }
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first tick comes 3 seconds after resume, because onCreate or onNewIntent has already
        // rendered once.
        handler.postDelayed(tick, 3000L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
    }

    /** Back only shows a hint; the alarm stays until DONE is tapped. */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, "पहले 'हो गया' दबाएँ / Tap DONE first", Toast.LENGTH_SHORT).show();
    }

    private void render() {
        clock.setText(Logic.formatTime(Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE)));
        // Every call clears and re-inflates all cards, so click listeners are bound again each
        // time and no view state survives a tick.
        list.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);

        if (testMode) {
            addCard(inf, "टेस्ट अलार्म / Test alarm",
                    "अलार्म ठीक चल रहा है ✓ / The alarm is working", true);
            return;
        }

        List<Task> due = AlarmService.dueTasks(this);
        // An empty due list closes the screen, which also closes a stale screen on the next tick
        // after tasks were marked done through the receiver's DONE action.
        if (due.isEmpty()) {
            finish();
            return;
        }
        for (final Task t : due) {
            String when = Logic.formatTime(t.hour, t.minute)
                    + (t.repeatDaily ? "  •  \u0930\u094b\u091c\u093c / Daily" : "");
            if (AlarmService.isMissedNow(t)) {
                when += "  •  छूट गया / missed";
            }
            // The card's DONE button completes this one task only; the test card instead gets
            // finishAlarm through addCard.
            View card = addCard(inf, t.title, when, false);
            Button done = card.findViewById(R.id.done);
            done.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { complete(t.id); }
            });
        }
    }

    private View addCard(LayoutInflater inf, String title, String sub, boolean single) {
        // The card is inflated against list for its layout params but is attached only by the
        // addView below.
        View card = inf.inflate(R.layout.item_alarm_task, list, false);
        ((TextView) card.findViewById(R.id.title)).setText(title);
        ((TextView) card.findViewById(R.id.sub)).setText(sub);
        if (single) {
            View done = card.findViewById(R.id.done);
            done.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { finishAlarm(); }
            });
        }
        list.addView(card);
        return card;
    }

    private void complete(String taskId) {
        String today = Logic.dateKey(Calendar.getInstance());
        // The done date is stored before rescheduling, and the row is read back so that
        // scheduleTask computes the next trigger from the updated state.
        TaskStore.markDone(this, taskId, today);
        AlarmScheduler.cancelTask(this, taskId);
        Task updated = TaskStore.find(this, taskId);
        if (updated != null) {
            AlarmScheduler.scheduleTask(this, updated);
        }

        // The due list is checked again after marking, so the service and screen stop only when
        // the last due task is done.
        if (AlarmService.dueTasks(this).isEmpty()) {
            finishAlarm();
        } else {
            render();
        }
    }

    private void finishAlarm() {
        // The tick is removed first, so no render runs after the service is stopped and finish is
        // requested.
        handler.removeCallbacks(tick);
        stopService(new Intent(this, AlarmService.class));
        finish();
    }
}
