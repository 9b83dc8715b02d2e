/*
 * Drives the screen side of the SDK as one process-wide controller. It walks a connection chain of
 * LAN, then config fetch, then sync channel, and registers itself on the adapter chain for ad,
 * video and volume callbacks only when all three hold. A connectivity receiver and the sync
 * callbacks feed onLanConnected, onSyncConnected and their disconnect counterparts, which then
 * call processConnectionState or handleSdkDisconnect. init must run before anything that uses
 * context or syncController. Selecting a video starts a Timer whose tasks poll playback and push
 * status over the sync controller, while remote commands such as start, pause, seek and volume are
 * posted to the UI thread and passed to the app adapter or adapter chain.
 */
package tv.belsario.screen.controller;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.config.environment.Environment;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAdStatusListener;
import tv.belsario.screen.api.adapter.IVideoStatusListener;
import tv.belsario.screen.api.adapter.IVolumeStatusListener;
import tv.belsario.screen.api.event.BelsarioEventManager;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.SenderInfo;
import tv.belsario.screen.api.messages.SignInEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.session.bicast.HomeMessagingClient;
import tv.belsario.screen.api.session.bicast.BelsarioBicastSession;
import tv.belsario.screen.api.session.bicast.BelsarioBicastSessionManager;
import tv.belsario.screen.api.session.common.BelsarioMessagingClient;
import tv.belsario.screen.api.session.model.device.BelsarioDevice;
import tv.belsario.screen.constants.PlaybackMonitor;
import tv.belsario.screen.constants.ScreenMetrics;
import tv.belsario.screen.json.SyncController;
import tv.belsario.screen.ssdp.SsdpIdManager;
import tv.belsario.screen.welcome.WelcomePopover;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.appstatemonitor.AppStateListenerV2;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Receives ad, video and volume callbacks from the adapter chain only while the SDK is active,
 * because processConnectionState registers it and handleSdkDisconnect clears that registration;
 * foreground and background changes arrive through AppStateMonitor once init has added it as a
 * listener.
 */
public class ScreenController implements IAdStatusListener, IVideoStatusListener, IVolumeStatusListener, AppStateListenerV2 {

    private static final String LOG_TAG = "VZBSDK_ScreenController";

    /**
     * Public and mutable; getInstance fills it lazily and removeInstance nulls it, so a reference
     * kept across removeInstance points at a controller whose callbacks were stopped.
     */
    public static ScreenController instance = null;

    /**
     * Fixed-rate period of StatusUpdateTask, so while a video is selected a status can be pushed
     * over sync about every 750 ms.
     */
    private static final int STATUS_UPDATE_PERIOD_MS = 750;
    /**
     * Forward-seek window used only on API levels below 19: a forward seek that lands within 60
     * 000 ms of the current position is moved out to exactly the position plus 60 000 ms.
     */
    private static final int SEEK_WINDOW_MS = 60 * 1000;

    /**
     * Application context, set by init; registering and unregistering the connectivity receiver
     * both need it.
     */
    public Context context;

    /**
     * Created anew by init and nulled by tearDown; the send paths check it for null and then drop
     * what they were asked to send.
     */
    public SyncController syncController = null;

    /**
     * Set at construction and used by stopVideo, while the other paths reach the SDK through
     * Belsario.getInstance().
     */
    private Belsario belsario;

    /**
     * For Video session tracking
     */
    private Timer timer = null;
    /**
     * Holds the selected video, its last status, the ad flags and any video queued to start after
     * the current one stops; the timer tasks and the remote command methods all read it.
     */
    public VideoSession videoSession;
    private final Object adLock = new Object();
    private int selectionCounter = 0;
    /**
     * True once trackAdView has been called for the current ad; setSelectedVideo and onAdStart
     * clear it, so an ad view is tracked at most once between those resets.
     */
    private boolean adStartPending = false;

    /**
     * PlaybackMonitor of the current selection; StatusUpdateTask hands it each status it sends.
     */
    private PlaybackMonitor statusTask;

    private ConnectivityReceiver connectivityReceiver;
    /**
     * Result of the last onResume check, read through isAppResumed.
     */
    private boolean appResumed = false;

    /**
     * Connection chain flags: lanConnected, then configFetched, then syncConnected must all be
     * true for sdkActive, and handleSdkDisconnect clears the later flags when an earlier one
     * falls.
     */
    private boolean sdkActive = false;
    private boolean lanConnected = false;
    private boolean configFetched = false;
    private boolean syncConnected = false;
    /**
     * Mirrors the app's foreground state so that repeated foreground or background notifications
     * are ignored.
     */
    private boolean inForeground = false;

    /**
     * Sync reconnect attempts since processConnectionState last ran; handleSdkDisconnect stops
     * calling syncController.init once this reaches maxSyncRetries, which is 10 unless
     * setMaxSyncRetries changes it.
     */
    private int syncRetryCount = 0;
    private int maxSyncRetries = 10;

    /**
     * PRIVATE CONSTRUCTOR
     */
    private ScreenController() {
        // Default wiring: a fresh VideoSession and the shared Belsario instance.
        this(new VideoSession(),
                Belsario.getInstance());
    }

    /**
     * Lets a video session and a Belsario instance be passed in instead of the defaults.
     */
    @VisibleForTesting
    ScreenController(VideoSession videoSession, Belsario belsario) {
        this.videoSession = videoSession;

        this.belsario = belsario;
    }

    /***********************************************************************************************
     * SINGLETON INSTANCE METHODS
     **********************************************************************************************/

    public static ScreenController getInstance() {
        // Creates the controller on the first call only; it stays without context or sync
        // controller until init is called on it.
        if (instance == null) {
            instance = new ScreenController();

            Logger.d(LOG_TAG, "New instance of Screen Controller created");
        }

        return instance;
    }

    /**
     * Cleans up the sync controller and stops the app-state and connectivity callbacks, and the
     * next getInstance builds a fresh controller.
     */
    public static void removeInstance() {
        // Only the sync controller and the callbacks are released here; tearDown also cancels the
        // timer and removes the ConfigManager instance.
        if (instance != null && instance.syncController != null) {
            instance.syncController.cleanup();
        }
        if (instance != null) {
            instance.stopAppCallbacks();
        }
        instance = null;
    }

    /** Removes this controller's app-state listener and connectivity receiver. */
    private void stopAppCallbacks() {
        AppStateMonitor.getInstance().removeListener(this);
        if (context != null && connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver);
            // Nulling the receiver makes a second call skip unregisterReceiver, which throws for a
            // receiver that is no longer registered.
            connectivityReceiver = null;
        }
    }

    /**
     * Maps every connectivity broadcast onto the LAN state; the guards in onLanConnected and
     * onLanDisconnected turn repeated broadcasts with the same state into no-ops.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        final ScreenController screenController = ScreenController.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (IDUtils.isConnectedToLAN()) {
                screenController.onLanConnected();
            } else {
                screenController.onLanDisconnected();
            }
        }
    }

    /**
     * Uses the application context stored by init, so init must set context before calling this.
     */
    private void registerConnectivityReceiver() {
        connectivityReceiver = new ConnectivityReceiver();
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void onLanConnected() {
        if (lanConnected) {
            // ignore repeated notifications,
            // act only on the first one
            return;
        }

        Logger.v(LOG_TAG, "LAN connected");
        lanConnected = true;

        // fetch the IPv6 address now
        ConfigManager.getInstance().fetchIPv6Address();

        // Starts the chain from the config step, since processConnectionState checks LAN first and
        // then configFetched.
        processConnectionState();
    }

    private void onLanDisconnected() {
        if (!lanConnected) {
            // ignore repeated notifications,
            // act only on the first one
            return;
        }

        Logger.v(LOG_TAG, "LAN disconnected");
        lanConnected = false;

        // With lanConnected now false, handleSdkDisconnect also clears configFetched and
        // syncConnected and returns without a sync retry.
        handleSdkDisconnect();
    }

    /***********************************************************************************************
     * LIFE CYCLE MANAGE
     **********************************************************************************************/

    public boolean isAppResumed() {
        return appResumed;
    }

    /**
     * Initialize the screen controller
     *
     * @param application
     * @param appKey
     * @param belsarioOptions
     */
    public void init(@NonNull Application application, @NonNull String appKey, @NonNull BelsarioOptions belsarioOptions) {
        Logger.v(LOG_TAG, "In Screen Controller init");

        // Close and clear the existing video session
        videoSession.reset();

        // Init
        sdkActive = false;
        lanConnected = false;
        configFetched = false;
        syncConnected = false;
        // An init in the foreground hears no foreground event (it runs in one), so the state is read here.
        inForeground = AppStateMonitor.getInstance().isAppInForeground();

        // Stored before the connectivity receiver is registered below, because registration needs
        // it.
        context = application.getApplicationContext();

        // Create a new sync controller
        syncController = new SyncController(belsarioOptions.useDeviceIPSyncChannel());

        // Initialize common objects
        Environment.init(application);

        // Staging is the default and production applies when the options ask for it. Example:
        // isProduction false with no proxy host leaves STAGING, and an empty proxy string counts
        // as no proxy host.
        URLMode urlMode = URLMode.STAGING;
        if (belsarioOptions.isProduction())
            urlMode = URLMode.PRODUCTION;
        // A config service proxy host given in the options wins over both.
        String proxyHost = belsarioOptions.getConfigServiceProxyHost();
        if (proxyHost != null && !proxyHost.isEmpty())
            urlMode = URLMode.PROXY_HOST;

        Logger.v(LOG_TAG, "Initializing config manager without fetch with URLMode=" + urlMode);
        // Always initialize the configinfo stuff, just don't really fetch the config (it will be fetched only when we can connect)
        ConfigManager.getInstance().initWithoutFetch(context, appKey, false, false, urlMode, proxyHost);

        // Initialize metrics
        ScreenMetrics.init(belsarioOptions.getCustomMetricsAttributes());

        // initialize the SSDP id manager
        SsdpIdManager.getInstance().init(application);

        // listen for state changes to pick up the activity
        AppStateMonitor.getInstance().addListener(this);

        // register connectivity receiver
        registerConnectivityReceiver();

        // lanConnected was just set false, so a connected LAN runs the full onLanConnected path
        // and starts the config fetch, while no LAN returns at the onLanDisconnected guard; a
        // connectivity broadcast for the same state that arrives afterwards is ignored by those
        // guards.
        if (IDUtils.isConnectedToLAN()) {
            onLanConnected();
        } else {
            onLanDisconnected();
        }
    }

    /**
     * Releases the timer, the sync controller, the ConfigManager instance and the callbacks, but
     * keeps this instance and its flags; a later init rebuilds the sync controller and registers
     * the callbacks again.
     */
    public void tearDown() {
        if (timer != null) {
            timer.cancel();
        }
        if (syncController != null) {
            syncController.cleanup();
            syncController = null;
        }
        ConfigManager.removeInstance();

        stopAppCallbacks();
    }

    public void onForeground() {
        if (inForeground) {
            // guard against repeated notifications
            return;
        }

        Logger.d(LOG_TAG, "App is in foreground");
        inForeground = true;
        // syncController is null before init and after tearDown, and then the change is only
        // recorded in inForeground.
        if (syncController != null) {
            syncController.onAppInForeground();
        }
    }

    public void onBackground() {
        if (!inForeground) {
            // guard against repeated notifications
            return;
        }

        Logger.d(LOG_TAG, "App is in background");
        inForeground = false;
        if (syncController != null) {
            syncController.onAppInBackground();
        }
    }

    // Called when the app becomes visible
    public void onResume() {
        // AppResumedChecker decides from the activity that is visible at this moment, and that
        // activity can be null.
        AppResumedChecker checker = new AppResumedChecker();
        Activity activity = AppStateMonitor.getInstance().getVisibleActivity();
        Logger.d(LOG_TAG, "onResume - visible activity = " + activity);
        checker.check(activity);
        appResumed = checker.isAppResumed();
    }

    // called when the app becomes invisible
    public void onPause() {
    }

    /**
     * Ignores repeats; otherwise it moves the chain to its last step, where processConnectionState
     * activates the SDK if LAN and config still hold.
     */
    public void onSyncConnected() {
        if (syncConnected) {
            return;
        }
        Logger.v(LOG_TAG, "SYNC connected");
        syncConnected = true;

        processConnectionState();
    }


    /**
     * A lost connection and a failed connect both reach handleSdkDisconnect, so a failed first
     * connect is retried too.
     */
    public void onSyncDisconnected() {
        Logger.v(LOG_TAG, "SYNC disconnected");
        syncConnected = false;

        handleSdkDisconnect();
    }

    public void processConnectionState() {
        // Advances the chain one step per call: fetch config, then start sync, then activate.
        // Later steps rerun this method through the config callback or onSyncConnected, and each
        // run resets syncRetryCount to 0, so every successful step gives the sync channel a fresh
        // set of reconnect attempts.
        Logger.v(LOG_TAG, "In ProcessOnEvent LAN=" + lanConnected + " Config=" + configFetched + " Sync=" + syncConnected);

        // reset retry count
        syncRetryCount = 0;

        // 1. nothing to do when not connected to LAN
        if (!lanConnected) {
            Logger.w(LOG_TAG, "SHOULD NOT HAPPEN - got ON message when not connected");
            return;
        }

        // 2. if we are connected to lan, but config not fetched, fetch it
        if (lanConnected && !configFetched) {
            Logger.d(LOG_TAG, "Fetching config ...");
            // The callback can return after LAN has dropped; onSuccess then returns without
            // marking config fetched, so a later LAN reconnect fetches again.
            ConfigManager.getInstance().fetchConfigInfo(new ICommandCallback<SDKMode>() {
                @Override
                public void onSuccess(SDKMode data) {
                    Logger.d(LOG_TAG, "Successfully fetched config.");
                    if (!lanConnected) {
                        return;
                    }
                    configFetched = true;

                    // initialize metrics once config fetches
                    Logger.d(LOG_TAG, "Initializing metrics adapter post config...");
                    ScreenMetrics.onPostConfig();

                    // Let's check again the state to figure out the next steps
                    processConnectionState();
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, "Failed fetching config");
                    // With configFetched false, handleSdkDisconnect returns before any sync retry;
                    // in this code a new fetch starts only when processConnectionState runs again,
                    // as after the LAN reconnects.
                    configFetched = false;

                    // handle SDk disconnect
                    handleSdkDisconnect();
                }
            });
        }

        // 3. if we are connected to lan, and config is fetched, but SYNC not on, turn it on
        else if (lanConnected && configFetched && !syncConnected) {
            Logger.v(LOG_TAG, "Connecting to sync ...");
            // The outcome arrives later through onSyncConnected or onSyncDisconnected, and the
            // latter feeds the retry loop in handleSdkDisconnect.
            syncController.init();
        }

        // 4. if all connected, turn on the Belsario SDK
        else if (lanConnected && configFetched && syncConnected) {
            Logger.v(LOG_TAG, "Activating SDK ...");
            // Listeners are registered only here, so ad, video and volume callbacks reach this
            // controller only while the whole chain is up.
            sdkActive = true;

            Belsario.getInstance().getAdapterChain().setVolumeStatusListener(this);
            Belsario.getInstance().getAdapterChain().setAdStatusListener(this);
            Belsario.getInstance().getAdapterChain().setVideoStatusListener(this);

        }
    }

    /**
     * Always unregisters the listeners and clears sdkActive first, then clears flags that depend
     * on a lost earlier step. Example: with LAN up, config fetched, sync lost, syncRetryCount 3
     * and maxSyncRetries 10, it calls syncController.init and the count becomes 4; at 10 nothing
     * more is tried until processConnectionState resets the count.
     */
    public void handleSdkDisconnect() {

        // Stop listening for callbacks
        Belsario.getInstance().getAdapterChain().setVolumeStatusListener(null);
        Belsario.getInstance().getAdapterChain().setAdStatusListener(null);
        Belsario.getInstance().getAdapterChain().setVideoStatusListener(null);

        sdkActive = false;

        if (!lanConnected) {
            Logger.v(LOG_TAG, "Disabling Belsario Screen SDK (not connected to LAN)!");
            configFetched = false;
            syncConnected = false;
        }

        if (!configFetched) {
            Logger.v(LOG_TAG, "Disabling Belsario Screen SDK (config not fetched)!");
            syncConnected = false;
            return;
        }

        if (!syncConnected) {
            // retry connecting to sync a limited number of times
            if (syncRetryCount < maxSyncRetries) {
                Logger.v(LOG_TAG, "OnProcessOFF Connecting to sync again");
                syncController.init();
                syncRetryCount++;
            }
        }
    }

    public boolean isSdkActive() {
        return sdkActive;
    }

    public boolean isConfigFetched() {
        return this.configFetched;
    }

    /***********************************************************************************************
     * VIDEO PLAY MANAGE
     **********************************************************************************************/
    public void setSelectedVideo(VideoInfo video) {

        // Binds a new selection: clears the ad tracking flag, stores the video in the session and
        // replaces the timer, so tasks from an earlier selection stop before the new ones start.
        Logger.v(LOG_TAG, "\nIn setSelectedVideo " + video);
        // Reset ad tracking
        adStartPending = false;

        selectionCounter = 0;

        // Bookmark session
        videoSession.setVideoInfo(video);

        // Start a new timer
        if (timer != null) {
            timer.cancel();
        }
        // A fresh Timer is needed because a cancelled java.util.Timer cannot schedule further
        // tasks.
        timer = new Timer();

        // The monitor and the status task share the one timer thread, so a slow run of one delays
        // the other.
        statusTask = new PlaybackMonitor(video);

        // playback monitor runs every 500 ms
        timer.schedule(statusTask, 1, 500);
        // status update every 750ms
        timer.scheduleAtFixedRate(new StatusUpdateTask(), 0,  STATUS_UPDATE_PERIOD_MS);
    }

    /**
     * Runs on the timer thread but moves all of its work to the UI thread, so each tick reads the
     * session and adapter status on the main thread and sends either one status over sync or
     * nothing.
     */
    private final class StatusUpdateTask extends TimerTask {

        final ScreenController screenController = ScreenController.this;

        public void run() {
            AsyncManager.runOnUI(new Runnable() {

                @Override
                public void run() {
                    final VideoInfo video = screenController.videoSession.getVideoInfo();
                    VideoStatus videoStatus = screenController.videoSession.getVideoStatus();

                    // Nothing is sent until the session holds both a selected video and a status.
                    if (video == null || videoStatus == null) {
                        return;
                    }

                    // Now the processing is back on the main thread

                    VideoStatus updatedVideoStatus = null;
                    AdStatus adStatus = null;
                    // While an ad plays, the last content status is resent as PAUSED_BY_AD with
                    // the ad status attached; otherwise the adapter chain is polled only if the
                    // session allows polling, and if it does not, the tick ends at the null check
                    // below.
                    if (screenController.videoSession.adPlaying) {
                        // We are playing Ad, send status with Paused by AD
                        updatedVideoStatus = new VideoStatus(videoStatus);
                        updatedVideoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;

                        adStatus = Belsario.getInstance().getAdapterChain().getAdStatus();
                        if (adStatus != null) {
                            Logger.v(LOG_TAG, "[AD STATUS] " + adStatus.toString());
                        }
                    } else if (screenController.videoSession.pollVideoStatus) {
                        updatedVideoStatus = getCurrentVideoStatus();
                    }

                    if (updatedVideoStatus == null) {
                        Logger .w(LOG_TAG, "UPDATED video status is null");
                        return;
                    }
                    Logger.v(LOG_TAG, "[VIDEO STATUS - BEFORE] "
                            + updatedVideoStatus.toString());

                    // The stored status is read back instead of reusing updatedVideoStatus, and a
                    // null result ends the tick.
                    screenController.videoSession.setVideoStatus(updatedVideoStatus);
                    VideoStatus sessionVideoStatus = screenController.videoSession.getVideoStatus();

                    if (sessionVideoStatus == null) {
                        Logger.v(LOG_TAG, "[VIDEO STATUS - AFTER] NULL");
                        return;
                    }
                    VideoStatus currentVideoStatus = new VideoStatus(
                            sessionVideoStatus);

                    Logger.v(LOG_TAG, "[VIDEO STATUS - AFTER] "
                            + currentVideoStatus.toString());

                    //Don't send Video State unknown during current selection
                    if(currentVideoStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
                        Logger.d(LOG_TAG, "[VIDEO STATUS - VOID] Not sending video status unknown");
                        return;
                    } else if(currentVideoStatus.mPlaybackStatus == PlaybackStatus.ZOMBIED) {
                        Belsario.getInstance().removeCurrentMediaAdapter();
                        Logger.d(LOG_TAG, "[VIDEO STATUS - VOID] Not sending video status zombied");
                        return;
                    }

                    if ((screenController.syncController) != null) {
                        // The send result is ignored because both callbacks are empty.
                        screenController.syncController.sendStatus(video,
                                currentVideoStatus, adStatus, new ICommandCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean object) {

                                    }

                                    @Override
                                    public void onFailure(BelsarioError error) {

                                    }
                                });

                        // The monitor receives every status that was sent, and an ad status starts
                        // ad view tracking once, guarded by adStartPending. Example: ad ticks at
                        // 0, 750 and 1500 ms call trackAdView only on the first tick.
                        if (statusTask != null) {
                            statusTask.setVideoStatus(currentVideoStatus);

                            if (adStatus != null && !adStartPending) {
                                adStartPending = true;
                                String adGUID = adStatus.mGUID;
                                long duration = adStatus.getDuration();
                                statusTask.trackAdView(adGUID, duration);
                            }
                        }
                    }

                }
            });
        }
    }

    /**
     * When Video is Stopped
     */
    public void clearSelectedVideo() {
        // Sends a final INTERRUPTED status for the session, stops the timer tasks, closes the
        // session and then starts any video that startVideo queued.
        Logger.v(LOG_TAG, "\nIn clearSelectedVideo ");

        if (videoSession.getVideoStatus() != null) {
            VideoStatus interruptedStatus = new VideoStatus(videoSession.getVideoStatus());
            interruptedStatus.mPlaybackStatus = PlaybackStatus.INTERRUPTED;
            videoSession.setVideoStatus(interruptedStatus);

            VideoStatus videoStatus = videoSession.getVideoStatus();
            final VideoInfo video = videoSession.getVideoInfo();

            Logger.d(LOG_TAG, "Sending sign off message " + videoStatus.toString());

            // A status stored as ZOMBIED is not sent, the same rule StatusUpdateTask applies.
            if (syncController != null &&
                    (videoStatus.mPlaybackStatus != PlaybackStatus.ZOMBIED)) {
                syncController.sendStatus(video, videoStatus, null,
                        new ICommandCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean object) {

                            }

                            @Override
                            public void onFailure(BelsarioError error) {

                            }
                        });
            }
        }

        // cancel video session
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        videoSession.close();

        // A start that arrived while another video played was queued with its position; it is
        // started only after the session closes, and the queue is cleared afterwards.
        if (videoSession.pendingVideo != null) {
            Logger.i(LOG_TAG, "Switching to next video");
            startVideo(videoSession.pendingVideo.copy(), videoSession.pendingPosition);
            videoSession.clearPendingVideo();
        }

    }

    /**
     * EVENTS CALLBACKS
     */
    @Override
    public void onLoadEvent() {
        // Load, buffering, paused, finished and failed events are only logged, and playback state
        // reaches the sync channel through the polling in StatusUpdateTask instead.
        Logger.v(LOG_TAG, "In onLoadEvent");

    }

    @Override
    public void onBufferingEvent() {
        Logger.v(LOG_TAG, "In onBufferingEvent");

    }

    @Override
    public void onPausedEvent() {
        Logger.v(LOG_TAG, "In onPausedEvent");

    }

    @Override
    public void onFinishedEvent() {
        Logger.v(LOG_TAG, "In onFinishedEvent");

    }

    @Override
    public void onFailedEvent() {
        Logger.v(LOG_TAG, "In onFailedEvent");

    }

    @Override
    public void onAdPodStart() {
        Logger.v(LOG_TAG, "In onAdPodStart");
        // Pod boundaries are kept on the session separately from adPlaying, which is the flag
        // StatusUpdateTask checks.
        videoSession.inAdPod = true;
    }

    @Override
    public void onAdPodEnd() {
        Logger.v(LOG_TAG, "In onAdPodEnd");
        videoSession.inAdPod = false;
    }

    @Override
    public void onAdStart(String adId) {
        Logger.v(LOG_TAG, "In onStart");
        // From the next status tick, content is reported as PAUSED_BY_AD, and clearing
        // adStartPending lets the coming ad status be tracked.
        videoSession.adPlaying = true;
        adStartPending = false;
    }

    @Override
    public void onAdFirstQuartile() {
    }

    @Override
    public void onAdMidPoint() {
    }

    @Override
    public void onAdThirdQuartile() {
    }

    @Override
    public void onAdCompleted() {
        Logger.v(LOG_TAG, "In onComplete");
        synchronized (adLock) {
            // With adPlaying false, the status ticks go back to polling the adapter chain.
            videoSession.adPlaying = false;
        }
    }

    @Override
    public void onVolumeChanged(float volume) {
        Logger.v(LOG_TAG, "In onVolumeChange");
    }

    public void onSyncIdle() {
    }

    /***********************************************************************************************
     * VIDEO CONTROLS BASIC
     **********************************************************************************************/
    public void startVideo(final VideoInfo video, final int position) {
        // Requires an app adapter. A request for the video already playing is dropped, while a
        // different video is queued, the current one is stopped, and clearSelectedVideo starts the
        // queued one later.
        Logger.v(LOG_TAG, "In start " + video);

        if (Belsario.getInstance().getAppAdapter() == null) {
            Logger.w(LOG_TAG, "Ignoring start, app adapter is not set!");
            return;
        }

        // If a video is already playing
        // stop current, and schedule a start for later
        if (videoSession.isVideoPlaying()) {
            // equals on the session's VideoInfo decides whether the request is for the same video.
            if (videoSession.getVideoInfo().equals(video)) {
                Logger.w(LOG_TAG, "Ignoring start, same video is already playing");
                return;
            } else {
                Logger.d(LOG_TAG, "Stopping current video before switching to a new one");

                //If Current video is playing then play the new one after this
                videoSession.setPendingVideo(video, position);
                stopVideo(102);
                return;
            }
        }

        // The adapter's start runs on the UI thread with whatever activity is visible then, which
        // can be null.
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (video != null) {

                    Logger.d(LOG_TAG, "Calling start() on app adapter for video = "
                            + video.getGUID());
                }

                Activity belsarioVA = AppStateMonitor.getInstance().getVisibleActivity();
                Log.i(LOG_TAG, "Invoke start with visible activity = " + belsarioVA);

                Belsario.getInstance().getAppAdapter().start(belsarioVA, video, position);
            }
        });
    }

    /**
     * Only a user pause is resumed; PAUSED_BY_AD and every other state make the command do
     * nothing.
     */
    public void resumePlayback() {

        // Check if some video session exists
        if (videoSession.getVideoStatus() == null) {
            return;
        }

        if (videoSession
                .getVideoStatus().mPlaybackStatus == PlaybackStatus.PAUSED_BY_USER) {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    Belsario.getInstance().getAdapterChain().play();
                }
            });
        }
    }

    /**
     * Only PLAYING or BUFFERING is paused, and the check reads the stored session status rather
     * than the adapter.
     */
    public void pausePlayback() {

        // Check if some video session exists
        if (videoSession.getVideoStatus() == null) {
            return;
        }

        if (videoSession.getVideoStatus().mPlaybackStatus == PlaybackStatus.PLAYING
                || videoSession.getVideoStatus().mPlaybackStatus == PlaybackStatus.BUFFERING) {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    Belsario.getInstance().getAdapterChain().pause();
                }
            });
        }
    }


    /**
     * Ignored with a warning when the session reports no video playing; otherwise the adapter
     * chain is stopped on the UI thread.
     */
    public void stopVideo(final int reason) {
        if (videoSession.isVideoPlaying()) {
            Logger.v(LOG_TAG, "Calling stop");

            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    belsario.getAdapterChain().stop();
                    belsario.getAdapterChain().stop(reason);
                }
            });

        } else {
            Logger.w(LOG_TAG, "Got stop command when video is not playing!");
        }
    }

    /**
     * Accepts targets from 0 to the duration inclusive, and only while the session status is
     * PAUSED_BY_USER, BUFFERING or PLAYING.
     */
    public void seekTo(int targetSeekPosition) {

        if (!videoSession.isVideoPlaying()) {
            return;
        } else {

            if ((targetSeekPosition < 0) || (targetSeekPosition > videoSession.getVideoStatus()
                    .getDuration())) {
                return;
            }
        }

        if (Belsario.getInstance().getAdapterChain() != null) {

            if ((videoSession.getVideoStatus().mPlaybackStatus != PlaybackStatus.PAUSED_BY_USER)
                    && (videoSession.getVideoStatus().mPlaybackStatus != PlaybackStatus.BUFFERING)
                    && (videoSession.getVideoStatus().mPlaybackStatus != PlaybackStatus.PLAYING)) {

                Logger.v(LOG_TAG, "Ignoring seek due to wrong state!");
                return;
            }

            //api 19 is OK
            if ((Build.VERSION.SDK_INT < 19) && (videoSession.getVideoStatus().getPosition() > 0)
                    && (targetSeekPosition > videoSession.getVideoStatus().getPosition()) && (
                    targetSeekPosition - videoSession.getVideoStatus()
                            .getPosition() <= SEEK_WINDOW_MS)) {
                // Example: position 10 000 and target 30 000 ms gives 70 000 ms; a target past 70
                // 000 ms, or at or behind the position, is left as is.
                targetSeekPosition = videoSession.getVideoStatus().getPosition() + SEEK_WINDOW_MS;
            }

            // Copied into a final local because the runnable captures it.
            final int seekPosition = targetSeekPosition;
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    Belsario.getInstance().getAdapterChain().seek((long) seekPosition);
                    Belsario.getInstance().getAdapterChain().seek(seekPosition);


                }
            });


        }
    }

    public void volumeUp() {

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {

                // The volume rises in steps of 0.1 and is clamped at 1.0. Example: 0.95 becomes
                // 1.0.
                float vol = Belsario.getInstance().getAdapterChain().getVolume();

                //Increase the volume
                vol = Math.min(vol + 0.1f, 1.0f);

                Belsario.getInstance().getAdapterChain().setVolume(vol);
            }
        });

    }

    public void volumeDown() {

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {

                // Example: 0.05 becomes 0.0 instead of going negative.
                float vol = Belsario.getInstance().getAdapterChain().getVolume();

                //Decrease the volume
                vol = Math.max(vol - 0.1f, 0.0f);

                Belsario.getInstance().getAdapterChain().setVolume(vol);
            }
        });
    }

    public void mute() {

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                Belsario.getInstance().getAdapterChain().setMute();
            }
        });

    }

    /**
     * A sign-in event type, compared ignoring case, shows the welcome popover first. Every event
     * then goes to the event manager, and it is also dispatched, with the sender as a device, when
     * the bicast session's messaging client is a HomeMessagingClient.
     */
    public void onCustomEvent(CustomEvent event) {
        Logger.i(LOG_TAG, "Received custom event = " + event.toString());

        if (event != null) {
            String eventType = event.getEventType();
            if (eventType != null && eventType.equalsIgnoreCase("tv.belsario.homesign.signin")) {
                // Auth info is parsed from the event data before the popover and the sign-in
                // metric use it.
                SignInEvent signInEvent = new SignInEvent();
                signInEvent.parseAuthInfo(event.getEventData());
                showWelcomePopover(signInEvent);
            }

        }

        BelsarioEventManager vem = Belsario.getInstance().getEventManager();
        if (vem != null) {
            vem.onEvent(event);
        }

        BelsarioBicastSessionManager vbsm = Belsario.getInstance().getBicastSessionManager();
        if (vbsm != null) {
            BelsarioBicastSession vbs = vbsm.getSession();
            if (vbs != null) {
                BelsarioMessagingClient vmc = vbs.getMessagingClient();
                if (vmc != null && vmc instanceof HomeMessagingClient) {
                    HomeMessagingClient homeMessagingClient = (HomeMessagingClient) vmc;
                    BelsarioDevice belsarioDevice = new BelsarioDevice(event.getSenderInfo());
                    homeMessagingClient.dispatch(event.getEventType(), event.getEventData(), belsarioDevice);
                }
            }
        }

    }

    private void showWelcomePopover(SignInEvent signInEvent) {
        Logger.i(LOG_TAG, "Invoking welcome popover!");
        WelcomePopover.getInstance().onSignInEvent(signInEvent);

        // metrics
        ScreenMetrics.trackScreenTVSignin(signInEvent);
    }

    /**
     * Wraps the message in a CustomEvent whose event type is the namespace and gives it to the
     * event manager, then dispatches the raw message to a HomeMessagingClient as onCustomEvent
     * does; no sign-in check runs here.
     */
    public void onMessageReceived(JSONObject message, String namespace, SenderInfo senderInfo) {
        Logger.i(LOG_TAG, "Received X message = " + message + " with namespace = " + namespace + " - senderInfo = " + senderInfo);

        BelsarioEventManager vem = Belsario.getInstance().getEventManager();
        if (vem != null) {
            CustomEvent customEvent = new CustomEvent();
            customEvent.setEventType(namespace);
            customEvent.setEventData(message);
            customEvent.setSenderInfo(senderInfo);

            vem.onEvent(customEvent);
        }

        BelsarioBicastSessionManager vbsm = Belsario.getInstance().getBicastSessionManager();
        if (vbsm != null) {
            BelsarioBicastSession vbs = vbsm.getSession();
            if (vbs != null) {
                BelsarioMessagingClient vmc = vbs.getMessagingClient();
                if (vmc != null && vmc instanceof HomeMessagingClient) {
                    HomeMessagingClient homeMessagingClient = (HomeMessagingClient) vmc;
                    BelsarioDevice belsarioDevice = new BelsarioDevice(senderInfo);
                    homeMessagingClient.dispatch(namespace, message, belsarioDevice);
                }
            }
        }
    }

    public void sendEvent(@NonNull final String eventType, @NonNull final JSONObject eventData) {
        Logger.d(LOG_TAG,"send event = " + eventType + " with data = " + eventData + " - sync controller = " + syncController);
        // With no sync controller the event is dropped without notice.
        if (syncController != null) {
            syncController.sendEvent(eventType, eventData);
        }
    }

    public void sendMessage(@NonNull final JSONObject message, @NonNull final String namespace, @Nullable final ICommandCallback<Boolean> callback) {
        Logger.d(LOG_TAG, "send message = " + message + " with namespace = " + namespace + " - sync controller = " + syncController);
        // With no sync controller the callback is never called, so a caller waiting on it gets no
        // answer.
        if (syncController != null) {
            syncController.sendMessage(message, namespace, callback);
        }
    }

    /**
     * Returns null unless a video is selected and has a stored status; in that case the result
     * comes from the adapter chain, not from the session.
     */
    public VideoStatus getCurrentVideoStatus() {
        VideoInfo video = videoSession.getVideoInfo();

        VideoStatus videoStatus = videoSession.getVideoStatus();

        if (video == null || videoStatus == null) {
            return null;
        }

        return Belsario.getInstance()
                .getAdapterChain().getVideoStatus();
    }

    /**
     * handleSdkDisconnect reads this on each retry decision; 0 disables sync retries, and a limit
     * below the current count also stops them until processConnectionState resets the count.
     */
    public void setMaxSyncRetries(int maxSyncRetries) {
        this.maxSyncRetries = maxSyncRetries;
    }
}
