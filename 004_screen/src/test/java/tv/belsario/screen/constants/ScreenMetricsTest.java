/*
 * Checks that screen metrics fired while offline are held and sent once the config arrives, and
 * that later metrics are sent as they happen. The test starts with no active network, initializes
 * a fresh core by hand with its own options and app adapter, and idles past SCREEN_LAUNCHED's
 * delay to show that nothing is posted. Restoring the network and broadcasting the connectivity
 * change lets the SDK fetch its config. From then on, a phone start_video, the player adapter and
 * the ad adapter each produce a metric, and the test reads back its properties. Both kinds of
 * custom attributes set at init must appear in the metrics.
 */
package tv.belsario.screen.constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.belsario.screen.SdkTestHarness;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioPlayerAdapter;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.init.factory.InitBuilder;

/**
 * The screen metrics as the SDK fires them, through ScreenMetrics and BelsarioMetrics to the metrics URL of the
 * config, with the app's custom attributes: an event fired before the config is held in ScreenMetrics and sent once
 * the config is here; later ones go at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenMetricsTest {

    @Rule
    public SdkTestHarness sdk = new SdkTestHarness();

    /** The app's player: playing, 10 s into 10 min. */
    static class Player extends BelsarioPlayerAdapter {
        @Override
        public VideoStatus getVideoStatus() {
            // The player's status is only read through the adapter. The test checks no position
            // fields from it.
            VideoStatus status = new VideoStatus();
            status.mPlaybackStatus = PlaybackStatus.PLAYING;
            status.setPosition(10000);
            status.setDuration(600000);
            return status;
        }
    }

    /** The app's ad player, in an ad. */
    static class Ads extends VZBAdapter {
        @Override
        public AdStatus getAdStatus() {
            // "ad-1" matches the id passed to onAdStart below, and the 15000 duration appears as
            // AD_DURATION in the SCREEN_AD_VIEW metric.
            AdStatus ad = new AdStatus();
            ad.mGUID = "ad-1";
            ad.mPlaybackStatus = PlaybackStatus.PLAYING;
            ad.setDuration(15000);
            return ad;
        }
    }

    @Test
    public void launchHeldOfflineIsSentAfterTheConfigThenRemoteViewAndAdEventsWithCustomAttributes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null); // the TV starts offline: no config
        AtomicReference<VideoInfo> started = new AtomicReference<>();
        BelsarioOptions options = sdk.options(BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL);
        // The custom metrics attributes set in the options supply APP_PLAN, which later shows up
        // in both SCREEN_LAUNCHED and SCREEN_TV_VIEW_START.
        options.setCustomMetricsAttributes(new JSONObject().put("APP_PLAN", "gold"));
        Belsario belsario = Belsario.getInstance();
        // The test initializes by hand with a new core instead of through the harness, so it can
        // pass its own options and an adapter that captures the started video.
        belsario.setCore(new InitBuilder().create());
        belsario.initialize(app, SdkTestHarness.APP_ID, new BelsarioAppAdapter() {
            @Override
            public void onStart(VideoInfo video, long positionInMillis) {
                started.set(video);
            }
        }, options);
        // APP_BUILD is added after initialize and still appears in SCREEN_LAUNCHED, which is sent
        // later.
        belsario.addCustomEventAttributes(new JSONObject().put("APP_BUILD", "7"));
        sdk.startActivity();
        // Idling 4 s leaves room past the 2 s delay, so an empty metrics list means the event was
        // held, not merely not yet fired.
        sdk.idle(4000); // SCREEN_LAUNCHED is fired 2 s after the activity resumes
        assertTrue(sdk.metrics.toString(), sdk.metrics.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast is what tells the SDK the network is back after the shadow's network info
        // changes.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        sdk.awaitActive();
        JSONObject launched = sdk.awaitMetric("SCREEN_LAUNCHED").getJSONObject("properties");
        // Both attributes appear in the launch metric held from before: "gold" from the options
        // and "7" from addCustomEventAttributes.
        assertEquals("gold 7", launched.getString("APP_PLAN") + " " + launched.getString("APP_BUILD"));
        // SCREEN_SDK_ID must equal the id the SDK keeps in its shared preferences.
        assertEquals(app.getSharedPreferences("clasp_local_preferences", Context.MODE_PRIVATE)
                .getString("key_screen_sdk_id", null), launched.getString("SCREEN_SDK_ID"));

        // One start_video request from the phone yields both the remote-connected metric and the
        // app adapter's onStart call.
        sdk.phone("start_video", "req", "NONE", new JSONObject().put("vinfo",
                new JSONObject().put("id", "v1").put("url", "https://v.example/1.m3u8").put("islive", false)));
        JSONObject remote = sdk.awaitMetric("SCREEN_REMOTE_CONNECTED").getJSONObject("properties");
        assertEquals(SdkTestHarness.PHONE, remote.getJSONObject("CONNECTED_REMOTE").getString("REMOTE_DEVICE_ID"));
        // Polls up to 100 times with 50 ms of idling each until onStart has delivered the video.
        for (int i = 0; i < 100 && started.get() == null; i++) {
            sdk.idle(50);
        }
        // Attaching a player for the video the phone started leads to SCREEN_TV_VIEW_START with
        // IS_VIDEO_LAUNCHED_FROM_PHONE true.
        belsario.setPlayerAdapter(started.get(), new Player());
        JSONObject view = sdk.awaitMetric("SCREEN_TV_VIEW_START").getJSONObject("properties");
        assertEquals("v1 true gold", view.getString("VIDEO_ID") + " " + view.getBoolean("IS_VIDEO_LAUNCHED_FROM_PHONE")
                + " " + view.getString("APP_PLAN"));

        Ads ads = new Ads();
        belsario.setAdAdapter(ads);
        ads.getAdStatusListener().onAdStart("ad-1");
        JSONObject ad = sdk.awaitMetric("SCREEN_AD_VIEW").getJSONObject("properties");
        // The ad metric carries the ad's id and duration together with the id of the video that is
        // playing, "ad-1 15000 v1".
        assertEquals("ad-1 15000 v1", ad.getString("AD_ID") + " " + ad.getLong("AD_DURATION") + " " + ad.getString("VIDEO_ID"));
    }
}
