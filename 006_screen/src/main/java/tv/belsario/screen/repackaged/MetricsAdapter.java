/*
 * Collects screen-SDK metrics events and their shared attributes, and holds events back until
 * metrics are enabled. A single lazily created instance wraps the IMetrics object. Each track
 * method builds a property object with MetricsPropertiesBuilder and passes it to trackEvent, which
 * either logs it at once or appends it to savedEvents. onPostConfigInit passes the config to
 * metrics, sets metricsEnabled and replays the queue in order. Each add-attributes helper gathers
 * one group of values into a JSON object, registers it as default attributes and catches any
 * exception, so a failing group skips only itself.
 */
package tv.belsario.screen.repackaged;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.metrics.IMetrics;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.metrics.BelsarioMetricsProvider;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.messages.SigninEvent;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

/**
 * Control the creation and firing
 * of Metrics for the Android Screen SDK.
 */
public class MetricsAdapter {

    public static final String TAG = "VZBSDK_" + MetricsAdapter.class.getSimpleName();

    /**
     * Assigned once in the constructor from the provider; isReady also checks it for null, so a
     * null value keeps every event queued.
     */
    public final IMetrics metrics;
    /**
     * Holds events tracked before the adapter is ready, in arrival order; the list has no size
     * limit and is emptied only after a flush that runs while ready.
     */
    public final List<Pair<MetricsEvent, JSONObject>> savedEvents;

    /**
     * Set only by onPostConfigInit; until then trackEvent queues events instead of logging them.
     */
    public boolean metricsEnabled = false;
    public boolean launchedByBelsario;
    /**
     * isLaunchVideo compares played video ids against this case-insensitively.
     */
    public String launchVideoId;

    /**
     * volatile, so a thread that reads it without taking the lock in getInstance sees a fully
     * constructed adapter.
     */
    public volatile static MetricsAdapter instance;

    public MetricsAdapter()
    {
        // Initialize the metrics and save early events
        metrics = BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics();
        savedEvents = new ArrayList<>();

        // Runs after metrics is assigned because it writes default attributes into it.
        addDefaultProperties();
        Logger.d(TAG, "Metrics adapter initialized");
    }

    public static MetricsAdapter getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building an adapter.
        if (instance == null) {
            synchronized (MetricsAdapter.class) {
                if (instance == null) {
                    instance = new MetricsAdapter();
                }
            }
        }
        return instance;
    }

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    public void onPostConfigInit() {
        Logger.i(TAG, "[INIT_POST_CONFIG]");
        // Config reaches metrics before metricsEnabled is set, so no event is logged through
        // metrics before initPostConfig; the flush that follows then replays queued events.
        metrics.initPostConfig(ConfigManager.getInstance());
        metricsEnabled = true;
        flushSavedEvents();
    }

    public void addCustomAttributes(@NonNull JSONObject customAttributes) {
        if(customAttributes != null) {
            metrics.addCustomAttributes(customAttributes);
            return;
        }
    }

    public void setLaunchVideoId(String videoId) {
        this.launchVideoId = videoId;
    }

    public void setLaunchedByBelsario(boolean isLaudedByBelsario) {
        this.launchedByBelsario = isLaudedByBelsario;
    }
    public boolean isLaunchedByBelsario() { return launchedByBelsario; }

    /**
     * Pushes five attribute groups to metrics before the event, which itself carries an empty
     * property object. The groups are pushed at once even when the event is only queued because
     * metrics is not ready.
     */
    public void logScreenLaunched() {
        addTriggerAttributes();
        addScreenInfoAttributes();
        addLaunchAttributes();
        addNetworkAttributes();
        addConfigAttributes();
        trackEvent(MetricsEvent.SCREEN_LAUNCHED, new JSONObject());
    }

    /**
     * Returns false only for null input; true means the event was logged or queued, not that it
     * was delivered.
     */
    public boolean trackRemoteConnected(JSONObject remoteInfo) {
        if (remoteInfo == null) {
            Logger.w(TAG, "trackScreenRemoteConnected event ignored. RemoteInfo is null");
            return false;
        }
        MetricsProperties properties = new MetricsPropertiesBuilder()
                .withConnectedRemote(remoteInfo)
                .build();
        trackEvent(MetricsEvent.SCREEN_REMOTE_CONNECTED, properties.getProperties());
        return true;
    }

    public boolean trackSignin(SigninEvent signinEvent) {
        if (signinEvent == null) {
            Logger.w(TAG, "trackScreenTVSignin event ignored. SigninEvent is null");
            return false;
        }
        MetricsProperties properties = new MetricsPropertiesBuilder()
                .withUser(signinEvent)
                .build();
        trackEvent(MetricsEvent.SCREEN_TV_SIGNIN, properties.getProperties());
        return true;
    }

    public void trackViewStart(String distinctId,
                                      String videoId,
                                      String videoTitle,
                                      long durationMs,
                                      boolean isLive)
    {
        // Example: with launchVideoId "ABC123", a videoId of "abc123" gives true; with no launch
        // id set the result is false.
        boolean isLaunchVideo = isLaunchVideo(videoId);
        MetricsProperties properties = new MetricsPropertiesBuilder()
                .withVideo(distinctId, videoId, videoTitle, durationMs, isLaunchVideo, isLive)
                .build();
        trackEvent(MetricsEvent.SCREEN_TV_VIEW_START, properties.getProperties());
    }

    public void trackViewDuration(String distinctId,
                                  String videoId,
                                  String videoTitle,
                                  boolean isLive,
                                  long position_ms,
                                  long position_min,
                                  long durationMs,
                                  long secsWatched,
                                  long cntInterruptions)
    {
        boolean isLaunchVideo = isLaunchVideo(videoId);
        MetricsProperties properties = new MetricsPropertiesBuilder()
                .withVideo(distinctId, videoId, videoTitle, durationMs, isLaunchVideo, isLive)
                .withVideoTimes(position_ms, position_min, secsWatched, cntInterruptions)
                .build();
        trackEvent(MetricsEvent.SCREEN_TV_VIEW_DURATION, properties.getProperties());
    }

    /**
     * Besides the video and timing values, the ad event records ad id, ad duration and the device
     * type, read from ConfigManager when the properties are built. Here durationMs and isLive come
     * after the timing values in the parameter list, unlike trackViewDuration.
     */
    public void trackAdView(String distinctId,
                            String videoId,
                            String videoTitle,
                            long position_ms,
                            long position_min,
                            long secsWatched,
                            long cntInterruptions,
                            long durationMs,
                            boolean isLive,
                            String adIdentifier,
                            long adDuration)
    {
        boolean isLaunchVideo = isLaunchVideo(videoId);
        MetricsProperties properties = new MetricsPropertiesBuilder()
                .withVideo(distinctId, videoId, videoTitle, durationMs, isLaunchVideo, isLive)
                .withVideoTimes(position_ms, position_min, secsWatched, cntInterruptions)
                .withAd(adIdentifier, adDuration)
                .withDeviceType()
                .build();

        trackEvent(MetricsEvent.SCREEN_AD_VIEW, properties.getProperties());
    }

    /**
     * Collapses FOREGROUND, RESUMED and PAUSED into "FOREGROUND" so the init-state attributes show
     * a single foreground value. BACKGROUND maps to itself, null gives "NULL" and any other state
     * gives its own toString. Example: PAUSED yields "FOREGROUND".
     */
    public String stateToString(BaseAppStateMonitor.AppState state) {

        String result = "NULL";

        if (state != null) {
            if (state == BaseAppStateMonitor.AppState.FOREGROUND || state == BaseAppStateMonitor.AppState.RESUMED || state == BaseAppStateMonitor.AppState.PAUSED)
            {
                result = BaseAppStateMonitor.AppState.FOREGROUND.toString(); // change all foreground states to one
            } else if (state == BaseAppStateMonitor.AppState.BACKGROUND) {
                result = BaseAppStateMonitor.AppState.BACKGROUND.toString();
            } else {
                result = state.toString();
            }
        }

        return result;
    }

    /**
     * Each with method writes its keys into one shared MetricsProperties and returns the builder,
     * so calls can be chained in any combination before build.
     */
    public static class MetricsPropertiesBuilder
    {
        public final MetricsProperties properties;

        public MetricsPropertiesBuilder() {
            properties = new MetricsProperties();
        }

        public MetricsPropertiesBuilder withConnectedRemote(JSONObject remoteInfo) {
            properties.put(MetricsProperties.Key.CONNECTED_REMOTE, remoteInfo);
            return this;
        }

        public MetricsPropertiesBuilder withUser(SigninEvent signinEvent) {
            // Null user fields become empty strings, so all three keys are always written;
            // signinEvent itself must not be null, which trackSignin checks before building.
            properties.put(MetricsProperties.Key.USER_ID, signinEvent.getUserId() != null ? signinEvent.getUserId() : "");
            properties.put(MetricsProperties.Key.USER_LOGIN, signinEvent.getUserLogin() != null ? signinEvent.getUserLogin() : "");
            properties.put(MetricsProperties.Key.USER_FULLNAME, signinEvent.getUserFullName() != null ? signinEvent.getUserFullName() : "");
            return this;
        }

        public MetricsPropertiesBuilder withVideo(String distinctId,
                                                  String videoId,
                                                  String videoTitle,
                                                  long durationMs,
                                                  boolean isLaunchedFromPhone,
                                                  boolean isLive) {
            properties.put(MetricsProperties.Key.distinct_id, distinctId);
            properties.put(MetricsProperties.Key.VIDEO_ID, videoId);
            properties.put(MetricsProperties.Key.VIDEO_TITLE, videoTitle);
            properties.put(MetricsProperties.Key.VIDEO_DURATION_MS, durationMs);
            // The launch-video flag computed by the caller is stored under the launched-from-phone
            // key.
            properties.put(MetricsProperties.Key.IS_VIDEO_LAUNCHED_FROM_PHONE, isLaunchedFromPhone);
            properties.put(MetricsProperties.Key.IS_LIVE, isLive);
            return this;
        }

        public MetricsPropertiesBuilder withVideoTimes(long position_ms,
                                                       long position_min,
                                                       long secsWatched,
                                                       long cntInterruptions) {
            properties.put(MetricsProperties.Key.VIDEO_POSITION_MS, position_ms);
            properties.put(MetricsProperties.Key.VIDEO_POSITION_MIN, position_min);
            properties.put(MetricsProperties.Key.VIDEO_ELAPSED_TIME_MS, secsWatched);
            properties.put(MetricsProperties.Key.VIDEO_ELAPSED_TIME_MIN, cntInterruptions);
            return this;
        }

        public MetricsPropertiesBuilder withAd(String adIdentifier, long adDuration) {
            properties.put(MetricsProperties.Key.AD_ID, adIdentifier);
            properties.put(MetricsProperties.Key.AD_DURATION, adDuration);
            return this;
        }

        public MetricsPropertiesBuilder withDeviceType() {
            // The device type is read from ConfigManager on each call, not cached in the builder.
            properties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, ConfigManager.getInstance().getDeviceType());
            return this;
        }

        public MetricsProperties build() {
            // Returns the builder's own object rather than a copy, so further with calls on the
            // same builder would change properties already built.
            return properties;
        }
    }

    // ------------------------------------------------------------------------
    // Internal methods
    // ------------------------------------------------------------------------

    public final void addDefaultProperties() {
        // The put calls come before addDefaultAttributes, so a JSONException from either put means
        // none of these defaults are added.
        try {
            JSONObject attributes = new JSONObject();
            attributes.put(MetricsProperties.Key.SCREEN_SDK_VERSION.name(), "4.2.6-rc2-presence");
            attributes.put(MetricsProperties.Key.SCREEN_OS_VERSION.name(), Build.VERSION.RELEASE);
            metrics.addDefaultAttributes(attributes);
        } catch (JSONException jsonException) {
            Logger.e(TAG, "Exception while adding initial default properties", jsonException);
        }
    }

    public final void addScreenInfoAttributes() {

        try {

            JSONObject attributes = new JSONObject();

            String deviceName = IDUtils.getMyDeviceName();
            String uuid = IDUtils.getMyDeviceID();

            attributes.put(MetricsProperties.Key.distinct_id.name(), uuid);

            // Reuse the stored SDK id, creating and storing one on first use
            String sdkId = SdkIdStore.INSTANCE.getSdkId();
            if (sdkId == null) {
                sdkId = UUID.randomUUID().toString();
                SdkIdStore.INSTANCE.saveSdkId(sdkId);
            }
            attributes.put(MetricsProperties.Key.SCREEN_SDK_ID.name(), sdkId);
            // A new random session id is created on every call, so each logScreenLaunched reports
            // a fresh value.
            attributes.put(MetricsProperties.Key.SCREEN_APP_SESSION_ID.name(), UUID.randomUUID().toString());
            // distinct_id, the device id and IDFV all come from getMyDeviceID, so they carry the
            // same value.
            attributes.put(MetricsProperties.Key.SCREEN_DEVICE_ID.name(), uuid);

            attributes.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME.name(), deviceName);
            // Fixed placeholder values; neither field is read from the device here.
            attributes.put(MetricsProperties.Key.SCREEN_MAC_ADDRESS.name(), "UNKNOWN");
            attributes.put(MetricsProperties.Key.SCREEN_SERIAL_NUMBER.name(), "UNKNOWN");
            attributes.put(MetricsProperties.Key.SCREEN_IDFV.name(), IDUtils.getMyDeviceID());

            InitState sessionState = Belsario.getInstance().getSdkState();

            // logScreenLaunched writes these five init-state keys first through
            // addTriggerAttributes; both methods read the same SDK state, so the values match
            // unless that state changes between the two calls.
            String triggerState = stateToString(sessionState.getInitTriggerAppState());
            attributes.put(MetricsProperties.Key.SCREEN_INIT_TRIGGER_APP_STATE.name(), triggerState);
            attributes.put(MetricsProperties.Key.SCREEN_INIT_TRIGGER_TIMESTAMP.name(), sessionState.getInitTriggerTimestamp());
            attributes.put(MetricsProperties.Key.SCREEN_INIT_EXECUTION_APP_STATE.name(), stateToString(sessionState.getInitExecutionAppState()));
            attributes.put(MetricsProperties.Key.SCREEN_INIT_EXECUTION_TIMESTAMP.name(), sessionState.getInitExecutionTimestamp());
            attributes.put(MetricsProperties.Key.SCREEN_INIT_DUPLICATE_INIT_COUNT.name(), sessionState.getDuplicateInitCount());

            metrics.addDefaultAttributes(attributes);

        } catch (Exception exception) {
            // Catches any exception, including one from a null SDK state, and skips the whole
            // group, because addDefaultAttributes comes after all the puts.
            Logger.e(TAG, "Exception while adding screen info attributes", exception);
        }
    }

    public final void addTriggerAttributes() {
        try {
            JSONObject attributes = new JSONObject();

            InitState sessionState = Belsario.getInstance().getSdkState();

            attributes.put(MetricsProperties.Key.SCREEN_INIT_TRIGGER_APP_STATE.name(), stateToString(sessionState.getInitTriggerAppState()));
            attributes.put(MetricsProperties.Key.SCREEN_INIT_TRIGGER_TIMESTAMP.name(), sessionState.getInitTriggerTimestamp());
            attributes.put(MetricsProperties.Key.SCREEN_INIT_EXECUTION_APP_STATE.name(), stateToString(sessionState.getInitExecutionAppState()));
            attributes.put(MetricsProperties.Key.SCREEN_INIT_EXECUTION_TIMESTAMP.name(), sessionState.getInitExecutionTimestamp());
            attributes.put(MetricsProperties.Key.SCREEN_INIT_DUPLICATE_INIT_COUNT.name(), sessionState.getDuplicateInitCount());

            metrics.addDefaultAttributes(attributes);

        } catch (Exception exception) {
            Logger.e(TAG, "Exception while adding default attributes", exception);
        }
    }

    public final void addLaunchAttributes() {
        try {
            JSONObject attributes = new JSONObject();
            // The flag is read when this runs, so setLaunchedByBelsario must be called before
            // logScreenLaunched for the value to be reported.
            attributes.put(MetricsProperties.Key.SCREEN_LAUNCHED_WITH_BELSARIO.name(), launchedByBelsario);
            // Reports "y" when launchedByBelsario is true, otherwise "NOT_FOUND".
            String val = launchedByBelsario ? "y" : "NOT_FOUND";
            attributes.put(MetricsProperties.Key.SCREEN_VZB_LAUNCH_PARAM.name(), val);
            metrics.addDefaultAttributes(attributes);
        } catch (Exception exception) {
            Logger.e(TAG, "Exception while screen launched by Belsario attributes", exception);
        }
    }

    public final void addNetworkAttributes() {
        try {
            JSONObject attributes = new JSONObject();

            boolean isOnWiFi = NetworkUtils.isConnectedToWiFiOrLAN();
            String ssid = NetworkUtils.getWifiSSID();
            String bssid = NetworkUtils.getWifiBSSID();

            attributes.put(MetricsProperties.Key.WIFI_CONNECTED.name(), isOnWiFi);
            // TextUtils.isEmpty treats null and "" alike, so either one is reported as "UNKNOWN".
            attributes.put(MetricsProperties.Key.WIFI_SSID.name(), TextUtils.isEmpty(ssid) ? "UNKNOWN" : ssid);
            attributes.put(MetricsProperties.Key.WIFI_BSSID.name(), TextUtils.isEmpty(bssid) ? "UNKNOWN" : bssid);
            NetworkUtils networkUtils = new NetworkUtils();
            String internalIP = networkUtils.getIPV4Address();
            // The same address goes under two keys. Unlike the SSID it gets no "UNKNOWN" fallback:
            // an empty string is stored as is, and a null leaves both keys out, because
            // JSONObject.put with a null value removes the key.
            attributes.put(MetricsProperties.Key.SCREEN_INTERNAL_IP.name(), internalIP);
            attributes.put(MetricsProperties.Key.INTERNAL_IP_ADDRESS.name(), internalIP);

            metrics.addDefaultAttributes(attributes);

        } catch (Exception exception) {
            Logger.e(TAG, "Exception while adding network attributes", exception);
        }

    }

    public final void addConfigAttributes() {
        try {
            JSONObject attributes = new JSONObject();

            String externalIP = "";
            String ipV6Address = "";
            boolean isOnWiFi = NetworkUtils.isConnectedToWiFiOrLAN();

            // External addresses are looked up only on WiFi or LAN; otherwise both values stay
            // empty and are reported as "UNKNOWN".
            if(isOnWiFi) {
                try {
                    externalIP = ConfigManager.getInstance().getExternalIPV4Address();
                } catch (ConfigDBException configEx) {
                    Logger.e(TAG, "ConfigDBException occurred while fetching externalIp ", configEx);
                }

                // A separate try block, so a failed IPv4 lookup still lets the IPv6 address be
                // read, and the other way round.
                try {
                    ipV6Address = ConfigManager.getInstance().getIPv6Address();
                } catch (ConfigDBException configDBException) {
                    Logger.e(TAG, "ConfigDBException occurred while fetching externalIp ", configDBException);
                }
            }

            attributes.put(MetricsProperties.Key.EXTERNAL_IP_ADDRESS.name(), TextUtils.isEmpty(externalIP) ? "UNKNOWN" : externalIP);
            attributes.put(MetricsProperties.Key.IPV6_ADDRESS.name(), TextUtils.isEmpty(ipV6Address) ? "UNKNOWN" : ipV6Address);

            metrics.addDefaultAttributes(attributes);

        } catch (Exception e) {
            Logger.e(TAG, "Exception while adding config dependent attributes", e);
        }
    }

    public final void saveEvent(MetricsEvent event, JSONObject attributes) {
        // Stores the attribute object by reference, so changes made to it before the flush appear
        // in the replayed event.
        savedEvents.add(new Pair<>(event, attributes));
    }

    public final void flushSavedEvents() {

        // Returns early and keeps the queue when not ready, so calling this too early loses
        // nothing.
        if (!isReady()) {
            Logger.w(TAG, "Metrics is not ready yet - metrics = " + metrics + " enabled = " + metricsEnabled);
            return;
        }


        Logger.v(TAG, "have saved metrics models? " + !savedEvents.isEmpty());

        if (!savedEvents.isEmpty()) {
            // isReady is true at this point, so trackEvent logs directly and never appends to
            // savedEvents while the loop is iterating over it.
            for (Pair<MetricsEvent, JSONObject> pair : savedEvents) {
                Logger.v(TAG, "logging event = " + pair.first);
                trackEvent(pair.first, pair.second);
            }
            // The list is cleared only after every queued event has been replayed.
            savedEvents.clear();
        }
    }

    public final void trackEvent(MetricsEvent event, JSONObject attributes) {

        // Example: an event tracked before onPostConfigInit is queued here; the same call made
        // afterwards goes straight to metrics.log.
        if (!isReady()) {
            Logger.w(TAG, event.name() + " event saved to send later. " +
                    "Metrics is not ready - metrics = " + metrics + " enabled = " + metricsEnabled);
            saveEvent(event, attributes);
            return;
        }

        metrics.log(event.name(), attributes);
        Logger.d(TAG, event.name() + " event fired");
    }

    public final boolean isReady() {
        return metrics != null && metricsEnabled;
    }

    public final boolean isLaunchVideo(String videoId) {
        // Returns false when no launch id is set. Otherwise it compares ignoring case, and a null
        // videoId gives false because equalsIgnoreCase(null) is false.
        return launchVideoId != null ? launchVideoId.equalsIgnoreCase(videoId) : false;
    }
}
