package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.RequestData;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.tv.media.MediaCommandCallback;
import com.google.android.gms.cast.tv.media.SeekRequestData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.utils.Logger;

/**
 * Turns the media commands of a Cast sender into the sync messages a sender would send (play,
 * pause, seek, text track), received by the sync client for its current video. While no video is
 * set, a command is dropped. Every command completes at once.
 */
public class ATVMediaCommandCallback extends MediaCommandCallback {

    public static final String TAG = "VZBSDK_ATVMediaCommandCallback";

    public final BaseSyncReceiverClient2 syncClient;

    public ATVMediaCommandCallback(BaseSyncReceiverClient2 syncClient) {
        this.syncClient = syncClient;
    }

    @Override
    public Task<Void> onPlay(String senderId, RequestData requestData) {
        Logger.v(TAG, "onPlay");
        VideoInfo videoInfo = syncClient.getVideoInfo();
        if (videoInfo != null) {
            syncClient.onReceive(new PlayMessageBuilder().buildPlayMessage(videoInfo));
        }
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> onPause(String senderId, RequestData requestData) {
        Logger.v(TAG, "onPause");
        VideoInfo videoInfo = syncClient.getVideoInfo();
        if (videoInfo != null) {
            syncClient.onReceive(new PauseMessageFactory().createPauseMessage(videoInfo));
        }
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> onSeek(String senderId, @NonNull SeekRequestData seekRequestData) {
        Logger.v(TAG, "onSeek " + seekRequestData.getCurrentTime());
        VideoInfo videoInfo = syncClient.getVideoInfo();
        Long position = seekRequestData.getCurrentTime();
        if (videoInfo != null && position != null) {
            syncClient.onReceive(new SeekMessageBuilder().createSeekMessage(videoInfo, position));
        }
        return Tasks.forResult(null);
    }

    /**
     * Only text tracks reach the player: the first one given becomes the active track, none clears
     * it.
     */
    @Override
    public Task<Void> onSelectTracksByType(String senderId, int type, @NonNull List<MediaTrack> tracks) {
        Logger.v(TAG, "onSelectTracksByType " + type + " tracks " + tracks);
        VideoInfo videoInfo = syncClient.getVideoInfo();
        if (videoInfo != null && type == MediaTrack.TYPE_TEXT) {
            syncClient.onReceive(new VideoTrackMessageBuilder().buildVideoTrackMessage(videoInfo, tracks));
        }
        return Tasks.forResult(null);
    }

    /**
     * The sync messages carry no text style, so the style is not passed on.
     */
    @Override
    public Task<Void> onSetTextTrackStyle(String senderId, TextTrackStyle textTrackStyle) {
        Logger.v(TAG, "onSetTextTrackStyle " + textTrackStyle);
        return Tasks.forResult(null);
    }
}
