/*
 * Static metrics front end that turns screen, sign-in, remote, playback and ad activity into named
 * events with JSON properties for the shared IMetrics instance. Until onPostConfig runs, fireEvent
 * queues each event with its properties in pendingEvents. onPostConfig then enables logging and
 * replays the queue in arrival order. The launch event waits for an asynchronous device lookup,
 * which first registers device-wide default attributes and sets defaultsSet.
 * trackScreenRemoteConnected refuses to send until that has happened. Every event builder reads
 * the IPv6 address from config, substituting "UNKNOWN" when the read fails or is empty.
 */
package tv.belsario.screen.constants;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.IMetrics;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.metrics.BelsarioMetricsProvider;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.messages.SignInEvent;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.screen.ssdp.SsdpIdManager;
import tv.belsario.screen.ssdp.SsdpServiceInstance;
import tv.belsario.screen.storage.SdkIdStore;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

public class ScreenMetrics {

    private static final String LOG_TAG = "VZBSDK_Metrics";

    private static final IMetrics metrics = BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics();
    /**
     * False until onPostConfig; while false, events are queued rather than logged.
     */
    private static boolean enabled = false;

    /**
     * Set only after post-launch defaults are added; gates remote-connected events.
     */
    private static boolean defaultsSet = false;
    /**
     * Events fired before metrics were enabled, in call order, with the properties built at call
     * time.
     */
    private static final List<Pair<MetricsEvent, JSONObject>> pendingEvents = new ArrayList<>();

    /**
     * Custom attributes are optional; initial defaults are added either way.
     */
    public static void init(JSONObject customAttributes) {
        if (customAttributes != null) {
            metrics.addCustomAttributes(customAttributes);
        }

        addInitialProperties();

        Logger.d(LOG_TAG, "Metrics adapter initialized");
    }

    /**
     * A JSONException here is logged and the whole default set is skipped, since
     * addDefaultAttributes sits inside the same try.
     */
    private static void addInitialProperties() {
        try {
            JSONObject properties = new JSONObject();
            properties.put(MetricsProperties.Key.SCREEN_SDK_VERSION.name(), "4.2.5-rc8-x-messages");
            properties.put(MetricsProperties.Key.SCREEN_OS_VERSION.name(), Build.VERSION.RELEASE);
            properties.put("SCREEN_NATIVE_OS_VERSION", readFireOsVersion());
            metrics.addDefaultAttributes(properties);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Exception while adding initial default properties", e);
        }
    }

    /**
     * Reads a hidden system property through reflection on android.os.SystemProperties; any
     * failure, such as the class or method being absent, is logged and yields an empty string.
     */
    public static String readFireOsVersion() {
        try {
            @SuppressLint("PrivateApi") Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            return (String) get.invoke(null, "ro.build.version.name");
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception while trying to read FireOS version", e);
            return "";
        }
    }

    /**
     * Order matters: the config must be applied before enabling, and enabling must precede the
     * flush, because flushSavedEvents returns early unless isReady is true.
     */
    public static void onPostConfig() {
        Logger.i(LOG_TAG, "[INIT_POST_CONFIG]");

        metrics.initPostConfig(ConfigManager.getInstance());
        enabled = true;
        flushSavedEvents();
    }

    private static boolean isReady() {
        return metrics != null && enabled;
    }

    // Screen Events

    public static void trackScreenLaunched(boolean launchedWithBelsario, String vzbLaunchParam) {
        // Nothing is fired synchronously; the event is sent only when the device lookup calls
        // back, after the default attributes are in place.
        Logger.d(LOG_TAG, "Trying to fire SCREEN_LAUNCHED, waiting for SSDP service instance");
        SsdpIdManager.getInstance().getDeviceAsync(new SsdpIdManager.DeviceAvailableListener() {
            @Override
            public void onDeviceAvailable(@NonNull SsdpServiceInstance ssdpInstance) {
                Logger.d(LOG_TAG, "Found SSDP service instance");
                ScreenMetrics.addDefaultPropertiesPostLaunch(ssdpInstance, launchedWithBelsario, vzbLaunchParam);
                ScreenMetrics.fireEvent(MetricsEvent.SCREEN_LAUNCHED, new JSONObject());
            }
        });
    }

    /**
     * Builds the device-wide defaults attached to later events and marks defaultsSet. The device
     * id is the device id and friendly name joined by a colon, and it is used for both distinct_id
     * and SCREEN_DEVICE_ID.
     */
    private static void addDefaultPropertiesPostLaunch(@NonNull SsdpServiceInstance ssdpInstance,
                                                               boolean launchedWithBelsario,
                                                               String vzbLaunchParam) {
        String ipAddress;
        // Config lookup failure is treated like a missing address and becomes "UNKNOWN" below.
        try {
            ipAddress = tv.belsario.config.api.ConfigManager.getInstance().getIPv6Address();
        } catch (ConfigDBException exception) {
            ipAddress = "";
        }
        try {
            JSONObject newProps = new JSONObject();

            String deviceId = String.format("%s:%s", ssdpInstance.getFireTvId(), ssdpInstance.friendlyName);
            newProps.put(MetricsProperties.Key.distinct_id.name(), deviceId);

            // The SDK id is generated once and persisted, so it stays the same across launches;
            // the app session id below is new on every call.
            String sdkID = SdkIdStore.getSdkId();
            if (sdkID == null) {
                sdkID = UUID.randomUUID().toString();
                SdkIdStore.saveSdkId(sdkID);
            }
            newProps.put(MetricsProperties.Key.SCREEN_SDK_ID.name(), sdkID);

            newProps.put(MetricsProperties.Key.SCREEN_APP_SESSION_ID.name(), UUID.randomUUID().toString());
            newProps.put(MetricsProperties.Key.SCREEN_DEVICE_ID.name(), deviceId );
            newProps.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME.name(), ssdpInstance.friendlyName);
            newProps.put(MetricsProperties.Key.SCREEN_MAC_ADDRESS.name(), "UNKNOWN");
            newProps.put(MetricsProperties.Key.SCREEN_INTERNAL_IP.name(), ssdpInstance.internalIp);
            newProps.put(MetricsProperties.Key.INTERNAL_IP_ADDRESS.name(), ssdpInstance.internalIp);
            newProps.put(MetricsProperties.Key.SCREEN_SERIAL_NUMBER.name(), "UNKNOWN");
            // Make and model are omitted entirely when absent or already marked "UNKNOWN", rather
            // than sent as placeholders.
            if (ssdpInstance.manufacturer != null && !ssdpInstance.manufacturer.equals("UNKNOWN"))
                newProps.put(MetricsProperties.Key.SCREEN_DEVICE_MAKE.name(), ssdpInstance.manufacturer);
            if (ssdpInstance.modelName != null && !ssdpInstance.modelName.equals("UNKNOWN"))
                newProps.put(MetricsProperties.Key.SCREEN_DEVICE_MODEL.name(), ssdpInstance.modelName);

            newProps.put(MetricsProperties.Key.SCREEN_LAUNCHED_WITH_BELSARIO.name(), launchedWithBelsario);
            newProps.put(MetricsProperties.Key.SCREEN_VZB_LAUNCH_PARAM.name(), vzbLaunchParam);

            newProps.put(MetricsProperties.Key.IPV6_ADDRESS.name(), TextUtils.isEmpty(ipAddress) ? "UNKNOWN" : ipAddress);

            // Init trigger and execution states are normalised by appStateName, so RESUMED or
            // PAUSED are reported as FOREGROUND.
            InitState screenInitState = Belsario.getInstance().getSdkState();
            String appStateName = appStateName(screenInitState.getInitTriggerAppState());
            newProps.put(MetricsProperties.Key.SCREEN_INIT_TRIGGER_APP_STATE.name(), appStateName);
            newProps.put(MetricsProperties.Key.SCREEN_INIT_TRIGGER_TIMESTAMP.name(), screenInitState.getInitTriggerTimestamp());
            String executionAppStateString = appStateName(screenInitState.getInitExecutionAppState());
            newProps.put(MetricsProperties.Key.SCREEN_INIT_EXECUTION_APP_STATE.name(), executionAppStateString);
            newProps.put(MetricsProperties.Key.SCREEN_INIT_EXECUTION_TIMESTAMP.name(), screenInitState.getInitExecutionTimestamp());
            newProps.put(MetricsProperties.Key.SCREEN_INIT_DUPLICATE_INIT_COUNT.name(), screenInitState.getDuplicateInitCount());

            metrics.addDefaultAttributes(newProps);
            defaultsSet = true;
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Exception while adding default properties post launch", e);
        }
    }

    /**
     * Returns false when nothing is sent: a null remoteInfo, or a call before the launch callback
     * has set defaults. The IPv6 lookup happens before these checks.
     */
    public static boolean trackScreenRemoteConnected(JSONObject remoteInfo) {
        String ipAddress;
        try {
            ipAddress = tv.belsario.config.api.ConfigManager.getInstance().getIPv6Address();
        } catch (ConfigDBException exception) {
            ipAddress = "";
        }
        if (remoteInfo == null) {
            Logger.w(LOG_TAG, "trackScreenRemoteConnected event ignored. RemoteInfo is null");
            return false;
        }

        if (!defaultsSet) {
            Logger.w(LOG_TAG, "tackScreenRemoteConnected event ignored. Default properties not yet set");
            return false;
        }

        try {
            JSONObject props = new JSONObject();
            props.put(MetricsProperties.Key.CONNECTED_REMOTE.name(), remoteInfo);
            props.put(MetricsProperties.Key.IPV6_ADDRESS.name(), TextUtils.isEmpty(ipAddress) ? "UNKNOWN" : ipAddress);

            fireEvent(MetricsEvent.SCREEN_REMOTE_CONNECTED, props);
            Logger.d(LOG_TAG, "trackScreenRemoteConnected");
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Exception while preparing and firing SCREEN_REMOTE_CONNECTED event", e);
        }

        return true;
    }

    /**
     * A null message sends nothing; null user fields are sent as empty strings, unlike the
     * "UNKNOWN" used for the address.
     */
    public static void trackScreenTVSignin(SignInEvent message) {
        if (message == null) {
            return;
        }

        String ipAddress;
        try {
            ipAddress = tv.belsario.config.api.ConfigManager.getInstance().getIPv6Address();
        } catch (ConfigDBException exception) {
            ipAddress = "";
        }

        try {
            JSONObject props = new JSONObject();
            props.put(MetricsProperties.Key.USER_ID.name(), message.getUserId() == null ? "" : message.getUserId());
            props.put(MetricsProperties.Key.USER_LOGIN.name(), message.getUserLogin() == null ? "" : message.getUserLogin());
            props.put(MetricsProperties.Key.USER_FULLNAME.name(), message.getUserFullName() == null ? "" : message.getUserFullName());
            props.put(MetricsProperties.Key.IPV6_ADDRESS.name(), TextUtils.isEmpty(ipAddress) ? "UNKNOWN" : ipAddress);

            fireEvent(MetricsEvent.SCREEN_TV_SIGNIN, props);
            Logger.d(LOG_TAG, "trackScreenTVSignin");
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Exception while preparing and firing SCREEN_TV_SIGNIN event", e);
        }
    }

    /**
     * Overrides distinct_id with the playback session key instead of the device id from the
     * defaults.
     */
    public static void trackScreenTVViewStart(
            String sessionId,
            String videoId,
            String videoTitle,
            long videoDuration,
            boolean isLive) {
        String ipAddress;
        try {
            ipAddress = tv.belsario.config.api.ConfigManager.getInstance().getIPv6Address();
        } catch (ConfigDBException exception) {
            ipAddress = "";
        }
        try {
            JSONObject props = new JSONObject();

            props.put(MetricsProperties.Key.distinct_id.name(), sessionId);
            // Whether the video came from a phone is decided at send time from the sync
            // controller's active video, not stored with the monitor.
            boolean launchedFromPhone = ScreenController.getInstance().syncController.isActiveVideo(videoId);
            props.put(MetricsProperties.Key.IS_VIDEO_LAUNCHED_FROM_PHONE.name(), launchedFromPhone);
            props.put(MetricsProperties.Key.VIDEO_ID.name(), videoId);
            props.put(MetricsProperties.Key.VIDEO_TITLE.name(), videoTitle);
            props.put(MetricsProperties.Key.VIDEO_DURATION_MS.name(), videoDuration);
            props.put(MetricsProperties.Key.IS_LIVE.name(), isLive);
            props.put(MetricsProperties.Key.IPV6_ADDRESS.name(), TextUtils.isEmpty(ipAddress) ? "UNKNOWN" : ipAddress);

            fireEvent(MetricsEvent.SCREEN_TV_VIEW_START, props);
            Logger.d(LOG_TAG, "trackScreenTVViewStart");
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Exception while preparing and firing SCREEN_TV_VIEW_START event", e);
        }
    }

    /**
     * Position and elapsed values arrive precomputed from the caller; for live video the monitor
     * passes elapsed time as the position.
     */
    public static void trackScreenTVViewDuration(
            String sessionId,
            String videoId,
            String videoTitle,
            boolean isLive,
            long videoPositionMilliseconds,
            long videoPositionMinutes,
            long videoDurationMilliseconds,
            long elapsedTimeMilliseconds,
            long elapsedTimeMinutes) {
        String ipAddress;
        try {
            ipAddress = tv.belsario.config.api.ConfigManager.getInstance().getIPv6Address();
        } catch (ConfigDBException exception) {
            ipAddress = "";
        }
        try {
            JSONObject props = new JSONObject();

            props.put(MetricsProperties.Key.distinct_id.name(), sessionId);
            boolean launchedFromPhone = ScreenController.getInstance().syncController.isActiveVideo(videoId);
            props.put(MetricsProperties.Key.IS_VIDEO_LAUNCHED_FROM_PHONE.name(), launchedFromPhone);
            props.put(MetricsProperties.Key.VIDEO_ID.name(), videoId);
            props.put(MetricsProperties.Key.VIDEO_TITLE.name(), videoTitle);
            props.put(MetricsProperties.Key.IS_LIVE.name(), isLive);
            props.put(MetricsProperties.Key.VIDEO_POSITION_MS.name(), videoPositionMilliseconds);
            props.put(MetricsProperties.Key.VIDEO_POSITION_MIN.name(), videoPositionMinutes);
            props.put(MetricsProperties.Key.VIDEO_DURATION_MS.name(), videoDurationMilliseconds);
            props.put(MetricsProperties.Key.VIDEO_ELAPSED_TIME_MS.name(), elapsedTimeMilliseconds);
            props.put(MetricsProperties.Key.VIDEO_ELAPSED_TIME_MIN.name(), elapsedTimeMinutes);
            props.put(MetricsProperties.Key.IPV6_ADDRESS.name(), TextUtils.isEmpty(ipAddress) ? "UNKNOWN" : ipAddress);

            fireEvent(MetricsEvent.SCREEN_TV_VIEW_DURATION, props);
            Logger.d(LOG_TAG, "trackScreenTVViewDuration");
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Exception while preparing and firing SCREEN_TV_VIEW_DURATION event", e);
        }
    }

    /**
     * Unlike the view events, this one also carries the device type from config, read at send
     * time.
     */
    public static void trackScreenAdView(
            String sessionId,
            String videoId,
            String videoTitle,
            long videoPositionMilliseconds,
            long videoDurationMilliseconds,
            boolean isLive,
            String adId,
            long adDuration) {
        String ipAddress;
        try {
            ipAddress = tv.belsario.config.api.ConfigManager.getInstance().getIPv6Address();
        } catch (ConfigDBException exception) {
            ipAddress = "";
        }
        try {
            JSONObject props = new JSONObject();

            props.put(MetricsProperties.Key.distinct_id.name(), sessionId);
            boolean launchedFromPhone = ScreenController.getInstance().syncController.isActiveVideo(videoId);
            props.put(MetricsProperties.Key.IS_VIDEO_LAUNCHED_FROM_PHONE.name(), launchedFromPhone);
            props.put(MetricsProperties.Key.VIDEO_ID.name(), videoId);
            props.put(MetricsProperties.Key.VIDEO_TITLE.name(), videoTitle);
            props.put(MetricsProperties.Key.IS_LIVE.name(), isLive);
            props.put(MetricsProperties.Key.VIDEO_DURATION_MS.name(), videoDurationMilliseconds);
            props.put(MetricsProperties.Key.VIDEO_POSITION_MS.name(), videoPositionMilliseconds);
            props.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE.name(), tv.belsario.config.api.ConfigManager.getInstance().getDeviceType());
            props.put(MetricsProperties.Key.AD_ID.name(), adId);
            props.put(MetricsProperties.Key.AD_DURATION.name(), adDuration);
            props.put(MetricsProperties.Key.IPV6_ADDRESS.name(), TextUtils.isEmpty(ipAddress) ? "UNKNOWN" : ipAddress);

            fireEvent(MetricsEvent.SCREEN_AD_VIEW, props);
            Logger.d(LOG_TAG, "trackScreenAdView");
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Exception while preparing and firing SCREEN_AD_VIEW event", e);
        }
    }

    /**
     * Only called when not ready; the list is cleared after a flush.
     */
    private static void saveForLater(MetricsEvent event, JSONObject properties) {
        pendingEvents.add(new Pair<>(event, properties));
    }

    /**
     * Replays queued events through fireEvent, which logs them directly because isReady has just
     * been checked. The clear runs after the loop so every queued event is sent before the list is
     * emptied.
     */
    private static void flushSavedEvents() {
        if (!isReady()) {
            Logger.w(LOG_TAG, "Metrics is not ready yet - metrics = " + metrics + " enabled = " + enabled);
            return;
        }

        Logger.v(LOG_TAG, "have saved metrics models? " + !pendingEvents.isEmpty());
        if (!pendingEvents.isEmpty()) {
            for (Pair<MetricsEvent, JSONObject> pair : pendingEvents) {
                Logger.v(LOG_TAG, "logging event = " + pair.first);
                fireEvent(pair.first, pair.second);
            }
            pendingEvents.clear();
        }
    }

    /**
     * Single exit point for every event; when not ready, the event is queued instead of dropped.
     */
    private static void fireEvent(MetricsEvent event, JSONObject properties) {
        if (!isReady()) {
            Logger.w(LOG_TAG, event.name() + " event saved to send later. Metrics is not ready - metrics = " + metrics + " enabled = " + enabled);
            saveForLater(event, properties);
            return;
        }

        metrics.log(event.name(), properties);
        Logger.d(LOG_TAG, event.name() + " event fired");
    }

    /**
     * Folds RESUMED and PAUSED into FOREGROUND, returns "NULL" for a null state, and passes any
     * other state through by its own name.
     */
    public static String appStateName(BaseAppStateMonitor.AppState appState) {
        if (appState == null) {
            return "NULL";
        } else if (appState == BaseAppStateMonitor.AppState.FOREGROUND
                || appState == BaseAppStateMonitor.AppState.RESUMED
                || appState == BaseAppStateMonitor.AppState.PAUSED) {
            return BaseAppStateMonitor.AppState.FOREGROUND.toString();
        } else if (appState == BaseAppStateMonitor.AppState.BACKGROUND) {
            return BaseAppStateMonitor.AppState.BACKGROUND.toString();
        } else {
            return appState.toString();
        }
    }
}
