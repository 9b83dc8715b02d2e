package tv.belsario.screen.init.delegate;

import android.app.Application;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/*
 * This class provides support for late SDK initialization with init invocation memorized when the
 * app is in the background, and re-invoked when the app goes to the foreground.
 * Deferral applies only when the options do not allow init in the background.
 */
public class InitLifecycleHandler extends BaseInitDelegate implements AppStateListener {

    private final AppStateMonitor appStateMonitor;
    /**
     * prepare runs on every initialize, including replays from onForeground, so this flag limits
     * appStateMonitor.init to one call.
     */
    private boolean monitorInitialized;


    /**
     * The callback from the latest call; a deferred init is replayed with it.
     */
    private ICommandCallback<Void> initCallback;
    /**
     * If the app has called into our init() when in the background, we'll save those params here,
     * and restore them to actually initialize Belsario when app goes to the foreground.
     */
    private InitParams savedInitParams;

    public InitLifecycleHandler(@NonNull ScreenInitDelegate initDelegate,
                                @NonNull InitState sdkContext,
                                @NonNull AppStateMonitor appStateMonitor) {
        super(initDelegate, sdkContext);
        this.appStateMonitor = appStateMonitor;
    }

    @Override
    public void initialize(@NonNull Application application,
                           @NonNull String appId,
                           @NonNull IAppAdapter appAdapter,
                           @NonNull BelsarioOptions options,
                           @NonNull ICommandCallback<Void> callback) {

        // Kept for re-invoking a deferred init
        initCallback = callback;

        // Preparation is the first thing the BELSARIO SDK would do during init
        prepare(application);

        // Skipped once the context already holds a trigger state.
        if (sdkContext.getInitTriggerAppState() == null) {
            sdkContext.getTracker().recordInitTriggerAppState(appStateMonitor);
        }

        // Run only when we're in the foreground or we are configured to init BELSARIO when in the
        // background
        if (options.shouldInitInBackground() || appStateMonitor.isAppInForeground()) {
            // The current invocation parameters merit immediate handling. But we must clear the
            // parameters for the future, since in this scenario, we cannot store them.
            savedInitParams = null;
            // Proceed with actual initialization
            super.initialize(application, appId, appAdapter, options, callback);
        } else { // the app is in the background
            // A later background call replaces the saved parameters, so only the most recent call
            // is replayed.
            Logger.w(TAG, "App is NOT in foreground, saving init params.");
            // Save params for handling later
            savedInitParams = new InitParams(application, appId, appAdapter, options);
            // Listen for app state changes as we are outside of the foreground.
            appStateMonitor.addListener(this);
        }
    }

    @Override
    public void prepare(@NonNull Application application) {
        // Runs before the foreground check, so the monitor is initialized even when init is
        // deferred.
        if (!monitorInitialized) {
            monitorInitialized = true;
            Logger.i(TAG,"Initializing AppStateMonitor");
            appStateMonitor.init(application);
        }
        super.prepare(application);
    }

    /**
     * The application has come to the foreground. Retry initializing Belsario based on the saved init
     * parameters.
     */
    @Override
    public void onForeground() {
        Logger.d(TAG, "onForeground: savedInitParams = " + savedInitParams);
        // The replay goes through initialize again. In the foreground it clears savedInitParams,
        // so later foreground events do nothing.
        if (savedInitParams != null) {
            InitParams p = savedInitParams;
            initialize(p.application, p.appId, p.appAdapter, p.belsarioOptions, initCallback);
        }
    }

    /**
     * Invoked when the app goes to the background; nothing to do here.
     */
    @Override
    public void onBackground() {
        Logger.d(TAG, "onBackground: do nothing");
    }

    /**
     * A container for the parameters of a deferred init call.
     */
    private static class InitParams {
        /**
         * Holds the references passed in; nothing is copied.
         */
        Application application;
        String appId;
        IAppAdapter appAdapter;
        BelsarioOptions belsarioOptions;

        public InitParams(
                Application application,
                String appId,
                IAppAdapter appAdapter,
                BelsarioOptions belsarioOptions) {
            this.application = application;
            this.appId = appId;
            this.appAdapter = appAdapter;
            this.belsarioOptions = belsarioOptions;
        }

        @NonNull
        @Override
        public String toString() {
            return "InitParams{" +
                    "application=" + application +
                    ", appId='" + appId + '\'' +
                    ", appAdapter=" + appAdapter +
                    ", belsarioOptions=" + belsarioOptions +
                    '}';
        }
    }

}
