/*
 * Plain mutable record for one reminder: its text, time of day, whether it repeats daily, and two
 * date strings that TaskStore reads and writes. Both constructors set the dates to empty strings
 * rather than null, which TaskStore.rollOver relies on when it calls doneDate.length().
 */
package com.selviro.kaamyaad;

/** One task / reminder. */
public class Task {
    public String id;       // unique id
    public String title;    // task text
    public int hour;        // 0-23
    public int minute;      // 0-59
    public boolean repeatDaily; // true = every day, false = once
    public String doneDate; // the day it was marked done, "" if not done
    public String startDate;// the date a one-time task is for, "" if none

    public Task() {
        id = "";
        title = "";
        hour = 8;
        minute = 0;
        repeatDaily = false;
        doneDate = "";
        startDate = "";
    }

    public Task(String id, String title, int hour, int minute, boolean repeatDaily) {
        doneDate = "";
        startDate = "";
        this.id = id;
        this.title = title;
        this.hour = hour;
        this.minute = minute;
        this.repeatDaily = repeatDaily;
    }
}
