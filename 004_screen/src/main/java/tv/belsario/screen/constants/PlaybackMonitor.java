/*
 * Turns periodic timer ticks into playback metrics for one video. Each run() call reads the latest
 * VideoStatus pushed through setVideoStatus and sends a single view-start event the first time it
 * sees PLAYING. It adds wall-clock time to a watch counter only on playing ticks, and reports a
 * duration event each time that counter crosses a new whole minute. All events share one session
 * key, which is built when the monitor is created.
 */
package tv.belsario.screen.constants;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimerTask;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class PlaybackMonitor extends TimerTask {
    public static final int MILLIS_PER_MINUTE = (60 * 1000);

    private String sessionKey;
    private VideoInfo videoInfo;
    /**
     * Volatile because setVideoStatus may replace it from another thread while run() executes on
     * the timer thread.
     */
    private volatile VideoStatus videoStatus;

    private boolean startReported;

    private long monitorStartTime = 0;

    /**
     * Wall-clock time of the previous tick in any playback state; 0 before the first tick, so the
     * first tick adds no elapsed time.
     */
    private long lastTickTime = 0;

    private long positionMs;
    private long positionMinutes;
    private long elapsedMs;
    /**
     * Last whole-minute count already reported; compared against elapsedMs to emit one duration
     * event per new minute.
     */
    private long elapsedMinutes;

    public PlaybackMonitor(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        // Key is creation-time millis, device id and video GUID joined by colons; it stays fixed
        // for the monitor's lifetime.
        this.sessionKey = String.format("%s:%s:%s", String.valueOf(Calendar.getInstance().getTimeInMillis()), IDUtils.getMyDeviceID(), videoGuid());
    }

    private void reportStart() {
        if (startReported) return;
        startReported = true;

        ScreenMetrics.trackScreenTVViewStart(sessionKey, videoGuid(), videoTitle(), videoDuration(), isLive());
    }

    private void reportElapsedMinute() {
        // Integer division gives whole minutes: elapsedMs 125000 yields 2, which exceeds a stored
        // 1 and fires one event. A jump of several minutes still fires only once.
        if ((long) Math.floor(elapsedMs / MILLIS_PER_MINUTE) > elapsedMinutes) {
            elapsedMinutes = (long) Math.floor(elapsedMs / MILLIS_PER_MINUTE);
            ScreenMetrics.trackScreenTVViewDuration(
                    sessionKey,
                    videoGuid(),
                    videoTitle(),
                    isLive(),
                    positionMs,
                    positionMinutes,
                    videoStatus.getDuration(),
                    elapsedMs,
                    elapsedMinutes
            );
        }
    }

    private String videoGuid() {
        return videoInfo != null && !TextUtils.isEmpty(videoInfo.getGUID()) ? videoInfo.getGUID() : "UNKNOWN";
    }

    private String videoTitle() {
        return videoInfo != null && !TextUtils.isEmpty(videoInfo.getTitle()) ? videoInfo.getTitle() : "UNKNOWN";
    }

    private boolean isLive() {
        return videoInfo != null && videoInfo.isLive();
    }

    private long currentPosition() {
        return videoStatus != null ? videoStatus.getPosition() : 0;
    }

    private long videoDuration() {
        return videoStatus != null ? videoStatus.getDuration() : 0;
    }

    public void setVideoStatus(VideoStatus videoStatus) {
        this.videoStatus = videoStatus;
    }

    public void trackAdView(String adId, long adDuration) {
        if (adId == null || TextUtils.isEmpty(adId)) {
            adId = "UNKNOWN";
        }
        ScreenMetrics.trackScreenAdView(
                sessionKey,
                videoGuid(),
                videoTitle(),
                currentPosition(),
                videoDuration(),
                isLive(),
                adId,
                adDuration);
    }

    @Override
    public void run() {
        Logger.v(PlaybackMonitor.class.getSimpleName(), "Playback monitor running");
        // Ticks before both video info and a status exist do nothing, not even advance
        // lastTickTime.
        if (videoInfo == null || videoStatus == null) {
            return;
        }

        if (monitorStartTime == 0) {
            monitorStartTime = Calendar.getInstance().getTimeInMillis();
        }

        if (PlaybackStatus.PLAYING == videoStatus.mPlaybackStatus) {
            reportStart();

            // Adds the time since the previous tick whatever state that tick saw, so a paused
            // stretch drops out once a paused tick has reset lastTickTime.
            elapsedMs += lastTickTime > 0 ? Calendar.getInstance().getTimeInMillis() - lastTickTime : 0;
        }
        lastTickTime = Calendar.getInstance().getTimeInMillis();

        // Live streams have no usable position, so accumulated watch time stands in for it.
        positionMs = videoInfo.isLive() ? elapsedMs : videoStatus.getPosition();
        positionMinutes = (long) Math.floor(positionMs / MILLIS_PER_MINUTE);

        reportElapsedMinute();
    }
}
