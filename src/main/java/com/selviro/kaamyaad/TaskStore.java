/*
 * Keeps the whole task list as one encoded string under a single preferences key. Every operation
 * loads the full list, changes it in memory and writes it all back with a synchronous commit. The
 * static methods are synchronized on the class, so calls within one process do not interleave
 * their load and save steps. Dates are handled as opaque strings and compared only by equality or
 * string order.
 */
package com.selviro.kaamyaad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Thread-safe(ish) persistence of the task list + daily reset + completion. */
public final class TaskStore {
    private static final String PREFS = "kaamyaad";
    private static final String KEY_TASKS = "tasks";

    private TaskStore() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized List<Task> load(Context c) {
        return TaskCodec.decode(prefs(c).getString(KEY_TASKS, ""));
    }

    public static synchronized void save(Context c, List<Task> tasks) {
        prefs(c).edit().putString(KEY_TASKS, TaskCodec.encode(tasks)).commit();
    }

    public static synchronized Task find(Context c, String id) {
        // Returns a freshly decoded object, so changing it does not affect storage until it is
        // passed to upsert.
        for (Task t : load(c)) if (t.id.equals(id)) return t;
        return null;
    }

    /** Add a new task, or replace an existing one with the same id. */
    public static synchronized void upsert(Context c, Task task) {
        List<Task> all = load(c);
        // A null or empty id gets a random UUID, written into the caller's Task so the caller
        // learns the new id.
        if (task.id == null || task.id.length() == 0) task.id = UUID.randomUUID().toString();
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            // Only the first task with a matching id is replaced; if none matches, the task is
            // appended.
            if (all.get(i).id.equals(task.id)) {
                all.set(i, task);
                replaced = true;
                break;
            }
        }
        if (!replaced) all.add(task);
        save(c, all);
    }

    public static synchronized void delete(Context c, String id) {
        List<Task> all = load(c);
        List<Task> kept = new ArrayList<Task>();
        // An unknown id leaves the list unchanged, but it is still written back.
        for (Task t : all) if (!t.id.equals(id)) kept.add(t);
        save(c, kept);
    }

    public static synchronized void markDone(Context c, String id, String dateStr) {
        List<Task> all = load(c);
        // Every task with this id is marked, not just the first.
        for (Task t : all) if (t.id.equals(id)) t.doneDate = dateStr;
        save(c, all);
    }

    public static synchronized void markUndone(Context c, String id) {
        List<Task> all = load(c);
        for (Task t : all) if (t.id.equals(id)) t.doneDate = "";
        save(c, all);
    }

    /**
     * Daily tasks done on an earlier day are un-checked; one-time tasks whose
     * date lies before the given day are removed from the list.
     */
    public static synchronized void rollOver(Context c, String todayStr) {
        List<Task> all = load(c);
        List<Task> kept = new ArrayList<Task>();
        boolean changed = false;
        for (Task t : all) {
            // One-time item is dropped once its assigned date has PASSED
            // (it stays for its own date and for future dates it was saved to).
            boolean expired = !t.repeatDaily && t.startDate != null
                && t.startDate.length() > 0 && t.startDate.compareTo(todayStr) < 0;
            // Expiry uses string order, so it matches date order only for fixed-width,
            // zero-padded, most-significant-first date strings. A startDate equal to today is
            // kept.
            if (expired) {
                changed = true;          // removed from the list
                continue;
            }
            if (t.repeatDaily) {
                // A daily task done today keeps its tick, one done on any other day is cleared,
                // and an empty doneDate is left alone.
                if (t.doneDate.length() > 0 && !t.doneDate.equals(todayStr)) {
                    t.doneDate = "";     // new day: reset the checkbox
                    changed = true;
                }
            }
            kept.add(t);
        }
        // Writes only when something was removed or reset, so most calls do no storage write.
        if (changed) save(c, kept);
    }
}
