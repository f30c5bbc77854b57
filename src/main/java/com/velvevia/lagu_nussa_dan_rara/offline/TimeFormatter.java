/*
 * Turns a millisecond count into a clock-style string for playback positions.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" when there are hours.
     */
    public static String format(final int millis) {
        // Negative input counts as 0 and partial seconds are dropped, so 3,725,999 ms becomes 3725
        // s and is shown as "1:02:05". Locale.US keeps the digits ASCII.
        final int totalSeconds = Math.max(millis, 0) / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
