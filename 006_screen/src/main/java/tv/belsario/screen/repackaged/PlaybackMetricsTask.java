/*
 * Timer task that measures how long a video has actually played and notifies a listener of the
 * first playing tick and of each new whole minute of watched time. Another thread pushes the
 * latest VideoStatus through setVideoStatus, which is why that field is volatile. Nothing is
 * measured until both video info and a status are present.
 */
package tv.belsario.screen.repackaged;

import java.util.Calendar;
import java.util.TimerTask;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;

public class PlaybackMetricsTask extends TimerTask {

  public static final int MILLIS_PER_MINUTE = 1000 * 60;

  public final VideoInfo videoInfo;
  public volatile VideoStatus videoStatus;
  public PlaybackMetricsListener listener;

  public long positionMs;
  public long positionMinutes;
  public long watchedMillis;
  public long lastNotifiedMinute;

  public boolean started;
  public long startTimeMillis;
  public long lastTickMillis;

  public PlaybackMetricsTask(VideoInfo videoInfo, PlaybackMetricsListener listener) {
    this.videoInfo = videoInfo;
    this.listener = listener;
  }

  public void setVideoStatus(VideoStatus videoStatus) {
    this.videoStatus = videoStatus;
  }

  @Override
  public void run() {
    if (videoInfo == null || videoStatus == null) {
      return;
    }

    if (startTimeMillis == 0) {
      startTimeMillis = Calendar.getInstance().getTimeInMillis();
    }

    if (PlaybackStatus.PLAYING == videoStatus.mPlaybackStatus) {
      notifyStarted();
      // lastTickMillis is 0 on the first tick, so that tick adds nothing; later playing ticks add
      // the wall-clock gap, e.g. ticks at 1000 and 1500 ms add 500.
      this.watchedMillis += lastTickMillis > 0 ? Calendar.getInstance().getTimeInMillis() - lastTickMillis : 0;
    }

    // Updated on every tick, paused or not, so time spent paused is never added when playback
    // resumes.
    lastTickMillis = Calendar.getInstance().getTimeInMillis();
    // Live video reports watched time as its position; other video reports the player position.
    this.positionMs = videoInfo.isLive() ? watchedMillis : videoStatus.getPosition();
    // Long integer division already truncates before floor, e.g. 150000 ms gives 2.
    this.positionMinutes = (long) Math.floor(positionMs / MILLIS_PER_MINUTE);

    notifyMinuteIfChanged();
  }

  public long getPositionMs() {
    return positionMs;
  }

  public long getPositionMinutes() {
    return positionMinutes;
  }

  public long getWatchedMillis() {
    return watchedMillis;
  }

  public long getLastNotifiedMinute() {
    return lastNotifiedMinute;
  }

  /**
   * The started flag makes onPlaybackStarted fire at most once per task instance.
   */
  public final void notifyStarted() {
    if (started) {
      return;
    }
    started = true;
    if (listener != null) {
      listener.onPlaybackStarted();
    }
  }

  public final void notifyMinuteIfChanged() {
    // Compares watched minutes, not position: at 61000 ms watched, 1 > 0 notifies minute 1, and
    // nothing more fires until 120000 ms; a jump over several minutes fires once with the latest.
    if ((long) Math.floor(this.watchedMillis / MILLIS_PER_MINUTE) > lastNotifiedMinute) {
      lastNotifiedMinute = (long) Math.floor(this.watchedMillis / MILLIS_PER_MINUTE);
      if (listener != null) {
        listener.onMinuteElapsed(positionMs, positionMinutes, watchedMillis, lastNotifiedMinute);
      }
    }
  }

  public interface PlaybackMetricsListener {

    void onPlaybackStarted();

    void onMinuteElapsed(long positionMs, long positionMinutes, long watchedMillis, long minuteElapsed);
  }
}
