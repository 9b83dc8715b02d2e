/*
 * Coordinates a screen-side video SDK as a singleton: it follows four flags (LAN, config fetched,
 * sync connected, app in foreground) and walks the activation stages LAN up, fetch config, start
 * sync, then register itself as the adapter's ad, video and volume listener. processONEvent and
 * processOFFEvent form that state machine, with connectivity broadcasts, the config callback and
 * the public sync callbacks feeding them. When a video is selected, one Timer runs a
 * PlaybackMetricsMonitor and a MonitorTask that polls the adapter on the UI thread, merges the
 * result into the VideoStateManager and sends it through the SyncController. Commands such as
 * start, play, pause, stop, seek and volume are checked against the stored video state and
 * forwarded to the adapters on the UI thread. init must run before the other members because it
 * creates mSync and stores mApplicationContext.
 */
package tv.belsario.screen.controller;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.config.environment.Environment;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAdStatusListener;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.IVideoStatusListener;
import tv.belsario.screen.api.adapter.IVolumeStatusListener;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.SigninEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.discovery.SSDPIDManager;
import tv.belsario.screen.metrics.MetricsAdapter;
import tv.belsario.screen.metrics.PlaybackMetricsMonitor;
import tv.belsario.screen.signin.WelcomePopover;
import tv.belsario.screen.sync.SyncController;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * The listener interfaces take effect only while the SDK is active, since processONEvent registers
 * this object with the adapter and processOFFEvent unregisters it.
 */
public class ScreenController implements IAdStatusListener, IVideoStatusListener, IVolumeStatusListener, AppStateListener {

    private static final String LOG_TAG = "VZBSDK_" + ScreenController.class.getSimpleName();
    /**
     * Milliseconds in a minute, used only by the seek adjustment for API levels below 19.
     */
    private static final int ONE_MINUTE = 60 * 1000;
    /**
     * Period in milliseconds of the fixed-rate MonitorTask that polls and sends video status.
     */
    private static final int VIDEO_STATUS_CHECK_INTERVAL = 750;

    // Media player specific stuff

    private Timer mMonitorTimer = null;
    /**
     * Monitor held in onAdCompleted while clearing the state manager's ad-monitoring flag.
     */
    private final Object lock = new Object();

    /**
     * Reset to 0 whenever a new video is selected.
     */
    private int mPreviousTrackingPosition = 0;
    /**
     * Makes the monitor task report an ad to the metrics monitor once; reset by setSelectedVideo
     * and onAdStart so the next ad status seen is tracked.
     */
    private boolean mAdMetricsTracked = false;
    /**
     * Replaced on each setSelectedVideo and scheduled on the same Timer as the MonitorTask.
     */
    private PlaybackMetricsMonitor mPlaybackMetricsMonitor;

    /**
     * Set in init and used to register and unregister the connectivity receiver.
     */
    public Context mApplicationContext;
    /**
     * Recomputed on every background-to-foreground transition from the MetricsDispatcher used to
     * log the launch.
     */
    private boolean appLaunchedFromBelsario = false;

    /**
     * Holds the selected video, its last merged status and any pending switch request made by
     * start.
     */
    public VideoStateManager mVSM;
    /**
     * Created in init and set to null by uninit, which is why every use checks it for null.
     */
    public SyncController mSync;

    /**
     * Injected instance used only by stop; the other members call Belsario.getInstance() directly.
     */
    private Belsario mBelsario;
    /**
     * Created lazily by getInstance and cleared by removeInstance.
     */
    public static ScreenController sInstance;

    /**
     * Default constructor used by getInstance, wiring a fresh VideoStateManager and the Belsario
     * singleton.
     */
    private ScreenController() {
        this(new VideoStateManager(), Belsario.getInstance());
    }

    /**
     * Lets tests inject the state manager and Belsario instance instead of the defaults.
     */
    @VisibleForTesting
    ScreenController(VideoStateManager vsm, Belsario belsario) {
        mVSM = vsm;
        mBelsario = belsario;
    }

    /**
     * Returns the existing instance or creates one; after removeInstance the next call builds a
     * new controller with an empty VideoStateManager.
     */
    public static ScreenController getInstance() {
        if(null == sInstance) {
            sInstance = new ScreenController();
            Logger.d(LOG_TAG, "New instance of Screen Controller created");
        }
        return sInstance;
    }

    public boolean wasAppLaunchedFromBelsario() {
        return appLaunchedFromBelsario;
    }

    // SDK State Management
    private boolean mIsSDKActive = false;
    /**
     * Each flag below is reset in init, and the LAN, sync and foreground flags are flipped only
     * through guarded handlers so repeated notifications are ignored.
     */
    private boolean mIsConnectedToLAN = false;
    private boolean mIsConfigFetched = false;
    private boolean mIsSyncConnected = false;
    private boolean mIsAppInForeground = false;

    /**
     * Counts sync re-initialisations made by processOFFEvent; every processONEvent sets it back to
     * 0.
     */
    private int mSyncRetryCounter = 0;
    /**
     * Upper bound for those re-initialisations, 10 unless setSyncMaxRetries changes it.
     */
    private int mSyncMaxRetries = 10;

    /**
     * Order matters here: mSync must exist before the LAN check at the end, because a connected
     * LAN starts the chain that later calls mSync.init, and the application context must be stored
     * before the receiver is registered.
     */
    public void init(@NonNull Application application, @NonNull String appIDKey, @NonNull BelsarioOptions options) {
        Logger.v(LOG_TAG, "In Screen Controller init");

        // Reset state
        mVSM.reset();
        // Clearing the flags lets a repeated init start the activation chain again, because
        // onLANConnected returns early if the LAN flag is still true.
        mIsSDKActive = false;
        mIsConnectedToLAN = false;
        mIsConfigFetched = false;
        mIsSyncConnected = false;
        mIsAppInForeground = false;

        mApplicationContext = application.getApplicationContext();

        // Initialize the SyncController
        mSync = new SyncController(options.useDeviceIPSyncChannel());

        // Initialize Environment
        Environment.init(application);

        // Initialize ConfigManager without fetching config.
        URLMode configURLMode = options.isProduction() ? URLMode.PRODUCTION : URLMode.STAGING;
        Logger.v(LOG_TAG, "Initializing config manager without fetch with URLMode=" + configURLMode);
        // Configuration is prepared without a network request; the fetch happens only in
        // processONEvent once a LAN connection is seen.
        ConfigManager.getInstance().initWithoutFetch(
                mApplicationContext,
                appIDKey,
                false,
                false,
                configURLMode);

        // Initialize Metrics manager...
        MetricsAdapter.init(application, options.getCustomMetricsAttributes());

        // Initialize SSDPIDManager
        SSDPIDManager.getInstance().init();

        // Setup application state monitoring
        AppStateMonitor.getInstance().addListener(this);

        // Hook LAN Connectivity Monitor
        registerLANConnectivityReceiver();

        // Since the LAN flag was just cleared, a connected device starts activation through
        // onLANConnected, while onLANDisconnected returns at once because the flag is already
        // false.
        if (IDUtils.isConnectedToLAN()) {
            onLANConnected();
        } else {
            onLANDisconnected();
        }

    }

    /**
     * Releases what init set up: the monitor timer, the sync channel, the ConfigManager instance,
     * the app state listener and the connectivity receiver.
     */
    public void uninit() {
        if(null != mMonitorTimer) {
            mMonitorTimer.cancel();
        }

        if(null != mSync) {
            mSync.cleanup();
            mSync = null;
        }

        ConfigManager.removeInstance();

        AppStateMonitor.getInstance().removeListener(this);

        // The receiver field is nulled after unregistering so a second uninit or removeInstance
        // does not unregister it again, which Android rejects with an IllegalArgumentException.
        if (null != mApplicationContext && null != mLANConnectivityReceiver) {
            mApplicationContext.unregisterReceiver(mLANConnectivityReceiver);
            mLANConnectivityReceiver = null;
        }
    }

    // SETUP - Processing application state

    public void onForeground() {
        // The guard makes the launch event and sync notification happen once per transition to
        // foreground, however often the monitor reports it.
        if (mIsAppInForeground)
            return;

        Logger.d(LOG_TAG, "App is in foreground");
        mIsAppInForeground = true;
        if (null != mSync) {
            mSync.onAppInForeground();
        }
        // send app launch event
        MetricsDispatcher metricsDispatcher = new MetricsDispatcher();
        // The visible activity is handed to the dispatcher when logging the launch.
        Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();
        Logger.i(LOG_TAG, "onForeground - visible activity = " + visibleActivity);
        metricsDispatcher.logAppLaunchedEvent(visibleActivity);

        // Read after logAppLaunchedEvent, so it reflects the activity just logged.
        appLaunchedFromBelsario = metricsDispatcher.wasAppLaunchedFromBelsario();
    }

    /**
     * Mirrors onForeground; only a foreground-to-background change notifies sync.
     */
    public void onBackground() {
        if (!mIsAppInForeground)
            return;

        Logger.d(LOG_TAG, "App is in background");
        mIsAppInForeground = false;
        if (null != mSync) {
            mSync.onAppInBackground();
        }
    }

    // SETUP - LAN Connectivity Monitor
    private void registerLANConnectivityReceiver() {
        // Listens for the system connectivity-change broadcast; each broadcast re-checks the LAN
        // state.
        mLANConnectivityReceiver = new LANConnectivityReceiver();
        mApplicationContext.registerReceiver(
                mLANConnectivityReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    private BroadcastReceiver mLANConnectivityReceiver;

    // LAN Connectivity Receiver
    private class LANConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Repeated broadcasts with the same result do nothing, because onLANConnected and
            // onLANDisconnected return when the flag already matches.
            if (tv.belsario.config.controller.IDUtils.isConnectedToLAN()) {
                onLANConnected();
            } else {
                onLANDisconnected();
            }
        }
    }

    // SDK Activation - Handling Connectivity Triggers

    private void onLANConnected() {
        // Only a change from disconnected to connected triggers processONEvent.
        if(mIsConnectedToLAN)
            return;
        Logger.v(LOG_TAG, "LAN connected");
        mIsConnectedToLAN = true;
        processONEvent();
    }

    private void onLANDisconnected() {
        if(!mIsConnectedToLAN)
            return;
        Logger.v(LOG_TAG, "LAN disconnected");
        mIsConnectedToLAN = false;
        processOFFEvent();
    }

    /**
     * Public entry point for the sync layer; like the LAN handlers it acts only on a real state
     * change and then advances or rolls back activation.
     */
    public void onSyncConnected() {
        if(mIsSyncConnected)
            return;
        Logger.v(LOG_TAG, "SYNC connected");
        mIsSyncConnected = true;
        processONEvent();
    }

    public void onSyncDisconnected() {
        if(!mIsSyncConnected)
            return;
        Logger.v(LOG_TAG, "SYNC disconnected");
        mIsSyncConnected = false;
        processOFFEvent();
    }

    /**
     * Advances activation by one stage per call and resumes on the next trigger: with LAN up and
     * no config it fetches config, whose success calls back in here; with config but no sync it
     * calls mSync.init and waits for onSyncConnected; with all three it activates the SDK. For
     * example, init on a connected device fetches config, the callback calls processONEvent and
     * sync is initialised, then onSyncConnected calls it a third time to activate.
     */
    public void processONEvent() {
        Logger.v(LOG_TAG, "In ProcessOnEvent " + "LAN=" + mIsConnectedToLAN
                + " Config=" + mIsConfigFetched
                + " Sync=" + mIsSyncConnected
                );

        // Reset sync retry counter
        mSyncRetryCounter = 0;

        // An ON event without LAN cannot advance any stage, so it is only logged.
        if (!mIsConnectedToLAN) {
            Logger.w(LOG_TAG, "SHOULD NOT HAPPEN - got ON message when not connected");
            return;
        }

        if (mIsConnectedToLAN && !mIsConfigFetched) {
            Logger.d(LOG_TAG, "Fetching config ...");
            // The fetch is asynchronous; its callbacks decide the next step rather than this
            // method.
            ConfigManager.getInstance().fetchConfigInfo(new ICommandCallback<SDKMode>() {
                @Override
                public void onSuccess(SDKMode sdkMode) {
                    Logger.d(LOG_TAG, "Successfully fetched config.");
                    // If the LAN dropped while the fetch was running the result is discarded,
                    // leaving the config flag false so a later reconnection fetches again.
                    if (!mIsConnectedToLAN) {
                        return;
                    }
                    mIsConfigFetched = true;

                    // Enable Metrics adapter
                    Logger.d(LOG_TAG, "Enabling metrics adapter ...");
                    MetricsAdapter.enable();
                    // Re-entering moves on to the sync stage now that the config flag is set.
                    processONEvent();
                }

                @Override
                public void onFailure(BelsarioError throwable) {
                    Logger.d(LOG_TAG, "Failed fetching config");
                    // A failed fetch goes through processOFFEvent, which then returns early
                    // because config is missing; the next LAN reconnection retries the fetch.
                    mIsConfigFetched = false;
                    processOFFEvent();
                }
            });
        } else if (mIsConnectedToLAN && mIsConfigFetched && !mIsSyncConnected) {
            Logger.v(LOG_TAG, "Connecting to sync ...");
            // The next stage happens when onSyncConnected is called.
            mSync.init();
        } else if (mIsConnectedToLAN && mIsConfigFetched && mIsSyncConnected) {
            Logger.v(LOG_TAG, "Activating SDK ...");
            // Listeners are attached only here, so MonitorTask-independent adapter callbacks reach
            // this object only while all three conditions hold.
            mIsSDKActive = true;

            // Set the listeners
            Belsario.getInstance().getAdapter().setVolumeStatusListener(this);
            Belsario.getInstance().getAdapter().setAdStatusListener(this);
            Belsario.getInstance().getAdapter().setVideoStatusListener(this);
        }
    }

    /**
     * Always detaches the listeners and marks the SDK inactive, then clears flags that depend on a
     * lost prerequisite: no LAN clears config and sync, and no config clears sync and stops. With
     * LAN and config intact but sync down, it re-initialises sync once per call while the retry
     * counter is below mSyncMaxRetries.
     */
    public void processOFFEvent() {

        // Reset the listeners
        Belsario.getInstance().getAdapter().setVolumeStatusListener(null);
        Belsario.getInstance().getAdapter().setAdStatusListener(null);
        Belsario.getInstance().getAdapter().setVideoStatusListener(null);

        // Set the active flag off ..
        mIsSDKActive = false;

        // Losing the LAN invalidates both the fetched config and the sync link, so reconnection
        // restarts from the config fetch.
        if (!mIsConnectedToLAN) {
            Logger.v(LOG_TAG, "Disabling Belsario Screen SDK (not connected to LAN)!");
            mIsConfigFetched = false;
            mIsSyncConnected = false;
        }

        // Without config there is nothing to reconnect sync to, so the method ends here.
        if (!mIsConfigFetched) {
            Logger.v(LOG_TAG, "Disabling Belsario Screen SDK (config not fetched)!");
            mIsSyncConnected = false;
            return;
        }

        // With the default maximum of 10, calls reaching this point re-initialise sync on counter
        // values 0 through 9; from 10 onward they stop until processONEvent resets the counter.
        if (!mIsSyncConnected && (mSyncRetryCounter < mSyncMaxRetries)) {
            Logger.v(LOG_TAG, "OnProcessOFF Connecting to sync again");
            mSync.init();
            mSyncRetryCounter++;
        }

    }

    public boolean isSDKActive() {
        return mIsSDKActive;
    }

    /**
     * True only between a successful fetch and the next LAN loss or OFF event that clears it.
     */
    public boolean isConfigFetched() { return mIsConfigFetched; }

    // START THE MONITOR TASK FOR EACH VIDEO...

    public void setSelectedVideo(final VideoInfo vi) {
        // Resets per-video tracking, stores the new video in the state manager and replaces any
        // running timer with a new one carrying both the metrics monitor and the status poller.
        Logger.v(LOG_TAG, "\nIn setSelectedVideo " + vi);
        mAdMetricsTracked = false;
        mPreviousTrackingPosition = 0;
        mVSM.setVideoInfo(vi);

        // Start a monitor for every video selected
        if (mMonitorTimer != null) {
            // Cancelling the old timer stops its tasks, so only one video is ever polled at a
            // time.
            mMonitorTimer.cancel();
        }

        // A cancelled java.util.Timer cannot accept new tasks, so a fresh one is created each
        // time.
        mMonitorTimer = new Timer();

        mPlaybackMetricsMonitor = new PlaybackMetricsMonitor(vi);
        // The metrics monitor starts after 1 ms and repeats with a 500 ms fixed delay, running on
        // the same timer thread as the status poller.
        mMonitorTimer.schedule(mPlaybackMetricsMonitor, 1, 500);

        // The status poller starts immediately and runs at a fixed 750 ms rate.
        mMonitorTimer.scheduleAtFixedRate(new MonitorTask(), 0, VIDEO_STATUS_CHECK_INTERVAL);

    }

    public void clearSelectedVideo() {
        // Sends a last status marked INTERRUPTED for the current video, stops polling, clears the
        // video from the state manager and then starts any video that start queued while this one
        // was playing.
        Logger.v(LOG_TAG, "\nIn clearSelectedVideo ");
        VideoStatus finalVideoStatus;

        if (null != mVSM.getVideoStatus()) {
            // The stored status is copied and passed back through updateVideoStatus, so the state
            // manager applies its own rules to the INTERRUPTED value before it is re-read below.
            finalVideoStatus = new VideoStatus(mVSM.getVideoStatus());
            finalVideoStatus.mPlaybackStatus = PlaybackStatus.INTERRUPTED;
            mVSM.updateVideoStatus(finalVideoStatus);

            finalVideoStatus = mVSM.getVideoStatus();
            VideoInfo vi = mVSM.getVideoInfo();

            Logger.d(LOG_TAG, "Sending sign off message " + finalVideoStatus.toString());
            // A status the state manager turned into ZOMBIED is not sent, matching MonitorTask,
            // which also never sends that state.
            if (null != mSync && finalVideoStatus.mPlaybackStatus != PlaybackStatus.ZOMBIED) {
                mSync.sendStatus(vi, finalVideoStatus, null, new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {

                    }

                    @Override
                    public void onFailure(BelsarioError throwable) {

                    }
                });
            }
        }

        // The timer is cancelled and nulled so a later setSelectedVideo starts clean.
        if (null != mMonitorTimer) {
            mMonitorTimer.cancel();
            mMonitorTimer = null;
        }
        // The current video is reset before the pending switch is started, since start checks
        // mVSM.isVideoPlaying to choose between queueing a switch and launching.
        mVSM.resetCurrentVideo();

        if (null != mVSM.mSwitchVideoInfo) {
            Logger.i(LOG_TAG, "Switching to next video");
            // The switch info is copied before being cleared, so start receives its own VideoInfo.
            VideoInfo v = mVSM.mSwitchVideoInfo.copy();
            start(v, mVSM.mSwitchVideoPosition);
            mVSM.resetSwitchVideoInfo();
        }
    }

    // ----------------------------------
    // VIDEO AND AD STATUS LISTENERS
    // ----------------------------------

    public void onLoadEvent() {
        // The load, buffering, paused, finished and failed callbacks only log; playback status
        // comes from MonitorTask polling the adapter.
        Logger.v(LOG_TAG, "In onLoadEvent");
    }

    public void onBufferingEvent() {
        Logger.v(LOG_TAG, "In onBufferingEvent");
    }

    public void onPausedEvent() {
        Logger.v(LOG_TAG, "In onPausedEvent");
    }

    public void onFinishedEvent() {
        Logger.v(LOG_TAG, "In onFinishedEvent");
    }

    public void onFailedEvent() {
        Logger.v(LOG_TAG, "In onFailedEvent");
    }

    public void onAdPodStart() {
        Logger.v(LOG_TAG, "In onAdPodStart");
        // Records in the state manager that content is paused for an ad pod; onAdPodEnd clears it.
        mVSM.mContentPausedForAd = true;
    }

    public void onAdPodEnd() {
        Logger.v(LOG_TAG, "In onAdPodEnd");
        mVSM.mContentPausedForAd = false;
    }

    public void onAdStart(String guid) {
        Logger.v(LOG_TAG, "In onStart");
        // Switches MonitorTask to its ad branch, and clearing the tracking flag lets the first ad
        // status seen for this ad reach the metrics monitor.
        mVSM.mCanMonitorAd = true;
        mAdMetricsTracked = false;
    }

    /**
     * The quartile callbacks take no action.
     */
    public void onAdFirstQuartile() {

    }

    public void onAdMidPoint() {

    }

    public void onAdThirdQuartile() {

    }

    public void onAdCompleted() {
        Logger.v(LOG_TAG, "In onComplete");
        // Clearing the flag returns MonitorTask to its content branch on the next tick.
        synchronized (lock) {
            mVSM.mCanMonitorAd = false;
        }
    }

    // ----------------------
    // VOLUME STATUS LISTENER
    // ----------------------

    @Override
    public void onVolumeChanged(float volume) {
        // Volume changes are only logged.
        Logger.v(LOG_TAG, "In onVolumeChange");
    }

    // -------------
    // MONITOR TASK
    // -------------

    private final class MonitorTask extends TimerTask {

        /**
         * Each tick is queued on the UI thread, so the state manager and adapter are read there
         * rather than on the timer thread.
         */
        public MonitorTask() {
        }

        @Override
        public void run() {

            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {

                    AdStatus adStatus;
                    VideoStatus finalVideoStatus = null;
                    VideoStatus updatedVideoStatus = null;

                    VideoInfo vi = mVSM.getVideoInfo();
                    VideoStatus vs = mVSM.getVideoStatus();

                    // Nothing is polled or sent until a video and its status exist in the state
                    // manager.
                    if (null == vi || null == vs) {
                        return;
                    }

                    // BEGIN - SENDING VIDEO AND AD STATUS

                    // Update AD Status and send if necessary
                    adStatus = null;
                    // The ad branch wins while an ad runs: the stored status is copied and marked
                    // PAUSED_BY_AD, and the adapter's ad status is fetched; otherwise the content
                    // branch asks the adapter for fresh status. If neither flag is set the status
                    // stays null and the tick ends below.
                    if (mVSM.mCanMonitorAd) {
                        updatedVideoStatus = new VideoStatus(vs);
                        updatedVideoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
                        adStatus = Belsario.getInstance().getAdapter().getAdStatus();
                        if (null != adStatus) {
                            Logger.v(LOG_TAG, "[AD STATUS] " + adStatus.toString());
                        }
                    } else if (mVSM.mCanMonitorContent) {
                        updatedVideoStatus = getVideoStatusFromAdapters();
                    }

                    if (null == updatedVideoStatus) {
                        Logger.w(LOG_TAG, "UPDATED video status is null");
                        return;
                    }

                    Logger.v(LOG_TAG, "[VIDEO STATUS - BEFORE] " + updatedVideoStatus.toString());

                    // Update state manager
                    mVSM.updateVideoStatus(updatedVideoStatus);

                    // Update the final video status based on updates to the video status
                    finalVideoStatus = mVSM.getVideoStatus();

                    // The state manager may drop the status during updateVideoStatus, in which
                    // case nothing is sent.
                    if (null == finalVideoStatus) {
                        Logger.v(LOG_TAG, "[VIDEO STATUS - AFTER] NULL");
                        return;
                    } else {
                        // Sending a copy keeps the sync layer and metrics monitor from sharing the
                        // state manager's object.
                        finalVideoStatus = new VideoStatus(finalVideoStatus); // Send a copy over
                    }

                    Logger.v(LOG_TAG, "[VIDEO STATUS - AFTER] " + finalVideoStatus.toString());

                    // Void Video Status
                    if (finalVideoStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
                        // UNKNOWN results are merged into the state manager but never sent.
                        Logger.d(LOG_TAG, "[VIDEO STATUS - VOID] " + "Not sending video status unknown");
                        return;
                    }

                    // Zombied Video Status
                    if (finalVideoStatus.mPlaybackStatus == PlaybackStatus.ZOMBIED) {
                        // A ZOMBIED status makes Belsario remove the player or video adapter and
                        // suppresses the send.
                        Belsario.getInstance().removePlayerOrVideoAdapterBasedOnAPIVersion();
                        Logger.d(LOG_TAG, "[VIDEO STATUS - VOID] " + "Not sending video status zombied");
                        return;
                    }

                    // Send via sync controller
                    if (null != mSync) {
                        // Delivery results are ignored; the next tick sends a newer status anyway.
                        mSync.sendStatus(vi, finalVideoStatus, adStatus, new ICommandCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {

                            }

                            @Override
                            public void onFailure(BelsarioError throwable) {

                            }
                        });

                        if (null != mPlaybackMetricsMonitor) {
                            mPlaybackMetricsMonitor.updateVideoStatus(finalVideoStatus);
                            // An ad reaches trackAdEvent once: the flag set here stays true until
                            // onAdStart or a new video resets it.
                            if (null != adStatus && !mAdMetricsTracked) {
                                mAdMetricsTracked = true;
                                long adDuration = adStatus.getDuration();
                                String adGuid = adStatus.mGUID;
                                mPlaybackMetricsMonitor.trackAdEvent(adGuid, adDuration);
                            }
                        }
                    }
                    // END - SENDING VIDEO AND AD STATUS

                }
            });
        }
    }

    // ------------------------
    // Invocations from adapter
    // ------------------------

    public void getStatus() {
    }

    /**
     * Ignored without an app adapter; if a different video is already playing it is stored as a
     * pending switch and the current one is stopped with code 102, and clearSelectedVideo later
     * launches it. Otherwise the app adapter is told to start on the UI thread with the visible
     * activity.
     */
    public void start(final VideoInfo vi, final int position) {
        Logger.v(LOG_TAG, "In start " + vi);
        if(null == Belsario.getInstance().getAppAdapter()) {
            Logger.w(LOG_TAG, "Ignoring start, app adapter is not set!");
            return;
        }
        if (mVSM.isVideoPlaying()) {
            // Restarting the same video is a no-op, judged by VideoInfo.equals.
            if (mVSM.getVideoInfo().equals(vi)) {
                Logger.w(LOG_TAG, "Ignoring start, same video is already playing");
            } else {
                Logger.d(LOG_TAG, "Stopping current video before switching to a new one");
                mVSM.setSwitchVideoInfo(vi, position);
                stop(102);
            }
        } else {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    // A null video is only skipped for logging and is still passed to the app
                    // adapter.
                    if (null != vi) {
                        Logger.d(LOG_TAG, "Calling start() on app adapter for video = " + vi.getGUID());
                    }

                    Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();
                    Log.i(LOG_TAG, "Invoke start with visible activity = " + visibleActivity);
                    Belsario.getInstance().getAppAdapter().start(visibleActivity, vi, position);
                }
            });
        }
    }

    /**
     * Resumes only from PAUSED_BY_USER; any other status, or none, leaves playback unchanged.
     */
    public void play() {

        if (null == mVSM.getVideoStatus())
            return;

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
     * Pauses only while PLAYING or BUFFERING, so pausing an ad or an already paused video does
     * nothing.
     */
    public void pause() {

        if (null == mVSM.getVideoStatus())
            return;

        if (mVSM.getVideoStatus().mPlaybackStatus == PlaybackStatus.PLAYING
                || mVSM.getVideoStatus().mPlaybackStatus == PlaybackStatus.BUFFERING) {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    Belsario.getInstance().getAdapter().pause();
                }
            });
        }
    }

    /**
     * Acts only while a video is playing; on the UI thread it calls the adapter's no-argument stop
     * and then stop with the status code.
     */
    public void stop(final int statusCode) {

        if (mVSM.isVideoPlaying()) {
            Logger.v(LOG_TAG, "Calling stop");
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    // Uses the injected mBelsario so tests can observe the stop calls.
                    mBelsario.getAdapter().stop();
                    mBelsario.getAdapter().stop(statusCode);
                }
            });
        } else {
            Logger.w(LOG_TAG, "Got stop command when video is not playing!");
        }
    }

    /**
     * Accepts positions from 0 to the current duration inclusive and only while a video plays; the
     * adapter must be present and the status must be paused by the user, buffering or playing.
     */
    public void seek(final int position) {

        if ((!mVSM.isVideoPlaying()) || (position < 0) || (position > mVSM.getVideoStatus().getDuration()))
            return;

        if (null != Belsario.getInstance().getAdapter()) {
            if (mVSM.getVideoStatus().mPlaybackStatus == PlaybackStatus.PAUSED_BY_USER
                    || mVSM.getVideoStatus().mPlaybackStatus == PlaybackStatus.BUFFERING
                    || mVSM.getVideoStatus().mPlaybackStatus == PlaybackStatus.PLAYING) {

                int changedPosition = position;
                // Below API 19 a forward seek of up to one minute is stretched to exactly one
                // minute ahead. For example, at 30000 a request for 45000 differs by 15000, at
                // most 60000, so it becomes 90000; a request for 120000 differs by 90000 and is
                // used unchanged.
                if (Build.VERSION.SDK_INT < 19) {
                    if ((mVSM.getVideoStatus().getPosition() > 0) && (position > mVSM.getVideoStatus().getPosition())) {
                        if (position - mVSM.getVideoStatus().getPosition() <= ONE_MINUTE) {
                            changedPosition = mVSM.getVideoStatus().getPosition() + ONE_MINUTE;
                        }
                    }
                }
                // A final copy is needed for capture by the anonymous Runnable.
                final int finalChangedPosition = changedPosition;
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        // Invoke both the long and the int seek overloads of the video adapter
                        Belsario.getInstance().getAdapter().seek((long) finalChangedPosition);
                        Belsario.getInstance().getAdapter().seek(finalChangedPosition);
                    }
                });
            } else {
                Logger.v(LOG_TAG, "Ignoring seek due to wrong state!");
            }
        }

    }

    public void volUp() {

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                float volume = Belsario.getInstance().getAdapter().getVolume();
                // Raises by 0.1 and caps at 1.0, so 0.95 becomes 1.0.
                float volUp = Math.min(volume + 0.1F, 1.0F);
                Belsario.getInstance().getAdapter().setVolume(volUp);
            }
        });
    }

    public void volDown() {

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                float volume = Belsario.getInstance().getAdapter().getVolume();
                // Lowers by 0.1 and floors at 0.0, so 0.05 becomes 0.0.
                float volDown = Math.max(volume - 0.1F, 0.0F);
                Belsario.getInstance().getAdapter().setVolume(volDown);
            }
        });
    }

    /**
     * Forwards the mute request to the video adapter on the UI thread.
     */
    public void setMute() {

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                Belsario.getInstance().getAdapter().setMute();
            }
        });
    }

    /**
     * Sign-in events are detected first, with a case-insensitive match on the type, and handled on
     * the calling thread; every event, sign-in or not, is then forwarded on the UI thread to the
     * adapters.
     */
    public void onEvent(final CustomEvent customEvent) {
        Logger.i(LOG_TAG, "Received custom event = " + customEvent);

        // Look for homesign events
        if (null != customEvent) {
            String eventType = customEvent.getEventType();
            if (null != eventType &&  eventType.equalsIgnoreCase("tv.belsario.homesign.signin")) {
                SigninEvent signinEvent = new SigninEvent();
                // The event's data is parsed into a SigninEvent before the welcome popover is
                // shown.
                signinEvent.fromJSON(customEvent.getEventData());
                onSigninEvent(signinEvent);
            }
        }

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                IAppAdapter appAdapter = Belsario.getInstance().getAppAdapter();
                // Only a BelsarioAppAdapter receives events here. The video adapter always does.
                if (appAdapter instanceof BelsarioAppAdapter) {
                    BelsarioAppAdapter belsarioAppAdapter = (BelsarioAppAdapter) appAdapter;
                    belsarioAppAdapter.onEvent(customEvent);
                }
                Belsario.getInstance().getAdapter().onEvent(customEvent);
            }
        });
    }

    /**
     * Shows the welcome popover for the sign-in and records it in metrics.
     */
    private void onSigninEvent(SigninEvent signinEvent) {
        // Invoke welcome popover
        Logger.i(LOG_TAG, "Invoking welcome popover!");
        WelcomePopover.getInstance().show(signinEvent);
        MetricsAdapter.trackScreenTVSignin(signinEvent);
    }

    /**
     * Returns the video adapter's current status only while the state manager holds both a video
     * and a status, else null, which makes MonitorTask skip its tick.
     */
    public VideoStatus getVideoStatusFromAdapters() {

        VideoStatus vs;
        VideoInfo vi;

        vi = mVSM.getVideoInfo();
        vs = mVSM.getVideoStatus();

        if (null == vi || null == vs) {
            return null;
        } else {
            vs = Belsario.getInstance().getAdapter().getVideoStatus();
            return vs;
        }
    }

    /**
     * Releases the singleton's sync channel, app state listener and connectivity receiver, then
     * drops the instance so the next getInstance builds a new one.
     */
    public static void removeInstance() {
        if (null != sInstance && null != sInstance.mSync) {
            sInstance.mSync.cleanup();
        }
        if (null != sInstance) {
            AppStateMonitor.getInstance().removeListener(sInstance);
            if (null != sInstance.mApplicationContext && null != sInstance.mLANConnectivityReceiver) {
                sInstance.mApplicationContext.unregisterReceiver(sInstance.mLANConnectivityReceiver);
                sInstance.mLANConnectivityReceiver = null;
            }
        }
        // Cleared even when the earlier steps found nothing to release.
        sInstance = null;
    }
    /**
     * A value of 0 or less means processOFFEvent never re-initialises sync, since the counter
     * starts at 0.
     */
    public void setSyncMaxRetries(int max) { mSyncMaxRetries = max; }
}
