/*
 * Turns a task list into one text block and back. Each task becomes a line of seven tab-separated
 * fields, and string fields are URL-encoded, so tabs or newlines inside a title cannot break the
 * line or field boundaries. Decoding skips lines it cannot use rather than failing.
 */
package com.selviro.kaamyaad;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** Encodes/decodes the task list as simple text (stored in SharedPreferences). */
public final class TaskCodec {
    private TaskCodec() {}

    /** Serialize to a single string: one task per line, tab separated fields. */
    public static String encode(List<Task> tasks) {
        StringBuilder sb = new StringBuilder();
        for (Task t : tasks) {
            sb.append(esc(t.id)).append('\t')
              .append(esc(t.title)).append('\t')
              .append(t.hour).append('\t')
              .append(t.minute).append('\t')
              .append(t.repeatDaily ? '1' : '0').append('\t')
              .append(esc(t.doneDate)).append('\t')
              .append(esc(t.startDate)).append('\n');
        }
        return sb.toString();
    }

    /** Parse the stored string back into tasks. Never throws. */
    public static List<Task> decode(String raw) {
        List<Task> out = new ArrayList<Task>();
        if (raw == null) return out;
        String[] lines = raw.split("\n");
        for (String line : lines) {
            if (line.trim().length() == 0) continue;
            // The -1 limit keeps trailing empty fields, so a line ending in two empty dates still
            // splits into seven parts.
            String[] f = line.split("\t", -1);
            // Six fields are enough; if the seventh is missing, startDate becomes "".
            if (f.length < 6) continue;
            try {
                Task t = new Task();
                t.id = unesc(f[0]);
                t.title = unesc(f[1]);
                // A non-numeric hour or minute throws NumberFormatException, which the catch below
                // handles by dropping only that line; the range is not checked.
                t.hour = Integer.parseInt(f[2]);
                t.minute = Integer.parseInt(f[3]);
                t.repeatDaily = "1".equals(f[4]);
                t.doneDate = unesc(f[5]);
                t.startDate = (f.length > 6) ? unesc(f[6]) : "";
                // Tasks whose id decodes to empty are dropped.
                if (t.id.length() > 0) out.add(t);
            } catch (Exception e) {
                // skip a corrupt line
            }
        }
        return out;
    }

    private static String esc(String s) {
        // Null is stored as empty text, so it decodes as "" rather than null.
        if (s == null) return "";
        try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { return ""; }
    }

    private static String unesc(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }
}
