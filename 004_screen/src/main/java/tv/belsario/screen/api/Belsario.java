/*
 * Acts as the SDK's single entry point: it starts the core through a ScreenInitDelegate, creates
 * the session and event managers, and keeps a singly linked chain of VZBAdapter objects that
 * layers remote, player, video and ad handling. The chain's head is adapterChain and its tail
 * starts as a NoOpAdapter. Physical remote and player adapters are prepended at the head, while
 * video and ad adapters are spliced in just ahead of the base, with the ad adapter ahead of the
 * video adapter. setPlayerAdapter and setVideoAdapter do nothing until ScreenController reports
 * the config fetched, and both end by handing ScreenController the selected video. setApplication
 * must run before the appId-only initialize overload.
 */
package tv.belsario.screen.api;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import org.json.JSONObject;

import tv.belsario.metrics.BelsarioMetricsProvider;
import tv.belsario.screen.api.adapter.BasePhysicalRemoteAdapter;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.NoOpAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapterWithStop;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.adapter.VZBBaseAdapter;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioPlayerAdapter;
import tv.belsario.screen.api.event.BelsarioEventManager;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.session.bicast.BelsarioBicastSessionManager;
import tv.belsario.screen.api.session.broadcast.BelsarioBroadcastSessionsManager;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.init.delegate.ScreenInitDelegate;
import tv.belsario.screen.init.factory.InitBuilder;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.screen.json.SyncController;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class Belsario {
    private static final String TAG = "VZBSDK_" + Belsario.class.getSimpleName();

    /**
     * Created lazily by getInstance on first use; the constructor is private, so every caller
     * shares this one object.
     */
    private static Belsario instance;


    /*********************************************************************
     * CORE
     *********************************************************************/

    @NonNull
    private ScreenInitDelegate core;

    public Application application;

    public static Belsario getInstance() {
        if (instance == null)
            instance = new Belsario();
        return instance;
    }

    /**
     * Field initializers such as activity = null and playerMode = true have already run when this
     * body starts, so setPhysicalRemoteAdapter finds no activity to pass on.
     */
    private Belsario() {
        // Create the core's initialization object
        core = new InitBuilder().create();

        baseAdapter = new NoOpAdapter();

        // The base is both head and tail until something is added; after the next step the chain
        // reads PhysicalRemoteAdapterWithStop -> NoOpAdapter.
        adapterChain = baseAdapter;

        // add physical remote adapter
        setPhysicalRemoteAdapter(true);

        Logger.d(TAG, "Initialized Belsario with adapters");
        logAdapterChain();
    }

    /**
     * Unlinks every adapter ahead of the base, whatever its kind, including any physical remote,
     * video or ad adapter, and drops the video and ad references; with isSetSelectedVideo false
     * the selected video is left for the caller to replace.
     */
    private void resetPlayerAdapters(boolean isSetSelectedVideo) {
        if (!ScreenController.getInstance().isConfigFetched()) {
            Logger.v(TAG, "Ignoring resetPlayerAdapter API call as the SDK not ready yet or it's disabled");
            return;
        }
        Logger.d(TAG, "removePlayerAdapters");
        removePlayerAdapters();
        videoAdapter = null;
        adAdapter = null;
        Logger.v(TAG, "After removePlayerAdapters");
        logAdapterChain();

        if (isSetSelectedVideo) {
            ScreenController.getInstance().clearSelectedVideo();
        }
    }
    /**
     * The next link is read before removeAdapter runs, because removal sets the removed adapter's
     * next to null and the walk would otherwise stop after one step; example: PR -> A -> V -> NoOp
     * ends as NoOp alone.
     */
    private void removePlayerAdapters() {
        VZBAdapter adapter = adapterChain;
        while (adapter != null && adapter != baseAdapter) {
            VZBAdapter nextAdapter = adapter.getNext();
            removeAdapter(adapter);
            adapter = nextAdapter;
        }
    }

    /**
     * Unlinks only the video adapter and clears the stored activity here and in the physical
     * remote adapter; an ad adapter in front of the video adapter stays and is relinked to the
     * video adapter's next.
     */
    private void clearVideoAdapter(boolean isSetSelected) {
        if (!ScreenController.getInstance().isConfigFetched()) {
            Logger.v(TAG, "Ignoring removeVideoAdapter API call as the SDK not ready yet or it's disabled");
            return;
        }
        Logger.d(TAG, "removing video adapter.");
        if (videoAdapter != null) {
            removeAdapter(videoAdapter);
            videoAdapter = null;
        }
        Logger.v(TAG, "After removeVideoAdapter");
        logAdapterChain();

        activity = null;
        if (physicalRemoteAdapter != null) {
            physicalRemoteAdapter.removeActivity();
        }

        if (isSetSelected) {
            ScreenController.getInstance().clearSelectedVideo();
        }
    }

    /**
     * Returns the adapter whose next is the target, or null when the target is the head or is
     * never reached; example: in PR -> NoOp a search for NoOp gives PR, while in NoOp alone it
     * gives null, and callers then make the new adapter the head.
     */
    private VZBAdapter findPreviousAdapter(VZBBaseAdapter _adapter) {
        VZBAdapter previousAdapter = null;
        VZBAdapter currentAdapter = adapterChain;
        while (currentAdapter != null) {
            if (currentAdapter == _adapter) {
                return previousAdapter;
            }
            if (currentAdapter instanceof VZBAdapter) {
                previousAdapter = currentAdapter;
                currentAdapter = currentAdapter.getNext();
            }
            else {
                return null;
            }
        }
        return null;
    }

    /**
     * Logs the class of each link from the head onward at verbose level.
     */
    private void logAdapterChain() {

        VZBAdapter currentAdapter = adapterChain;
        while (currentAdapter instanceof VZBAdapter) {
            Logger.v(TAG, "[EXT-] " + currentAdapter.getClass().getName());
            currentAdapter = currentAdapter.getNext();
        }

        Logger.v(TAG, "[BASE] " + (currentAdapter != null ? currentAdapter.getClass().getName() : "NULL"));
    }

    /*****************************************************************
     * Adapters
     ****************************************************************/

    private Activity activity;

    private BelsarioBicastSessionManager bicastSessionManager;

    private BelsarioBroadcastSessionsManager broadcastSessionsManager;

    private BelsarioEventManager eventManager = null;

    /**
     * Filled by the three logging methods below; isLoggingFlagSet records that one of them ran, so
     * init knows to push this choice into its options.
     */
    private BelsarioOptions.LoggingPreference loggingPreference;
    private boolean isLoggingFlagSet = false;

    public void disableLogging() {
        isLoggingFlagSet = true;
        loggingPreference = BelsarioOptions.LoggingPreference.DISABLE;
    }

    public void enableLogging() {
        isLoggingFlagSet = true;
        loggingPreference = BelsarioOptions.LoggingPreference.ENABLE_INFO_LEVEL;
    }

    public void enableVerboseLogging() {
        isLoggingFlagSet = true;
        loggingPreference = BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL;
    }

    /**
     * Shorthand for production with the device-IP sync channel turned on.
     */
    public void initialize(@NonNull Application application,
                           @NonNull String appId,
                           @NonNull BelsarioAppAdapter appAdapter) {
        BelsarioOptions options = new BelsarioOptions.Builder()
                .enableProduction(true)
                .setUseDeviceIPSyncChannel(true).build();

        initialize(application, appId, appAdapter, options);
    }

    public void initialize(@NonNull Application application,
                           @NonNull String appId,
                           @NonNull BelsarioAppAdapter appAdapter,
                           @NonNull BelsarioOptions options) {
        Logger.i(TAG, "Initializing Belsario SDK with appId=" + appId);
        // The physical remote adapter placed by the constructor is unlinked here and init does not
        // add it back; only a later setPhysicalRemoteAdapter call restores one.
        removePhysicalRemoteAdapter();
        init(application, appId, appAdapter, options);
    }

    public boolean wasAppLaunchedByBelsario() {
        return ScreenController.getInstance().isAppResumed();
    }

    /*********************************************************
     *
     * VIDEO ADAPTER
     *
     ********************************************************/

    private BasePhysicalRemoteAdapter physicalRemoteAdapter;
    // false while a video adapter was set last; selects which adapter removeCurrentMediaAdapter removes
    private boolean playerMode = true;

    public void setPlayerAdapter(VideoInfo videoInfo, BelsarioPlayerAdapter adapter) {
        if (!ScreenController.getInstance().isConfigFetched()) {
            Logger.v(TAG, "Ignoring setPlayerAdapter API call as the SDK not ready yet or it's disabled");
            return;
        }
        if (adapter == null) {
            Logger.e(TAG, "setPlayerAdapter called with null adapter");
            return;
        }
        Logger.d(TAG, "setPlayerAdapter with video: " + videoInfo);
        playerMode = true;
        // The reset unlinks every adapter above the base, so a new player adapter also displaces
        // any video, ad or physical remote adapter; false keeps the selected video because it is
        // replaced at the end.
        resetPlayerAdapters(false);


        Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();
        Log.i(TAG, "setPlayerAdapter - visible activity = " + visibleActivity);

        // Walks the given adapter's own links. Each leading BelsarioPlayerAdapter without an
        // activity gets the currently visible activity, and the walk stops at the first adapter of
        // another type.
        VZBAdapter currentAdapter = adapter;
        while (currentAdapter != null && currentAdapter instanceof BelsarioPlayerAdapter) {
            BelsarioPlayerAdapter loligadapter = (BelsarioPlayerAdapter) currentAdapter;
            if (loligadapter.getActivity() == null) {
                loligadapter.setActivity(visibleActivity);
                Logger.w(TAG, "Setting current activity automatically");
            }
            currentAdapter = currentAdapter.getNext();
        }

        // addAdapter points the given adapter's last link at the current head, so a multi-adapter
        // chain passed in is prepended whole; example: P1 -> P2 over a bare NoOp gives P1 -> P2 ->
        // NoOp.
        addAdapter(adapter);
        Logger.d(TAG, "After setPlayerAdapters");
        logAdapterChain();
        Logger.d(TAG, "Invoking setSelectedVideo() video = " + videoInfo);
        ScreenController.getInstance().setSelectedVideo(videoInfo);
    }

    /**
     * @deprecated Use {@link #resetPlayerAdapter()} instead.
     */
    @Deprecated
    public void removePlayerAdapter() {

        resetPlayerAdapter();
    }

    public void resetPlayerAdapter() {


        // Passing true also clears ScreenController's selected video, which the reset inside
        // setPlayerAdapter does not.
        resetPlayerAdapters(true);
    }

    public void setApplication(@NonNull Application application) {
        // A null instance throws a RuntimeException instead of being stored, whatever the
        // annotation promises.
        if (application != null) {
            this.application = application;
            this.core.prepare(application);
        } else {
            Log.e(TAG, "setApplication called with null application instance");
            throw new RuntimeException("Call setApplication with a non null application instance");
        }
    }

    public void initialize(@NonNull String appId,
                           @NonNull BelsarioAppAdapter appAdapter,
                           @Nullable BelsarioOptions options) {
        // Uses the Application stored by setApplication or by an earlier init; null options fall
        // back to the three-argument initialize, meaning production with device-IP sync on.
        if (application != null) {
            if (options == null) {
                initialize(application, appId, appAdapter);
            } else {
                initialize(application, appId, appAdapter, options);
            }
        } else {
            Log.e(TAG, "Call setApplication API from Application onCreate before using initialize(String, BelsarioAppAdapter, BelsarioOptions) API");
            throw new RuntimeException("Call setApplication from Application onCreate before using this API");
        }
    }

    /**
     * Defaults to production with the device-IP sync channel off, unlike the short initialize,
     * which turns it on.
     */
    public void init(@NonNull Application application,
                        @NonNull String appId, @NonNull IAppAdapter appAdapter) {
        // Use production environment by default
        init(application, appId, appAdapter, true, false);
    }

    public void init(@NonNull Application application,
                       @NonNull String appId, @NonNull IAppAdapter appAdapter, boolean isProduction) {
        init(application, appId, appAdapter, isProduction, false);
    }

    public void init(@NonNull Application application,
                       @NonNull String appId, @NonNull IAppAdapter appAdapter, boolean isProduction,
                       boolean useDeviceIPSyncChannel) {
        BelsarioOptions options = new BelsarioOptions.Builder()
                .enableProduction(isProduction)
                .setUseDeviceIPSyncChannel(useDeviceIPSyncChannel)
                .build();

        init(application, appId, appAdapter, options);
    }

    /**
     * Each call creates new bicast and broadcast managers and a new event manager, replacing any
     * from an earlier call; the session managers are wired to the sync controller only when core
     * reports success.
     */
    public void init(@NonNull Application application,
                       @NonNull String appId, @NonNull IAppAdapter appAdapter,
                       @NonNull BelsarioOptions options
    ) {
        Log.i(TAG, "Init API invoked");
        // Kept for the parts that read it later, e.g. the smart prompts' stored dates.
        this.application = application;
        // A level chosen through disableLogging, enableLogging or enableVerboseLogging before this
        // call overrides the one built into options; the flag is read only here, so a choice made
        // after init does not reach these options.
        if (isLoggingFlagSet && options != null) {
            options.setLoggingPreference(loggingPreference);
        }
        // Initialize metrics
        BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics().init(false, application);

        bicastSessionManager = new BelsarioBicastSessionManager();
        broadcastSessionsManager = new BelsarioBroadcastSessionsManager();

        core.initialize(application, appId, appAdapter, options,  new ICommandCallback<Void>() {
            @Override
            public void onSuccess(Void info) {

                Logger.i(TAG, "Belsario SDK initialized successfully");

                // Both managers are set up only if a sync controller exists when init succeeds.
                // Broadcast channels need the PubNub settings of the fetched config, so the
                // broadcast manager opens them once the sync channel is connected.
                SyncController syncController = ScreenController.getInstance().syncController;
                if (syncController != null) {
                    bicastSessionManager.initialize(syncController);
                    syncController.addSessionStateListener(state -> {
                        if (state == 3) broadcastSessionsManager.initialize();
                    });
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.e(TAG, "Failed to initialize Belsario SDK: " + error);
            }
        });

        // Created after core.initialize returns, so getEventManager gives null before init.
        eventManager = new BelsarioEventManager();

        eventManager.setAppAdapter(appAdapter);
    }

    public void release() {
    }

    /**
     * Returns the live head; following getNext from it leads to the base.
     */
    public VZBBaseAdapter getAdapterChain() {
        return adapterChain;
    }

    /**
     * Developer-provided app adapter.
     *
     * @return previously-set app adapter
     */
    @Nullable
    public IAppAdapter getAppAdapter() {
        // Read through core, so it reflects whichever delegate setCore last installed.
        return core.getAppAdapter();
    }

    @NonNull
    public InitState getSdkState() {
        return core.getSdkContext();
    }

    /**
     * Returns the BicastSessionManager for managing bicast sessions.
     */
    @Nullable
    public BelsarioBicastSessionManager getBicastSessionManager() {
        // Null until init runs; each init call replaces it with a new manager.
        return bicastSessionManager;
    }

    /**
     * Returns the BroadcastSessionsManager for managing broadcast sessions.
     */
    @Nullable
    public BelsarioBroadcastSessionsManager getBroadcastSessionsManager() {
        return broadcastSessionsManager;
    }

    /**
     * Returns the EventManager for managing event listeners.
     */
    @Nullable
    public BelsarioEventManager getEventManager() {
        return eventManager;
    }

    /*********************************************************
     * Belsario Metrics
     ********************************************************/

    public void addCustomEventAttributes(@NonNull JSONObject jsonObject) {
        // A null object is logged and dropped instead of being forwarded to metrics.
        if (jsonObject != null)
            BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics().addCustomAttributes(jsonObject);
        else
            Logger.w(TAG,"Custom attributes are null, cannot send them");
    }


    /*****************************************************************
     * Adapters
     ****************************************************************/

    private VZBAdapter baseAdapter;

    /**
     * Head of the singly linked adapter chain; every insertion here either prepends to it or
     * splices in directly before the video adapter or the base.
     */
    private VZBAdapter adapterChain;

    /**
     * The incoming adapter must be non-null and not already linked into the chain, since its last
     * link is pointed at the current head and the whole incoming chain becomes the new front.
     */
    public void addAdapter(VZBAdapter adapter) {
        adapter.getLast().setNext(adapterChain);
        adapterChain = adapter;
        Logger.v(TAG, "After addAdapter");
        logAdapterChain();
    }

    /**
     * Unlinks the first link identical to adapter: its predecessor, or adapterChain when it is the
     * head, takes its next, and the removed adapter's next is set to null; an adapter not in the
     * chain leaves everything unchanged.
     */
    public void removeAdapter(VZBAdapter adapter) {
        VZBAdapter previousAdapter = null;
        VZBAdapter currentAdapter = adapterChain;
        while (currentAdapter instanceof VZBAdapter) {
            Logger.v(TAG, " current = " + (currentAdapter != null ? currentAdapter.getClass().getSimpleName() : "NULL"));
            logAdapterChain();
            if (currentAdapter == adapter) {
                if (previousAdapter != null) {
                    previousAdapter.setNext(currentAdapter.getNext());
                    currentAdapter.setNext(null);
                    return;
                }
                else {
                    adapterChain = currentAdapter.getNext();
                    currentAdapter.setNext(null);
                    return;
                }
            }
            Logger.v(TAG, " current adapter's base = " + (currentAdapter != null && currentAdapter.getNext() != null ? currentAdapter.getNext().getClass().getSimpleName() : "NULL"));
            previousAdapter = currentAdapter;
            currentAdapter = currentAdapter.getNext();
        }
    }

    /**
     * Replaces any current remote adapter and prepends the new one at the head, ahead of any
     * player adapters already added; true picks PhysicalRemoteAdapterWithStop, and the activity
     * from the last setVideoAdapter call, if any, is passed on.
     */
    public void setPhysicalRemoteAdapter(boolean enableScreenStop) {
        removePhysicalRemoteAdapter();

        physicalRemoteAdapter = enableScreenStop ?
                new PhysicalRemoteAdapterWithStop() :
                new PhysicalRemoteAdapter();
        if (activity != null) {
            physicalRemoteAdapter.setActivity(activity);
        }
        addAdapter(physicalRemoteAdapter);
        Logger.v(TAG, "After setPhysicalRemoteAdapter");
        logAdapterChain();
    }

    /**
     * The no-argument form picks PhysicalRemoteAdapter, whereas the constructor picks the WithStop
     * variant.
     */
    public void setPhysicalRemoteAdapter() {
        setPhysicalRemoteAdapter(false);
    }

    public void removePhysicalRemoteAdapter() {
        if (physicalRemoteAdapter != null) {
            removeAdapter(physicalRemoteAdapter);
            physicalRemoteAdapter.removeActivity();
            physicalRemoteAdapter = null;
        }
        Logger.v(TAG, "After removePhysicalRemoteAdapter");
        logAdapterChain();
    }

    private VZBAdapter videoAdapter;

    public void setVideoAdapter(Activity activity, VideoInfo videoInfo, VZBAdapter videoAdapter) {
        if (!ScreenController.getInstance().isConfigFetched()) {
            Logger.v(TAG, "Ignoring setVideoAdapter API call as the SDK not ready yet or it's disabled");
            return;
        }
        playerMode = false;
        Logger.d(TAG, "starting setVideoAdapter with video: " + videoInfo);
        // Removes the previous video adapter and activity first; false keeps the selected video,
        // which is replaced at the end.
        clearVideoAdapter(false);
        this.videoAdapter = videoAdapter;
        // The video adapter goes directly before the base, so the remote and ad adapters stay
        // ahead of it; example: PR -> NoOp becomes PR -> V -> NoOp, and with NoOp alone V becomes
        // the head.
        this.videoAdapter.setNext(baseAdapter);

        VZBAdapter previousAdapter = findPreviousAdapter(baseAdapter);
        if (previousAdapter != null) {
            previousAdapter.setNext(this.videoAdapter);
        }
        else {
            adapterChain = this.videoAdapter;
        }
        Logger.v(TAG, "After setVideoAdapter");

        logAdapterChain();

        // Update activity
        this.activity = activity;
        // The activity is also kept in this.activity, so a later setPhysicalRemoteAdapter can hand
        // it to the new remote adapter.
        if (physicalRemoteAdapter != null) {
            physicalRemoteAdapter.setActivity(activity);
        }
        else {
            Logger.w(TAG, "Trying to set activity on a null physicalRemoteAdapter!");
        }
        Logger.v(TAG, "Invoking setSelectedVideo() video = " + videoInfo );
        ScreenController.getInstance().setSelectedVideo(videoInfo);
    }

    @Deprecated
    public void removeVideoAdapter() {

        clearVideoAdapter(true);
    }

    private VZBAdapter adAdapter;

    /**
     * Places the ad adapter just before the video adapter, or just before the base when no video
     * adapter is set; example: PR -> V -> NoOp becomes PR -> A -> V -> NoOp.
     */
    public void setAdAdapter(VZBAdapter adAdapter) {

        removeAdAdapter();

        // This local shadows the field and names the adapter that the ad adapter must precede.
        VZBAdapter baseAdapter = videoAdapter != null ? videoAdapter : this.baseAdapter;
        this.adAdapter = adAdapter;
        this.adAdapter.setNext(baseAdapter);

        VZBAdapter previousAdapter = findPreviousAdapter(baseAdapter);
        if (previousAdapter != null) {
            previousAdapter.setNext(this.adAdapter);
        }
        else {
            adapterChain = this.adAdapter;
        }
        Logger.v(TAG, "After setAdAdapter");
        logAdapterChain();
    }

    /**
     * Unlinks only the ad adapter; a video adapter after it is relinked to the ad adapter's
     * predecessor.
     */
    public void removeAdAdapter() {
        if (adAdapter != null) {
            removeAdapter(adAdapter);
            adAdapter = null;
        }
        Logger.v(TAG, "After removeAdAdapter");
        logAdapterChain();
    }

    /*********************************************************
     *
     * COMMON
     *
     ********************************************************/

    public void removeCurrentMediaAdapter() {
        // playerMode reflects whether a player adapter or a video adapter was set most recently.
        if (playerMode) {
            // Both paths clear the selected video; getInstance returns this same object because
            // the constructor is private.
            Belsario.getInstance().removePlayerAdapter();
        } else {
            Belsario.getInstance().removeVideoAdapter();
        }
    }

    /*********************************************************
     *
     * TESTING
     *
     ********************************************************/

    @VisibleForTesting
    public void setCore(@NonNull ScreenInitDelegate coreDelegate) {
        // Replaces the delegate used by setApplication, init, getAppAdapter and getSdkState; the
        // one InitBuilder made in the constructor is dropped.
        core = coreDelegate;
    }

}
