package tv.belsario.screen.api;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.MediaSessionCompatPlayerAdapter;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioPlayerAdapter;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.controller.screen.base.BaseScreenController;
import tv.belsario.screen.init.base.BelsarioInitDelegate;
import tv.belsario.screen.init.factory.BelsarioInitDelegateFactory;
import tv.belsario.screen.init.state.BelsarioInitDelegateState;
import tv.belsario.utils.Logger;

/**
 * Belsario class - the core of Belsario SDK to enable 2-Screen functionality.
 *
 *
 * Use this from the Application's onCreate
 * <pre>
 * {@code
 *      Belsario.getInstance().setApplication(this);
 * }
 * </pre>
 *
 * Use this to initialize Belsario capability
 * <pre>
 * {@code
 *      Belsario.getInstance().initialize(belsarioAppId, appAdapter, options);
 * }
 * </pre>
 *
 * Use this to set PlayerAdapter
 * <pre>
 * {@code
 *      Belsario.getInstance().setPlayerAdapter(videoInfo, playerAdapter);
 * }
 * </pre>
 *
 * Use this to reset PlayerAdapter
 * <pre>
 * {@code
 *      Belsario.getInstance().resetPlayerAdapter();
 * }
 * </pre>
 *
 */
public class Belsario implements IBelsario {

    private static final String LOG_TAG = "VZBSDK_Belsario";

    /* ************************************************
     * Lazy initialized Singleton
     * ************************************************
     */
    private static volatile Belsario sInstance = null;

    /**
     * Double-checked locking. The volatile field makes other threads see a fully built instance,
     * so the constructor runs at most once.
     */
    public static Belsario getInstance() {
        if (null == sInstance) {
            synchronized (Belsario.class) {
                if (null == sInstance) {
                    sInstance = new Belsario();
                }
            }
        }
        return sInstance;
    }

    /* ************************************************
     * Constructor
     * ************************************************
     */
    private Belsario() {

        // The delegate is created here, so initDelegate is set for every caller of getInstance.
        // Only setInitDelegate replaces it.
        BelsarioInitDelegateFactory initDelegateFactory = new BelsarioInitDelegateFactory();
        initDelegate = initDelegateFactory.createInitDelegate();
    }

    /* ************************************************
     * Set Application
     * ************************************************
     */

    private Application application;
    private IAppAdapter appAdapter;

    /**
     * Must run before initialize(String, BelsarioAppAdapter, BelsarioOptions). A null application
     * throws here, because that initialize depends on the stored value. This also starts app state
     * monitoring through the delegate.
     */
    public void setApplication(@NonNull Application application) {
        if (null == application) {
            Log.e(LOG_TAG, "setApplication called with null application instance");
            throw new RuntimeException("Call setApplication with a non null application instance");
        }
        this.application = application;
        initDelegate.initAppStateMonitor(application);
    }

    /* ************************************************
     * Initialize SDK
     * ************************************************
     */

    /**
     * Initialize the Belsario capability with the application passed to setApplication.
     *
     * @param appId       Make sure to use the right appId
     * @param appAdapter  Pass in a valid appAdapter
     * @param options     BelsarioOptions, or null to use the default options
     */
    public void initialize(@NonNull String appId,
                           @NonNull BelsarioAppAdapter appAdapter,
                           @Nullable BelsarioOptions options) {
        // Only this overload needs setApplication. The other overloads receive the application
        // directly and skip this check.
        if (null == application) {
            Log.e(LOG_TAG, "Call setApplication API from Application onCreate before using initialize(String, BelsarioAppAdapter, BelsarioOptions) API");
            throw new RuntimeException("Call setApplication from Application onCreate before using this API");
        }

        // Null options go to the three-argument form, which builds default options.
        if (null == options) {
            this.initialize(this.application, appId, appAdapter);
        } else {
            this.initialize(this.application, appId, appAdapter, options);
        }
    }

    /**
     * Initialize the Belsario capability with default options.
     * <p>
     * Note : Avoid using this method explicitly, setApplication should be called from Application onCreate and use initialize(String, BelsarioAppAdapter, BelsarioOptions) for smooth usage
     *
     * @param application Pass in the application
     * @param appId       Make sure to use the right appId
     * @param appAdapter  Pass in a valid appAdapter
     */
    @Override
    public void initialize(@NonNull Application application,
                           @NonNull String appId,
                           @NonNull BelsarioAppAdapter appAdapter) {
        // Initialize with the default options
        BelsarioOptions options = new BelsarioOptions.Builder().build();
        initialize(application, appId, appAdapter, options);
    }

    /**
     * Initialize the Belsario capability.
     *
     * @param application   Pass in the application instance
     * @param appId         Make sure to use the right appId
     * @param appAdapter    Pass in a valid appAdapter
     * @param belsarioOptions Pass in a valid belsarioOptions
     */
    @Override
    public void initialize(@NonNull Application application,
                           @NonNull String appId,
                           @NonNull BelsarioAppAdapter appAdapter,
                           @NonNull BelsarioOptions belsarioOptions) {

        Log.i(LOG_TAG, "Init API invoked");
        // The legacy logging calls override the preference the caller put in the options. They
        // take effect only if made before this call. The caller's options object is changed in
        // place.
        if (mDidUserChangeLogLevel && null != belsarioOptions) {
            belsarioOptions.setLoggingPreference(loggingPreferenceByLegacyAPIs);
        }
        initDelegate.init(application, appId, appAdapter, belsarioOptions);
   }

    /* ************************************************
     * setPlayerAdapter API
     * ************************************************
     */

    /**
     * Use this API to set the current video attributes and the associated playerAdapter
     *
     * @param videoInfo      Pass in a valid VideoInfo
     * @param playerAdapter  Pass in a valid BelsarioPlayerAdapter
     */
    @Override
    public void setPlayerAdapter(@NonNull VideoInfo videoInfo,
                                 @NonNull BelsarioPlayerAdapter playerAdapter) {

        // Null inputs only log and return; the reset below is skipped, so the previous adapter and
        // video stay in place.
        if (null == videoInfo) {
            Logger.e(LOG_TAG, "setPlayerAdapter called with null video info");
            return;
        }

        if (null == playerAdapter) {
            Logger.e(LOG_TAG, "setPlayerAdapter called with null adapter");
            return;
        }

        // The reset passes false so the current video is not cleared, because new video info is
        // set right after.
        Logger.i(LOG_TAG, "setPlayerAdapter with video = " + videoInfo.toShortInlineString());
        // reset first
        resetPlayerAdapter(false);

        BaseScreenController screenController = initDelegate.getScreenController();
        // If the controller is missing or not ready, the video and adapter are not stored
        // anywhere, so they are lost.
        if (null != screenController && screenController.isScreenControllerReady()) {
            Logger.v(LOG_TAG, "Invoking setVideoInfo and setPlayerAdapter on ScreenController");

            // set video info in screen controller
            if (playerAdapter instanceof MediaSessionCompatPlayerAdapter) {
                MediaSessionCompatPlayerAdapter mediaSessionCompatPlayerAdapter = (MediaSessionCompatPlayerAdapter) playerAdapter;
                MediaSessionCompat mediaSessionCompat = mediaSessionCompatPlayerAdapter.getMediaSessionCompat();
                screenController.setVideoInfo(videoInfo, mediaSessionCompat);
            } else {
                screenController.setVideoInfo(videoInfo);
            }

            // set player adapter in screen controller
            screenController.setPlayerAdapter(playerAdapter);
        }
    }

    /* ************************************************
     * Player Adapter Reset (call when video stops or
     * video view is destroyed)
     * ************************************************
     */

    /**
     * Use this API to reset the current playerAdapter and video info
     */
    @Override
    public void resetPlayerAdapter() {
        Logger.i(LOG_TAG, "resetPlayerAdapter");
        // The public reset clears the video. The private form lets setPlayerAdapter keep it.
        resetPlayerAdapter(true);
    }

    private void resetPlayerAdapter(boolean shouldClearVideo) {
        Logger.i(LOG_TAG, "resetPlayerAdapter with shouldClearVideo = " + shouldClearVideo);

        BaseScreenController screenController = initDelegate.getScreenController();
        if (null != screenController && screenController.isScreenControllerReady()) {
            // Does nothing before the controller is ready. The adapter is reset before the video
            // info in both cases.
            screenController.resetPlayerAdapter(shouldClearVideo);
            screenController.resetVideoInfo();
        }
    }

    /* ************************************************
     * Get Init state
     * ************************************************
     */
    @NonNull
    public BelsarioInitDelegateState getBelsarioInitState() {
        return this.initDelegate.getInitState();
    }

    /* ************************************************
     * Log settings
     * ************************************************
     */

    private boolean mDidUserChangeLogLevel = false;
    /**
     * Applied at initialize only when mDidUserChangeLogLevel is set. The last legacy call made
     * wins.
     */
    private BelsarioOptions.LoggingPreference loggingPreferenceByLegacyAPIs;

    /**
     * Call this method to enable verbose logging. The logging preference is applied to the options passed to initialize.
     * <p>
     * Do not enable this in a production build, as sensitive logs may be generated inadvertently.
     * <p>
     * Typically, you can enable this log in Application onCreate for a debug build (BuildConfig.DEBUG == true)
     */
    @Override
    public void enableVerboseLogging() {
        // Only records the preference; nothing changes until the next initialize call.
        mDidUserChangeLogLevel = true;
        loggingPreferenceByLegacyAPIs = BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL;
    }


    /**
     * Turn off logging for the options passed to initialize.
     *
     */
    @VisibleForTesting
    public void disableLogging() {
        mDidUserChangeLogLevel = true;
        loggingPreferenceByLegacyAPIs = BelsarioOptions.LoggingPreference.DISABLE;
    }

    /* ************************************************
     * Common Init delegate
     * ************************************************
     */

    @NonNull
    private BelsarioInitDelegate initDelegate;

    /**
     * Replaces the delegate built in the constructor. It must not be null, because every public
     * method dereferences it.
     */
    @VisibleForTesting
    public void setInitDelegate(@NonNull BelsarioInitDelegate initDelegate) {
        this.initDelegate = initDelegate;
    }
}
