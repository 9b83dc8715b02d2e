/*
 * Brings a screen-side SDK session up in stages and relays remote playback commands to the player
 * adapter, all through one lazily created singleton. processONEvent and processOFFEvent form a
 * state machine over the LAN, config and sync flags: each ON event advances one stage (fetch
 * config, then open the sync channel, then attach adapter listeners), and each OFF event detaches
 * the listeners and clears the stages that depend on the one lost. Once a video is selected, one
 * Timer runs a metrics monitor every 500 ms and MonitorTask every 750 ms; MonitorTask polls the
 * adapter, stores the status in the VideoStateManager and sends it over the sync channel.
 * clearSelectedVideo sends a final INTERRUPTED status, stops the timer and starts any video queued
 * by start. init must run before the bring-up and command methods, since it creates mSync and
 * mAppStatusMonitor.
 */
package tv.belsario.screen.controller;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.IAdStatusListener;
import tv.belsario.screen.api.adapter.IVideoStatusListener;
import tv.belsario.screen.api.adapter.IVolumeStatusListener;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.discovery.SSDPIDManager;
import tv.belsario.screen.metrics.MetricsAdapter;
import tv.belsario.screen.metrics.PlaybackMetricsMonitor;
import tv.belsario.screen.sync.SyncController;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Receives app foreground and background changes from AppStatusMonitor, and ad, video and volume
 * callbacks from the player adapter; it is set as the adapter's listener only while the SDK is
 * active.
 */
public class ScreenController implements AppStatusMonitor.AppStatusListener, IAdStatusListener, IVideoStatusListener, IVolumeStatusListener {

    private final static String LOG_TAG = ScreenController.class.getSimpleName();

    /**
     * Milliseconds, used as the smallest forward seek step on devices below API 19.
     */
    private final static int ONE_MINUTE = 60000;

    /**
     * Period in milliseconds of the MonitorTask status poll.
     */
    private final static int VIDEO_STATUS_CHECK_INTERVAL = 750;

    /// Members
    public Context mApplicationContext;
    /**
     * Registered in init; after it is unregistered it is set to null, so a later uninit or
     * removeInstance does not unregister it a second time.
     */
    private BroadcastReceiver mLANConnectivityReceiver;

    /**
     * One Timer carries both the metrics monitor and MonitorTask, so cancelling it stops both
     * tasks at once.
     */
    private Timer mMonitorTimer = null;

    /**
     * Only onAdCompleted synchronizes on this lock, when it clears mCanMonitorAd.
     */
    private final Object lock = new Object();

    ///////////////////////////////////////////////////////////////////////////
    /// Modules
    ///////////////////////////////////////////////////////////////////////////

    public VideoStateManager mVSM;
    /**
     * Tracks activity lifecycle events; start passes its active activity to the app adapter.
     */
    public AppStatusMonitor mAppStatusMonitor;

    /**
     * Created in init and set to null by uninit; the paths that send status check it for null
     * before use.
     */
    public SyncController mSync;

    private int mPreviousTrackingPosition = 0;

    /**
     * Set once the ad metrics event for the current ad has been tracked; onAdStart and
     * setSelectedVideo reset it, so each ad is tracked at most once.
     */
    private boolean mAdMetricsTracked = false;

    /**
     * Replaced on each setSelectedVideo, so metrics always refer to the most recently selected
     * video.
     */
    private PlaybackMetricsMonitor mPlaybackMetricsMonitor;

    /**
     * Created on the first getInstance call and cleared by removeInstance.
     */
    public static ScreenController sInstance = null;

    /**
     * The VideoStateManager is created once here and outlives repeated init calls, which only
     * reset it.
     */
    private ScreenController() {

        mVSM = new VideoStateManager();
    }

    /**
     * Returns the same controller on every call until removeInstance clears it; the next call then
     * builds a new one.
     */
    public static ScreenController getInstance(){

        if (null == sInstance) {
            sInstance = new ScreenController();
            Logger.d(LOG_TAG, "New instance of Screen Controller created");
        }

        return sInstance;
    }

    /** Init and uninit **/
    private boolean mIsSDKActive = false;
    /**
     * Stage flags of the bring-up state machine; the SDK becomes active only when LAN, config and
     * sync are all true.
     */
    private boolean mIsConnectedToLAN = false;
    private boolean mIsConfigFetched = false;
    private boolean mIsSyncConnected = false;
    private boolean mIsAppInForeground = false;

    /**
     * Counts sync reconnects started by processOFFEvent; every processONEvent resets it to 0.
     */
    private int mSyncRetryCounter = 0;
    private int mSyncMaxRetries = 10;

    /**
     * Resets all state, creates the sync controller, sets up config without a fetch, registers the
     * lifecycle monitor and connectivity receiver, then checks LAN directly so bring-up can start
     * without waiting for a broadcast.
     */
    public void init(Application application, String appIDKey, boolean isProduction, boolean useDeviceIPSyncChannel) {

        Logger.v(LOG_TAG, "In Screen Controller init");

        // Flags are cleared first because onLANConnected and the sync callbacks ignore calls when
        // their flag is already true, so stale values would block a fresh bring-up.
        mVSM.reset();
        mIsSDKActive = false;
        mIsConnectedToLAN = false;
        mIsConfigFetched = false;
        mIsSyncConnected = false;
        mIsAppInForeground = false;

        mApplicationContext = application.getApplicationContext();

        /// Create all modules
        mSync = new SyncController(useDeviceIPSyncChannel);

        /// Init business logic
        HDMIController.turnOnTVIfSupported();

        /// Init modules

        // Initialize global config without fetching info from server
        URLMode configURLMode;
        // isProduction only chooses which config URL mode is used.
        if (isProduction) {
            configURLMode = URLMode.PRODUCTION;
        } else {
            configURLMode = URLMode.STAGING;
        }

        Logger.v(LOG_TAG, "Initializing config manager without fetch with URLMode=" + configURLMode);
        // Only local setup happens here; the server fetch is made by processONEvent once LAN is
        // connected.
        ConfigManager.getInstance().initWithoutFetch(mApplicationContext, appIDKey, false, false, configURLMode);

        // Create an application status monitor
        mAppStatusMonitor = new AppStatusMonitor();

        application.registerActivityLifecycleCallbacks(mAppStatusMonitor);

        mAppStatusMonitor.addListener(this);

        mLANConnectivityReceiver = new LANConnectivityReceiver();
        mApplicationContext.registerReceiver(mLANConnectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        // With LAN up, onLANConnected starts the config fetch; otherwise onLANDisconnected returns
        // at once, because the flag was just cleared.
        if (IDUtils.isConnectedToLAN()) {
            onLANConnected();
        } else {
            onLANDisconnected();
        }

        SSDPIDManager.getInstance().init();
    }

    /**
     * Undoes init in order: stops the monitor timer, closes and drops the sync channel, removes
     * the config singleton, detaches the status listener and unregisters the receiver.
     */
    public void uninit() {

        // Cancel video status update timer
        if (null != mMonitorTimer) {
            mMonitorTimer.cancel();
        }

        // Uninit sync channel
        if (null != mSync) {
            // Cleanup runs before the field is cleared, because status sends skip the channel once
            // mSync is null.
            mSync.cleanup();
            mSync = null;
        }

        // Uninit global config
        ConfigManager.removeInstance();

        //  Remove application status listener
        if (null != mAppStatusMonitor) {
            mAppStatusMonitor.removeListener(this);
        }

        // Remove receiver
        if (null != mApplicationContext && null != mLANConnectivityReceiver) {
            mApplicationContext.unregisterReceiver(mLANConnectivityReceiver);
            mLANConnectivityReceiver = null;
        }

    }

    /**
     * Repeated foreground notifications are ignored; only the flag changes.
     */
    @Override
    public void onForeground() {

        if (mIsAppInForeground)
            return;

        Logger.d(LOG_TAG, "App in foreground");

        mIsAppInForeground = true;

    }

    /**
     * Only a foreground-to-background change is forwarded to the sync channel.
     */
    @Override
    public void onBackground() {

        if (!mIsAppInForeground)
            return;

        Logger.d(LOG_TAG, "App in background");

        mIsAppInForeground = false;

        if (null != mSync) {
            mSync.onAppInBackground();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// LAN Connectivity Receiver
    ///////////////////////////////////////////////////////////////////////////

    private class LANConnectivityReceiver extends BroadcastReceiver {
        /**
         * Connectivity is read again on every broadcast; the two handlers ignore repeats, so only
         * real transitions reach the state machine.
         */
        public void onReceive(Context context, Intent intent) {
            if (IDUtils.isConnectedToLAN()) {
                onLANConnected();
            } else {
                onLANDisconnected();
            }
        }
    }

    /**
     * Only a change from disconnected to connected starts the bring-up.
     */
    private void onLANConnected() {

        if (mIsConnectedToLAN)
            return;

        Logger.v(LOG_TAG, "LAN connected");
        mIsConnectedToLAN = true;

        processONEvent();
    }

    /**
     * Only a change from connected to disconnected starts the tear-down.
     */
    private void onLANDisconnected() {

        if (!mIsConnectedToLAN)
            return;

        Logger.v(LOG_TAG, "LAN disconnected");

        mIsConnectedToLAN = false;

        processOFFEvent();
    }

    /**
     * Called when the sync channel is connected
     */
    public void onSyncConnected() {
        // Repeated notifications are ignored; the first one re-enters processONEvent, which
        // activates the SDK when LAN and config are already true.
        if (mIsSyncConnected)
            return;

        Logger.v(LOG_TAG, "SYNC connected");
        mIsSyncConnected = true;
        processONEvent();
    }

    /**
     * The OFF event that follows may start a sync reconnect while config is still fetched.
     */
    public void onSyncDisconnected() {
        if (!mIsSyncConnected)
            return;

        Logger.v(LOG_TAG, "SYNC disconnected");
        mIsSyncConnected = false;
        processOFFEvent();
    }

    /**
     * Advances exactly one stage per call. Trace: LAN true, config false starts a fetch; its
     * success sets config and calls back in, which starts the sync channel; onSyncConnected calls
     * in again with all three flags true and activates the SDK.
     */
    public void processONEvent(){

        Logger.v(LOG_TAG, "In ProcessOnEvent LAN=" + mIsConnectedToLAN + " Config=" + mIsConfigFetched + " Sync=" + mIsSyncConnected);

        // Every ON event grants a fresh reconnect budget to processOFFEvent.
        mSyncRetryCounter = 0;

        if (!mIsConnectedToLAN) {
            Logger.w(LOG_TAG, "SHOULD NOT HAPPEN - got ON message when not connected");
            return;
        }

        if (mIsConnectedToLAN && !mIsConfigFetched) {
            Logger.d(LOG_TAG, "Fetching config ...");

            // Fetch configuration info
            ConfigManager.getInstance().fetchConfigInfo(new ICommandCallback<SDKMode>() {

                @Override
                public void onSuccess(SDKMode result) {
                    Logger.d(LOG_TAG, "Successfully fetched config.");
                    // If LAN dropped while the fetch was in flight, the result is dropped and
                    // config stays false, so the next LAN connect fetches again.
                    if (!mIsConnectedToLAN) {
                        return;
                    }

                    mIsConfigFetched = true;

                    // Initialize the metrics adapter
                    Logger.d(LOG_TAG, "Initializing metrics adapter ...");

                    // Metrics are set up and enabled after each successful fetch, before the sync
                    // stage starts.
                    MetricsAdapter.init();
                    MetricsAdapter.enable();

                    // Re-entry with config now true moves on to the sync stage.
                    processONEvent();
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, "Failed fetching config");

                    // With config false, processOFFEvent clears the sync flag and makes no
                    // reconnect, so bring-up waits for a later ON event.
                    mIsConfigFetched = false;

                    processOFFEvent();
                }
            });
        } else if (mIsConnectedToLAN && mIsConfigFetched && !mIsSyncConnected) {
            Logger.v(LOG_TAG, "Connecting to sync ...");
            // No flag is set here; mIsSyncConnected changes only through onSyncConnected and
            // onSyncDisconnected.
            mSync.init();
        } else if (mIsConnectedToLAN && mIsConfigFetched && mIsSyncConnected) {
            Logger.v(LOG_TAG, "Activating SDK ...");

            // This controller receives adapter callbacks only in the active state; processOFFEvent
            // detaches all three listeners.
            mIsSDKActive = true;

            Belsario.getInstance().getAdapter().setVolumeStatusListener(this);
            Belsario.getInstance().getAdapter().setAdStatusListener(this);
            Belsario.getInstance().getAdapter().setVideoStatusListener(this);
        }
    }

    /**
     * Always detaches the adapter listeners and deactivates the SDK, then clears the dependent
     * stages: without LAN, config and sync are cleared; without config, sync is cleared; with
     * config but no sync, the sync channel is reopened while retries remain.
     */
    public void processOFFEvent() {

        Belsario.getInstance().getAdapter().setVolumeStatusListener(null);
        Belsario.getInstance().getAdapter().setAdStatusListener(null);
        Belsario.getInstance().getAdapter().setVideoStatusListener(null);

        mIsSDKActive = false;

        if (!mIsConnectedToLAN) {
            Logger.v(LOG_TAG, "Disabling Belsario Screen SDK (not connected to LAN)!");

            mIsConfigFetched = false;
            mIsSyncConnected = false;
        }

        if (!mIsConfigFetched) {
            Logger.v(LOG_TAG, "Disabling Belsario Screen SDK (config not fetched)!");
            mIsSyncConnected = false;

        } else {

            // Retry the sync connection up to mSyncMaxRetries times
            if (!mIsSyncConnected && (mSyncRetryCounter < mSyncMaxRetries)) {
                Logger.v(LOG_TAG, "OnProcessOFF Connecting to sync again");
                mSync.init();
                // With the default limit of 10, ten OFF events in a row raise the counter from 0
                // to 10 and the eleventh starts no reconnect; any ON event sets it back to 0.
                mSyncRetryCounter++;
            }
        }
    }

    /**
     * True only between the ON event that activates the SDK and the next OFF event.
     */
    public boolean isSDKActive() {
        return mIsSDKActive;
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Video selection
    ///////////////////////////////////////////////////////////////////////////

    public void setSelectedVideo(VideoInfo vi) {

        // Starts tracking a new video: resets per-video ad tracking, stores the info and starts a
        // new Timer for metrics and status polling.
        Logger.v(LOG_TAG, "\nIn setSelectedVideo " + vi);

        mAdMetricsTracked = false;
        mPreviousTrackingPosition = 0;

        // Update the video state
        mVSM.setVideoInfo(vi);
        mMonitorTimer = new Timer();

        mPlaybackMetricsMonitor = new PlaybackMetricsMonitor(vi);

        // Metrics every 500 ms, status every 750 ms
        mMonitorTimer.schedule(mPlaybackMetricsMonitor, 1, 500);
        // schedule runs the metrics monitor with a fixed delay after a 1 ms start, while
        // scheduleAtFixedRate keeps the status poll on a 750 ms grid starting at once.
        mMonitorTimer.scheduleAtFixedRate(new MonitorTask(), 0, VIDEO_STATUS_CHECK_INTERVAL);
    }

    /**
     * Ends the current video session, sends a sign-off status, stops polling and then starts any
     * video queued by start.
     */
    public void clearSelectedVideo() {
        Logger.v(LOG_TAG, "\nIn clearSelectedVideo ");

        if (null != mVSM.getVideoStatus()) {

            // The stored status is replaced by one built from the last status with playback set to
            // INTERRUPTED, so the sign-off carries that state.
            VideoStatus status = new VideoStatus(mVSM.getVideoStatus());
            status.mPlaybackStatus = PlaybackStatus.INTERRUPTED;
            mVSM.setVideoStatus(status);

            // Send a final sign off message to wrap up the session
            VideoStatus finalVideoStatus = mVSM.getVideoStatus();
            VideoInfo info = mVSM.getVideoInfo();
            Logger.d(LOG_TAG, "Sending sign off message " + finalVideoStatus.toString());
            if (null != mSync) {
                // A ZOMBIED status sends no sign-off.
                if (finalVideoStatus.mPlaybackStatus != PlaybackStatus.ZOMBIED) {
                    // The sign-off is sent once, with no handling of the result.
                    mSync.sendStatus(info, finalVideoStatus, null, new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                        }
                    });
                }
            }
        }

        // The timer is cancelled after the sign-off, which stops both the metrics monitor and
        // MonitorTask.
        if (null != mMonitorTimer) {
            mMonitorTimer.cancel();
            mMonitorTimer = null;
        }

        mVSM.resetCurrentVideo();

        //If a switch video is requested, switch video and continue
        if (null != mVSM.mSwitchVideoInfo) {
            Logger.i(LOG_TAG, "Switching to next video");
            // The queued video is copied and started before resetSwitchVideoInfo clears the queue.
            VideoInfo v = mVSM.mSwitchVideoInfo.copy();
            start(v, mVSM.mSwitchVideoPosition);
            mVSM.resetSwitchVideoInfo();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// VideoAdapter listeners
    ///////////////////////////////////////////////////////////////////////////

    public void onLoadEvent(){
        // These video event callbacks only log; the playback state is polled by MonitorTask
        // instead.
        Logger.v(LOG_TAG, "In onLoadEvent");
    }

    public void onBufferingEvent(){
        Logger.v(LOG_TAG, "In onBufferingEvent");
    }

    public void onPausedEvent(){
        Logger.v(LOG_TAG, "In onPausedEvent");
    }

    public void onFinishedEvent(){
        Logger.v(LOG_TAG, "In onFinishedEvent");
    }

    public void onFailedEvent(){
        Logger.v(LOG_TAG, "In onFailedEvent");
    }
    ///////////////////////////////////////////////////////////////////////////
    /// AdAdapter listeners
    ///////////////////////////////////////////////////////////////////////////

    public void onAdPodStart() {
        Logger.v(LOG_TAG, "In onAdPodStart");
        // Marks content as paused for the ad pod in the shared video state; onAdPodEnd clears it.
        mVSM.mContentPausedForAd = true;
    }

    public void onAdPodEnd() {
        Logger.v(LOG_TAG, "In onAdPodEnd");
        mVSM.mContentPausedForAd = false;
    }

    public void onAdStart(String guid) {
        Logger.v(LOG_TAG, "In onStart");
        // Switches MonitorTask to the ad branch and allows the metrics event for this new ad to be
        // tracked once.
        mVSM.mCanMonitorAd = true;

        mAdMetricsTracked = false;

    }

    /**
     * Quartile events need no action here.
     */
    public void onAdFirstQuartile(){}

    public void onAdMidPoint(){}

    public void onAdThirdQuartile(){}

    public void onAdCompleted() {
        Logger.v(LOG_TAG, "In onComplete");
        // Clearing this flag returns MonitorTask to the content branch on its next run.
        synchronized (lock) {
            mVSM.mCanMonitorAd = false;
        }
    }

    public void onVolumeChanged(float percentage) {
        Logger.v(LOG_TAG, "In onVolumeChange");
    }

    /**
     * Runs on the Timer thread every 750 ms: builds a status for the ad or the content, stores it,
     * and either removes a ZOMBIED adapter or sends the status and updates metrics.
     */
    private final class MonitorTask extends TimerTask {
        public MonitorTask() {
        }

        public void run() {
            VideoStatus videoStatus = null;
            AdStatus adStatus = null;

            // Handle the case where the video has ended and the timer task has
            // yet to be cancelled
            if (null == mVSM.getVideoStatus()) {
                return;
            }

            // Given the video state, check if we need to monitor ad/content
            if (mVSM.mCanMonitorAd) {
                // While an ad plays, the content status is the last stored one, marked
                // PAUSED_BY_AD.
                videoStatus = new VideoStatus(mVSM.getVideoStatus());
                videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;

                adStatus = Belsario.getInstance().getAdapter().getAdStatus();

                // The ad may not be ready yet, so make sure a valid AdStatus is sent across
                if (null ==  adStatus) {
                    // An empty AdStatus keeps the message valid; metrics are tracked on the first
                    // run that gets a real one.
                    adStatus = new AdStatus();
                } else {
                    if (!mAdMetricsTracked) {
                        // The flag is set before tracking, so the event is tracked only once for
                        // each ad.
                        mAdMetricsTracked = true;

                        long adDuration = adStatus.mDuration;
                        String adGuid = adStatus.mGUID;

                        //Track the Ad metrics event
                        if (null != mPlaybackMetricsMonitor)
                            mPlaybackMetricsMonitor.trackAdEvent(adGuid, adDuration);
                    }
                }

                Logger.v(LOG_TAG, "[AD STATUS] " + videoStatus.mDuration + " " + videoStatus.mPosition);
            } else if (mVSM.mCanMonitorContent) {
                // Get the video status from the adapter
                videoStatus = getVideoStatusFromAdapters();
            }

            // Content / ads may not be active, or the adapters may not be initialized, check for null
            if (null != videoStatus) {
                // The status is stored first, then a status built from the stored one is used for
                // the ZOMBIED check and for sending.
                mVSM.setVideoStatus(videoStatus);

                VideoStatus finalVideoStatus = new VideoStatus(mVSM.getVideoStatus());
                // A ZOMBIED status removes the video adapter and sends nothing; this run ends, but
                // the timer keeps running until it is cancelled.
                if (finalVideoStatus.mPlaybackStatus == PlaybackStatus.ZOMBIED) {
                    Belsario.getInstance().removeVideoAdapter();
                    return;
                } else {
                    if (null != mSync) {
                        // adStatus is null in the content branch and set in the ad branch.
                        mSync.sendStatus(mVSM.getVideoInfo(), finalVideoStatus, adStatus, new ICommandCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {}

                            @Override
                            public void onFailure(BelsarioError error) {}
                        });

                        // Metrics are updated only when the sync channel exists.
                        if (null != mPlaybackMetricsMonitor) {
                            mPlaybackMetricsMonitor.updateVideoStatus(videoStatus);
                        }
                    }
                }

            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Commands
    ///////////////////////////////////////////////////////////////////////////
    public void getStatus() {
    }

    /**
     * Ignores the command without an app adapter or when the same video is playing; if another
     * video is playing, it queues the new one with its position and stops playback, and
     * clearSelectedVideo starts it later.
     */
    public void start(VideoInfo vi, int position) {
        Logger.v(LOG_TAG, "In start " + vi);

        if (null == Belsario.getInstance().getAppAdapter()) {
            Logger.w(LOG_TAG, "Ignoring start, app adapter is not set!");
            return;
        }

        // If a video is already playing and if we get a start command, stop the video and
        // initiate the start command once the video is stopped
        if (mVSM.isVideoPlaying()) {
            // VideoInfo equality decides whether the request is a repeat of the current video.
            if (mVSM.getVideoInfo().equals(vi)) {
                Logger.w(LOG_TAG, "Ignoring start, same video is already playing");
                return;
            } else {
                Logger.d(LOG_TAG, "Stopping current video before switching to a new one");
                // Queue video to switch to
                mVSM.setSwitchVideoInfo(vi, position);
                stop();
                return;
            }
        } else {
            Logger.d(LOG_TAG, "Calling start() on app adapter");
            // The app adapter starts the video in the activity that AppStatusMonitor reports as
            // active.
            Belsario.getInstance().getAppAdapter().start(mAppStatusMonitor.getActiveActivity(), vi, position);
        }
    }

    /**
     * Resumes only a video paused by the user; the adapter call is posted to the UI thread.
     */
    public void play() {
        if (null == mVSM.getVideoStatus()) {
            return;
        }

        // Only resume a video that was paused by the user
        if (mVSM.getVideoStatus().mPlaybackStatus == PlaybackStatus.PAUSED_BY_USER) {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    Belsario.getInstance().getAdapter().play();
                }
            });
        }
    }

    /**
     * Pauses only when the status is PLAYING or BUFFERING; the adapter call is posted to the UI
     * thread.
     */
    public void pause() {
        if (null == mVSM.getVideoStatus()) {
            return;
        }

        // Only pause a video that is playing or buffering
        if (mVSM.getVideoStatus().mPlaybackStatus == PlaybackStatus.PLAYING ||
                mVSM.getVideoStatus().mPlaybackStatus == PlaybackStatus.BUFFERING) {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    Belsario.getInstance().getAdapter().pause();
                }
            });
        }
    }

    /**
     * Without a playing video the command only logs a warning.
     */
    public void stop() {
        if (mVSM.isVideoPlaying()) {
            Logger.v(LOG_TAG, "Calling stop");

            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    Belsario.getInstance().getAdapter().stop();
                }
            });
        } else {
            Logger.w(LOG_TAG, "Got stop command when video is not playing!");
        }
    }

    /**
     * Accepts positions from 0 to the duration inclusive, and only in PAUSED_BY_USER, BUFFERING or
     * PLAYING states.
     */
    public void seek(int position) {
        if (null == mVSM.getVideoStatus()) {
            return;
        }

        // Seek command
        if (position < 0 || position > mVSM.getVideoStatus().mDuration) {
            return;
        }

        // Seek only while paused by the user, buffering or playing
        if (null != Belsario.getInstance().getAdapter()) {
            if (mVSM.getVideoStatus().mPlaybackStatus == PlaybackStatus.PAUSED_BY_USER ||
                    mVSM.getVideoStatus().mPlaybackStatus == PlaybackStatus.BUFFERING ||
                    mVSM.getVideoStatus().mPlaybackStatus == PlaybackStatus.PLAYING) {

                int changedPosition = position;

                // Below API 19, a forward seek moves at least one minute ahead of the current position
                if (Build.VERSION.SDK_INT < 19) {
                    // Example: at 30000 ms, a seek to 60000 is 30000 ahead, not above ONE_MINUTE,
                    // so it becomes 90000; a seek to 100000 is 70000 ahead and stays. Backward
                    // seeks and seeks from position 0 stay unchanged.
                    if (mVSM.getVideoStatus().mPosition > 0) {
                        if (position > mVSM.getVideoStatus().mPosition) {
                            if ((position - mVSM.getVideoStatus().mPosition) > ONE_MINUTE) {
                                changedPosition = position;
                            } else {
                                changedPosition = mVSM.getVideoStatus().mPosition + ONE_MINUTE;
                            }
                        }
                    }
                }

                // The anonymous Runnable needs a final copy of the computed position.
                final int finalChangedPosition = changedPosition;
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        Belsario.getInstance().getAdapter().seek(finalChangedPosition);
                    }
                });
            } else {
                Logger.v(LOG_TAG, "Ignoring seek due to wrong state!");
            }
        }
    }

    /**
     * Raises volume by 0.1, capped at 1.0, so 0.95 becomes 1.0; the read and the write both run on
     * the UI thread.
     */
    public void volUp() {

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                float volume = Math.min(1.0f, Belsario.getInstance().getAdapter().getVolume() + 0.1f);
                Belsario.getInstance().getAdapter().setVolume(volume);
            }
        });
    }

    public void volDown() {

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                // Lowers volume by 0.1, floored at 0.0, so 0.05 becomes 0.0.
                float volume = Math.max(0.0f, Belsario.getInstance().getAdapter().getVolume() - 0.1f);
                Belsario.getInstance().getAdapter().setVolume(volume);
            }
        });
    }

    public void setMute() {

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                // The mute call is posted to the UI thread like the other adapter commands.
                Belsario.getInstance().getAdapter().setMute();
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Get status
    ///////////////////////////////////////////////////////////////////////////
    public VideoStatus getVideoStatusFromAdapters() {
        // Returns an empty VideoStatus when nothing plays, so MonitorTask still stores and sends
        // it; a null from the adapter makes that run send nothing, and any other status gets the
        // selected video's GUID.
        if (!mVSM.isVideoPlaying()) {
            return new VideoStatus();
        }

        VideoStatus vs = Belsario.getInstance().getAdapter().getVideoStatus();

        if (null == vs) {
            return null;
        }

        VideoInfo vi = mVSM.getVideoInfo();
        vs.mGUID = vi.getGUID();

        return vs;
    }

    // Removes the singleton
    public static void removeInstance() {

        // Cleans up the current instance's sync channel, status listener and receiver before
        // dropping it, so the next getInstance builds a new controller.
        if (null != sInstance) {
            if (null != sInstance.mSync) {
                sInstance.mSync.cleanup();
            }
            if (null != sInstance.mAppStatusMonitor) {
                sInstance.mAppStatusMonitor.removeListener(sInstance);
            }
            if (null != sInstance.mApplicationContext && null != sInstance.mLANConnectivityReceiver) {
                sInstance.mApplicationContext.unregisterReceiver(sInstance.mLANConnectivityReceiver);
                sInstance.mLANConnectivityReceiver = null;
            }
        }

        sInstance = null;
    }

    /**
     * Sets the number of times a sync connection is retried.
     */
    public void setSyncMaxRetries(int max) {
        // The new limit is checked on the next OFF event; 0 turns the reconnects off.
        mSyncMaxRetries = max;
    }
}
