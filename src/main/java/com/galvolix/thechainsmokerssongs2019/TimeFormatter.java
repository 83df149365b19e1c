/*
 * Turns millisecond playback positions into clock-style strings.
 */
package com.galvolix.thechainsmokerssongs2019;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** ms as m:ss, or h:mm:ss from one hour on. */
    static String format(final int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        // For example, 3,725,000 ms gives 3725 s, which is 1 hour, 62 % 60 = 2 minutes and 5
        // seconds, so "1:02:05"; 65,000 ms gives "1:05".
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
