/*
 * Answers Cast media commands from senders (play, pause, seek, track selection, text style, stop)
 * by relaying them to the BaseReceiverSyncClient given at construction, each time passing the sync
 * client's current video info. Play, pause, seek, style and stop return an already-finished task,
 * so the sender sees success without the sync client's work being awaited. Track selection runs
 * inside a Tasks.call task: it forwards text-track choices to the sync client and then records the
 * chosen tracks in the Cast media status. Text track style changes are only logged.
 */
package tv.belsario.screen.model.atv.callbacks;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.RequestData;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.tv.CastReceiverContext;
import com.google.android.gms.cast.tv.media.MediaCommandCallback;
import com.google.android.gms.cast.tv.media.SeekRequestData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tv.belsario.screen.api.messages.VideoTrackInfo;
import tv.belsario.screen.model.sync.base.BaseReceiverSyncClient;
import tv.belsario.screen.model.sync.implementations.atv.GCTVConverter;

@SuppressLint("LongLogTag")
public class ATVMediaCommandCallbackImpl extends MediaCommandCallback {
    private static final String LOG_TAG = "VZBSDK_ATVMediaCommandCallback";

    /**
     * Play, pause, seek and stop tolerate a null sync client and then do nothing beyond logging.
     */
    private BaseReceiverSyncClient syncClient;

    public ATVMediaCommandCallbackImpl(BaseReceiverSyncClient syncClient) {
        this.syncClient = syncClient;
    }

    @NonNull
    @Override
    public Task<Void> onPlay(String senderId, @NonNull RequestData requestData) {
        Log.v(LOG_TAG, "onPlay");
        if (null != syncClient) {
            syncClient.onPlay(syncClient.getVideoInfo());
        }

        // The command is reported as handled at once, whether or not a sync client was there to
        // act on it.
        return Tasks.forResult(null);
    }

    @NonNull
    @Override
    public Task<Void> onPause(String senderId, RequestData requestData) {
        Log.v(LOG_TAG, "onPause");
        if (null != syncClient) {
            syncClient.onPause(syncClient.getVideoInfo());
        }
        return Tasks.forResult(null);
    }

    @NonNull
    @Override
    public Task<Void> onSeek(@Nullable String senderId, @NonNull SeekRequestData seekRequestData) {
        Log.v(LOG_TAG, "onSeek current " + seekRequestData.getCurrentTime() + "resume " + seekRequestData.getResumeState());
        if (null != syncClient) {
            // A null current time is sent to the sync client as position 0.
            syncClient.onSeek(syncClient.getVideoInfo(), null != seekRequestData.getCurrentTime() ? (long)seekRequestData.getCurrentTime() : 0L);
        }
        return Tasks.forResult(null);
    }

    @NonNull
    @Override
    public Task<Void> onSelectTracksByType(@Nullable String senderId, int type, @NonNull List<MediaTrack> tracks) {
        Log.v(LOG_TAG, "onSelectTracksByType var1 " + senderId + " var2 " + type + " mediaTracks " + tracks);

        // An exception thrown inside the callable fails the returned task instead of reaching the
        // caller.
        return Tasks.call(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // only text track selections are passed on to the sync client
                if (type == MediaTrack.TYPE_TEXT) {
                    // Only the first track in the list is converted and sent; an empty list is
                    // reported to the sync client as null.
                    if (tracks.size() > 0) {
                        GCTVConverter gctvConverter = new GCTVConverter();
                        VideoTrackInfo activeTrackInfo = gctvConverter.mediaTrackTypeToVideoTrackType(tracks.get(0));
                        List<VideoTrackInfo> videoTrackInfos = new ArrayList<>();
                        videoTrackInfos.add(activeTrackInfo);
                        syncClient.onSelectActiveTracks(syncClient.getVideoInfo(), videoTrackInfos);
                    } else {
                        syncClient.onSelectActiveTracks(syncClient.getVideoInfo(), null);
                    }
                }

                // Runs for every track type, so the Cast media status reflects the sender's choice
                // even for non-text tracks the sync client never hears about.
                CastReceiverContext
                        .getInstance()
                        .getMediaManager()
                        .getMediaStatusModifier()
                        .getMediaTracksModifier()
                        .setActiveTracksByType(type, tracks);
                return null;
            }
        });
    }

    @NonNull
    @Override
    public Task<Void> onSetTextTrackStyle(@Nullable String senderId, @NonNull TextTrackStyle textTrackStyle) {
        Log.v(LOG_TAG, "onSetTextTrackStyle var1" + senderId + " var2 " + textTrackStyle);
        // Acknowledged without applying the style anywhere.
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> onStop(String senderId, RequestData requestData) {
        // requestData is dereferenced for this log line, so it must be non-null here.
        Log.v(LOG_TAG, "MediaCommandCallback onStop " + senderId + " RequestData " + requestData.getCustomData());
        if (null != syncClient) {
            syncClient.onStop(syncClient.getVideoInfo(), 101);
        }
        return Tasks.forResult(null);
    }
}
