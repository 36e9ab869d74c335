/*
 * Turns a position in milliseconds into a clock label.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import java.util.Locale;

/**
 * Formats a play position for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    // "m:ss", or "h:mm:ss" from an hour on; negative times show as 0:00.
    public static String format(int millis) {
        // For example, 3725000 ms is 3725 s, that is 1 hour, 2 minutes and 5 seconds, giving
        // "1:02:05"; 65000 ms gives "1:05". Locale.US keeps the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
