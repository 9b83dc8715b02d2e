package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import java.util.TimerTask;

import tv.belsario.screen.api.adapter.IPlayerAdapter;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackStatus;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * Polls the player adapter on the Timer thread and hands the work to the UI thread. An accepted
 * status is forwarded to the listener there; a rejected one leaves the previous stored status,
 * which is sent again.
 */
public class VideoStatusMonitorTask extends TimerTask {

  public static final String TAG = "VZBSDK_VideoStatusMonitorTask";

  public final IPlayerAdapter playerAdapter;
  public final VideoStatusListener listener;
  public final VideoInfo videoInfo;
  public final VideoStatusFilter sanitizer;

  // Stores video status of task void of any validation/sanitation - can be used as snapshot
  public VideoStatus videoStatus;
  public AdStatus adStatus;

  // Task control
  public boolean pollEnabled;
  public boolean ignoreDuplicates;
  public boolean pausedByAd;
  public boolean stopped;

  public VideoStatusMonitorTask(IPlayerAdapter adapter, VideoInfo videoInfo, VideoStatusListener listener) {
    this.playerAdapter = adapter;
    this.videoInfo = videoInfo;
    this.listener = listener;
    this.sanitizer = ScreenControllerSelector.select(videoInfo);
    this.videoStatus = new VideoStatus();
    this.videoStatus.mGUID = videoInfo.getGUID();
    this.adStatus = new AdStatus();

    this.pollEnabled = true;
    this.ignoreDuplicates = false;
    this.pausedByAd = false;
    this.stopped = false;
  }

  @Override
  public void run() {
    // Exit out in case player adapter is null
    if (playerAdapter == null) {
      Logger.v(TAG, "Monitor task kicked when PlayerAdapter is null");
      return;
    }


    // Player reads, the stored status and the listener callbacks all run on the UI thread.
    AsyncManager.runOnUI(new Runnable() {

      @Override
      public void run() {
        // Abort if stopped - the task may be stopped while this run is queued on the UI thread
        if (stopped) {
          Logger.v(TAG, "Task is already stopped, skipping execution");
          return;
        }

        // Abort if either video info or video status is not available
        VideoStatus currentPlaybackStatus = videoStatus;
        if (videoInfo == null || currentPlaybackStatus == null) {
          return;
        }

        VideoStatus updatedPlaybackStatus = null;
        AdStatus adStatus = null;

        // Do not fetch video status from player while paused by ad
        if (pausedByAd) {
          // While paused by ad the player is not asked for video status. The last stored status is
          // reused with PAUSED_BY_AD, and only ad status is fetched.
          updatedPlaybackStatus = new VideoStatus(currentPlaybackStatus);
          updatedPlaybackStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
          adStatus = playerAdapter.getAdStatus();
          if (adStatus != null) {
            Logger.v(TAG, "[AD STATUS] " + adStatus);
          }
        }

        // Poll for video status and set the status
        else if (pollEnabled) {
          updatedPlaybackStatus = fetchVideoStatus();
        }

        // If both pausedByAd and pollEnabled are false, no status is produced and this run sends
        // nothing.
        if (updatedPlaybackStatus == null) {
          Logger.w(TAG, "UPDATED video status is null");
          return;
        }

        Logger.v(TAG, "[VIDEO STATUS - BEFORE] " + updatedPlaybackStatus);

        // Process and update video status
        updateVideoStatus(updatedPlaybackStatus);

        // Get current playback status
        currentPlaybackStatus = getVideoStatus();
        if (currentPlaybackStatus == null) {
          Logger.v(TAG, "[VIDEO STATUS - AFTER] NULL");
          return;
        }

        // Work on a copy of the stored status
        currentPlaybackStatus = new VideoStatus(currentPlaybackStatus);

        Logger.v(TAG, "[VIDEO STATUS - AFTER] " + currentPlaybackStatus);

        if (currentPlaybackStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
          Logger.d(TAG, "[VIDEO STATUS - VOID] Not sending video status unknown");
          return;
        }

        // Notify the listener on zombied status
        if (currentPlaybackStatus.mPlaybackStatus == PlaybackStatus.ZOMBIED) {
          // ZOMBIED is not forwarded; the listener is told the task stopped instead.
          if (listener != null) {
            listener.onTaskStopped();
          }
          Logger.d(TAG, "[VIDEO STATUS - VOID] Not sending video status zombied");
          return;
        }

        VideoTrackStatus videoTrackStatus = new VideoTrackStatus();
        videoTrackStatus.setAvailableTracks(videoInfo.getTracks());
        videoTrackStatus.setCurrentTrack(playerAdapter.getActiveTrackInfo());

        if (listener != null) {
          listener.onStatusUpdated(currentPlaybackStatus, adStatus, videoTrackStatus);
        }
      }
    });
  }

  // ------------------------------------------------------------------
  // Monitor controls
  // ------------------------------------------------------------------

  @NonNull
  public VideoStatus updateVideoStatus(@NonNull VideoStatus newStatus) {
    if (videoInfo == null) {
      Logger.w(TAG, "Setting video status when video info is null!");
      return newStatus;
    }

    // Reject the status if it carries an id and neither GUID nor LUID matches the video info
    if ((isValidId(newStatus.mGUID) || isValidId(newStatus.mLUID))
      && !idsMatch(videoInfo.getGUID(), newStatus.mGUID)
      && !idsMatch(videoInfo.getLUID(), newStatus.mLUID)) {
      Logger.w(TAG, "Neither GUIDs nor LUIDs match");
      Logger.w(TAG, "VideoInfo = " + videoInfo);
      Logger.w(TAG, "VideoStatus = " + newStatus);
      return newStatus;
    }

    if (!sanitizer.shouldUpdateStatus(newStatus, pausedByAd, ignoreDuplicates)) {
      Logger.w(TAG, "Dropped per sanitizer");
      return newStatus;
    }

    // Store new playback status
    videoStatus = new VideoStatus(newStatus);

    // Set the GUID of the video info on the stored status
    videoStatus.mGUID = videoInfo.getGUID();

    return videoStatus;
  }

  public VideoStatus getVideoStatus() {
    return videoStatus;
  }

  public void setPollEnabled(boolean pollEnabled) {
    this.pollEnabled = pollEnabled;
  }

  public void setIgnoreDuplicates(boolean ignoreDuplicates) {
    this.ignoreDuplicates = ignoreDuplicates;
  }

  public void setPausedByAd(boolean pausedByAd) {
    this.pausedByAd = pausedByAd;
  }

  public boolean isVideoPlaying() {
    Logger.v(TAG, "isVideoPlaying =  mVideoInfo " +videoInfo.toShortInlineString()
      + " mVideoStatus " + videoStatus);
    return (videoInfo != null && videoStatus != null);
  }

  public void stop() {
    Logger.v(TAG, this + ": clear task - isTaskStopped = true");
    stopped = true;
  }

  public final boolean isValidId(String id) {
    // Null and "" are invalid; any other string, including blanks, counts.
    return (id != null && !id.equalsIgnoreCase(""));
  }

  /**
   * Both ids must be non-null and non-empty; comparison is case-sensitive.
   */
  public final boolean idsMatch(String id1, String id2) {
    return (id1 != null) && (id2 != null) &&
      !(id1.equalsIgnoreCase("")) && !(id2.equalsIgnoreCase("")) &&
      id1.equals(id2);
  }

  /**
   * Returns a blank status when no video is active, and null when the player has none. The
   * player's status is stamped with the info's GUID.
   */
  public final VideoStatus fetchVideoStatus() {
    if (!isVideoPlaying()) {
      return new VideoStatus();
    }

    VideoStatus updatedPlaybackStatus = playerAdapter.getVideoStatus();
    if (updatedPlaybackStatus == null) {
      return null;
    }

    // Set GUID as sent by host app for this video
    updatedPlaybackStatus.mGUID = videoInfo.getGUID();

    return updatedPlaybackStatus;
  }

  public interface VideoStatusListener {
    void onStatusUpdated(VideoStatus videoStatus, AdStatus adStatus, VideoTrackStatus videoTrackStatus);

    void onTaskStopped();
  }
}
