/*
 * Formats a signed count of seconds as clock time, adding an hours field only from one hour up.
 */
package ru.lordetro.android.squadtube.utils;

import java.util.Locale;

public class TimeUtilities {

    /**
     * 75 gives "1:15", 3725 gives "1:02:05"; a negative time gets a minus sign.
     */
    public static String formatTime(int seconds) {
        String sign = seconds < 0 ? "-" : "";
        seconds = Math.abs(seconds);
        int hours = seconds / 3600;
        // Minutes come from the remainder after whole hours, so 3725 gives 2 here.
        int minutes = seconds % 3600 / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%s%d:%02d", sign, minutes, seconds % 60);
    }
}
