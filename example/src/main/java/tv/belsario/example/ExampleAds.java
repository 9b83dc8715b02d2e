package tv.belsario.example;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.IAdStatusListener;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;

/**
 * The app's ad player: an ad break of one 10-second ad that shows no pictures, told to the SDK through an ad adapter.
 */
public class ExampleAds extends VZBAdapter {

    private static final String TAG = "BelsarioExample";
    private static final long AD_MS = 10_000;

    private final long startMs = SystemClock.elapsedRealtime();

    /** Plays an ad break now, over the video playing. */
    public static void start() {
        ExampleAds ads = new ExampleAds();
        Belsario.getInstance().setAdAdapter(ads);
        IAdStatusListener listener = ads.getAdStatusListener();
        listener.onAdPodStart();
        listener.onAdStart("example-ad");
        Log.i(TAG, "ad starts");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            listener.onAdCompleted();
            listener.onAdPodEnd();
            Belsario.getInstance().removeAdAdapter();
            Log.i(TAG, "ad ends");
        }, AD_MS);
    }

    @Override
    public AdStatus getAdStatus() {
        AdStatus status = new AdStatus();
        status.mGUID = "example-ad";
        status.mPlaybackStatus = PlaybackStatus.PLAYING;
        status.setDurationMs(AD_MS);
        status.setPositionMs(SystemClock.elapsedRealtime() - startMs);
        return status;
    }
}
