/*
 * Extends the sync receiver chain with live playback reporting: when a player adapter is set, it
 * starts a java.util.Timer that runs a VideoStatusMonitorTask every 750 ms and registers itself as
 * the adapter's volume, ad and video listener. The task reports back through onStatusUpdated,
 * which turns each status into an "upd"/"status" VideoStatusMessage, sends it down the delegate
 * chain and then hands the same status to the delegate's setStatus. Ad pod events and ad start or
 * completion events adjust the running task's pause and duplicate flags. Resetting the adapter, or
 * the task stopping itself, sends a final interrupted status and stops the timer and listeners
 * before the reset is forwarded.
 */
package tv.belsario.screen.repackaged;

import android.content.Context;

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
import tv.belsario.sync.message.SyncTextTrack;
import tv.belsario.sync.message.SyncTextTrackStatus;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class VideoStatusMonitorExtension extends SyncReceiverExtension implements IAdStatusListener, IVideoStatusListener, IVolumeStatusListener, VideoStatusMonitorTask.VideoStatusListener {
    public static final String TAG7 = "VZBSDK_VideoStatusMonitorExtension";

    /**
     * Period between task runs: 750 ms gives 80 runs per minute (60000 / 750).
     */
    public static final int STATUS_INTERVAL_MS = 750;

    // Video monitoring members
    public Timer statusTimer = null;
    /**
     * Replaced on each start and set to null on stop; the ad and status methods check it for null
     * because no task exists until an adapter with video info is set, nor after a reset.
     */
    public VideoStatusMonitorTask statusTask;
    /**
     * May be null; the listener helpers then do nothing, though the task is still created with it.
     */
    public IPlayerAdapter playerAdapter;

    public VideoStatusMonitorExtension(@NonNull Context context, @NonNull BaseSyncReceiverClient2 delegate) {
        super(context, delegate);
    }

    @Override
    public void setPlayerAdapter(VideoInfo videoInfo, IPlayerAdapter playerAdapter) {

        // The super call runs first, so the delegate has handled the new adapter and video before
        // startMonitoring reads getVideoInfo, which the delegate answers.
        super.setPlayerAdapter(videoInfo, playerAdapter);

        Logger.d(TAG7, String.format("SET_PLAYER_ADAPTER called with adapter = %s", playerAdapter));
        this.playerAdapter = playerAdapter;
        startMonitoring();
    }

    @Override
    public void resetPlayerAdapter(boolean shouldClearVideo) {

        Logger.d(TAG7, String.format("RESET_PLAYER_ADAPTER called with shouldClearVideo %s", shouldClearVideo));
        // Must come before stopMonitoring, which sets statusTask to null, because
        // sendInterruptedStatus needs the task's last status.
        sendInterruptedStatus();
        stopMonitoring();

        super.resetPlayerAdapter(shouldClearVideo);
    }

    // Start Status Monitoring
    public void startMonitoring() {

        Logger.v(TAG7, "Start monitoring video status - timer = " + statusTimer + " task = " + statusTask);

        // Any earlier task and timer are stopped first so that at most one monitor runs per
        // extension; a cancelled Timer cannot schedule again, so a new one is created below.
        if (statusTask != null) {
            statusTask.stop();
        }
        statusTask = null;
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }

        // Without video info, monitoring stays off and no listeners are attached by this call.
        if (getVideoInfo() == null) {
            Logger.w(TAG7, "Skip status monitoring as video info is null");
            return;
        }

        statusTimer = new Timer();
        statusTask = new VideoStatusMonitorTask(playerAdapter, getVideoInfo(), VideoStatusMonitorExtension.this);
        // A delay of 0 runs the first check at once; Timer runs the task on its own background
        // thread, so status callbacks arrive off the caller's thread.
        statusTimer.scheduleAtFixedRate(statusTask, 0, STATUS_INTERVAL_MS);
        Logger.d(TAG7, "Starting monitoring video status - timer = " + statusTimer + " task = " + statusTask);

        addPlayerListeners();
    }

    public void stopMonitoring() {

        Logger.v(TAG7, "Stop monitoring video status - task " + statusTask + " timer = " + statusTimer);

        removePlayerListeners();

        if (statusTask != null) {
            statusTask.stop();
        }
        statusTask = null;
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
    }

    public void addPlayerListeners() {
        if (playerAdapter != null) {
            // Each setter replaces the adapter's previous listener, so repeated calls leave this
            // object as the single listener in all three slots.
            removePlayerListeners();
            Logger.v(TAG7, "Add listeners");
            playerAdapter.setVolumeStatusListener(this);
            playerAdapter.setAdStatusListener(this);
            playerAdapter.setVideoStatusListener(this);
        }
    }

    public void removePlayerListeners() {
        if (playerAdapter != null) {
            Logger.v(TAG7, "Remove listeners");
            playerAdapter.setVolumeStatusListener(null);
            playerAdapter.setAdStatusListener(null);
            playerAdapter.setVideoStatusListener(null);
        }
    }

    // VideoStatusListener

    @Override
    public void onStatusUpdated(VideoStatus videoStatus, AdStatus adStatus, VideoTrackStatus videoTrackStatus) {
        sendStatusMessage(videoStatus, adStatus, videoTrackStatus);
    }

    @Override
    public void onTaskStopped() {
        // Called when the task stops; resetting with true clears the video and, through
        // resetPlayerAdapter, sends the interrupted status and tears down the timer and listeners.
        resetPlayerAdapter(true);
    }

    // Sends an interrupted status for the current video, unless it is zombied
    public void sendInterruptedStatus() {
        Logger.v(TAG7, "Sending interrupted status");
        // Does nothing when no task is running or the task has no status yet.
        if (statusTask != null && statusTask.getVideoStatus() != null) {
            VideoStatus videoStatus = new VideoStatus(statusTask.getVideoStatus());
            videoStatus.mPlaybackStatus = PlaybackStatus.INTERRUPTED;
            // The INTERRUPTED status is passed through the task's updateVideoStatus, and only a
            // result not marked ZOMBIED is sent, with no ad or track section.
            videoStatus = statusTask.updateVideoStatus(videoStatus);
            if (videoStatus.mPlaybackStatus != PlaybackStatus.ZOMBIED) {
                sendStatusMessage(videoStatus, null, null);
                Logger.d(TAG7, "Sent interrupted status");
            }
        }
    }

    public void fillVideoIdentity(VideoStatusMessage video, VideoInfo videoInfo) {
        video.setGUID(videoInfo.getGUID());
        video.setVideoURL(videoInfo.getVideoURL());
        video.setIsLive(videoInfo.isLive());
    }

    public void fillVideoDetails(VideoStatusMessage video, VideoInfo videoInfo) {
        video.setTitle(videoInfo.getTitle());
        video.setSubTitle(videoInfo.getSubtitle());
        video.setVideoDescription(videoInfo.getDescription());
        video.setImageURL(videoInfo.getImageURL());
    }

    /**
     * Needs a non-null videoStatus with mPlaybackStatus set, because that status's string form is
     * sent; sendStatusMessage calls this unconditionally.
     */
    public void fillVideoStatus(VideoStatusMessage video, VideoStatus videoStatus) {
        // Map the PlaybackStatus values to the VideoStatus value

        video.setVideoStatus(videoStatus.mPlaybackStatus.toString());
        video.setVideoDuration(videoStatus.getDuration());
        video.setVideoPosition(videoStatus.getPosition());
    }

    public void fillAdStatus(VideoStatusMessage video, AdStatus adStatus) {
        // Map the PlaybackStatus values to the AdStatus values

        video.setAdStatus(adStatus.mPlaybackStatus.toString());
        video.setAdDuration(adStatus.getDuration());
        video.setAdPosition(adStatus.getPosition());

        video.setAdQuartile(adStatus.mQuartile);
    }

    public void fillClosedCaptions(@NonNull VideoStatusMessage video, @NonNull VideoTrackStatus videoTrackStatus) {

        SyncTextTrackStatus closedCaptionsInfo = new SyncTextTrackStatus();

        // Set active track
        VideoTrackInfo currentTrack = videoTrackStatus.getCurrentTrack();
        // Without a current track, the caption status carries only the list of available tracks.
        if (currentTrack != null) {
            SyncTextTrack activeTrack = new SyncTextTrack(currentTrack.getId(), currentTrack.getLanguage());
            closedCaptionsInfo.setCurrentTextTrack(activeTrack);
        }

        // Set closed caption tracks
        List<SyncTextTrack> availableTracks = new ArrayList<>();

        // The available list holds every track of the current video, whatever its type, each
        // reduced to its id and language; it is empty when there is no video info or no track
        // list.
        if (getVideoInfo() != null && getVideoInfo().getTracks() != null) {
            for (VideoTrackInfo videoTrack : getVideoInfo().getTracks()) {
                SyncTextTrack track = new SyncTextTrack(videoTrack.getId(), videoTrack.getLanguage());
                availableTracks.add(track);
            }
        }
        closedCaptionsInfo.setAvailableTracks(availableTracks);
        video.setClosedCaptions(closedCaptionsInfo);
    }

    @Override
    public boolean isAdPlaying() {
        // Answers from the monitor task instead of the delegate, and returns false whenever no
        // monitoring is running.
        return statusTask != null && statusTask.isVideoPlaying();
    }

    // Player events
    @Override
    public void onLoadEvent() {
        Logger.v(TAG7, "onLoadEvent");
    }

    @Override
    public void onBufferingEvent() {
        Logger.v(TAG7, "onBufferingEvent");
    }

    @Override
    public void onPausedEvent() {
        Logger.v(TAG7, "onPausedEvent");
    }

    @Override
    public void onFinishedEvent() {
        Logger.v(TAG7, "onFinishedEvent");
    }

    @Override
    public void onFailedEvent() {
        Logger.v(TAG7, "onFailedEvent");
    }

    // Ad Events
    @Override
    public void onAdPodStart() {
        Logger.v(TAG7, "onAdPodStart");
        // Pod start and end bracket the ads, setting and clearing the task's paused-by-ad flag,
        // while each ad's start and completion turn duplicate ignoring on and off.
        if (statusTask != null) {
            statusTask.setPausedByAd(true);
        }
    }

    @Override
    public void onAdStart(String tag) {
        Logger.v(TAG7, "onAdStart");
        if (statusTask != null) {
            statusTask.setIgnoreDuplicates(true);
        }
    }

    @Override
    public void onAdFirstQuartile() {
        Logger.v(TAG7, "onAdFirstQuartile");
    }

    @Override
    public void onAdMidPoint() {
        Logger.v(TAG7, "onAdMidPoint");
    }

    @Override
    public void onAdThirdQuartile() {
        Logger.v(TAG7, "onAdThirdQuartile");
    }

    @Override
    public void onAdCompleted() {
        Logger.v(TAG7, "onAdCompleted");
        if (statusTask != null) {
            statusTask.setIgnoreDuplicates(false);
        }
    }

    @Override
    public void onAdPodEnd() {
        Logger.v(TAG7, "onAdPodEnd");
        if (statusTask != null) {
            statusTask.setPausedByAd(false);
        }
    }

    // Volume event
    @Override
    public void onVolumeChanged(float volume) {
        Logger.v(TAG7, "onVolumeChanged");
    }

    public final void sendStatusMessage(
            VideoStatus videoStatus,
            AdStatus adStatus,
            VideoTrackStatus videoTrackStatus) {

        // A fresh message is built on each call: identity and details are added only when video
        // info exists, and the ad and caption sections only when their statuses are non-null.
        VideoStatusMessage syncMessage = new VideoStatusMessage();

        syncMessage.setType("upd");
        syncMessage.setName("status");

        if (getVideoInfo() != null) {
            fillVideoIdentity(syncMessage, getVideoInfo());
            fillVideoDetails(syncMessage, getVideoInfo());
        }

        fillVideoStatus(syncMessage, videoStatus);

        if (adStatus != null) {
            fillAdStatus(syncMessage, adStatus);
        }

        if (videoTrackStatus != null) {
            fillClosedCaptions(syncMessage, videoTrackStatus);
        }

        // Both callbacks are empty, so a failed send is neither retried nor reported, and the
        // delegate update below still runs.
        send(syncMessage, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {

            }

            @Override
            public void onFailure(BelsarioError error) {

            }
        });

        // Pass the status on to the delegate
        delegate.setStatus(videoStatus, adStatus, videoTrackStatus);
    }
}
