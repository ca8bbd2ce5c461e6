package com.privator.med_abdelmutalib;

/**
 * Playback times as the screens show them: "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormatter {

    public static String format(long milliseconds) {
        // Truncates to whole seconds. For example, 125 999 ms is 125 s and shows as "2:05", and 3
        // 723 000 ms shows as "1:02:03".
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
}
