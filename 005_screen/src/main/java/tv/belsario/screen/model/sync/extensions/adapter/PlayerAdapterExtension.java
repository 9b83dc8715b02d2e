/*
 * Forwards a receiver sync client's playback commands (play, pause, seek, stop and track
 * selection) and converted custom events to a player adapter. The adapter is held here and also
 * passed to the extended client by setPlayerAdapter, and resetPlayerAdapter drops both. Every
 * command is ignored while no adapter is set, and the video info arguments appear only in log
 * lines. Events reach the adapter on the UI thread, and each message then goes on to the
 * superclass.
 */
package tv.belsario.screen.model.sync.extensions.adapter;

import androidx.annotation.NonNull;

import java.util.List;

import tv.belsario.screen.api.adapter.IPlayerAdapter;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoTrackInfo;
import tv.belsario.screen.model.sync.base.BaseReceiverSyncClient;
import tv.belsario.screen.model.sync.extensions.BaseReceiverSyncClientExtension;
import tv.belsario.screen.model.sync.implementations.converter.SyncMessageConverter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class PlayerAdapterExtension extends BaseReceiverSyncClientExtension {

    private static final String LOG_TAG = "VZBSDK_PlayerAdapterExtension";

    private IPlayerAdapter mPlayerAdapter;

    public PlayerAdapterExtension(@NonNull BaseReceiverSyncClient extendedClient) {
        super(extendedClient);
    }

    @Override
    public void setPlayerAdapter(IPlayerAdapter playerAdapter) {
        Logger.d(LOG_TAG, String.format("SET_PLAYER_ADAPTER called %s", playerAdapter));
        mPlayerAdapter = playerAdapter;
        // The extended client gets the same adapter, so it and this extension both call the same
        // player.
        mExtendedClient.setPlayerAdapter(mPlayerAdapter);
    }

    @Override
    public void resetPlayerAdapter(boolean shoudlClearVideo) {
        Logger.d(LOG_TAG, String.format("RESET_PLAYER_ADAPTER called %s", shoudlClearVideo));
        // The local reference is cleared and the extended client is reset.
        mPlayerAdapter = null;
        // The flag is passed through unchanged; clearing the current video is left to the extended
        // client.
        mExtendedClient.resetPlayerAdapter(shoudlClearVideo);
    }

    @Override
    public void onPlay(VideoInfo videoInfo) {
        Logger.d(LOG_TAG, String.format("PLAY called %s", videoInfo));
        if (null != mPlayerAdapter) {
            mPlayerAdapter.play();
        }
    }

    @Override
    public void onPause(VideoInfo videoInfo) {
        Logger.d(LOG_TAG, String.format("PAUSE called %s", videoInfo));
        if (null != mPlayerAdapter) {
            mPlayerAdapter.pause();
        }
    }

    @Override
    public void onSeek(VideoInfo videoInfo, long offset) {
        Logger.d(LOG_TAG, "SEEK called "
                + videoInfo
                + "to position " + offset);
        if (null != mPlayerAdapter) {
            // The offset is passed on as received, with no range check.
            mPlayerAdapter.seek(offset);
        }
    }

    @Override
    public void onStop(VideoInfo videoInfo, int stopReason) {
        Logger.d(LOG_TAG, String.format("STOP called %s with reason %s",
                videoInfo, stopReason));
        if (null != mPlayerAdapter) {
            mPlayerAdapter.stop(stopReason);
        }
    }

    @Override
    public void onSelectActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> tracks) {
        Logger.d(LOG_TAG, "SET ACTIVE TRACKS called "
                + tracks);
        if (null == mPlayerAdapter) {
            return;
        }
        // Only the first track is used: for [a, b] both calls get a, and a null or empty list
        // sends null to both. In each branch setActiveTrackInfo runs before
        // onSelectActiveTrackInfo.
        if (null != tracks && tracks.size() > 0) {
            mPlayerAdapter.setActiveTrackInfo(tracks.get(0));
            mPlayerAdapter.onSelectActiveTrackInfo(tracks.get(0));
        } else {
            mPlayerAdapter.setActiveTrackInfo(null);
            mPlayerAdapter.onSelectActiveTrackInfo(null);
        }
    }

    @Override
    public void onReceive(SyncMessage message) {

        // Exact class match: subclasses of SyncMessageEvent are not treated as events here.
        if (message.getClass().equals(SyncMessageEvent.class)) {
            Logger.v(LOG_TAG, String.format("Received EVENT message %s", message));
            final SyncMessageEvent syncMessageEvent = (SyncMessageEvent) message;
            final CustomEvent customEvent =
                    SyncMessageConverter.getCustomEvent(syncMessageEvent);
            if (null != customEvent) {
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        // Read when the UI task runs, so if the adapter was reset in the meantime,
                        // the event is dropped.
                        if (null != mPlayerAdapter) {
                            Logger.d(LOG_TAG, "Calling onEvent on PlayerAdapter");
                            mPlayerAdapter.onEvent(customEvent);
                        }
                    }
                });
            }
        }

        // Every message continues to the superclass after any event has been posted.
        super.onReceive(message);

    }

}
