/*
 * Turns a JSON config response into an AppletConfig by reading two optional nested objects, uiInfo
 * and adInfo, and copying each key it finds into the matching setter. Both parse overloads write
 * into the one AppletConfig the parser holds and return that same object. Keys absent from a
 * response therefore keep whatever an earlier parse on the same parser stored.
 */
package tv.belsario.config.api;

import org.json.JSONException;
import org.json.JSONObject;

public class AppletResponseParser {
    public static final String UI_INFO = "uiInfo";
    public static final String APPLET_NAME = "appletName";
    public static final String SPLASH_SCREEN_URL = "splashScreenURL";
    public static final String PRIMARY_COLOR = "primaryColor";
    public static final String SECONDARY_COLOR = "secondaryColor";
    public static final String TERTIARY_COLOR = "tertiaryColor";
    public static final String AD_INFO = "adInfo";
    public static final String AD_TAG_URL = "adTagURL";
    public static final String AD_TAG_URL_TYPE = "adTagURLType";
    public static final String AD_SYSTEM_TYPE = "adSystemType";
    public static final String PRE_ROLL_AD_COUNT = "prerollAdCount";
    public static final String MID_ROLL_AD_COUNT = "midrollAdCount";
    public static final String POST_ROLL_AD_COUNT = "postrollAdCount";
    public static final String DRM_INFO = "drmInfo";

    private AppletConfig appletConfig = new AppletConfig();

    /**
     * A malformed response, or a value of the wrong type, is caught here and only printed. The
     * method still returns the config, filled with whatever was read before the error.
     */
    public AppletConfig parse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            parse(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appletConfig;
    }

    /**
     * Sections are read in a fixed order: uiInfo, then adInfo, then drmInfo. A JSONException
     * inside uiInfo skips the later sections, and a section key that holds something other than an
     * object also throws.
     */
    public AppletConfig parse(JSONObject response) throws JSONException {


        if (response.has(UI_INFO)) {
            parseUiInfo(response.getJSONObject(UI_INFO));
        }

        if (response.has(AD_INFO)) {
            parseAdInfo(response.getJSONObject(AD_INFO));
        }

        if (response.has(DRM_INFO)) {
            parseDRMInfo(response.getJSONObject(DRM_INFO));
        }

        return appletConfig;
    }

    /**
     * Each key is optional and is checked with has() before it is read, so a missing key leaves
     * the field at its current value instead of throwing.
     */
    protected void parseUiInfo(JSONObject uiInfo) throws JSONException {

        if (uiInfo.has(APPLET_NAME)) {
            appletConfig.setAppletName(uiInfo.getString(APPLET_NAME));
        }

        if (uiInfo.has(SPLASH_SCREEN_URL)) {
            appletConfig.setSplashScreenURL(uiInfo.getString(SPLASH_SCREEN_URL));
        }

        if (uiInfo.has(PRIMARY_COLOR)) {
            appletConfig.setPrimaryColor(uiInfo.getString(PRIMARY_COLOR));
        }

        if (uiInfo.has(SECONDARY_COLOR)) {
            appletConfig.setSecondaryColor(uiInfo.getString(SECONDARY_COLOR));
        }

        if (uiInfo.has(TERTIARY_COLOR)) {
            appletConfig.setTertiaryColor(uiInfo.getString(TERTIARY_COLOR));
        }
    }

    protected void parseAdInfo(JSONObject adInfo) throws JSONException {

        if (adInfo.has(AD_TAG_URL)) {
            appletConfig.setAdTagURL(adInfo.getString(AD_TAG_URL));
        }

        if (adInfo.has(AD_TAG_URL_TYPE)) {
            appletConfig.setAdTagURLType(adInfo.getString(AD_TAG_URL_TYPE));
        }

        if (adInfo.has(AD_SYSTEM_TYPE)) {
            appletConfig.setAdSystemType(adInfo.getString(AD_SYSTEM_TYPE));
        }

        // getInt throws when the value can't be read as an int, which ends the ad section before
        // the remaining counts are read.
        if (adInfo.has(PRE_ROLL_AD_COUNT)) {
            appletConfig.setPreRollAdCount(adInfo.getInt(PRE_ROLL_AD_COUNT));
        }

        if (adInfo.has(MID_ROLL_AD_COUNT)) {
            appletConfig.setMidRollAdCount(adInfo.getInt(MID_ROLL_AD_COUNT));
        }

        if (adInfo.has(POST_ROLL_AD_COUNT)) {
            appletConfig.setPostRollAdCount(adInfo.getInt(POST_ROLL_AD_COUNT));
        }
    }

    private void parseDRMInfo(JSONObject drmInfo) {

    }
}
