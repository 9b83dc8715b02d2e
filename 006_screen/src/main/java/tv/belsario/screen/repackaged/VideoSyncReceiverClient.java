/*
 * Extends the sync receiver with viewing metrics: each time a player adapter is set it builds a
 * session id and starts a PlaybackMetricsTask on a timer, and resetting the adapter cancels that
 * timer. setStatus feeds every status to the task and keeps it as latestStatus, and the task calls
 * back into this class, which reports view start, each watched minute and one ad view per ad to
 * MetricsAdapter. Incoming sign-in events are also reported before normal message handling.
 */
package tv.belsario.screen.repackaged;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Timer;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.screen.api.adapter.IPlayerAdapter;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.SigninEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackStatus;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.Logger;

public class VideoSyncReceiverClient extends SyncReceiverExtension implements
        PlaybackMetricsTask.PlaybackMetricsListener {

  /**
   * Joins the wall-clock time in milliseconds, the device id and the video GUID with colons; every
   * metrics call uses it.
   */
  public String sessionId;

  /**
   * Owns the thread that runs metricsTask; cancelled and replaced on each startMonitoring.
   */
  public Timer metricsTimer = null;
  public PlaybackMetricsTask metricsTask;
  // Whether the ad duration has been reported for the current ad
  public boolean durationSent;
  /**
   * Read by the position, duration and minute reports, which run on the timer thread while
   * setStatus writes it.
   */
  public volatile VideoStatus latestStatus;

  public VideoSyncReceiverClient(@NonNull Context context,
                                 @NonNull BaseSyncReceiverClient2 core) {
    super(context, core);
  }

  // ------------------------------------------------------------------
  // Init
  // ------------------------------------------------------------------

  @Override
  public void setPlayerAdapter(VideoInfo videoInfo, IPlayerAdapter playerAdapter) {

    super.setPlayerAdapter(videoInfo, playerAdapter);

    String sessionTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
    String deviceId = IDUtils.getMyDeviceID();
    // Built after super so getVideoGuid sees the new video info; a missing GUID gives "UNKNOWN".
    sessionId = String.format("%s:%s:%s", sessionTime, deviceId, getVideoGuid());


    startMonitoring();
  }

  @Override
  public void resetPlayerAdapter(boolean clearSession) {
    super.resetPlayerAdapter(clearSession);

    stopMonitoring();
  }

  // ------------------------------------------------------------------
  // Monitoring controls
  // ------------------------------------------------------------------

  public void startMonitoring() {
    Logger.v("VZBSDK_BaseSyncReceiverClient", "Start monitoring video status");
    // Each new session allows one more ad-duration report.
    durationSent = false;

    // Cancelling the old timer first keeps two tasks from counting the same session.
    if (metricsTimer != null) {
      metricsTimer.cancel();
      metricsTimer = null;
    }

    // A fresh timer is created even when there is no video info, so a later stopMonitoring still
    // finds one to cancel.
    metricsTimer = new Timer();
    if (getVideoInfo() == null) {
      Logger.w("VZBSDK_BaseSyncReceiverClient", "Cannot start monitoring for metrics as video info is null");
      return;
    }

    metricsTask = new PlaybackMetricsTask(getVideoInfo(), this);
    // Ticks after 1 ms and then every 500 ms, which sets the resolution of watched time.
    metricsTimer.schedule(metricsTask, 1, 500);
  }

  public void stopMonitoring() {
    Logger.v("VZBSDK_BaseSyncReceiverClient", "Stop monitoring video status");

    // metricsTask itself is kept, so setStatus still passes statuses to the cancelled task.
    if (metricsTimer != null) {
      metricsTimer.cancel();
      metricsTimer = null;
    }
  }

  @Override
  public void setStatus(VideoStatus videoStatus, AdStatus adStatus, VideoTrackStatus videoTrackStatus) {
    super.setStatus(videoStatus, adStatus, videoTrackStatus);

    // Statuses are ignored for metrics until a task has been created.
    if (metricsTask != null) {
      latestStatus = videoStatus;
      metricsTask.setVideoStatus(videoStatus);

      // Report the ad duration once when an ad status is available
      if (adStatus != null && !durationSent) {
        // The flag is set before reporting, so only the first non-null ad status of each ad is
        // reported; onAdStarted clears it for the next ad.
        durationSent = true;
        long duration = adStatus.getDuration();
        reportVideoDuration(adStatus.mGUID, duration);
      }
    }
  }

  @Override
  public void onAdStarted(String adGuid) {
    super.onAdStarted(adGuid);

    // Reset duration state
    durationSent = false;
  }

  @Override
  public void onReceive(SyncMessage syncMessage) {

    // Exact class match, so subclasses of SyncMessageEvent skip sign-in handling here.
    if (syncMessage.getClass().equals(SyncMessageEvent.class)) {
      Logger.v("VZBSDK_BaseSyncReceiverClient", String.format("Received EVENT message %s", syncMessage));

      SyncMessageEvent syncMessageEvent = (SyncMessageEvent) syncMessage;
      CustomEvent customEvent = SyncMessageConverter.convertToCustomEvent(syncMessageEvent);
      if (customEvent != null) {
        String vzbEventType = customEvent.getEventType();
        if (vzbEventType != null
          && vzbEventType.equalsIgnoreCase("tv.belsario.homesign.signin")) {
          SigninEvent signinEvent = new SigninEvent();
          signinEvent.fromJSON(customEvent.getEventData());
          handleSigninEvent(signinEvent);
        }
      }

    }

    // Runs for every message, sign-in or not, after any sign-in report.
    super.onReceive(syncMessage);
  }

  // ------------------------------------------------------------------
  // Metrics ----------------------------------------------------------
  // ------------------------------------------------------------------

  public void reportVideoDuration(String adId, long duration) {
    // A null or empty ad id is reported as "UNKNOWN".
    if (adId == null || TextUtils.isEmpty(adId)) {
      adId = "UNKNOWN";
    }
    // Dereferences metricsTask, so it must only be called once a task exists, as setStatus
    // ensures.
    MetricsAdapter.getInstance().trackAdView(sessionId,
            getVideoGuid(),
            getVideoTitle(),
            getPosition(),
            metricsTask.getPositionMinutes(),
            metricsTask.getWatchedMillis(),
            metricsTask.getLastNotifiedMinute(),
            getDuration(),
            isLiveVideo(),
            adId,
            duration);
  }

  // ------------------------------------------------------------------
  // Metrics listeners
  // ------------------------------------------------------------------

  @Override
  public void onPlaybackStarted() {
    MetricsAdapter.getInstance().trackViewStart(sessionId,
            getVideoGuid(),
            getVideoTitle(),
            getDuration(),
            isLiveVideo());
  }

  @Override
  public void onMinuteElapsed(long positionMs, long positionMinutes, long watchedMillis, long minuteElapsed) {
    // Duration comes from latestStatus, which setStatus assigns together with the status handed to
    // the task.
    MetricsAdapter.getInstance().trackViewDuration(sessionId,
            getVideoGuid(),
            getVideoTitle(),
            isLiveVideo(),
            positionMs,
            positionMinutes,
            latestStatus.getDuration(),
            watchedMillis,
            minuteElapsed);
  }

  // ------------------------------------------------------------------
  // Signin event tracking
  // ------------------------------------------------------------------

  public final void handleSigninEvent(SigninEvent signInEvent) {
    Logger.v("VZBSDK_BaseSyncReceiverClient", String.format("onSigninEvent %s", signInEvent));

    MetricsAdapter.getInstance().trackSignin(signInEvent);
  }


  // ------------------------------------------------------------------
  // Helpers
  // ------------------------------------------------------------------

  public final String getVideoGuid() {
    // Falls back to "UNKNOWN" when there is no video info or its GUID is empty; the title helper
    // below does the same.
    return getVideoInfo() != null && !TextUtils.isEmpty(getVideoInfo().getGUID())
            ? getVideoInfo().getGUID() : "UNKNOWN";
  }

  public final String getVideoTitle() {
    return getVideoInfo() != null && !TextUtils.isEmpty(getVideoInfo().getTitle())
            ? getVideoInfo().getTitle() : "UNKNOWN";
  }

  public final boolean isLiveVideo() {
    return getVideoInfo() != null ? getVideoInfo().isLive() : false;
  }

  public final long getPosition() {
    // Position and duration are 0 until a status has been received.
    return latestStatus != null ? latestStatus.getPosition() : 0;
  }

  public final long getDuration() {
    return latestStatus != null ? latestStatus.getDuration() : 0;
  }
}
