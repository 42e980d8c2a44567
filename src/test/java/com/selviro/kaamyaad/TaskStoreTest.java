/*
 * Tests that the task codec turns tasks into text and back, and that a roll-over onto a new day
 * updates the stored task list; it relies on the app, stored and day helpers inherited from
 * TaskFixture.
 */
package com.selviro.kaamyaad;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TaskStoreTest extends TaskFixture {

    @Test
    public void codecRoundTripsEveryFieldAndSkipsOnlyBrokenLines() {
        Task t = new Task("id 1", "a\tb\nc%+", 7, 5, true);
        t.doneDate = "2026-03-10";
        Task blank = new Task("id2", "x", 23, 59, false);
        blank.doneDate = null;
        String raw = TaskCodec.encode(Arrays.asList(t, blank));
        // The first three lines have a non-numeric hour, too few fields and an empty id, so they
        // should be skipped, while the six-field line should still decode.
        String broken = "bad\tx\tseven\t0\t1\t\t\n" + "five\tx\t1\t2\t1\n" + "\tno id\t1\t2\t1\t\t\n"
                + "six\tno start\t3\t4\t0\t2026-03-09\n";
        // The broken lines come first, so the one kept broken line is expected at index 0, ahead
        // of the two encoded tasks.
        List<Task> out = TaskCodec.decode(broken + raw);

        assertEquals(3, out.size());
        assertEquals("six", out.get(0).id);
        assertEquals("", out.get(0).startDate);
        assertEquals("2026-03-09", out.get(0).doneDate);
        Task back = out.get(1);
        assertEquals("id 1", back.id);
        assertEquals("a\tb\nc%+", back.title);
        assertEquals(7, back.hour);
        assertEquals(5, back.minute);
        assertEquals(true, back.repeatDaily);
        assertEquals("2026-03-10", back.doneDate);
        // A null doneDate is expected to come back as an empty string.
        assertEquals("", out.get(2).doneDate);
        assertEquals(0, TaskCodec.decode(null).size());
    }

    @Test
    public void rollOverClearsOldDailyTicksAndDropsPassedOneTimeTasks() {
        Task oldTick = stored("d1", "Chai", 8, 0, true);
        oldTick.doneDate = day(-1);
        TaskStore.upsert(app, oldTick);
        stored("d2", "Walk", 8, 0, true);
        TaskStore.markDone(app, "d2", day(0));
        Task yesterday = stored("o1", "Bill", 8, 0, false);
        yesterday.startDate = day(-1);
        TaskStore.upsert(app, yesterday);
        stored("o2", "Call", 8, 0, false);

        TaskStore.rollOver(app, day(0));
        assertEquals("", TaskStore.find(app, "d1").doneDate);
        assertEquals(day(0), TaskStore.find(app, "d2").doneDate);
        assertNull(TaskStore.find(app, "o1"));
        assertEquals(day(0), TaskStore.find(app, "o2").startDate);
        // Four tasks were stored and only o1 should be dropped, leaving three.
        assertEquals(3, TaskStore.load(app).size());
    }
}
