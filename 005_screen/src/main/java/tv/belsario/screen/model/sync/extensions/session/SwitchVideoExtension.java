/*
 * Handles start requests that switch videos in two steps. When a different video arrives while one
 * is playing, it parks that video and its start position, asks the wrapped client to stop, and
 * replays the parked start once the wrapped client's video info is reset. Other starts go straight
 * through to the wrapped client.
 */
package tv.belsario.screen.model.sync.extensions.session;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.model.sync.base.BaseReceiverSyncClient;
import tv.belsario.screen.model.sync.extensions.BaseReceiverSyncClientExtension;
import tv.belsario.utils.Logger;

public class SwitchVideoExtension extends BaseReceiverSyncClientExtension  {

    private static final String LOG_TAG = "VZBSDK_" + SwitchVideoExtension.class.getSimpleName();

    /**
     * Pending video waiting for the current one to stop, or null when no switch is pending; it is
     * set and cleared together with mSwitchVideoPosition.
     */
    private VideoInfo mSwitchVideoInfo;
    private long mSwitchVideoPosition;

    public SwitchVideoExtension(@NonNull BaseReceiverSyncClient extendedClient) {
        super(extendedClient);
    }

    @Override
    public void onStart(@NonNull VideoInfo vi, long startTimeMillis) {
        Logger.v(LOG_TAG, "Received START_VIDEO message " + vi.toShortInlineString());

        if (isVideoPlaying()) {
            // If it the same video, do nothing
            if ((null != getVideoInfo()) && (getVideoInfo().equals(vi))) {
                Logger.w(LOG_TAG, "Ignoring start, same video is already playing");
                return;
            }
            Logger.d(LOG_TAG, "Stopping current video before switching to a new one");
            // Parks the new video before stopping so that resetVideoInfo can start it afterwards;
            // the stop call receives the new video's info.
            setSwitchVideoInfo(vi, startTimeMillis);
            mExtendedClient.onStop(vi, 102);
        } else {
            // Nothing is playing, so any parked switch is stale and is dropped before the direct
            // start.
            if (null != mSwitchVideoInfo) {
                resetSwitchVideoInfo();
            }
            mExtendedClient.onStart(vi, startTimeMillis);
        }
    }

    @Override
    public void resetVideoInfo() {
        mExtendedClient.resetVideoInfo();
        Logger.v(LOG_TAG, String.format("Resetting current video info"));
        if (null != mSwitchVideoInfo) {
            Logger.i(LOG_TAG, "Switching to next video");
            // Copies the parked info and replays it with its saved position; a switch requested
            // with 30000 restarts the new video with 30000 as startTimeMillis. The pending fields
            // are cleared afterwards so the replay happens once.
            VideoInfo vi = mSwitchVideoInfo.copy();
            onStart(vi, mSwitchVideoPosition);
            resetSwitchVideoInfo();
        }
    }

    private void setSwitchVideoInfo(@NonNull VideoInfo vi, long startTimeMillis) {
        Logger.v(LOG_TAG, "Switching video info to " + vi.getTitle() + " with  position " + startTimeMillis);
        mSwitchVideoInfo = vi;
        mSwitchVideoPosition = startTimeMillis;
    }

    private void resetSwitchVideoInfo() {
        Logger.v(LOG_TAG, "Resetting switch video info");
        mSwitchVideoInfo = null;
        mSwitchVideoPosition = 0;
    }

}
