package tv.belsario.screen.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static tv.belsario.screen.controller.VideoStatusOutTest.awaitStatus;
import static tv.belsario.screen.controller.VideoStatusOutTest.statusCount;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.screen.SdkTestHarness;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.IAdStatusListener;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.controller.VideoStatusOutTest.Player;

/**
 * With the legacy Belsario.setVideoAdapter and setAdAdapter: an ad break as the ad player tells the SDK of it,
 * the final INTERRUPTED on reset, and the adapters an app sets after that.
 */
@RunWith(RobolectricTestRunner.class)
public class AdStatusOutTest {

    @Rule
    public SdkTestHarness sdk = new SdkTestHarness();

    /** The app's ad player as the SDK reads it. */
    static class Ads extends VZBAdapter {
        volatile AdStatus status;

        @Override
        public AdStatus getAdStatus() {
            return status;
        }
    }

    @Test
    public void adBreakIsSentWithAdStatusThenResetSendsInterruptedAndNewAdaptersJoinTheChain() {
        Activity activity = sdk.start(new BelsarioAppAdapter());
        sdk.phone("hello", "int", SdkTestHarness.PHONE, null);
        Belsario belsario = Belsario.getInstance();
        // The player still reports the previous video: no status of this one is known, and none is sent.
        Player video = new Player().set(PlaybackStatus.PLAYING, 30000, 600000);
        video.guid = "vod-1";
        Ads ads = new Ads();
        belsario.setVideoAdapter(activity, new VideoInfo("vod-2", "Second", "https://v.example/2.m3u8", false), video);
        belsario.setAdAdapter(ads);
        sdk.idle(1500);
        assertEquals(0, statusCount(sdk));
        video.guid = "";
        awaitStatus(sdk, "vod-2 PLAYING 30000 600000");

        // The ad player reaches the SDK's listener down the chain.
        IAdStatusListener listener = ads.getAdStatusListener();
        listener.onAdPodStart();
        AdStatus ad = new AdStatus();
        ad.mGUID = "ad-1";
        ad.mPlaybackStatus = PlaybackStatus.PLAYING;
        ad.setPosition(1000);
        ad.setDuration(15000);
        ads.status = ad;
        listener.onAdStart("ad-1");
        JSONObject adStatus = awaitStatus(sdk, "vod-2 PAUSED_BY_AD 30000 600000").optJSONObject("adstatus");
        assertEquals("ad-1 PLAYING 1000 15000", adStatus.optString("id") + " " + adStatus.optString("st") + " "
                + adStatus.optInt("po") + " " + adStatus.optInt("du"));
        // Between two ads of the pod the video is buffering, without ad status.
        listener.onAdCompleted();
        assertFalse(awaitStatus(sdk, "vod-2 BUFFERING 30000 600000").has("adstatus"));
        listener.onAdPodEnd();
        awaitStatus(sdk, "vod-2 PLAYING 30000 600000");

        belsario.resetPlayerAdapter();
        awaitStatus(sdk, "vod-2 INTERRUPTED 30000 600000");

        // What the app sets next is what the SDK reads.
        Player next = new Player().set(PlaybackStatus.PLAYING, 5000, 300000);
        belsario.setPlayerAdapter(new VideoInfo("vod-3", "Third", "https://v.example/3.m3u8", false), next);
        belsario.setAdAdapter(new Ads());
        awaitStatus(sdk, "vod-3 PLAYING 5000 300000");
    }
}
