/*
 * Receives sync messages and turns playback commands into calls on the current player adapter.
 * setPlayerAdapter and resetPlayerAdapter keep a local copy of the adapter next to the
 * superclass's. onReceive lets the superclass see each message first, then dispatches by exact
 * message class to one handler. Each handler acts only while an adapter is set and always logs the
 * command through a wrapper of the message. Commands that arrive with no adapter are therefore
 * logged and otherwise dropped.
 */
package tv.belsario.screen.repackaged;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.List;

import tv.belsario.screen.api.BelsarioStatusCodes;
import tv.belsario.screen.api.adapter.IPlayerAdapter;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoTrackInfo;
import tv.belsario.sync.message.PauseMessage;
import tv.belsario.sync.message.PlayMessage;
import tv.belsario.sync.message.SeekMessage;
import tv.belsario.sync.message.SkipNextMessage;
import tv.belsario.sync.message.SkipPrevMessage;
import tv.belsario.sync.message.StopMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoTrackMessage;
import tv.belsario.utils.Logger;

public class BaseSyncReceiverClientImpl extends SyncReceiverExtension {
    private final static String LOG_TAG = "VZBSDK_BaseSyncReceiverClient";

    @VisibleForTesting
    public IPlayerAdapter playerAdapter;

    public BaseSyncReceiverClientImpl(@NonNull Context context, @NonNull BaseSyncReceiverClient2 receiverClient) {
        super(context, receiverClient);
    }

    @Override
    public void setPlayerAdapter(VideoInfo videoInfo, IPlayerAdapter adapter) {
        Logger.d(LOG_TAG, String.format("SET_PLAYER_ADAPTER called with adapter = %s", adapter));
        playerAdapter = adapter;
        super.setPlayerAdapter(videoInfo, adapter);
    }

    @Override
    public void resetPlayerAdapter(boolean shouldClearVideo) {
        Logger.d(LOG_TAG, String.format("RESET_PLAYER_ADAPTER called with shouldClearVideo %s", shouldClearVideo));
        // Clearing the field turns play, pause, seek, skip, stop and track commands into log-only
        // calls until a new adapter is set, whatever shouldClearVideo is.
        playerAdapter = null;
        super.resetPlayerAdapter(shouldClearVideo);
    }

    @Override
    public void onReceive(SyncMessage message) {
        super.onReceive(message);

        // Matching uses exact class equality, not instanceof, so a subclass of any of these
        // message types falls through every branch and is handled only by super.onReceive.
        if (message.getClass().equals(PlayMessage.class)) {
            handlePlay((PlayMessage) message);
        } else if (message.getClass().equals(PauseMessage.class)) {
            handlePause((PauseMessage) message);
        } else if (message.getClass().equals(SeekMessage.class)) {
            handleSeek((SeekMessage) message);
        } else if (message.getClass().equals(SkipNextMessage.class)) {
            handleSkipNext((SkipNextMessage) message);
        } else if (message.getClass().equals(SkipPrevMessage.class)) {
            handleSkipPrev((SkipPrevMessage) message);
        } else if (message.getClass().equals(StopMessage.class)) {
            handleStop((StopMessage) message);
        } else if (message.getClass().equals(VideoTrackMessage.class)) {
            VideoTrackMessage videoTrackMessage = (VideoTrackMessage) message;
            // Only messages whose track type equals 1 reach handleVideoTrack; any other track type
            // is ignored here after the superclass has seen the message.
            if (videoTrackMessage.getTrackType() == 1) {
                handleVideoTrack(videoTrackMessage);
            }
        }
    }

    public final void handlePlay(@NonNull PlayMessage message) {
        if (playerAdapter != null) {
            playerAdapter.play();
        }
        Logger.d(LOG_TAG, String.format("PLAY called %s", new PlayMessageWrapper(message)));
    }

    public final void handlePause(@NonNull PauseMessage message) {
        if (playerAdapter != null) {
            playerAdapter.pause();
        }
        Logger.d(LOG_TAG, String.format("PAUSE called %s", new PauseMessageWrapper(message)));
    }

    public final void handleSeek(@NonNull SeekMessage message) {
        if (playerAdapter != null) {
            // The seek time is passed to the adapter as received, with no clamping or conversion
            // in this class.
            playerAdapter.seek(message.getSeekTime());
        }
        Logger.d(LOG_TAG, "SEEK called " + new SeekSyncMessage(message) + " with position " + message.getSeekTime());
    }

    public final void handleSkipNext(@NonNull SkipNextMessage message) {
        if (playerAdapter != null) {
            playerAdapter.skipNext();
        }
        Logger.d(LOG_TAG, String.format("SKIP NEXT called %s", new SkipNextCommand(message)));
    }

    public final void handleSkipPrev(@NonNull SkipPrevMessage message) {
        if (playerAdapter != null) {
            playerAdapter.skipPrev();
        }
        Logger.d(LOG_TAG, String.format("SKIP PREV called %s", new SkipPrevCommand(message)));
    }

    public final void handleStop(@NonNull StopMessage msg) {
        // reason is converted by BelsarioStatusCodes.fromString into the int code passed to stop.
        // The raw string is kept only for the log.
        String reason = msg.getParam();
        int code = BelsarioStatusCodes.fromString(reason);
        if (playerAdapter != null) {
            playerAdapter.stop(code);
        }
        Logger.d(LOG_TAG, String.format("STOP called %s with reason %s", new StopMessageWrapper(msg), reason));
    }

    public final void handleVideoTrack(@NonNull VideoTrackMessage message) {
        VideoTrackMessageWrapper videoTrackMessageWrapper = new VideoTrackMessageWrapper(message);
        // Only the first track is applied: for tracks [A, B], A is both set and reported as
        // selected and B is ignored, while a null or empty list passes null to both calls and
        // clears the active track.
        List<VideoTrackInfo> tracks = videoTrackMessageWrapper.getVideoTracks();
        if (playerAdapter != null) {
            if (tracks != null && tracks.size() > 0) {
                // setActiveTrackInfo is always followed by onSelectActiveTrackInfo with the same
                // value, in that order, in both branches.
                playerAdapter.setActiveTrackInfo(tracks.get(0));
                playerAdapter.onSelectActiveTrackInfo(tracks.get(0));
            } else {
                playerAdapter.setActiveTrackInfo(null);
                playerAdapter.onSelectActiveTrackInfo(null);
            }
        }
        Logger.d(LOG_TAG, String.format("SET ACTIVE TRACKS called %s tracks %s", videoTrackMessageWrapper, tracks));
    }
}
