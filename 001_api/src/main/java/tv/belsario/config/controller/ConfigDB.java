package tv.belsario.config.controller;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.belsario.config.api.AppletConfig;
import tv.belsario.config.api.ChannelConfig;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.SyncChannelConfig;

/**
 * Holds the config JSON fetched from the config service and the values looked up beside it. The
 * fields are static, so every instance reads and writes the same store: ConfigFetcher fills it
 * through instances of its own and ConfigManager reads it through the one it keeps.
 *
 * All sections are read from the "data" object of the config JSON. A missing section gives null
 * (or an empty collection where callers need one).
 */
public class ConfigDB {

    private static final String KEY_DATA = "data";
    private static final String KEY_IS_ACTIVE = "isActive";
    private static final String KEY_PUBNUB = "pubnub";
    private static final String KEY_PUBLISH_KEY = "publishKey";
    private static final String KEY_SUBSCRIBE_KEY = "subscribeKey";
    private static final String KEY_CIPHER_KEY = "cipherKey";
    private static final String KEY_ORIGIN = "origin";
    private static final String KEY_METRICS = "metrics";
    private static final String KEY_SYNC_CHANNEL = "syncChannel";
    private static final String KEY_CHANNEL_TYPE = "type";
    private static final String KEY_CHANNEL_ID = "channelId";
    private static final String KEY_SCREEN_DEVICES = "screenDevices";
    private static final String KEY_FEATURES = "features";

    private static volatile String appId;
    private static volatile Context context;
    private static volatile JSONObject json;
    private static volatile AppletConfig appletConfig;
    private static volatile String externalIPV4Address;
    private static volatile String ipv6Address;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        ConfigDB.appId = appId;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        ConfigDB.context = context;
    }

    /**
     * The whole config JSON as last fetched, or null before any fetch.
     */
    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        ConfigDB.json = json;
    }

    public AppletConfig getAppletConfig() {
        return appletConfig;
    }

    public void setAppletConfig(AppletConfig appletConfig) {
        ConfigDB.appletConfig = appletConfig;
    }

    public String getExternalIPV4Address() {
        return externalIPV4Address;
    }

    public void setExternalIPV4Address(String externalIPV4Address) {
        ConfigDB.externalIPV4Address = externalIPV4Address;
    }

    public String getIPv6Address() {
        return ipv6Address;
    }

    public void setIPv6Address(String ipv6Address) {
        ConfigDB.ipv6Address = ipv6Address;
    }

    /**
     * True only when the config's data has isActive set to true; a missing flag counts as
     * inactive.
     */
    public boolean isActive() {
        JSONObject data = getSection(null);
        return data != null && data.optBoolean(KEY_IS_ACTIVE, false);
    }

    public ChannelConfig getChannelKeys() {
        JSONObject pubnub = getSection(KEY_PUBNUB);
        if (pubnub == null) {
            return null;
        }
        ChannelConfig channelConfig = new ChannelConfig();
        channelConfig.mPubKey = pubnub.optString(KEY_PUBLISH_KEY);
        channelConfig.mSubKey = pubnub.optString(KEY_SUBSCRIBE_KEY);
        channelConfig.mEncryptionKey = pubnub.optString(KEY_CIPHER_KEY);
        channelConfig.mOrigin = pubnub.optString(KEY_ORIGIN, null);
        return channelConfig;
    }

    /**
     * The device types that have a screen device entry in the config.
     */
    public Set<String> getAllowedDeviceSet() {
        Set<String> allowed = new HashSet<>();
        JSONArray screenDevices = getScreenDevices();
        for (int i = 0; screenDevices != null && i < screenDevices.length(); i++) {
            JSONObject screenDevice = screenDevices.optJSONObject(i);
            if (screenDevice != null && screenDevice.has(ScreenDeviceConfig.KEY_TYPE)) {
                allowed.add(screenDevice.optString(ScreenDeviceConfig.KEY_TYPE));
            }
        }
        return allowed;
    }

    /**
     * The first screen device entry whose type is dt, or null if there is none.
     */
    public ScreenDeviceConfig getScreenDeviceConfig(String dt) {
        JSONArray screenDevices = getScreenDevices();
        for (int i = 0; screenDevices != null && i < screenDevices.length(); i++) {
            JSONObject screenDevice = screenDevices.optJSONObject(i);
            if (screenDevice != null && screenDevice.optString(ScreenDeviceConfig.KEY_TYPE).equals(dt)) {
                return ScreenDeviceConfig.deserialize(screenDevice.toString());
            }
        }
        return null;
    }

    /**
     * Every entry of the metrics section as a string, e.g. mixpanel_url and mixpanel_token. Empty
     * when the config has no metrics section.
     */
    public HashMap<String, String> getMetricsParams() {
        HashMap<String, String> params = new HashMap<>();
        JSONObject metrics = getSection(KEY_METRICS);
        if (metrics != null) {
            for (Iterator<String> keys = metrics.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, metrics.optString(key));
            }
        }
        return params;
    }

    /**
     * The sync channel set in the config, or null when the config names none.
     */
    public SyncChannelConfig getSyncChannelConfig() {
        JSONObject syncChannel = getSection(KEY_SYNC_CHANNEL);
        if (syncChannel == null) {
            return null;
        }
        SyncChannelConfig syncChannelConfig = new SyncChannelConfig();
        syncChannelConfig.setChannelType(syncChannel.optString(KEY_CHANNEL_TYPE, null));
        syncChannelConfig.setChannelId(syncChannel.optString(KEY_CHANNEL_ID, null));
        return syncChannelConfig;
    }

    /**
     * Walks the features section along a dotted path, e.g. "syncModule.shouldDisconnectOnBackground"
     * reads features.syncModule.shouldDisconnectOnBackground. Returns null when any step is
     * missing or is not an object.
     */
    public Object getFeature(String path) {
        Object node = getSection(KEY_FEATURES);
        for (String key : path.split("\\.")) {
            if (!(node instanceof JSONObject)) {
                return null;
            }
            node = ((JSONObject) node).opt(key);
        }
        return node;
    }

    private JSONArray getScreenDevices() {
        JSONObject data = getSection(null);
        return data == null ? null : data.optJSONArray(KEY_SCREEN_DEVICES);
    }

    /**
     * The data object itself for a null name, otherwise the named object inside it.
     */
    private JSONObject getSection(String name) {
        JSONObject config = json;
        JSONObject data = config == null ? null : config.optJSONObject(KEY_DATA);
        if (data == null || name == null) {
            return data;
        }
        return data.optJSONObject(name);
    }

    @Override
    public String toString() {
        return "ConfigDB{appId=" + appId + ", active=" + isActive()
                + ", externalIPV4Address=" + externalIPV4Address + ", ipv6Address=" + ipv6Address + '}';
    }
}
