/*
 * Builds property sets for screen analytics events and passes them to a metrics sink, holding them
 * back until the sink is ready. Each public track method creates a Builder. On construction it
 * adds device identifiers, the init-state values read from the Belsario instance, the current time
 * and any custom attributes, and the track method then appends its event-specific groups before
 * calling logMetrics. Sending needs both init, which creates the sink, and enable. Until both have
 * happened, events wait in an in-memory list, and whichever call completes the pair flushes that
 * list in order. Custom attributes, guidFromSender and the launch flag apply to every event built
 * after they are set.
 */
package tv.belsario.screen.metrics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.metrics.IMetrics;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.metrics.BelsarioMetrics;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.messages.SigninEvent;
import tv.belsario.screen.init.state.BelsarioInitDelegateState;
import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

public class MetricsAdapter {

    /**
     * Null until init runs, and shouldLog treats null as not ready.
     */
    private IMetrics metrics;
    private boolean mEnabled = false;
    /**
     * Events waiting while shouldLog is false, kept in arrival order. Each keeps the properties
     * built when it was tracked, so its timestamp is the tracking time, not the send time.
     */
    private final List<Pair<MetricsEvent, MetricsProperties>> savedMetricsModels = new ArrayList<>();

    public static long TIME_THRESHOLD_FOR_APP_LAUNCHED_BY_BELSARIO_CHECK = 3000;

    private final static String LOG_TAG = "VZBSDK_MetricsAdapter";

    private volatile static MetricsAdapter sInstance;

    private MetricsAdapter() { }

    public static MetricsAdapter getInstance() {

        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (null == sInstance) {
            synchronized (MetricsAdapter.class) {
                if (null == sInstance) {
                    sInstance = new MetricsAdapter();
                }
            }
        }

        return sInstance;
    }

    // init
    public void init(Context context) {
        // Each call replaces any earlier sink, then flushes the waiting events if enable was
        // already called.
        metrics = new BelsarioMetrics(context, ConfigManager.getInstance());
        checkAndLogSavedMetrics();

        Logger.d(LOG_TAG, "Metrics adapter initialized");
    }

    // enable
    public void enable() {
        Logger.d(LOG_TAG, "enabling metrics");

        // The flag must be set before the flush, because checkAndLogSavedMetrics and logMetrics
        // both test it.
        mEnabled = true;
        checkAndLogSavedMetrics();
    }

    public void disable() {
        Logger.d(LOG_TAG, "disabling metrics");
        // Nothing is dropped on disable. Later events go to the waiting list until enable is
        // called again.
        mEnabled = false;
    }

    // set custom attributes
    private JSONObject customAttributes;

    /**
     * Only the reference is stored, and each Builder reads it at construction. Changes made to
     * this object before an event is built appear in that event.
     */
    public void setCustomAttributes(@NonNull JSONObject customAttributes) {
        this.customAttributes = customAttributes;
    }

    // states
    private String guidFromSender;
    private boolean appLaunchedByBelsario;

    /**
     * Compared case-insensitively with video guids to mark playback as started from the phone.
     * Null means no video is marked.
     */
    public void setGuidFromSender(String guidFromSender) {
        this.guidFromSender = guidFromSender;
    }

    public void setAppLaunchedByBelsario(boolean isLaunchedByBelsario) {
        this.appLaunchedByBelsario = isLaunchedByBelsario;
    }

    public boolean getAppLaunchedByBelsario() {
        return appLaunchedByBelsario;
    }

    // track Screen Launched
    public void trackScreenLaunched() {
        MetricsProperties modal = new MetricsAdapter.Builder(customAttributes)
                .appendNetworkProperties()
                .appendIsScreenLaunchedWithBelsario(appLaunchedByBelsario)
                .build();

        logMetrics(MetricsEvent.SCREEN_LAUNCHED, modal);
    }

    // track Screen Remote Connected
    public boolean trackScreenRemoteConnected(JSONObject remoteInfo) {
        // Returns false without sending or queuing anything. True only means the event was sent or
        // queued.
        if (null == remoteInfo) {
            Logger.w(LOG_TAG, "trackScreenRemoteConnected event ignored. RemoteInfo is null");
            return false;
        }

        MetricsProperties modal = new MetricsAdapter.Builder(customAttributes)
                .appendNetworkProperties()
                .appendIsScreenLaunchedWithBelsario(appLaunchedByBelsario)
                .appendRemoteInfo(remoteInfo)
                .build();

        logMetrics(MetricsEvent.SCREEN_REMOTE_CONNECTED, modal);
        return true;
    }

    // tracking sign-in events
    public boolean trackScreenTVSignin(SigninEvent signinEvent) {
        if (null == signinEvent) {
            Logger.w(LOG_TAG, "trackScreenTVSignin event ignored. SigninEvent is null");
            return false;
        }

        MetricsProperties modal = new MetricsAdapter.Builder(customAttributes)
                .appendNetworkProperties()
                .appendIsScreenLaunchedWithBelsario(appLaunchedByBelsario)
                .appendSignInInfo(signinEvent)
                .build();

        logMetrics(MetricsEvent.SCREEN_TV_SIGNIN, modal);
        return true;
    }

    // tracking view start events
    public void trackScreenTVViewStart(String sessionId, String guid, String videoTitle, long videoDuration, boolean isLive) {

        // Example: with guidFromSender "AbC", guid "abc" marks the view as started from the phone.
        // With guidFromSender null, the result is false.
        boolean isVideoStartedFromSync = isVideoStartedFromSync(guid);

        MetricsProperties modal = new MetricsAdapter.Builder(customAttributes)
                .appendNetworkProperties()
                .appendIsScreenLaunchedWithBelsario(appLaunchedByBelsario)
                .appendVideoInfo(sessionId, guid, videoTitle, videoDuration, isVideoStartedFromSync, isLive)
                .build();

        logMetrics(MetricsEvent.SCREEN_TV_VIEW_START, modal);
    }

    // tracking view duration
    public void trackScreenTVViewDuration(String sessionId, String guid, String videoTitle, boolean isLive, long videoPositionInMs, long videoPositionInMin, long videoDurationInMs, long videoElapsedTimeInMs, long videoElapsedTimeInMin) {
        boolean isVideoStartedFromSync = isVideoStartedFromSync(guid);

        MetricsProperties modal = new MetricsAdapter.Builder(customAttributes)
                .appendNetworkProperties()
                .appendIsScreenLaunchedWithBelsario(appLaunchedByBelsario)
                .appendVideoInfo(sessionId, guid, videoTitle, videoDurationInMs, isVideoStartedFromSync, isLive)
                .appendVideoStatusInfo(videoPositionInMs, videoPositionInMin, videoElapsedTimeInMs, videoElapsedTimeInMin)
                .build();

        logMetrics(MetricsEvent.SCREEN_TV_VIEW_DURATION, modal);
    }

    // tracking ad view
    public void trackScreenAdView(String sessionId, String contentGuid, String contentTitle, long videoPositionInMs,
                                  long videoPositionInMin, long videoElapsedTimeInMs, long videoElapsedTimeInMin,
                                  long contentDurationInMs, boolean isLive, String adGuid, long adDurationInMs ) {
        // Only this event also adds the device type from ConfigManager.
        boolean isVideoStartedFromSync = isVideoStartedFromSync(contentGuid);

        MetricsProperties modal = new MetricsAdapter.Builder(customAttributes)
                .appendNetworkProperties()
                .appendIsScreenLaunchedWithBelsario(appLaunchedByBelsario)
                .appendVideoInfo(sessionId, contentGuid, contentTitle, contentDurationInMs, isVideoStartedFromSync, isLive)
                .appendVideoStatusInfo(videoPositionInMs, videoPositionInMin, videoElapsedTimeInMs, videoElapsedTimeInMin)
                .appendAdInfo(adGuid, adDurationInMs)
                .appendDeviceType()
                .build();

        logMetrics(MetricsEvent.SCREEN_AD_VIEW, modal);
    }

    /**
     * The constructor adds defaults, time and custom attributes. The append methods return this
     * for chaining, and build returns that same properties object.
     */
    private static class Builder {
        private final MetricsProperties mProperties;
        private JSONObject customAttributes;

        Builder(JSONObject customAttributes) {
            this.customAttributes = customAttributes;
            mProperties = new MetricsProperties();

            // Custom attributes go in after defaults and time but before every event-specific
            // group. A custom key equal to a later group's key is therefore put before that
            // group's value.
            appendDefaults();
            appendTimeInfo();
            appendCustomAttributes();

        }

        private void appendDefaults() {
            String deviceName = IDUtils.getMyDeviceName();
            // The same device id is put under distinct_id and two screen id keys. Keys for which
            // nothing is read here get the fixed text "UNKNOWN".
            String deviceId = IDUtils.getMyDeviceID();

            mProperties.put(MetricsProperties.Key.distinct_id, deviceId);
            mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_ID, deviceId);
            mProperties.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME, deviceName);
            mProperties.put(MetricsProperties.Key.SCREEN_MAC_ADDRESS, "UNKNOWN");
            mProperties.put(MetricsProperties.Key.SCREEN_SERIAL_NUMBER, "UNKNOWN");
            mProperties.put(MetricsProperties.Key.SCREEN_IDFV, IDUtils.getMyDeviceID());
            mProperties.put(MetricsProperties.Key.SCREEN_LIMIT_AD_TRACKING, "UNKNOWN");
            mProperties.put(MetricsProperties.Key.SCREEN_IDFA, "UNKNOWN");

            // Init state is read when the event is built, so each event shows the values recorded
            // up to that moment. States never recorded are sent as "NULL", and timestamps and the
            // count keep the state's default of 0.
            BelsarioInitDelegateState initDelegateState = Belsario.getInstance().getBelsarioInitState();

            BaseAppStateMonitor.AppState triggerAppState = initDelegateState.getInitTriggerAppState();
            String triggerAppStateStr = null == triggerAppState ? "NULL" : triggerAppState.toString();
            mProperties.put(MetricsProperties.Key.SCREEN_INIT_TRIGGER_APP_STATE, triggerAppStateStr);
            mProperties.put(MetricsProperties.Key.SCREEN_INIT_TRIGGER_TIMESTAMP, initDelegateState.getInitTriggerTimeStamp());

            BaseAppStateMonitor.AppState executionAppState = initDelegateState.getInitExecutionAppState();
            String executionAppStateStr = null == executionAppState ? "NULL" : executionAppState.toString();
            mProperties.put(MetricsProperties.Key.SCREEN_INIT_EXECUTION_APP_STATE, executionAppStateStr);
            mProperties.put(MetricsProperties.Key.SCREEN_INIT_EXECUTION_TIMESTAMP, initDelegateState.getInitExecutionTimeStamp());

            mProperties.put(MetricsProperties.Key.SCREEN_INIT_DUPLICATE_INIT_COUNT, initDelegateState.getInitDuplicateCount());
        }

        Builder appendIsScreenLaunchedWithBelsario(boolean launchedWithBelsario) {
            mProperties.put(MetricsProperties.Key.SCREEN_LAUNCHED_WITH_BELSARIO, launchedWithBelsario);
            // "y" when launched by Belsario, otherwise "NOT_FOUND".
            String launchParam = "NOT_FOUND";
            if (launchedWithBelsario) {
                launchParam = "y";
            }
            mProperties.put(MetricsProperties.Key.SCREEN_VZB_LAUNCH_PARAM, launchParam);
            return this;
        }

        Builder appendTimeInfo() {
            // The timestamp is taken at build time, in epoch milliseconds. If formatting the zone
            // throws, the timezone is sent as an empty string.
            mProperties.put(MetricsProperties.Key.VZB_TIMESTAMP, Calendar.getInstance().getTimeInMillis());
            String timezone = "";
            try {
                SimpleDateFormat simpleDateformat = new SimpleDateFormat("ZZZZ");
                timezone = simpleDateformat.format(new Date());
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Exception while getting time zone", e);
            }
            mProperties.put(MetricsProperties.Key.TIMEZONE, timezone);
            return this;
        }

        Builder appendNetworkProperties() {
            boolean wifiConnected = NetworkUtils.isConnectedToWiFiOrLAN();
            String ssid = NetworkUtils.getWifiSSID();
            String bssid = NetworkUtils.getWifiBSSID();

            mProperties.put(MetricsProperties.Key.WIFI_CONNECTED, wifiConnected);
            // A null or empty SSID or BSSID is sent as "UNKNOWN".
            mProperties.put(MetricsProperties.Key.WIFI_SSID, TextUtils.isEmpty(ssid) ? "UNKNOWN" : ssid);
            mProperties.put(MetricsProperties.Key.WIFI_BSSID, TextUtils.isEmpty(bssid) ? "UNKNOWN" : bssid);

            // Same internal address is reported under both keys
            NetworkUtils networkUtils = new NetworkUtils();
            String internalIPAddress = networkUtils.getIPV4Address();
            mProperties.put(MetricsProperties.Key.SCREEN_INTERNAL_IP, internalIPAddress);
            mProperties.put(MetricsProperties.Key.INTERNAL_IP_ADDRESS, internalIPAddress);
            return this;
        }

        Builder appendRemoteInfo(JSONObject remoteInfo) {
            mProperties.put(MetricsProperties.Key.CONNECTED_REMOTE, remoteInfo);
            return this;
        }

        Builder appendSignInInfo(SigninEvent signinEvent) {
            // Null user fields are sent as empty strings, not left out.
            mProperties.put(MetricsProperties.Key.USER_ID, null != signinEvent.getUserId() ? signinEvent.getUserId() : "");
            mProperties.put(MetricsProperties.Key.USER_LOGIN, null != signinEvent.getUserLogin() ? signinEvent.getUserLogin() : "");
            mProperties.put(MetricsProperties.Key.USER_FULLNAME, null != signinEvent.getUserFullName() ? signinEvent.getUserFullName() : "");
            return this;
        }

        Builder appendVideoInfo(String sessionId, String contentGuid, String contentTitle, long contentDuration, boolean isVideoStartedFromSync, boolean isLive) {
            // Puts distinct_id a second time, now with the session id, after appendDefaults put
            // the device id under that key.
            mProperties.put(MetricsProperties.Key.distinct_id, sessionId);
            mProperties.put(MetricsProperties.Key.VIDEO_ID, contentGuid);
            mProperties.put(MetricsProperties.Key.VIDEO_TITLE, contentTitle);
            mProperties.put(MetricsProperties.Key.VIDEO_DURATION_MS, contentDuration);
            mProperties.put(MetricsProperties.Key.IS_VIDEO_LAUNCHED_FROM_PHONE, isVideoStartedFromSync);
            mProperties.put(MetricsProperties.Key.IS_LIVE, isLive);

            return this;
        }

        Builder appendVideoStatusInfo(long videoPositionInMs, long videoPositionInMin, long videoElapsedTimeInMs, long videoElapsedTimeInMin) {
            mProperties.put(MetricsProperties.Key.VIDEO_POSITION_MS, videoPositionInMs);
            mProperties.put(MetricsProperties.Key.VIDEO_POSITION_MIN, videoPositionInMin);
            mProperties.put(MetricsProperties.Key.VIDEO_ELAPSED_TIME_MS, videoElapsedTimeInMs);
            mProperties.put(MetricsProperties.Key.VIDEO_ELAPSED_TIME_MIN, videoElapsedTimeInMin);

            return this;
        }

        Builder appendAdInfo(String adGuid, long adDuration) {
            mProperties.put(MetricsProperties.Key.AD_ID, adGuid);
            mProperties.put(MetricsProperties.Key.AD_DURATION, adDuration);

            return this;
        }

        Builder appendDeviceType() {
            String deviceType = ConfigManager.getInstance().getDeviceType();
            mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, deviceType);

            return this;
        }

        Builder appendCustomAttributes() {
            if (null != customAttributes) {
                mProperties.append(customAttributes);
            }
            return this;
        }

        MetricsProperties build() {
            return mProperties;
        }
    }


    private void addToSavedMetrics(MetricsEvent event, MetricsProperties properties) {
        savedMetricsModels.add(new Pair<>(event, properties));
    }

    /**
     * Sends the waiting events in insertion order only when the sink exists and the flag is set.
     * During the loop shouldLog stays true, so logMetrics sends each one directly and never adds
     * to the list being iterated. The list is cleared afterwards.
     */
    private void checkAndLogSavedMetrics() {
        if (!shouldLog()) {
            Logger.w(LOG_TAG, "Metrics is not ready yet - metrics = " + metrics + " enabled = " + mEnabled);
            return;
        }

        if (!savedMetricsModels.isEmpty()) {
            for (Pair<MetricsEvent, MetricsProperties> savedMetrics : savedMetricsModels) {
                logMetrics(savedMetrics.first, savedMetrics.second);
            }

            savedMetricsModels.clear();
        }
    }

    /**
     * Config-dependent properties are added only at send time, so a waiting event gets the
     * external IP current at flush time, not at tracking time.
     */
    private void logMetrics(MetricsEvent event, MetricsProperties properties) {
        if (!shouldLog()) {
            Logger.w(LOG_TAG, event.name() + " event saved to send later. Metrics is not ready " +
                    "- metrics = " + metrics + " enabled = " + mEnabled);
            addToSavedMetrics(event, properties);
            return;
        }

        appendConfigDependentProperties(properties);

        // log data
        metrics.log(event, properties);
        Logger.d(LOG_TAG, event.name() + " event fired");
    }

    private boolean shouldLog() {
        return null != metrics && mEnabled;
    }

    private void appendConfigDependentProperties(MetricsProperties modal) {
        // The external ip is read from config only when connected to WiFi or LAN
        String externalIpAddress = "";

        // Example: when neither WiFi nor LAN is connected, externalIpAddress stays empty and is
        // sent as "UNKNOWN". A ConfigDBException or an empty value from config gives the same
        // result.
        boolean wifiConnected = NetworkUtils.isConnectedToWiFiOrLAN();
        if (wifiConnected) {
            try {
                externalIpAddress = ConfigManager.getInstance().getExternalIPV4Address();
            } catch (ConfigDBException e) {
                Logger.e(LOG_TAG, "ConfigDBException occurred while fetching externalIp ", e);
                externalIpAddress = "";
            }
        }

        modal.put(MetricsProperties.Key.EXTERNAL_IP_ADDRESS, TextUtils.isEmpty(externalIpAddress) ? "UNKNOWN" : externalIpAddress);
    }

    private boolean isVideoStartedFromSync(String guid) {
        if (null != guidFromSender) {
            return guidFromSender.equalsIgnoreCase(guid);
        }
        return false;
    }
}
