package tv.belsario.screen.repackaged;

import android.content.Context;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.BelsarioStatusCodes;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.sync.message.StartMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Logger;

/**
 * This class handles START_VIDEO messages and switches videos when one is already playing.
 */
public class BaseSyncReceiverClient extends SyncReceiverExtension {
    // Switch video info
    public VideoInfo switchVideoInfo;
    // Switch video position
    public long switchVideoPosition;

    /**
     * Creates this delegate with the parent delegate to be wrapped.
     *
     * @param context
     * @param delegate
     */
    public BaseSyncReceiverClient(@NonNull Context context, @NonNull BaseSyncReceiverClient2 delegate) {
        super(context, delegate);
    }

    //////////////////////////////////////////
    // BaseSyncReceiverClient Protected Implementation
    //////////////////////////////////////////

    @Override
    public void onReceive(SyncMessage syncMessage) {
        // Exact class match: only StartMessage itself is intercepted.
        Class<? extends SyncMessage> clazz = syncMessage.getClass();
        if (clazz.equals(StartMessage.class)) {
            // Log the message here, since we're not passing it down to the super
            logEmittedMessage(syncMessage);
            // The start is not passed to super; it is re-emitted by handleStartVideo or deferred.
            handleStartVideo((StartMessage) syncMessage);
        } else {
            super.onReceive(syncMessage);
        }
    }

    //////////////////////////////////////////
    // Overrides
    //////////////////////////////////////////

    @Override
    public void resetPlayerAdapter(boolean isSessionClosed) {
        Logger.v("VZBSDK_BaseSyncReceiverClient", "Resetting current video player adapter");

        // Start the previously stored switch video message
        if (switchVideoInfo != null) {
            Logger.i("VZBSDK_BaseSyncReceiverClient", "Switching to next video");

            // Copy video info
            VideoInfo videoInfo = switchVideoInfo.copy();

            // Create video info message
            StartMessageFactory factory = new StartMessageFactory();
            SyncMessage syncMessage = factory.createStartMessageFromVideoInfo(videoInfo, switchVideoPosition);
            emit(syncMessage);

            clearSwitchVideo();
        }

        super.resetPlayerAdapter(isSessionClosed);
    }

    //////////////////////////////////////////
    // Private
    //////////////////////////////////////////

    /**
     * Start the video with details in the video info message
     *
     * @param videoInfo
     */
    public void handleStartVideo(@NonNull StartMessage videoInfo) {
        // Message data
        StartMessageLog message = new StartMessageLog(videoInfo);
        Logger.d("VZBSDK_BaseSyncReceiverClient", "Received START_VIDEO with video info = " + message + " and position = " + message.getStartTime());

        // Check if a video is already playing & refuse to update.
        if (isAdPlaying()) {
            // Create video info
            VideoInfo newVideoInfo = message.getVideoInfo();
            VideoInfo currentVideoInfo = getVideoInfo();
            // No current video info counts as a different video.
            if (currentVideoInfo == null ||
                    !currentVideoInfo.equals(newVideoInfo)) {
                // Replace current video info with new message contents
                Logger.d("VZBSDK_BaseSyncReceiverClient", "Stopping current video before switching to a new one");
                // Store the new video info for starting later
                setSwitchVideo(newVideoInfo, message.getStartTime());

                // Send stop with error
                StopMessageFactory stopMessageFactory = new StopMessageFactory();
                // The stop carries the new video's info. The deferred start is emitted later from
                // resetPlayerAdapter.
                emit(stopMessageFactory.createStopMessage(newVideoInfo, BelsarioStatusCodes.debugString(102)));

            } else {
                Logger.w("VZBSDK_BaseSyncReceiverClient", "Ignoring start, same video is already playing");
            }
        } else {
            // A start emitted directly discards any pending switch so it is not replayed on reset.
            if (switchVideoInfo != null) {
                clearSwitchVideo();
            }
            emit(videoInfo);
        }
    }

    /**
     * Set the switch video info
     *
     * @param videoInfo
     */
    public final void setSwitchVideo(@NonNull VideoInfo videoInfo, long position) {
        Logger.v("VZBSDK_BaseSyncReceiverClient", "Switching video info to " + videoInfo.getTitle() + " with  position " + position);
        switchVideoInfo = videoInfo;
        switchVideoPosition = position;
    }

    /**
     * Clear the switch video info
     */
    public final void clearSwitchVideo() {
        Logger.v("VZBSDK_BaseSyncReceiverClient", "Resetting switch video info");
        switchVideoInfo = null;
        switchVideoPosition = 0;
    }

}
