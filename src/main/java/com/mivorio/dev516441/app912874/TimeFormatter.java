package com.mivorio.dev516441.app912874;

import java.util.Locale;

/**
 * Formats a player position for the time label.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour up; negative values count as 0. */
    public static String format(final int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
