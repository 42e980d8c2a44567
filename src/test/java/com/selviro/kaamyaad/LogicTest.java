/*
 * Pins the pure time rules in Logic to a fixed instant and zone, so no Android runtime or clock is
 * involved. Tasks are built directly with chosen start and done dates, then passed to the trigger,
 * due-today, list-order and text-formatting functions. NOW is noon on 2026-03-10 in UTC.
 */
package com.selviro.kaamyaad;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LogicTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /** 2026-03-10 12:00 UTC. */
    private static final long NOW = at(10, 12, 0);

    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(UTC);
        // clear() zeroes the seconds and milliseconds, so each value is an exact minute.
        c.clear();
        c.set(2026, Calendar.MARCH, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static Task task(int hour, int minute, boolean daily, String startDate, String doneDate) {
        Task t = new Task("id", "t", hour, minute, daily);
        t.startDate = startDate;
        t.doneDate = doneDate;
        return t;
    }

    @Test
    public void nextTrigger() {
        // 18:00 today; a daily task done today goes to tomorrow; a daily 9:00 task that has passed
        // goes to tomorrow's 9:00.
        assertEquals(at(10, 18, 0), Logic.nextTriggerMillis(task(18, 0, false, "2026-03-10", ""), NOW, UTC));
        assertEquals(at(11, 18, 0), Logic.nextTriggerMillis(task(18, 0, true, "", "2026-03-10"), NOW, UTC));
        assertEquals(at(11, 9, 0), Logic.nextTriggerMillis(task(9, 0, true, "2026-03-01", ""), NOW, UTC));
        // A future startDate delays the first ring to that day, whether or not the task repeats.
        assertEquals(at(12, 7, 30), Logic.nextTriggerMillis(task(7, 30, false, "2026-03-12", ""), NOW, UTC));
        assertEquals(at(12, 7, 30), Logic.nextTriggerMillis(task(7, 30, true, "2026-03-12", ""), NOW, UTC));
        // -1 means no ring: a one-time task whose time has passed, one dated yesterday, or one
        // already done.
        assertEquals(-1, Logic.nextTriggerMillis(task(9, 0, false, "2026-03-10", ""), NOW, UTC));
        assertEquals(-1, Logic.nextTriggerMillis(task(18, 0, false, "2026-03-09", ""), NOW, UTC));
        assertEquals(-1, Logic.nextTriggerMillis(task(18, 0, false, "2026-03-10", "2026-03-10"), NOW, UTC));
    }

    @Test
    public void dueToday() {
        // A task at exactly NOW counts as due; 12:01 does not.
        assertTrue(Logic.isDueToday(task(12, 0, false, "2026-03-10", ""), NOW, UTC));
        assertTrue(Logic.isDueToday(task(9, 0, true, "2026-03-01", "2026-03-09"), NOW, UTC));
        assertFalse(Logic.isDueToday(task(12, 1, false, "2026-03-10", ""), NOW, UTC));
        assertFalse(Logic.isDueToday(task(9, 0, true, "", "2026-03-10"), NOW, UTC));
        assertFalse(Logic.isDueToday(task(9, 0, false, "2026-03-09", ""), NOW, UTC));
        assertFalse(Logic.isDueToday(task(9, 0, true, "2026-03-11", ""), NOW, UTC));
    }

    @Test
    public void listOrderPutsOpenTasksFirstByTimeThenTitle() {
        Task done = new Task("a", "Alpha", 6, 0, true);
        done.doneDate = "2026-03-10";
        Task late = new Task("b", "beta", 18, 0, false);
        Task early = new Task("c", "Gamma", 7, 0, false);
        Task sameTime = new Task("d", "Beta0", 18, 0, false);
        List<Task> list = new ArrayList<>(Arrays.asList(done, late, early, sameTime));
        list.sort((x, y) -> Logic.compareForList(x, y, NOW, UTC));
        // "beta" sorts before "Beta0", so titles are compared without regard to case; plain
        // compareTo would put 'B' first. The done task goes last despite its 6:00 time.
        assertEquals(Arrays.asList(early, late, sameTime, done), list);
    }

    @Test
    public void distanceAndTimeTexts() {
        // Seconds are dropped, so 125 min 59 s gives 2 h 5 min. A whole hour leaves out the
        // minutes only in the Hindi half. Zero gives "".
        assertEquals("2 घंटे 5 मिनट बाद / 2 h 5 min", Logic.distanceText(125 * 60_000L + 59_000L));
        assertEquals("2 घंटे बाद / 2 h 0 min", Logic.distanceText(120 * 60_000L));
        assertEquals("0 मिनट बाद / 0 min", Logic.distanceText(30_000L));
        assertEquals("", Logic.distanceText(0));
        // 12-hour clock: hour 0 reads 12 AM and hour 12 reads 12 PM.
        assertEquals("12:00 AM", Logic.formatTime(0, 0));
        assertEquals("12:00 PM", Logic.formatTime(12, 0));
        assertEquals("1:05 PM", Logic.formatTime(13, 5));
        assertEquals("11:59 PM", Logic.formatTime(23, 59));
    }
}
