/*
 * Reports the playback state of the current video to the sync channel while a player adapter is
 * attached. Attaching an adapter starts a Timer that runs a VideoStatusMonitorTask every 750 ms;
 * the task reads the adapter, filters the result and calls back into updateStatus, which builds a
 * VideoStatusMessage, sends it and mirrors it to the wrapped client. Ad listener callbacks flip
 * flags on the running task so it reports ad pauses instead of content. Detaching the adapter, or
 * the task seeing a zombied status, sends one last interrupted status and tears down the timer,
 * task and listeners.
 */
package tv.belsario.screen.model.sync.extensions.session;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import tv.belsario.screen.api.adapter.IAdStatusListener;
import tv.belsario.screen.api.adapter.IPlayerAdapter;
import tv.belsario.screen.api.adapter.IVideoStatusListener;
import tv.belsario.screen.api.adapter.IVolumeStatusListener;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;
import tv.belsario.screen.api.messages.VideoTrackStatus;
import tv.belsario.screen.model.sync.base.BaseReceiverSyncClient;
import tv.belsario.screen.model.sync.extensions.BaseReceiverSyncClientExtension;
import tv.belsario.sync.message.SyncTextTrack;
import tv.belsario.sync.message.SyncTextTrackStatus;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class VideoStatusMonitorExtension extends BaseReceiverSyncClientExtension
        implements
        IAdStatusListener,
        IVideoStatusListener,
        IVolumeStatusListener,
        VideoStatusMonitorTask.IStatusCallback {

    private static final String LOG_TAG = "VZBSDK_" + VideoStatusMonitorExtension.class.getSimpleName();

    /**
     * Non-null only while monitoring is set up; each start cancels the previous timer, so at most
     * one task polls at a time.
     */
    private Timer mMonitorTimer = null;

    // API ----------------------------------------------------------------------------------------------------------------------------------------

    public VideoStatusMonitorExtension(@NonNull BaseReceiverSyncClient extendedClient) {
        super(extendedClient);
    }

    @Override
    public void setPlayerAdapter(IPlayerAdapter playerAdapter) {
        super.setPlayerAdapter(playerAdapter);
        Logger.d(LOG_TAG, String.format("SET_PLAYER_ADAPTER called %s", playerAdapter));
        // The adapter is stored before startMonitoring because both the new task and listener
        // registration read this field.
        mPlayerAdapter = playerAdapter;
        startMonitoring();
    }

    @Override
    public void resetPlayerAdapter(boolean shouldClearVideo) {
        super.resetPlayerAdapter(shouldClearVideo);
        Logger.d(LOG_TAG, String.format("RESET_PLAYER_ADAPTER called shouldClearVideo %s", shouldClearVideo));
        // Order matters: the interrupted status is read from the task, so it must be sent before
        // stopMonitoring clears the task.
        sendInterruptedStatus();
        stopMonitoring();
    }

    // Monitoring APIs ----------------------------------------------------------------------------------------------------------------------------

    private final static int VIDEO_STATUS_CHECK_INTERVAL = 750;

    private IPlayerAdapter mPlayerAdapter;
    public void startMonitoring() {
        Logger.v(LOG_TAG, "Start monitoring video status");
        // Restarting cancels the old timer first, so calling this twice does not leave two tasks
        // polling the adapter.
        if (null != mMonitorTimer) {
            mMonitorTimer.cancel();
            mMonitorTimer = null;
        }
        mMonitorTimer = new Timer();
        // Without video info nothing is scheduled and no listeners are added.
        if (null == getVideoInfo()) {
            Logger.w(LOG_TAG, "Cannot start video status monitoring as video info is null");
            return;
        }
        videoStatusMonitorTask = new VideoStatusMonitorTask(mPlayerAdapter, getVideoInfo(), this);
        // Runs on the Timer's background thread with no initial delay, then every 750 ms measured
        // from each scheduled start rather than from the end of the previous run.
        mMonitorTimer.scheduleAtFixedRate(
                videoStatusMonitorTask,
                0,
                VIDEO_STATUS_CHECK_INTERVAL);
        addListeners();
    }

    public void stopMonitoring() {
        Logger.v(LOG_TAG, "Stop monitoring video status");
        // Listeners are removed and the task reference cleared before the timer is cancelled, so
        // ad callbacks and isVideoPlaying stop reaching the old task.
        removeListeners();
        videoStatusMonitorTask = null;
        if (null != mMonitorTimer) {
            mMonitorTimer.cancel();
            mMonitorTimer = null;
        }
    }

    public void addListeners() {
        if (null != mPlayerAdapter) {
            // Clears any listeners set earlier, then registers this instance for volume, ad and
            // video events; nothing is registered when no adapter is attached.
            removeListeners();
            Logger.v(LOG_TAG, "addingListeners");
            mPlayerAdapter.setVolumeStatusListener(this);
            mPlayerAdapter.setAdStatusListener(this);
            mPlayerAdapter.setVideoStatusListener(this);
        }
    }

    public void removeListeners() {
        if (null != mPlayerAdapter) {
            mPlayerAdapter.setVolumeStatusListener(null);
            mPlayerAdapter.setAdStatusListener(null);
            mPlayerAdapter.setVideoStatusListener(null);
            Logger.v(LOG_TAG, "removedListeners");
        }
    }

    // Send Helpers -------------------------------------------------------------------------------------------------------------------------------

    private VideoStatusMonitorTask videoStatusMonitorTask;

    /**
     * Called by the task with a copy of the accepted status; forwards to sendStatus.
     */
    @Override
    public void updateStatus(VideoStatus videoStatus, AdStatus adStatus, VideoTrackStatus videoTrackStatus) {
        sendStatus(videoStatus, adStatus, videoTrackStatus);
    }

    @Override
    public void resetStatus() {
        // Called by the task when the status becomes ZOMBIED, and handled as if the adapter were
        // detached, passing true for shouldClearVideo.
        resetPlayerAdapter(true);
    }

    private void sendStatus(
            @NonNull VideoStatus finalVS,
            AdStatus adStatus, VideoTrackStatus videoTrackStatus) {
        VideoStatusMessage vsMsg = new VideoStatusMessage();
        vsMsg.setType("upd");
        vsMsg.setName("status");
        // The type and name are already set, but without video info nothing is sent and nothing is
        // mirrored to the wrapped client.
        if (null == getVideoInfo()) {
            Logger.w(LOG_TAG, "Cannot send the status = " + finalVS.mPlaybackStatus + " as video info is null");
            return;
        }
        addVideoInfo(vsMsg, getVideoInfo());
        addExtendedVideoInfo(vsMsg, getVideoInfo());
        addVideoStatus(vsMsg, finalVS);
        if (null != adStatus) {
            addAdStatus(vsMsg, adStatus);
        }
        if (null != videoTrackStatus) {
            addTrackStatus(vsMsg, videoTrackStatus);
        }
        // Delivery results are ignored; the wrapped client is updated below whatever the send
        // outcome.
        send(vsMsg, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // NO-OP
            }

            @Override
            public void onFailure(BelsarioError error) {
                // NO-OP
            }
        });
        // Mirrors the same status, ad and track objects to the wrapped client so its own state
        // matches what was sent.
        mExtendedClient.setStatus(finalVS, adStatus, videoTrackStatus);
    }

    public void sendInterruptedStatus() {
        Logger.d(LOG_TAG, "Sending InterruptedStatus");
        // Sends only when the task has a last known status; a copy is marked INTERRUPTED so the
        // task's stored object is not changed in place.
        if ((null != videoStatusMonitorTask) && (null != videoStatusMonitorTask.getVideoStatus())) {
            VideoStatus status = new VideoStatus(videoStatusMonitorTask.getVideoStatus());

            status.mPlaybackStatus = PlaybackStatus.INTERRUPTED;
            // Goes through the task's ID check and sanitizer like a polled status, and becomes the
            // stored status if accepted. The result is sent without ad or track sections unless it
            // came back ZOMBIED.
            VideoStatus finalVideoStatus = videoStatusMonitorTask.updateVideoStatus(status);
            if (finalVideoStatus.mPlaybackStatus != PlaybackStatus.ZOMBIED) {
                sendStatus(finalVideoStatus, null, null);
                Logger.d(LOG_TAG, "Sent InterruptedStatus");
            }
        }
    }

    public void addVideoInfo(VideoStatusMessage vsMsg, VideoInfo vi) {
        vsMsg.setGUID(vi.getGUID());
        vsMsg.setVideoURL(vi.getVideoURL());
        vsMsg.setIsLive(vi.isLive());
    }

    public void addExtendedVideoInfo(VideoStatusMessage vsMsg, VideoInfo vi) {
        vsMsg.setTitle(vi.getTitle());
        vsMsg.setSubTitle(vi.getSubtitle());
        vsMsg.setVideoDescription(vi.getDescription());
        vsMsg.setImageURL(vi.getImageURL());
    }

    public void addVideoStatus(VideoStatusMessage vsMsg, VideoStatus vs) {
        vsMsg.setVideoStatus(vs.mPlaybackStatus.toString());
        vsMsg.setVideoDuration(vs.getDuration());
        vsMsg.setVideoPosition(vs.getPosition());
    }

    public void addAdStatus(VideoStatusMessage vsMsg, AdStatus as) {
        vsMsg.setAdStatus(as.mPlaybackStatus.toString());
        vsMsg.setAdDuration(as.getDuration());
        vsMsg.setAdPosition(as.getPosition());
        vsMsg.setAdQuartile(as.mQuartile);
    }

    /**
     * Builds the closed-captions section: the current track comes from the player's status, while
     * the available list comes from the current video info rather than from videoTrackStatus. With
     * no video info or no tracks, an empty list is sent.
     */
    public void addTrackStatus(@NonNull VideoStatusMessage vsMsg, @NonNull VideoTrackStatus videoTrackStatus) {
        SyncTextTrackStatus trackStatusMessage = new SyncTextTrackStatus();
        VideoTrackInfo currentTrack = videoTrackStatus.getCurrentTrack();
        if (null != currentTrack) {
            SyncTextTrack currentTrackMessage = new SyncTextTrack(currentTrack.getId(), currentTrack.getLanguage());
            trackStatusMessage.setCurrentTextTrack(currentTrackMessage);
        }
        List<SyncTextTrack> availableTracks = new ArrayList<>();
        if ((null != getVideoInfo()) && (null != getVideoInfo().getTracks())) {
            // Map video info track info (SDK Tracks object) to Sync track message object
            for (VideoTrackInfo t : getVideoInfo().getTracks()) {
                // Selected tracks are marked in the player status
                availableTracks.add(new SyncTextTrack(t.getId(), t.getLanguage()));
            }
        }
        trackStatusMessage.setAvailableTracks(availableTracks);
        vsMsg.setClosedCaptions(trackStatusMessage);
    }

    // Monitor Helpers ----------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean isVideoPlaying() {
        // False whenever monitoring is not running, since stopMonitoring clears the task.
        return (null != videoStatusMonitorTask) && (videoStatusMonitorTask.isVideoPlaying());
    }

    // Monitor Implementation Helpers -------------------------------------------------------------------------------------------------------------

    // IVideoStatusListener
    @Override
    public void onLoadEvent() {
        Logger.v(LOG_TAG, "onLoadEvent");
    }

    // IVideoStatusListener
    @Override
    public void onBufferingEvent() {
        Logger.v(LOG_TAG, "onBufferingEvent");
    }

    // IVideoStatusListener
    @Override
    public void onPausedEvent() {
        Logger.v(LOG_TAG, "onPausedEvent");
    }

    // IVideoStatusListener
    @Override
    public void onFinishedEvent() {
        Logger.v(LOG_TAG, "onFinishedEvent");
    }


    // IVideoStatusListener
    @Override
    public void onFailedEvent() {
        Logger.v(LOG_TAG, "onFailedEvent");
    }

    // IAdStatusListener
    @Override
    public void onAdPodStart() {
        Logger.v(LOG_TAG, "onAdPodStart");
        // An ad pod marks content as paused for ads, and the task hands this flag to its
        // sanitizer; callbacks arriving after stopMonitoring find no task and only log.
        if (null != videoStatusMonitorTask) {
            videoStatusMonitorTask.setContentPausedForAd(true);
        }
    }

    // IAdStatusListener
    @Override
    public void onAdStart(String adId) {
        Logger.v(LOG_TAG, "onAdStart");
        if (null != videoStatusMonitorTask) {
            // While set, each poll reports the content as PAUSED_BY_AD and includes the adapter's
            // ad status instead of reading content status.
            videoStatusMonitorTask.setCanMonitorAd(true);
        }
    }

    // IAdStatusListener
    @Override
    public void onAdFirstQuartile() {
        Logger.v(LOG_TAG, "onAdFirstQuartile");
    }

    // IAdStatusListener
    @Override
    public void onAdMidPoint() {
        Logger.v(LOG_TAG, "onAdMidPoint");
    }

    // IAdStatusListener
    @Override
    public void onAdThirdQuartile() {
        Logger.v(LOG_TAG, "onAdThirdQuartile");
    }

    // IAdStatusListener
    @Override
    public void onAdCompleted() {
        Logger.v(LOG_TAG, "onAdCompleted");
        if (null != videoStatusMonitorTask) {
            // Polling returns to content status after each ad, while the pod flag stays set until
            // onAdPodEnd.
            videoStatusMonitorTask.setCanMonitorAd(false);
        }
    }

    // IAdStatusListener
    @Override
    public void onAdPodEnd() {
        Logger.v(LOG_TAG, "onAdPodEnd");
        if (null != videoStatusMonitorTask) {
            videoStatusMonitorTask.setContentPausedForAd(false);
        }
    }

    // IVolumeStatusListener
    @Override
    public void onVolumeChanged(float newVolume) {
        Logger.v(LOG_TAG, "onVolumeChanged");
    }

}
