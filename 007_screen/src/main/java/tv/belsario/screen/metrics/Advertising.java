/*
 * Reads the limit-ad-tracking flag and the advertising id from the device's secure settings, using
 * the context held by the ScreenController singleton. getAdvertisingId checks the limit flag
 * first, and falls back to "UNKNOWN" when tracking is limited, the id is absent, or the lookup
 * throws. Exceptions are logged, never rethrown.
 */
package tv.belsario.screen.metrics;

import android.content.ContentResolver;
import android.provider.Settings;

import tv.belsario.screen.controller.ScreenController;
import tv.belsario.utils.Logger;

public class Advertising {

    private final static String LOG_TAG = "Advertising";

    /**
     * Is Ad Tracking by the user has limit?
     *
     * @return Ad Tracking is limited.
     */
    public static boolean isAdTrackingLimited() {
        boolean limitAdTracking = false;

        try {
            ContentResolver cr = ScreenController.getInstance().context.getContentResolver();
            // Any nonzero value counts as limited. getInt without a default throws when the key is
            // absent, so the flag stays false.
            limitAdTracking = Settings.Secure.getInt(cr, "limit_ad_tracking") != 0;
        } catch (Exception e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }

        Logger.d(LOG_TAG, "Limit Ad tracking = " + limitAdTracking);

        return limitAdTracking;
    }

    /*
     *  Get advertising id from the device's secure settings.
     *
     *  @return Advertising Id
     */
    public static String getAdvertisingId() {
        String advertisingID = "UNKNOWN";

        // When tracking is limited, the id is never read.
        if (isAdTrackingLimited()) {
            return advertisingID;
        }

        try {
            ContentResolver cr = ScreenController.getInstance().context.getContentResolver();

            advertisingID = Settings.Secure.getString(cr, "advertising_id");

        } catch (Exception e) {
            Logger.d(LOG_TAG, e.getLocalizedMessage());
        }

        // getString returns null for an absent key, so that also becomes "UNKNOWN".
        advertisingID = null != advertisingID ? advertisingID : "UNKNOWN";

        Logger.d(LOG_TAG, "Advertising ID = " + advertisingID);

        return advertisingID;
    }
}
