/*
 * Extracts user identity and token strings plus an optional custom JSON object from the "authInfo"
 * object nested in a custom event's data. fromJSON is the only writer; the getters expose the
 * stored values, which stay null until their key is seen. toString prints only the id, login and
 * full name, leaving the tokens and custom data out of logs.
 */
package tv.belsario.screen.api.messages;

import org.json.JSONObject;

import tv.belsario.utils.Logger;

public class SigninEvent {

    // ******************************************************************************
    // region Members
    // ******************************************************************************

    private static final String LOG_TAG = "VZBSDK_SigninEvent";

    private String mUserId = null;
    private String mUserLogin = null;
    private String mUserFullName = null;
    private String mAccessToken = null;
    private String mRefreshToken = null;
    private JSONObject mCustomData = null;

    // endregion

    // ******************************************************************************
    // region Construction
    // ******************************************************************************

    public SigninEvent() {

    }

    // endregion

    // ******************************************************************************
    // region Conversion
    // ******************************************************************************

    public void fromJSON(JSONObject customEventData) {

        if (null == customEventData)
            return;

        // optJSONObject yields null when "authInfo" is absent or not a JSON object; either way the
        // method returns with every field unchanged.
        JSONObject userAuthInfo = customEventData.optJSONObject("authInfo");

        if (null == userAuthInfo)
            return;

        try {
            // Each field is assigned only when its key is present, so a later call with fewer keys
            // keeps earlier values: parsing {"userId":"a"} after {"userId":"b","userLogin":"c"}
            // leaves id a and login c.
            if (userAuthInfo.has("userId")) {
                mUserId = userAuthInfo.optString("userId");
            }
            if (userAuthInfo.has("userLogin")) {
                mUserLogin = userAuthInfo.optString("userLogin");
            }
            if (userAuthInfo.has("userFullName")) {
                mUserFullName = userAuthInfo.optString("userFullName");
            }
            if (userAuthInfo.has("accessToken")) {
                mAccessToken = userAuthInfo.optString("accessToken");
            }
            if (userAuthInfo.has("refreshToken")) {
                mRefreshToken = userAuthInfo.optString("refreshToken");
            }
            if (userAuthInfo.has("customData")) {
                // Holds null when "customData" exists but is not a JSON object.
                mCustomData = userAuthInfo.optJSONObject("customData");
            }

        } catch (Exception e) {
            // Errors are logged with the whole authInfo object and swallowed, so fields assigned
            // before the failure are kept.
            Logger.e(LOG_TAG, "Failed to parse userAuthInfo json =" + userAuthInfo, e);
        }
    }

    // endregion

    // ******************************************************************************
    // region Accessors
    // ******************************************************************************

    public String getUserId() {
        return mUserId;
    }

    public String getUserLogin() {
        return mUserLogin;
    }

    public String getUserFullName() {
        return mUserFullName;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public JSONObject getCustomData() {
        return mCustomData;
    }

    // endregion

    // ******************************************************************************
    // region Utils
    // ******************************************************************************

    @Override
    public String toString() {
        return "SigninEvent [ id=" + mUserId + " login=" + mUserLogin + " fullname=" + mUserFullName + "]";
    }

    // endregion
}
