package com.garbevik.thecranberries;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Gives m:ss below one hour and h:mm:ss from one hour up; 0 or less gives 0:00.
     */
    public static String format(int ms) {
        int seconds = (ms > 0) ? ms / 1000 : 0;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
