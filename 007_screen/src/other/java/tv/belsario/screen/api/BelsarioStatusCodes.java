package tv.belsario.screen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BelsarioStatusCodes {

    // Unknown status code
    public static final int UNKNOWN = -1;

    // Reasons for which the client sends the stopVideo() message to the TV
    // Stopped by user
    public static final int USER_INVOKED_STOP = 101;
    // Switching to another content on the client.
    public static final int SWITCHING_VIDEO = 102;

    /**
     * Any unrecognised description maps to UNKNOWN. A null description throws
     * NullPointerException, since a String switch dereferences it.
     */
    public static int fromString(String description) {
        switch (description) {
            case "stop_by_user":
                return USER_INVOKED_STOP;
            case "stop_implicit":
                return SWITCHING_VIDEO;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Inverse of fromString for the two stop codes. Every other code, UNKNOWN included, gives
     * "UNKNOWN".
     */
    public static String debugString(int code) {
        switch (code) {
            case USER_INVOKED_STOP:
                return "stop_by_user";
            case SWITCHING_VIDEO:
                return "stop_implicit";
            default:
                return "UNKNOWN";
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface StopVideoStatusCode {}
}
