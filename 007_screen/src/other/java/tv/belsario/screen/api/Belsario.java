/*
 * Keeps one process-wide SDK entry point that hands initialization to a delegate and maintains a
 * singly linked chain of adapters. The chain's head is firstAdapter and its tail is lastAdapter,
 * the VZBFirstAdapter made in the constructor. Adapters are prepended with addAdapter, while video
 * and ad adapters are spliced in just ahead of the tail or the video adapter by finding the link
 * that points at them. Player and video adapter calls are ignored until ScreenController reports
 * its config fetched, and they pass the chosen video to ScreenController. Legacy logging calls
 * only record a preference, which init later writes into the options it is given.
 */
package tv.belsario.screen.api;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import tv.belsario.screen.api.adapter.BasePhysicalRemoteAdapter;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapterWithStop;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.adapter.VZBBaseAdapter;
import tv.belsario.screen.api.adapter.VZBFirstAdapter;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioPlayerAdapter;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.init.base.BelsarioInitDelegate;
import tv.belsario.screen.init.factory.BelsarioInitDelegateFactory;
import tv.belsario.screen.init.state.BelsarioInitDelegateState;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class Belsario {
    private static final String LOG_TAG = "VZBSDK_Belsario";

    private static Belsario sInstance = null;

    // Logging flags
    private boolean mDidUserChangeLogLevel = false;
    /**
     * Read only in init and applied only when mDidUserChangeLogLevel is true, so while the flag is
     * false the logging preference in BelsarioOptions stands.
     */
    private BelsarioOptions.LoggingPreference loggingPreferenceByLegacyAPIs;

    /**
     * Set only by setApplication; the initialize overload without an Application throws while this
     * is still null.
     */
    private Application application;

    // BASE ADAPTER
    private VZBAdapter lastAdapter;

    // BASE ADAPTER when using VideoAdapter API's
    private VZBAdapter videoAdapter;

    // First adapter in the chain
    private VZBAdapter firstAdapter;
    
    // In case the adapters are being used
    private Activity mActivity;

    // Physical remote
    private BasePhysicalRemoteAdapter physicalRemoteAdapter;

    /**
     * Set by setAdAdapter and reset to null by removeAdAdapter and removeAllAdapters.
     */
    private VZBAdapter adAdapter;

    // Boolean flag to determine whether the customer has used the V2 (playerAdapters) or V1 (videoAdapters) APIs
    private boolean isUsingV2Apis = true;

    // Delegate to initialize the Belsario instance
    @NonNull
    private BelsarioInitDelegate initDelegate;

    /**
     * Creates the instance lazily on the first call; every later call returns that same object, so
     * the adapter chain and init state are shared by all callers.
     */
    public static Belsario getInstance() {
        if (null == sInstance) {
            sInstance = new Belsario();
        }

        return sInstance;
    }

    private Belsario() {
        // init the delegate
        BelsarioInitDelegateFactory initDelegateFactory = new BelsarioInitDelegateFactory();
        // The delegate is made first because setApplication, init and the state getters all go
        // through it.
        initDelegate = initDelegateFactory.createInitDelegate();

        // This tail stays in lastAdapter for the life of the instance; removeAllAdapters stops at
        // it, and video and ad adapters are inserted ahead of it.
        lastAdapter = new VZBFirstAdapter();
        firstAdapter = lastAdapter;

        // After this line the chain is PhysicalRemoteAdapterWithStop -> VZBFirstAdapter. mActivity
        // is still null here, so no activity is passed to the new adapter.
        setPhysicalRemoteAdapter(true);

        Logger.d(LOG_TAG, "Initialized Belsario with adapters");
        logAdapters();
    }

    /**
     * Each of the three legacy logging calls overwrites the previous choice, so the last one made
     * before init wins; nothing changes until init runs.
     */
    public void disableLogging() {
        mDidUserChangeLogLevel = true;
        loggingPreferenceByLegacyAPIs = BelsarioOptions.LoggingPreference.DISABLE;
    }

    public void enableLogging() {
        mDidUserChangeLogLevel = true;
        loggingPreferenceByLegacyAPIs = BelsarioOptions.LoggingPreference.ENABLE_INFO_LEVEL;
    }

    public void enableVerboseLogging() {
        mDidUserChangeLogLevel = true;
        loggingPreferenceByLegacyAPIs = BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL;
    }

    public void initialize(
            @NonNull Application application, @NonNull String belsarioAppID,
            @NonNull BelsarioAppAdapter appAdapter) {
        // Defaults both production and the device IP sync channel to true, unlike the
        // three-argument init, which passes false for the sync channel.
        BelsarioOptions options = new BelsarioOptions.Builder()
                .enableProduction(true)
                .setUseDeviceIPSyncChannel(true)
                .build();
        initialize(application, belsarioAppID, appAdapter, options);
    }

    public void initialize(
            @NonNull Application application, @NonNull String belsarioAppID,
            @NonNull BelsarioAppAdapter appAdapter,
            @NonNull BelsarioOptions options) {
        Logger.i(LOG_TAG, "Initializing Belsario SDK with appId=" + belsarioAppID);
        // The physical remote adapter added by the constructor is unlinked and dropped before
        // init, so it is absent from the chain until setPhysicalRemoteAdapter is called again.
        removePhysicalRemoteAdapter();
        init(application, belsarioAppID, appAdapter, options);
    }

    public boolean wasAppLaunchedByBelsario() {
        return ScreenController.getInstance().wasAppLaunchedFromBelsario();
    }


    public void setPlayerAdapter(VideoInfo videoInfo, BelsarioPlayerAdapter adapter)  {
        if (!ScreenController.getInstance().isConfigFetched()) {
            Logger.v(LOG_TAG, "Ignoring setPlayerAdapter API call as the SDK not ready yet or it's disabled");
            return;
        }

        if (null == adapter) {
            Logger.e(LOG_TAG, "setPlayerAdapter called with null adapter");
            return;
        }

        Logger.d(LOG_TAG, "setPlayerAdapter with video: " + videoInfo);

        // don't clear selected video even if there's an existing adapter while setting the new adapter
        // just clear the existing adapter chain
        resetPlayerAdapter(false);

        // The visible activity is read once and given to every player adapter in the chain that
        // has none; it may itself be null.
        Activity activity = AppStateMonitor.getInstance().getVisibleActivity();
        Log.i(LOG_TAG, "setPlayerAdapter - visible activity = " + activity);

        VZBBaseAdapter current = adapter;
        // Fills in a missing activity on each player adapter of the given chain, stopping at the
        // first link that is not a BelsarioPlayerAdapter. An activity already set is kept.
        while (null != current && current instanceof BelsarioPlayerAdapter) {
            BelsarioPlayerAdapter playerAdapter = (BelsarioPlayerAdapter)current;
            if (null == playerAdapter.getActivity()) {
                playerAdapter.setActivity(activity);
                Logger.w(LOG_TAG, "Setting current activity automatically");
            }

            current = ((VZBAdapter) current).getNext();
        }

        // After the reset the chain is just the tail L, so a given chain A -> B becomes A -> B ->
        // L.
        addAdapter(adapter);

        Logger.d(LOG_TAG, "After setPlayerAdapters");
        logAdapters();

        Logger.d(LOG_TAG, "Invoking setSelectedVideo() video = " + videoInfo);
        // The video is handed over only after the new chain is in place.
        ScreenController.getInstance().setSelectedVideo(videoInfo);
    }


    @Deprecated
    public void removePlayerAdapter() {
        resetPlayerAdapter();
    }

    public void resetPlayerAdapter() {
        resetPlayerAdapter(true);
    }

    /**
     * Does nothing, not even clearing the video, until config is fetched. clearSelectedVideo is
     * true for the public calls and false when setPlayerAdapter replaces a chain.
     */
    private void resetPlayerAdapter(boolean clearSelectedVideo) {
        if (!ScreenController.getInstance().isConfigFetched()) {
            Logger.v(LOG_TAG, "Ignoring resetPlayerAdapter API call as the SDK not ready yet or it's disabled");
            return;
        }

        Logger.d(LOG_TAG, "removePlayerAdapters");

        removeAllAdapters();

        Logger.v(LOG_TAG, "After removePlayerAdapters");
        logAdapters();

        if (clearSelectedVideo) {
            ScreenController.getInstance().clearSelectedVideo();
        }
    }

    /**
     * Must run with a non-null application before initialize(String, BelsarioAppAdapter,
     * BelsarioOptions). Null throws instead of returning.
     */
    public void setApplication(@NonNull Application application) {
        if (null == application) {
            Log.e(LOG_TAG, "setApplication called with null application instance");
            throw new RuntimeException("Call setApplication with a non null application instance");
        }

        this.application = application;
        // Starts the app state monitor through the delegate as soon as the application is known.
        initDelegate.initAppStateMonitor(application);
    }

    public void initialize(
            @NonNull String belsarioAppID, @NonNull BelsarioAppAdapter appAdapter, @Nullable BelsarioOptions options) {

        if (null == application) {
            Log.e(LOG_TAG, "Call setApplication API from Application onCreate before using initialize(String, BelsarioAppAdapter, BelsarioOptions) API");
            throw new RuntimeException("Call setApplication from Application onCreate before using this API");
        }

        // A null options object falls back to the three-argument initialize, which builds
        // production and sync-channel defaults of true.
        if (null == options) {
            initialize(application, belsarioAppID, appAdapter);
        } else {
            initialize(application, belsarioAppID, appAdapter, options);
        }
    }


    /**
     * Equivalent to isProduction true and useDeviceIPSyncChannel false.
     */
    public void init(@NonNull Application application, @NonNull String appIDKey, @NonNull IAppAdapter appAdapter) {
        init(application, appIDKey, appAdapter, true, false);
    }

    public void init(@NonNull Application application, @NonNull String appIDKey, @NonNull IAppAdapter appAdapter, boolean isProduction) {
        init(application, appIDKey, appAdapter, isProduction, false);
    }

    public void init(@NonNull Application application, @NonNull String appIDKey, @NonNull IAppAdapter appAdapter, boolean isProduction, boolean useDeviceIPSyncChannel) {
        BelsarioOptions options = new BelsarioOptions.Builder()
                .enableProduction(isProduction)
                .setUseDeviceIPSyncChannel(useDeviceIPSyncChannel)
                .build();
        init(application, appIDKey, appAdapter, options);
    }

    public void init(@NonNull Application application, @NonNull String appId, @NonNull IAppAdapter appAdapter, @NonNull BelsarioOptions options) {

        // Apply the logging preference set through the legacy logging APIs
        Log.i(LOG_TAG, "Init API invoked");
        // The caller's options object itself is changed, so a legacy call such as
        // enableVerboseLogging replaces whatever logging preference was given to the builder. Null
        // options skip the override and go straight to the delegate.
        if (mDidUserChangeLogLevel && options != null) {
            options.setLoggingPreference(loggingPreferenceByLegacyAPIs);
        }

        initDelegate.init(application, appId, appAdapter, options);
    }

    public void uninit() {
    }

    /**
     * Returns the head; following getNext from here walks every link down to the tail.
     */
    public VZBBaseAdapter getAdapter() {
        return firstAdapter;
    }

    @Nullable
    public IAppAdapter getAppAdapter() {
        return initDelegate.getAppAdapter();
    }

    @NonNull
    public BelsarioInitDelegateState getBelsarioInitState() {
        return initDelegate.getInitState();
    }

    public void addAdapter(VZBAdapter adapter) {

        // The adapter is prepended together with any links already after it: the last link of its
        // own chain is pointed at the current head. Example: with the chain P -> L, adding X gives
        // X -> P -> L.
        VZBBaseAdapter lastAdapterInChain = adapter.getLast();
        lastAdapterInChain.setNext(firstAdapter);
        firstAdapter = adapter;

        Logger.v(LOG_TAG, "After addAdapter");
        logAdapters();
    }

    private void removeAllAdapters() {
        // Unlinks every link ahead of lastAdapter one at a time from the head, so physical remote,
        // video and ad adapters are all taken out; the videoAdapter and adAdapter fields are then
        // reset to match.
        VZBAdapter current = firstAdapter;

        while (null != current && current != lastAdapter) {
            // go next before removing, because it will be set to null while removing
            VZBAdapter next = (VZBAdapter) current.getNext(); // guaranteed by the above condition
            // Each call removes the current head, so removeAdapter finds its match on the first
            // step.
            removeAdapter(current);
            current = next;
        }
        videoAdapter = null;
        adAdapter = null;
    }

    public void removeAdapter(VZBAdapter adapter) {
        // Walks from the head while remembering the previous link. The match is bypassed and its
        // next set to null, and if it was the head its successor becomes firstAdapter. Example:
        // removing V from P -> V -> L gives P -> L. An adapter not in the chain leaves it
        // unchanged.
        VZBAdapter parent = null;
        VZBBaseAdapter current = firstAdapter;

        while (current instanceof VZBAdapter) {
            Logger.v(LOG_TAG, " current = " + (null != current ? current.getClass().getSimpleName() : "NULL"));
            logAdapters();

            VZBAdapter currentAdapter = (VZBAdapter)current;
            if (currentAdapter == adapter) {
                if (null != parent) {
                    parent.setNext(currentAdapter.getNext());
                    currentAdapter.setNext(null);
                } else {
                    firstAdapter = (VZBAdapter) currentAdapter.getNext();
                    currentAdapter.setNext(null);
                }
                return;
            }

            parent = currentAdapter;
            Logger.v(LOG_TAG, " current adapter's base = " + (null != currentAdapter && null != currentAdapter.getNext() ? currentAdapter.getNext().getClass().getSimpleName() : "NULL"));
            // Update
            current = currentAdapter.getNext();
        }
    }

    public void setPhysicalRemoteAdapter(boolean stopReceiver) {
        // The old physical remote adapter is unlinked first so two never sit in the chain
        // together. The new one gets the activity last stored by setVideoAdapter, if any, and is
        // prepended at the head.
        removePhysicalRemoteAdapter(); // to remove a old one if existing
        if (stopReceiver) {
            physicalRemoteAdapter = new PhysicalRemoteAdapterWithStop();
        } else {
            physicalRemoteAdapter = new PhysicalRemoteAdapter();
        }
        if (null != mActivity) {
            physicalRemoteAdapter.setActivity(mActivity);
        }

        addAdapter(physicalRemoteAdapter);

        Logger.v(LOG_TAG, "After setPhysicalRemoteAdapter");
        logAdapters();
    }

    public void setPhysicalRemoteAdapter() {
        setPhysicalRemoteAdapter(false);
    }

    public void removePhysicalRemoteAdapter() {
        // With no adapter set this only logs; otherwise the adapter is unlinked and its activity
        // removed before the field is cleared.
        if (null != physicalRemoteAdapter) {
            removeAdapter(physicalRemoteAdapter);
            physicalRemoteAdapter.removeActivity();
            physicalRemoteAdapter = null;
        }

        Logger.v(LOG_TAG, "After removePhysicalRemoteAdapter");
        logAdapters();
    }

    public void setVideoAdapter(Activity activity, VideoInfo videoInfo, VZBAdapter adapter) {
        if (!ScreenController.getInstance().isConfigFetched()) {
            Logger.v(LOG_TAG, "Ignoring setVideoAdapter API call as the SDK not ready yet or it's disabled");
            return;
        }

        // From here on removePlayerOrVideoAdapterBasedOnAPIVersion takes the removeVideoAdapter
        // path; nothing in this class sets the flag back to true.
        isUsingV2Apis = false;
        Logger.d(LOG_TAG, "starting setVideoAdapter with video: " + videoInfo);

        // don't clear selected video even if there's an existing adapter while setting the new adapter
        // just clear the existing video adapter chain
        removeVideoAdapter(false);

        videoAdapter = adapter;
        // The video adapter is spliced in just ahead of the tail. P -> L becomes P -> V -> L, and
        // a chain of only L becomes V -> L with V as the head.
        videoAdapter.setNext(lastAdapter);
        // Null means either the tail is the head or it was not found; both cases make the video
        // adapter the new head.
        VZBAdapter previousParentOfBase = getParentAdapter(lastAdapter);
        if (null != previousParentOfBase) {
            previousParentOfBase.setNext(videoAdapter);
        } else {
            // this is the first and only adapter in the list
            firstAdapter = videoAdapter;
        }
        Logger.v(LOG_TAG, "After setVideoAdapter");
        logAdapters();

        // Storing the activity lets a physical remote adapter made later by
        // setPhysicalRemoteAdapter receive it too.
        mActivity = activity;
        if (null != physicalRemoteAdapter) {
            physicalRemoteAdapter.setActivity(activity);
        } else {
            Logger.w(LOG_TAG, "Trying to set activity on a null physicalRemoteAdapter!");
        }

        Logger.v(LOG_TAG, "Invoking setSelectedVideo() video = " + videoInfo);
        ScreenController.getInstance().setSelectedVideo(videoInfo);
    }

    @Deprecated
    public void removeVideoAdapter() {
        removeVideoAdapter(true);
    }

    /**
     * Besides unlinking the video adapter, this clears the stored activity and the physical remote
     * adapter's activity, even when no video adapter was set.
     */
    private void removeVideoAdapter(boolean clearSelectedVideo) {
        if (!ScreenController.getInstance().isConfigFetched()) {
            Logger.v(LOG_TAG, "Ignoring removeVideoAdapter API call as the SDK not ready yet or it's disabled");
            return;
        }

        Logger.d(LOG_TAG, "removing video adapter.");
        if (null != videoAdapter) {
            removeAdapter(videoAdapter);
            videoAdapter = null;
        }
        Logger.v(LOG_TAG, "After removeVideoAdapter");
        logAdapters();

        mActivity = null;
        if (null != physicalRemoteAdapter) {
            physicalRemoteAdapter.removeActivity();
        }

        if (clearSelectedVideo) {
            ScreenController.getInstance().clearSelectedVideo();
        }
    }

    public void setAdAdapter(VZBAdapter adapter) {
        // Unlike the player and video calls, this is not gated on fetched config. Any earlier ad
        // adapter is taken out first, so only one is ever linked.
        removeAdAdapter(); // to remove a old one if existing

        VZBAdapter baseOfAdAdapter;
        if (null == videoAdapter) {
            // chain is: adAdapter --> lastAdapter
            baseOfAdAdapter = lastAdapter;
        } else {
            // chain is: adAdapter --> videoAdapter --> lastAdapter
            baseOfAdAdapter = videoAdapter;
        }
        adAdapter = adapter;
        // With P -> V -> L the ad adapter goes ahead of V, giving P -> A -> V -> L; with no video
        // adapter, P -> L becomes P -> A -> L.
        adAdapter.setNext(baseOfAdAdapter);
        VZBAdapter previousParentOfBase = getParentAdapter(baseOfAdAdapter);
        if (null != previousParentOfBase) {
            previousParentOfBase.setNext(adAdapter);
        } else {
            // this is the first and only adapter in the list
            firstAdapter = adAdapter;
        }

        Logger.v(LOG_TAG, "After setAdAdapter");
        logAdapters();
    }

    public void removeAdAdapter() {
        if (null != adAdapter) {
            removeAdapter(adAdapter);
            adAdapter = null;
        }
        Logger.v(LOG_TAG, "After removeAdAdapter");
        logAdapters();
    }

    // get the parent VZBAdapter for the given baseAdapter
    private VZBAdapter getParentAdapter(VZBBaseAdapter baseAdapter) {
        // Returns the link whose next is baseAdapter. Null means baseAdapter is the head, or was
        // not reached before the end or the first link that is not a VZBAdapter; callers treat
        // null as the head case.
        VZBAdapter parent = null;
        VZBBaseAdapter current = firstAdapter;

        while (null != current) {
            if (current == baseAdapter) {
                return parent;
            }

            if (!(current instanceof VZBAdapter)) {
                // reached the end of the chain without finding the adapter
                return null;
            }

            parent = (VZBAdapter) current;
            current = parent.getNext();
        }

        return null;
    }

    public void removePlayerOrVideoAdapterBasedOnAPIVersion() {
        // isUsingV2Apis starts true and is set false only by setVideoAdapter; both paths clear the
        // selected video.
        if (isUsingV2Apis) {
            Belsario.getInstance().removePlayerAdapter();
        } else {
            Belsario.getInstance().removeVideoAdapter();
        }
    }

    private void logAdapters() {
        // Logs every VZBAdapter link as EXT, then the first link that is not a VZBAdapter as BASE,
        // or NULL if the walk ran off the end.
        VZBBaseAdapter current = firstAdapter;

        while (current instanceof VZBAdapter) {
            VZBAdapter currentAdapter = (VZBAdapter)current;
            Logger.v(LOG_TAG, "[EXT-] " + currentAdapter.getClass().getName());
            current = currentAdapter.getNext();
        }
        Logger.v(LOG_TAG, "[BASE] " + (null != current ? current.getClass().getName() : "NULL"));
    }

    @VisibleForTesting
    public void setInitDelegate(@NonNull BelsarioInitDelegate initDelegate) {
        // Replaces the delegate made in the constructor; later init, app adapter and state calls
        // all go to the new one.
        this.initDelegate = initDelegate;
    }
}
