/*
 * Pulls user identity and token strings from the nested "authInfo" object of a sign-in message and
 * exposes them through getters. Nothing is set until parseAuthInfo runs. Every field stays null if
 * the message or its authInfo is missing and no earlier parse filled it.
 */
package tv.belsario.screen.api.messages;

import org.json.JSONObject;

import tv.belsario.utils.Logger;

public class SignInEvent {

    private static final String LOG_TAG = "VZBSDK_SigninEvent";

    private String userId = null;
    private String userLogin = null;
    private String userFullName = null;
    private String accessToken = null;
    private String refreshToken = null;

    public void parseAuthInfo(JSONObject jsonObject) {

        if (jsonObject == null)
            return;

        JSONObject jsonUserMessage = jsonObject.optJSONObject("authInfo");
        if(jsonUserMessage == null) return;

        try {
            // optString turns each absent key into an empty string, so after a parse that reaches
            // this point no field is null; a message without userFullName stores "" there.
            userId = jsonUserMessage.optString("userId");
            userLogin = jsonUserMessage.optString("userLogin");
            userFullName = jsonUserMessage.optString("userFullName");
            accessToken = jsonUserMessage.optString("accessToken");
            refreshToken = jsonUserMessage.optString("refreshToken");

        } catch (Exception ex) {
            Logger.w(LOG_TAG, "Failed to parse userAuthInfo json =" + jsonUserMessage.toString());
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * The label a welcome greets the user with first: the full name.
     */
    public String getPrimaryUserLabel() {
        return userFullName;
    }

    /**
     * The label used when the full name is empty: the login.
     */
    public String getSecondaryUserLabel() {
        return userLogin;
    }

    @Override
    public String toString() {
        // Only id, login and full name are printed; the access and refresh tokens are left out of
        // the text.
        return "SigninEvent [ id=" + userId + " login=" + userLogin + " fullname=" + userFullName + "]";
    }
}
