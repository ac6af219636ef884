/*
 * Formats a millisecond duration as hours, zero-padded minutes and zero-padded seconds, for
 * example "1h 02m 05s".
 */
package com.alvonia.insight.pokefit.utils;

public class TimeUtils {
    public static String formatDuration(long duration) {

        // Example: 3,725,000 ms gives 3725 % 60 = 5 seconds, 62 % 60 = 2 minutes and 1 hour, so
        // the result is "1h 02m 05s". Hours wrap at 24, so 25 hours shows as 1h.
        String seconds = duration / 1000  % 60 + "";
        String minutes = duration / (60 * 1000) % 60 + "";
        String hours = duration / (60 * 60 * 1000) % 24 + "";

        // Only single-digit minutes and seconds get a leading zero; hours are never padded.
        String second = (seconds.length() < 2) ? "0" + seconds : seconds;
        String minute = (minutes.length() < 2) ? "0" + minutes : minutes;

        return hours + "h " + minute + "m " + second + "s";
    }
}
