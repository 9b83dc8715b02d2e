package tv.belsario.screen.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.screen.SdkTestHarness;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;

/**
 * The TV's DIAL service starts the app with its DIAL parameter; the SDK, started by the app, tells the app it
 * was launched by Belsario and reports SCREEN_LAUNCHED with the launch parameter to the metrics collector.
 */
@RunWith(RobolectricTestRunner.class)
public class DialLaunchTest {

    @Rule
    public SdkTestHarness sdk = new SdkTestHarness();

    @Test
    public void dialLaunchIsSeenByTheAppAndReportedWithItsParameter() throws Exception {
        sdk.initialize(new BelsarioAppAdapter());
        Intent dial = new Intent(RuntimeEnvironment.getApplication(), Activity.class)
                .putExtra("com.amazon.extra.DIAL_PARAM", "vzb=launch-1&x=1");
        Robolectric.buildActivity(Activity.class, dial).setup();
        sdk.awaitActive();
        assertTrue(Belsario.getInstance().wasAppLaunchedByBelsario());

        JSONObject launched = sdk.awaitMetric("SCREEN_LAUNCHED").getJSONObject("properties");
        assertTrue(launched.getBoolean("SCREEN_LAUNCHED_WITH_BELSARIO"));
        assertEquals("launch-1", launched.getString("SCREEN_VZB_LAUNCH_PARAM"));
    }
}
