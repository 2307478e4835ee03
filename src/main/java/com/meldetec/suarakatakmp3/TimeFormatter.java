package com.meldetec.suarakatakmp3;

import java.util.Locale;

/**
 * The player bar's time texts: elapsed and total time as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(long millis) {
        // Negative times show as 0:00. 65,000 ms gives "1:05"; 3,725,000 ms gives "1:02:05".
        // Locale.US keeps ASCII digits.
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
