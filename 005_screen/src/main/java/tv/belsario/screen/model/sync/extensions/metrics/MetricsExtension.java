/*
 * Collects playback metrics for the receiver sync client. Setting a player adapter captures the
 * video info, builds a session ID and starts a timer that runs a PlaybackMetricsMonitorTask, and
 * resetting the adapter stops that timer. setStatus feeds status to the task and logs the first ad
 * status after each reset. The task calls back into logVideoStart and logVideoDuration from the
 * timer thread. Sign-in custom events are tracked directly, and every report uses the session ID
 * with fallback values when info or status is missing.
 */
package tv.belsario.screen.model.sync.extensions.metrics;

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
import tv.belsario.screen.metrics.MetricsAdapter;
import tv.belsario.screen.model.sync.base.BaseReceiverSyncClient;
import tv.belsario.screen.model.sync.extensions.BaseReceiverSyncClientExtension;
import tv.belsario.screen.model.sync.implementations.converter.SyncMessageConverter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.Logger;

public class MetricsExtension extends BaseReceiverSyncClientExtension implements PlaybackMetricsMonitorTask.LogMetricsCallback {

    // Monitor timer
    private Timer mMonitorTimer = null;

    // Task for monitoring playback state and reporting metrics
    private PlaybackMetricsMonitorTask mPlaybackMetricsMonitor;

    // Session ID built from a timestamp, the device ID and the content guid
    private String mSessionId;

    // Need a copy of the video info handy for niceties like guid
    private VideoInfo mVideoInfo;
    /**
     * Volatile because setStatus writes it while the timer thread reads it in logVideoDuration.
     */
    private volatile VideoStatus mVideoStatus;

    /**
     * True once an ad view has been logged. startMonitoring and onAdStarted clear it, so the next
     * ad is logged once.
     */
    private boolean mAdMetricsTracked;

    public MetricsExtension(@NonNull BaseReceiverSyncClient extendedClient) {
        super(extendedClient);
    }

    @Override
    public void setPlayerAdapter(IPlayerAdapter playerAdapter) {
        super.setPlayerAdapter(playerAdapter);

        // Captured once per adapter set; while it is null, the content getters below fall back to
        // "UNKNOWN" or false.
        mVideoInfo = getVideoInfo();

        //Generate a timestamp for the video, will be used as the Sessioin ID
        String currentTimeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
        // Example: time 123456, device ID devA and guid abc give "123456:devA:abc"; without a guid
        // the last part is UNKNOWN.
        mSessionId = String.format("%s:%s:%s", currentTimeStamp, IDUtils.getMyDeviceID(), getContentGuid());

        // Start monitoring
        startMonitoring();

    }

    @Override
    public void resetPlayerAdapter(boolean resetVideoInfo) {
        // Only the timer is stopped. The task reference stays, so later setStatus calls still
        // update it and can log an ad.
        super.resetPlayerAdapter(resetVideoInfo);

        // Stop monitoring
        stopMonitoring();

    }

    /**
     * Starts the monitor that reports the playback state and progress at regular intervals,
     * cancelling any monitor that is already running
     */
    public void startMonitoring() {
        Logger.v("VZBSDK_BaseSyncClient", "Start monitoring video status");

        // Reset ad tracking
        mAdMetricsTracked = false;

        // Cancel currently running timer
        if (null != mMonitorTimer) {
            // Without this, a second start would leave the earlier timer running its own task
            // alongside the new one.
            mMonitorTimer.cancel();
            mMonitorTimer = null;
        }

        // Start a new timer
        mMonitorTimer = new Timer();

        // The fresh timer exists even when this returns, but no task is scheduled on it.
        if (null == getVideoInfo()) {
            Logger.w("VZBSDK_BaseSyncClient", "Cannot start monitoring for metrics as video info is null");
            return;
        }

        mPlaybackMetricsMonitor = new PlaybackMetricsMonitorTask(getVideoInfo(), this);
        // First run after 1 ms, then every 60000 / 120 = 500 ms. The task finds minute boundaries
        // from elapsed time, not from this period.
        mMonitorTimer.schedule(mPlaybackMetricsMonitor, 1, PlaybackMetricsMonitorTask.LOG_INTERVAL/120);

    }

    /**
     * Stops the monitoring timer
     */
    public void stopMonitoring() {

        Logger.v("VZBSDK_BaseSyncClient", "Stop monitoring video status");

        // Cancel the timer
        if (null != mMonitorTimer) {
            // Timer.cancel discards the scheduled task, so no further metrics callbacks start.
            mMonitorTimer.cancel();
            mMonitorTimer = null;
        }

    }

    @Override
    public void setStatus(VideoStatus vs, AdStatus as, VideoTrackStatus ts) {

        super.setStatus(vs, as, ts);

        // Until monitoring has started, status goes only to the superclass and nothing is stored
        // or logged here.
        if (null != mPlaybackMetricsMonitor) {

            // Written before the task gets the same status; logVideoDuration later reads the
            // duration from this field.
            mVideoStatus = vs;

            mPlaybackMetricsMonitor.updateVideoStatus(vs);

            // Any number of ad statuses after a reset log one ad view; a later onAdStarted allows
            // the next one.
            if (null != as && !mAdMetricsTracked) {
                mAdMetricsTracked = true;
                long adDuration = as.getDuration();
                String adGuid = as.mGUID;
                logAdEvent(adGuid, adDuration);
            }

        }

    }

    @Override
    public void onAdStarted(String adInfo) {

        super.onAdStarted(adInfo);

        // Reset ad metrics tracking
        mAdMetricsTracked = false;
    }

    @Override
    public void onReceive(SyncMessage message) {

        if (message.getClass().equals(SyncMessageEvent.class)) {
            Logger.v("VZBSDK_BaseSyncClient", String.format("Received EVENT message %s", message));
            final SyncMessageEvent syncMessageEvent = (SyncMessageEvent) message;
            final CustomEvent customEvent =
                    SyncMessageConverter.getCustomEvent(syncMessageEvent);
            if (null != customEvent) {
                String eventType = customEvent.getEventType();
                // The event type match ignores case, and the event data is parsed into a
                // SigninEvent before tracking.
                if (null != eventType && eventType.equalsIgnoreCase("tv.belsario.homesign.signin")) {
                    SigninEvent signinEvent = new SigninEvent();
                    signinEvent.fromJSON(customEvent.getEventData());
                    onSigninEvent(signinEvent);
                }
            }
        }

        super.onReceive(message);

    }


    // Internal

    private void onSigninEvent(SigninEvent signinEvent) {
        Logger.v("VZBSDK_BaseSyncClient", String.format("onSigninEvent %s", signinEvent));
        MetricsAdapter.trackScreenTVSignin(signinEvent);
    }

    /**
     * Log an ad related event
     */
    public void logAdEvent(String adGuid, long adDuration) {

        // A null or empty ad GUID is reported as "UNKNOWN".
        if (null == adGuid || TextUtils.isEmpty(adGuid)) {
            adGuid = "UNKNOWN";
        }

        // Position and duration come from the last stored video status, or 0 when none has
        // arrived.
        MetricsAdapter.trackScreenAdView(
                mSessionId,
                getContentGuid(),
                getContentTitle(),
                getContentPosition(),
                getContentDuration(),
                isContentLive(),
                adGuid,
                adDuration);

    }

    // LogMetricsCallback

    @Override
    public void logVideoStart() {
        // Called from the timer thread the first time the task sees PLAYING.
        MetricsAdapter.trackScreenTVViewStart(
                mSessionId,
                getContentGuid(),
                getContentTitle(),
                getContentDuration(),
                isContentLive()
        );
    }

    /**
     * Log video related event
     */
    @Override
    public void logVideoDuration(long videoPosition, long videoPositionMin, long videoElapsedTime, long videoElapsedTimeMin) {

        // Called on the timer thread when elapsed playing time enters a new whole minute: 125000
        // ms gives minute 2 once minute 1 has been logged. The duration comes from the latest
        // stored status.
        MetricsAdapter.trackScreenTVViewDuration(
                mSessionId,
                getContentGuid(),
                getContentTitle(),
                isContentLive(),
                videoPosition,
                videoPositionMin,
                mVideoStatus.getDuration(),
                videoElapsedTime,
                videoElapsedTimeMin);
    }

    // Additional getters on existing objects

    private String getContentGuid() {
        // A null or empty GUID falls back to "UNKNOWN"; the title getter below does the same.
        return (null != mVideoInfo && !TextUtils.isEmpty(mVideoInfo.getGUID())) ? mVideoInfo.getGUID() : "UNKNOWN";
    }

    private String getContentTitle() {
        return (null != mVideoInfo && !TextUtils.isEmpty(mVideoInfo.getTitle())) ? mVideoInfo.getTitle() : "UNKNOWN";
    }

    private boolean isContentLive() {
        return (null != mVideoInfo) ? mVideoInfo.isLive() : false;
    }

    private long getContentPosition() {
        return (null != mVideoStatus) ? mVideoStatus.getPosition() : 0;
    }

    private long getContentDuration() {
        return (null != mVideoStatus) ? mVideoStatus.getDuration() : 0;
    }

}
