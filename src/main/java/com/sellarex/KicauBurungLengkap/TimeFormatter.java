/*
 * Turns millisecond counts into minute:second text.
 */
package com.sellarex.KicauBurungLengkap;

import java.util.Locale;

/**
 * Formats play times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss".
     */
    public static String format(int millis) {
        // 125000 gives "2:05" and negative counts give "0:00"; minutes are not capped, so 3700
        // seconds is "61:40".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
