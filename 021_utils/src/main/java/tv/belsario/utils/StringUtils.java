package tv.belsario.utils;

import java.util.Locale;

public class StringUtils {

    /**
     * Cuts the string to at most maxLength characters, e.g. for fixed-width log columns. A shorter
     * string or null is returned as is.
     */
    public static String subString(String str, int maxLength) {
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength);
    }

    /**
     * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. For example, 65000
     * gives "1:05" and 3725000 gives "1:02:05".
     */
    public static String getDisplayTimeText(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
