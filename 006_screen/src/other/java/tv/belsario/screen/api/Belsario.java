/*
 * Fronts the screen SDK as a lazily created singleton. It sets up the init delegate, metrics, a
 * bicast session manager and an event manager, then forwards player-adapter changes to the screen
 * controller that the delegate exposes. The expected order is setApplication first, which hands
 * the Application to the delegate's prepare, then initialize, whose delegate success callback
 * passes the sync client to the bicast session manager. Logging choices made through
 * enableVerboseLogging or enableTestLogging before initialize are copied onto the options it
 * receives. setPlayerAdapter and resetPlayerAdapter both go through resetScreen, and neither
 * touches the screen controller while it is missing or not initialized.
 */
package tv.belsario.screen.api;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import org.json.JSONObject;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.metrics.BelsarioMetricsProvider;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioPlayerAdapter;
import tv.belsario.screen.api.event.BelsarioEventManager;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.session.bicast.BelsarioBicastSessionManager;
import tv.belsario.screen.repackaged.BaseScreenController;
import tv.belsario.screen.repackaged.BaseSyncReceiverClient2;
import tv.belsario.screen.repackaged.InitDelegate;
import tv.belsario.screen.repackaged.InitDelegateFactory;
import tv.belsario.screen.repackaged.InitDelegateState;
import tv.belsario.screen.repackaged.BelsarioSdkApi;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * This class handles SDK initialization and invokes various ScreenController operations
 */
public class Belsario implements BelsarioSdkApi {

    public static final String LOG_TAG = "VZBSDK_Belsario";

    /**
     * Set only by setApplication; the three-argument initialize throws while it is still null.
     */
    public Application application;

    /**
     * Created by the constructor from InitDelegateFactory and replaceable through setController;
     * every call that reaches the screen controller asks this delegate for getBelsarioCore at that
     * moment.
     */
    @NonNull
    public InitDelegate controller;
    public IAppAdapter appAdapter;
    /**
     * When true, initialize copies loggingPreference onto the options it receives; nothing in this
     * class sets it back to false.
     */
    public boolean verboseLoggingEnabled = false;
    public BelsarioOptions.LoggingPreference loggingPreference;
    /**
     * Replaced with a new manager on each initialize call, so a manager fetched earlier through
     * the getter is not the one a later success callback initializes.
     */
    public BelsarioBicastSessionManager bicastSessionManager;
    /**
     * Created in initialize and null until then, which is why its getter is nullable.
     */
    public BelsarioEventManager eventManager;


    // Singleton implementation
    public volatile static Belsario instance;

    /**
     * Double-checked locking: the volatile field makes a fully constructed instance visible to
     * other threads, and the second null check inside the lock stops two threads that both saw
     * null from each creating an instance.
     */
    public static Belsario getInstance() {
        if(instance == null) {
            synchronized(Belsario.class) {
                if(instance == null)
                    instance = new Belsario();
            }
        }
        return instance;
    }

    /**
     * The device type is set before the init delegate is created, so it is already in place while
     * the delegate is built.
     */
    public Belsario() {
        IDUtils.setMyDeviceType("android_tv");
        controller = new InitDelegateFactory().createInitDelegate();
    }

    public void setApplication(@NonNull Application application) {
        // A null Application throws instead of being stored, because later context lookups would
        // have nothing valid to use.
        if (null != application) {
            this.application = application;
            controller.prepare(application);
        }
        else {
            // All references to 'getApplicationContext'
            // will *NOT* return valid instances
            Log.e(LOG_TAG, "setApplication called with null application instance");
            throw new RuntimeException("Call setApplication with a non null application instance");
        }
    }

    /**
     * Requires setApplication to have been called first, otherwise it throws. Null options fall
     * back to a default-built BelsarioOptions.
     */
    public void initialize(@NonNull String belsarioAppID, @NonNull final BelsarioAppAdapter appAdapter, @Nullable final BelsarioOptions belsarioOptions) {
        if (application != null) {
            // Null options go to the overload that builds default options, so the four-argument
            // path is always reached with a non-null value.
            if (belsarioOptions == null) {
                initialize(application, belsarioAppID, appAdapter);
            } else {
                initialize(application, belsarioAppID, appAdapter, belsarioOptions);
            }
        } else {
            Log.e(LOG_TAG, "Call setApplication API from Application onCreate before using initialize(String, BelsarioAppAdapter, BelsarioOptions) API");
            throw new RuntimeException("Call setApplication from Application onCreate before using this API");
        }
    }

    // Initialize with default options
    @Override
    public void initialize(@NonNull Application application, @NonNull String belsarioAppID, @NonNull BelsarioAppAdapter appAdapter) {
        initialize(application, belsarioAppID, appAdapter, new BelsarioOptions.Builder().build());
    }

    @Override
    public void initialize(@NonNull Application application, @NonNull String belsarioAppID, @NonNull BelsarioAppAdapter appAdapter, @NonNull BelsarioOptions belsarioOptions) {
        Log.i(LOG_TAG, "Init API invoked");

        bicastSessionManager = new BelsarioBicastSessionManager();

        // Set logging preference in init
        if (verboseLoggingEnabled && belsarioOptions != null) {
            // Applies only when enableVerboseLogging or enableTestLogging ran before this call;
            // for example, after enableTestLogging the options end up with DISABLE even if the
            // builder set ENABLE_INFO_LEVEL.
            belsarioOptions.setLoggingPreference(loggingPreference);
        }

        BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics().init(false, application);

        // Success hands the core's sync client to the bicast manager, while failure is only
        // logged; either way, the event manager below is still created once this call returns.
        controller.initialize(application, belsarioAppID, appAdapter, belsarioOptions, new ICommandCallback<Void>() {
            @Override
            public void onSuccess(Void type) {
                Logger.i(LOG_TAG, "Belsario SDK initialized successfully");

                BaseSyncReceiverClient2 syncClient = controller.getBelsarioCore().getSyncClient();
                Logger.d(LOG_TAG, "Sync client initialized: " + syncClient);

                // Hand the sync client to the bicast session manager
                if (syncClient != null) {
                    // A null sync client leaves the bicast manager uninitialized, and no error is
                    // reported for it.
                    bicastSessionManager.initialize(syncClient);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.e(LOG_TAG, "Failed to initialize Belsario SDK: " + error);
            }
        });

        // The provider calls getBelsarioCore on each request instead of capturing it now, so the
        // event manager sees whatever core the delegate holds at that time, including one behind a
        // delegate swapped in through setController.
        BelsarioEventManager eventManager1 = new BelsarioEventManager(new BelsarioEventManager.ScreenControllerProvider() {
            @NonNull
            @Override
            public BaseScreenController getScreenController() {
                return controller.getBelsarioCore();
            }
        });

        this.eventManager = eventManager1;
        this.eventManager.setAppAdapter(appAdapter);
    }

    // Sets the player adapter for an individual video.
    @Override
    public void setPlayerAdapter(
            @NonNull VideoInfo videoInfo,
            @NonNull BelsarioPlayerAdapter playerAdapter) {

        // Null arguments are logged and ignored rather than thrown, even though they are annotated
        // non-null.
        if (videoInfo == null) {
            Logger.e(LOG_TAG, "setPlayerAdapter called with null video info");
            return;
        }
        if (playerAdapter == null) {
            Logger.e(LOG_TAG, "setPlayerAdapter called with null adapter");
            return;
        }

        Logger.i(LOG_TAG, "setPlayerAdapter with video = " + videoInfo.toShortInlineString());
        // The screen is reset with false before the new video is sent; resetPlayerAdapter uses
        // true instead.
        resetScreen(false);
        BaseScreenController screenController = controller.getBelsarioCore();
        // The same guard as in resetScreen applies: without an initialized screen controller, the
        // video and adapter are dropped.
        if (null != screenController && screenController.isInitialized()) {
            Logger.v(LOG_TAG, "Invoking setVideoInfo and setPlayerAdapter on ScreenController");
            screenController.sendVideoInfo(videoInfo, playerAdapter);
        } else {
            Logger.v(LOG_TAG, "Screen disabled, ignoring setPlayerAdapter");
        }
    }

    @Override
    public void resetPlayerAdapter() {
        Logger.i(LOG_TAG, "resetPlayerAdapter");
        resetScreen(true);
    }

    @NonNull
    public InitDelegateState getSessionState() {
        return controller.getState();
    }

    @Nullable
    public BelsarioBicastSessionManager getBicastSessionManager() {
        return bicastSessionManager;
    }

    // Event Managers
    @Nullable
    public BelsarioEventManager getEventManager() {
        return eventManager;
    }

    public void addCustomEventAttributes(@NonNull JSONObject customAttributes) {
        if (customAttributes != null) {
            BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics().addCustomAttributes(customAttributes);
        } else {
            Logger.w(LOG_TAG, "Custom attributes are null, cannot send them");
        }
    }

    @Override
    public void enableVerboseLogging() {
        verboseLoggingEnabled = true;
        loggingPreference = BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL;
    }

    @VisibleForTesting
    public void enableTestLogging() {
        // Sets the verbose flag so initialize still overrides the options, but with DISABLE, which
        // turns SDK logging off rather than up.
        verboseLoggingEnabled = true;
        loggingPreference = BelsarioOptions.LoggingPreference.DISABLE;
    }

    @VisibleForTesting
    public void setController(@NonNull InitDelegate controller) {
        this.controller = controller;
    }

    /**
     * The flag goes unchanged to setSyncActive: false from setPlayerAdapter and true from
     * resetPlayerAdapter.
     */
    public final void resetScreen(boolean shouldClearVideo) {
        Logger.i(LOG_TAG, "resetPlayerAdapter with shouldClearVideo = " + shouldClearVideo);
        BaseScreenController screenController = controller.getBelsarioCore();
        if (null != screenController && screenController.isInitialized()) {
            screenController.setSyncActive(shouldClearVideo);
        } else {
            Logger.v(LOG_TAG, "Screen disabled, ignoring resetPlayerAdapter");
        }
    }
}
