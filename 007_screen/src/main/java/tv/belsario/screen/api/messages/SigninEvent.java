/*
 * Holds the user identity and token pair from a sign-in event. fromJSON fills the fields, plain
 * getters read them back, and toString prints only the id, login and full name.
 */
package tv.belsario.screen.api.messages;

import org.json.JSONObject;

import tv.belsario.utils.Logger;

public class SigninEvent {
    private static final String LOG_TAG = "VZBSDK_SigninEvent";

    /**
     * All five fields stay null until fromJSON finds an authInfo object. So null means no auth
     * info was parsed, while an empty string means the key was missing inside authInfo.
     */
    private String mUserId = null;
    private String mUserLogin = null;
    private String mUserFullName = null;
    private String mAccessToken = null;
    private String mRefreshToken = null;

    // ----------------------------------------------------
    // Initializers and parsers
    // ----------------------------------------------------

    public SigninEvent() {
    }

    /**
     * Reads the nested authInfo object, not the top level. A null argument, or a missing or
     * non-object authInfo, returns early and leaves any earlier values untouched.
     */
    public void fromJSON(JSONObject customEventData) {

        if (null == customEventData) {
            return;
        }

        JSONObject userAuthInfo = customEventData.optJSONObject("authInfo");
        if (null == userAuthInfo) {
            return;
        }

        try {
            // optString returns an empty string for an absent key, e.g. authInfo {"userId":"42"}
            // yields userId "42" and userLogin "".
            mUserId = userAuthInfo.optString("userId");
            mUserLogin = userAuthInfo.optString("userLogin");
            mUserFullName = userAuthInfo.optString("userFullName");
            mAccessToken = userAuthInfo.optString("accessToken");
            mRefreshToken = userAuthInfo.optString("refreshToken");
        } catch (Exception e) {
            // The auth info holds tokens, so it is not logged
            Logger.w(LOG_TAG, "Failed to parse userAuthInfo json");
        }
    }

    // ----------------------------------------------------
    // Getters
    // ----------------------------------------------------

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

    // ----------------------------------------------------
    // Custom formatters
    // ----------------------------------------------------

    @Override
    public String toString() {
        return "SigninEvent [ " + "id=" + mUserId + " login=" + mUserLogin + " fullname=" + mUserFullName + "]";
    }
}
