package tv.belsario.screen.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.screen.SdkTestHarness;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioPlayerAdapter;
import tv.belsario.screen.api.adapter.NoOpAdapter;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;

/**
 * With Belsario.setPlayerAdapter: what the app's player reports goes through ScreenController, VideoSession and
 * the VOD or live sanitizer out to the phone as the TV's status update, every 750 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoStatusOutTest {

    @Rule
    public SdkTestHarness sdk = new SdkTestHarness();

    /** The app's player as the SDK reads it. */
    static class Player extends BelsarioPlayerAdapter {
        volatile PlaybackStatus state;
        volatile int position, duration;
        volatile String guid = "";

        Player set(PlaybackStatus state, int position, int duration) {
            this.state = state;
            this.position = position;
            this.duration = duration;
            return this;
        }

        @Override
        public VideoStatus getVideoStatus() {
            VideoStatus status = new VideoStatus();
            status.mGUID = guid;
            status.mPlaybackStatus = state;
            status.setPosition(position);
            status.setDuration(duration);
            return status;
        }
    }

    /** Waits for the TV's next status update reading "video state position duration"; returns its body. */
    static JSONObject awaitStatus(SdkTestHarness sdk, String expected) {
        return sdk.awaitTv(m -> SdkTestHarness.cmd("status", "upd").test(m) && expected.equals(describe(m))).optJSONObject("b");
    }

    static String describe(JSONObject message) {
        JSONObject b = message.optJSONObject("b");
        JSONObject status = b.optJSONObject("vstatus");
        return b.optJSONObject("vinfo").optString("id") + " " + status.optString("st") + " " + status.optInt("po")
                + " " + status.optInt("du");
    }

    static long statusCount(SdkTestHarness sdk) {
        return sdk.tvMessages.stream().filter(SdkTestHarness.cmd("status", null)).count();
    }

    @Test
    public void vodThenLiveStatusReachesThePhoneThroughTheSanitizersUntilTheFinalInterrupted() {
        sdk.start(new BelsarioAppAdapter());
        Player vod = new Player().set(PlaybackStatus.PLAYING, 10000, 600000);
        Belsario.getInstance().setPlayerAdapter(new VideoInfo("vod-1", "A film", "https://v.example/1.m3u8", false), vod);

        // Held back until a phone is there.
        sdk.idle(1500);
        assertEquals(0, statusCount(sdk));
        sdk.phone("hello", "int", SdkTestHarness.PHONE, null);
        JSONObject first = awaitStatus(sdk, "vod-1 PLAYING 10000 600000");
        assertEquals("false A film", first.optJSONObject("vinfo").optBoolean("islive") + " "
                + first.optJSONObject("vinfoext").optString("title"));

        // A pause of unknown cause is the user's; a missing position is the last one known.
        vod.set(PlaybackStatus.PAUSED_BY_UNKNOWN, 0, 600000);
        awaitStatus(sdk, "vod-1 PAUSED_BY_USER 10000 600000");

        // The end is sent once; then the video is a zombie: its adapter is removed and nothing more is sent.
        vod.set(PlaybackStatus.FINISHED, 595000, 600000);
        awaitStatus(sdk, "vod-1 FINISHED 595000 600000");
        long sent = statusCount(sdk);
        sdk.idle(2000);
        assertEquals(sent, statusCount(sdk));
        assertTrue(Belsario.getInstance().getAdapterChain() instanceof NoOpAdapter);

        // Live: no position or duration, and buffering before the first play is loading.
        Player live = new Player().set(PlaybackStatus.BUFFERING, 5000, 0);
        Belsario.getInstance().setPlayerAdapter(new VideoInfo("live-1", "News", "https://v.example/live.m3u8", true), live);
        awaitStatus(sdk, "live-1 LOADING 0 0");
        live.set(PlaybackStatus.PLAYING, 7000, 0);
        awaitStatus(sdk, "live-1 PLAYING 0 0");

        Belsario.getInstance().resetPlayerAdapter();
        awaitStatus(sdk, "live-1 INTERRUPTED 0 0");
    }

    @Test
    public void aPlayerAdapterSetAfterAVideoAdapterIsRemovedWhenItsVideoEnds() {
        Activity activity = sdk.start(new BelsarioAppAdapter());
        Belsario.getInstance().setVideoAdapter(activity, new VideoInfo("vod-0", "A trailer", "https://v.example/0.m3u8",
                false), new Player().set(PlaybackStatus.PLAYING, 1000, 60000));
        Player vod = new Player().set(PlaybackStatus.PLAYING, 10000, 600000);
        Belsario.getInstance().setPlayerAdapter(new VideoInfo("vod-1", "A film", "https://v.example/1.m3u8", false), vod);
        sdk.phone("hello", "int", SdkTestHarness.PHONE, null);
        awaitStatus(sdk, "vod-1 PLAYING 10000 600000");

        vod.set(PlaybackStatus.FINISHED, 595000, 600000);
        awaitStatus(sdk, "vod-1 FINISHED 595000 600000");
        sdk.until(() -> Belsario.getInstance().getAdapterChain() instanceof NoOpAdapter);
    }

    @Test
    public void aPlayingVodWhosePositionStandsStillIsSentAsBuffering() {
        sdk.start(new BelsarioAppAdapter());
        sdk.phone("hello", "int", SdkTestHarness.PHONE, null);
        Player vod = new Player().set(PlaybackStatus.PLAYING, 10000, 600000);
        Belsario.getInstance().setPlayerAdapter(new VideoInfo("vod-1", "A film", "https://v.example/1.m3u8", false), vod);
        awaitStatus(sdk, "vod-1 PLAYING 10000 600000");

        // The player still says playing, but its position has not moved for over 3 s.
        awaitStatus(sdk, "vod-1 BUFFERING 10000 600000");
    }
}
