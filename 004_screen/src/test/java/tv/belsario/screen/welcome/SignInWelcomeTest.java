package tv.belsario.screen.welcome;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.belsario.screen.SdkTestHarness;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;

/**
 * The phone's sign-in event, through SyncController and ScreenController to SignInEvent, the welcome toast
 * on the visible activity (once per user per foregrounding, the login when there is no full name) and the
 * SCREEN_TV_SIGNIN metric.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInWelcomeTest {

    @Rule
    public SdkTestHarness sdk = new SdkTestHarness();

    private void signIn(String login, String fullName) throws Exception {
        JSONObject authInfo = new JSONObject().put("userId", "id-" + login).put("userLogin", login)
                .put("userFullName", fullName).put("accessToken", "a").put("refreshToken", "r");
        sdk.phone("event", "req", "NONE", new JSONObject().put("einfo", new JSONObject()
                .put("type", "tv.belsario.homesign.signin").put("data", new JSONObject().put("authInfo", authInfo))));
    }

    private void awaitToasts(int count) {
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() < count; i++) {
            sdk.idle(50);
        }
        sdk.idle(300);
        assertEquals(count, ShadowToast.shownToastCount());
    }

    @Test
    public void welcomeOncePerUserByFullNameElseLoginAndTracked() throws Exception {
        sdk.start(new BelsarioAppAdapter());

        signIn("ann", "Ann Example");
        awaitToasts(1);
        assertEquals("Welcome Ann Example", ShadowToast.getTextOfLatestToast());
        JSONObject signin = sdk.awaitMetric("SCREEN_TV_SIGNIN").getJSONObject("properties");
        assertEquals("id-ann ann Ann Example", signin.getString("USER_ID") + " " + signin.getString("USER_LOGIN")
                + " " + signin.getString("USER_FULLNAME"));

        signIn("ann", "Ann Example"); // the same user again in the same foregrounding: no toast
        signIn("bob", "");
        awaitToasts(2);
        assertEquals("Welcome bob", ShadowToast.getTextOfLatestToast());
    }
}
