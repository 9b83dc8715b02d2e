/*
 * Turns SDK events into metrics logs through static state shared by every caller. init builds the
 * metrics backend and the default properties, and trackScreenLaunched adds device and init-state
 * defaults once a device service is detected. Each track method copies the defaults into a fresh
 * property set, adds its own fields and passes it to logMetrics. Events fired while the backend is
 * missing or disabled are queued and replayed in order once init has run and enable has been
 * called, whichever comes last.
 */
package tv.belsario.screen.metrics;

import android.app.Application;
import android.os.Build;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.IMetrics;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.metrics.BelsarioMetrics;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.messages.SigninEvent;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.discovery.SSDPIDManager;
import tv.belsario.screen.discovery.SSDPServiceInstance;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

public class MetricsAdapter {

	private static final String LOG_TAG = "VZBSDK_Metrics";

	/**
	 * Null until init runs; together with mEnabled it decides in shouldLog whether events are sent
	 * or queued.
	 */
	private static IMetrics metrics = null;

	private static boolean mEnabled = false;

    /**
     * Created in init and later filled in by trackScreenLaunched; every event starts from a copy,
     * so the device fields appear only on events built after the device service callback has run.
     */
    private static MetricsProperties mDefaultProperties;

	public static void init(Application application, JSONObject jsonObject) {
        metrics = new BelsarioMetrics(application, ConfigManager.getInstance(), jsonObject, false);
        mDefaultProperties = new MetricsProperties();
        mDefaultProperties.put(MetricsProperties.Key.SCREEN_SDK_VERSION, "4.1.8-rc3");
        mDefaultProperties.put(MetricsProperties.Key.SCREEN_OS_VERSION, Build.VERSION.RELEASE);
        // Flushes events queued before init, but only if enable was already called; otherwise the
        // flush happens when enable runs.
        checkAndLogSavedMetrics();
		Logger.d(LOG_TAG, "Metrics adapter initialized");
	}

	public static void enable() {
		mEnabled = true;
        // Covers events queued while disabled once init has already run; if init has not run yet,
        // this flush does nothing and the one at the end of init sends them.
        checkAndLogSavedMetrics();
	}

	public static void disable() {
		mEnabled = false;
	}

	private static boolean shouldLog() {
		return null != metrics && mEnabled;
	}

    /**
     * The defaults are appended into a new object, so per-event puts land in a separate object
     * from mDefaultProperties.
     */
    private static MetricsProperties createMetricsProperties() {
        MetricsProperties metricsProperties = new MetricsProperties();
        metricsProperties.append(mDefaultProperties.getProperties());
        return metricsProperties;
    }

	// ----------------------------------------------------
	// AppLaunch Workflow
	// ----------------------------------------------------

	public static void trackScreenLaunched(final boolean isLaunchedWithBelsario, final String vzbLaunchParam) {
		// The launch event is built inside this callback, so nothing is logged for the launch
		// until the device service is detected.
		SSDPIDManager.getInstance().getDeviceService(new SSDPIDManager.DeviceServiceCallback() {
			@Override
			public void onDeviceServiceDetected(SSDPServiceInstance deviceService) {

				String creativeId = deviceService.getMetricsUSN();

                // Joins the metrics USN and the friendly name with a colon; for example, USN "abc"
                // and name "Living Room" give "abc:Living Room", which is used as both distinct_id
                // and SCREEN_DEVICE_ID.
                String deviceId = String.format("%s:%s", creativeId, deviceService.mFriendlyName);
                mDefaultProperties.put(MetricsProperties.Key.distinct_id, deviceId);
                mDefaultProperties.put(MetricsProperties.Key.SCREEN_DEVICE_ID, deviceId);
                mDefaultProperties.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME, deviceService.mFriendlyName);

				mDefaultProperties.put(MetricsProperties.Key.SCREEN_MAC_ADDRESS, "UNKNOWN");
				mDefaultProperties.put(MetricsProperties.Key.SCREEN_INTERNAL_IP, deviceService.mInternalIP);
				mDefaultProperties.put(MetricsProperties.Key.INTERNAL_IP_ADDRESS, deviceService.mInternalIP);

				mDefaultProperties.put(MetricsProperties.Key.SCREEN_SERIAL_NUMBER, "UNKNOWN");
				// This key also serves as the marker that launch defaults are populated;
				// trackScreenRemoteConnected refuses to log until it is present.
				mDefaultProperties.put(MetricsProperties.Key.SCREEN_LAUNCHED_WITH_BELSARIO, isLaunchedWithBelsario);

				mDefaultProperties.put(MetricsProperties.Key.SCREEN_VZB_LAUNCH_PARAM, vzbLaunchParam);

				/********************************************************************************************
				 * App State Start
				 *******************************************************************************************/
				InitState initState = Belsario.getInstance().getSdkState();

				BaseAppStateMonitor.AppState initTriggerAppState = initState.getInitTriggerAppState();
				// A missing app state is reported as the string "NULL" instead of being omitted,
				// so the key is always present on the launch event.
				String initTriggerAppStateVal = (null == initTriggerAppState) ? "NULL" : initTriggerAppState.toString();
				mDefaultProperties.put(MetricsProperties.Key.SCREEN_INIT_TRIGGER_APP_STATE, initTriggerAppStateVal);

				mDefaultProperties.put(MetricsProperties.Key.SCREEN_INIT_TRIGGER_TIMESTAMP, initState.getInitTriggerTimestamp());

				BaseAppStateMonitor.AppState initExecutionAppState = initState.getInitExecutionAppState();
				String initExecutionAppStateVal = (null == initExecutionAppState) ? "NULL" : initExecutionAppState.toString();
				mDefaultProperties.put(MetricsProperties.Key.SCREEN_INIT_EXECUTION_APP_STATE, initExecutionAppStateVal);

				mDefaultProperties.put(MetricsProperties.Key.SCREEN_INIT_EXECUTION_TIMESTAMP, initState.getInitExecutionTimestamp());
				mDefaultProperties.put(MetricsProperties.Key.SCREEN_INIT_DUPLICATE_INIT_COUNT, initState.getDuplicateInitCount());
				/********************************************************************************************
				 * App State End
				 *******************************************************************************************/

				MetricsProperties properties = createMetricsProperties();

				logMetrics(MetricsEvent.SCREEN_LAUNCHED, properties);
				Logger.d(LOG_TAG, "trackScreenLaunched");
			}
		});
	}

	// ----------------------------------------------------
	// Remote Connected Workflow
	// ----------------------------------------------------

	public static boolean trackScreenRemoteConnected(final JSONObject remoteInfo) {

		if (null == remoteInfo) {
			Logger.w(LOG_TAG,
					"trackScreenRemoteConnected event ignored. RemoteInfo is null");
			return false;
		}

		// Returns false without queuing, so a remote connection seen before device detection is
		// dropped, unlike events that reach logMetrics before it is ready, which are saved.
		if (!mDefaultProperties.has(MetricsProperties.Key.SCREEN_LAUNCHED_WITH_BELSARIO)) {
			Logger.w(LOG_TAG,
					"tackScreenRemoteConnected event ignored. Default properties not yet set");
			return false;
		}

		MetricsProperties properties = createMetricsProperties();

		// The whole remote info goes in as one nested JSON object under a single key.
		properties.put(MetricsProperties.Key.CONNECTED_REMOTE, remoteInfo);

		logMetrics(MetricsEvent.SCREEN_REMOTE_CONNECTED, properties);
		Logger.d(LOG_TAG, "trackScreenRemoteConnected");

		return true;
	}

	// ----------------------------------------------------
	// TV Signin Workflow
	// ----------------------------------------------------
	public static void trackScreenTVSignin(SigninEvent signinEvent) {

		if (null == signinEvent) {
			return;
		}

		MetricsProperties workflowProperties = createMetricsProperties();
		// Null user fields become empty strings, so each of the three keys is always present on
		// the event.
		workflowProperties.put(MetricsProperties.Key.USER_ID, (null == signinEvent.getUserId()) ? "" : signinEvent.getUserId());
		workflowProperties.put(MetricsProperties.Key.USER_LOGIN, (null == signinEvent.getUserLogin()) ? "" : signinEvent.getUserLogin());
		workflowProperties.put(MetricsProperties.Key.USER_FULLNAME, (null == signinEvent.getUserFullName()) ? "" : signinEvent.getUserFullName());

		logMetrics(MetricsEvent.SCREEN_TV_SIGNIN, workflowProperties);
		Logger.d(LOG_TAG, "trackScreenTVSignin");
	}

	public static void trackScreenTVViewStart(String sessionId, String videoId, String videoTitle, long duration, boolean isLive) {
		MetricsProperties workflowProperties = createMetricsProperties();

		// Replaces the default distinct_id (the device id) with the session id, in this event's
		// copy only.
		workflowProperties.put(MetricsProperties.Key.distinct_id, sessionId);

		// Requires ScreenController's syncController to be non-null at call time.
		boolean videoStartedWithSync = ScreenController.getInstance().syncController.isActiveVideo(videoId);
		workflowProperties.put(MetricsProperties.Key.IS_VIDEO_LAUNCHED_FROM_PHONE, videoStartedWithSync);

		workflowProperties.put(MetricsProperties.Key.VIDEO_ID, videoId);
		workflowProperties.put(MetricsProperties.Key.VIDEO_TITLE, videoTitle);
		workflowProperties.put(MetricsProperties.Key.VIDEO_DURATION_MS, duration);
		workflowProperties.put(MetricsProperties.Key.IS_LIVE, isLive);

		logMetrics(MetricsEvent.SCREEN_TV_VIEW_START, workflowProperties);
		Logger.d(LOG_TAG, "trackScreenTVViewStart");
	}

	public static void trackScreenTVViewDuration(String sessionId, String videoId, String videoTitle, boolean isLive,
		long videoPositionMS, long videoPositionMin, long videoDurationMS, long videoElapsedTimeMS, long videoElapsedTimeMin) {

		MetricsProperties workflowProperties = createMetricsProperties();

		workflowProperties.put(MetricsProperties.Key.distinct_id, sessionId);

		// Uses the same sync-controller lookup as trackScreenTVViewStart, so the same requirement
		// on syncController holds here and in trackScreenAdView.
		boolean videoStartedWithSync = ScreenController.getInstance().syncController.isActiveVideo(videoId);
		workflowProperties.put(MetricsProperties.Key.IS_VIDEO_LAUNCHED_FROM_PHONE, videoStartedWithSync);
		workflowProperties.put(MetricsProperties.Key.VIDEO_ID, videoId);
		workflowProperties.put(MetricsProperties.Key.VIDEO_TITLE, videoTitle);
		workflowProperties.put(MetricsProperties.Key.IS_LIVE, isLive);
		workflowProperties.put(MetricsProperties.Key.VIDEO_POSITION_MS, videoPositionMS);
		workflowProperties.put(MetricsProperties.Key.VIDEO_POSITION_MIN, videoPositionMin);
		workflowProperties.put(MetricsProperties.Key.VIDEO_DURATION_MS, videoDurationMS);
		workflowProperties.put(MetricsProperties.Key.VIDEO_ELAPSED_TIME_MS, videoElapsedTimeMS);
		workflowProperties.put(MetricsProperties.Key.VIDEO_ELAPSED_TIME_MIN, videoElapsedTimeMin);

		logMetrics(MetricsEvent.SCREEN_TV_VIEW_DURATION, workflowProperties);
		Logger.d(LOG_TAG, "trackScreenTVViewDuration");
	}

	public static void trackScreenAdView(String sessionId,
		String videoId, String videoTitle, long videoContentPosition, long videoDuration, boolean isLive,
		String adId, long adDuration) {

		MetricsProperties workflowProperties = createMetricsProperties();

		workflowProperties.put(MetricsProperties.Key.distinct_id, sessionId);

		boolean videoStartedWithSync = ScreenController.getInstance().syncController.isActiveVideo(videoId);
		workflowProperties.put(MetricsProperties.Key.IS_VIDEO_LAUNCHED_FROM_PHONE, videoStartedWithSync);
		workflowProperties.put(MetricsProperties.Key.VIDEO_ID, videoId);
		workflowProperties.put(MetricsProperties.Key.VIDEO_TITLE, videoTitle);
		workflowProperties.put(MetricsProperties.Key.IS_LIVE, isLive);
		workflowProperties.put(MetricsProperties.Key.VIDEO_DURATION_MS, videoDuration);
		workflowProperties.put(MetricsProperties.Key.VIDEO_POSITION_MS, videoContentPosition);

		// Only the ad event adds the device type, read from ConfigManager at the time of the call.
		workflowProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, ConfigManager.getInstance().getDeviceType());

		workflowProperties.put(MetricsProperties.Key.AD_ID, adId);
		workflowProperties.put(MetricsProperties.Key.AD_DURATION, adDuration);

		logMetrics(MetricsEvent.SCREEN_AD_VIEW, workflowProperties);
		Logger.d(LOG_TAG, "trackScreenAdView");
	}

	// ----------------------------------------------------
	// Metrics save/retry code
	// If SDK start up time is taking time, it can cause
	// metrics to get lost. To avoid that this code saves
	// the models and sends them when metrics is started
	// ----------------------------------------------------

	private static final List<Pair<MetricsEvent, MetricsProperties>> savedMetricsModels = new ArrayList<>();

	/**
	 * The list has no size limit; every event fired before sending is ready stays here, with the
	 * exact properties object built for it, until a flush.
	 */
	private static void addToSavedMetrics(MetricsEvent event, MetricsProperties properties) {
		savedMetricsModels.add(new Pair<>(event, properties));
	}

	private static void checkAndLogSavedMetrics() {
		if (!shouldLog()) {
			Logger.w(LOG_TAG, "Metrics is not ready yet - metrics = " + metrics + " enabled = " + mEnabled);
			return;
		}

		Logger.v(LOG_TAG, "have saved metrics models? " + !savedMetricsModels.isEmpty());

		if (!savedMetricsModels.isEmpty()) {
			// Replays in arrival order. shouldLog is true at this point, so each logMetrics call
			// sends directly and nothing is added to the list while it is being iterated, which
			// would otherwise throw ConcurrentModificationException.
			for (Pair<MetricsEvent, MetricsProperties> model : savedMetricsModels) {
				Logger.v(LOG_TAG, "logging event = " + model.first);
				logMetrics(model.first, model.second);
			}

			savedMetricsModels.clear();
		}
	}

	/********************************************************************************************
	 * End Saved metrics
	 *******************************************************************************************/
	private static void logMetrics(MetricsEvent event, MetricsProperties properties) {

		// Not ready means init has not run, or enable has not been called, or disable was called.
		// In each case the event is queued rather than dropped; for example, an event fired after
		// disable stays queued until enable runs again.
		if (!shouldLog()) {
			Logger.w(LOG_TAG, event.name() + " event saved to send later. Metrics is not ready - metrics = " + metrics + " enabled = " + mEnabled);
			addToSavedMetrics(event, properties);
			return;
		}
		metrics.log(event, properties);
		Logger.d(LOG_TAG, event.name() + " event fired");
	}

}
