/*
 * Translates between stop-reason strings and integer status codes, with UNKNOWN as the fallback in
 * both directions.
 */
package tv.belsario.screen.api;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BelsarioStatusCodes {
    public static final int UNKNOWN = -1;
    public static final int USER_INVOKED_STOP = 101;
    public static final int SWITCHING_VIDEO = 102;

    @IntDef({UNKNOWN, USER_INVOKED_STOP, SWITCHING_VIDEO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface StatusCode {
    }

    /**
     * Any unrecognised string, or none, gives UNKNOWN.
     */
    static public @StatusCode
    int fromString(String status) {
        // String.valueOf turns null into "null", which reaches the default case instead of making
        // the switch throw.
        switch (String.valueOf(status)) {
            case "stop_by_user":
                return USER_INVOKED_STOP;
            case "stop_implicit":
                return SWITCHING_VIDEO;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Inverse of fromString for the two known codes; UNKNOWN and any other int give "UNKNOWN".
     */
    static public String debugString(@StatusCode int statusCode) {
        switch (statusCode) {
            case USER_INVOKED_STOP:
                return "stop_by_user";
            case SWITCHING_VIDEO:
                return "stop_implicit";
            default:
                return "UNKNOWN";
        }
    }
}
