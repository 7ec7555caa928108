package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

/**
 * Formats a play time for the player's time labels.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss": 0 gives "0:00", 75000 gives "1:15".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
