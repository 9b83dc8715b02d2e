/*
 * Keeps one process-wide manager that loads the remote config for an app id, tracks whether the
 * SDK is active, and exposes the loaded values through ConfigDB. A caller first runs an init
 * method, which sets the app id and context on ConfigDB; init with a callback then fetches the
 * config. Getters that need an active config throw ConfigDBException until that fetch has
 * succeeded. Queueing runs under the ConfigManager class lock, so concurrent requests share one
 * fetch and each queued entry is told the result once.
 */
package tv.belsario.config.api;

import android.content.Context;

import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.config.controller.ConfigDB;
import tv.belsario.config.controller.ConfigFetcher;
import tv.belsario.config.controller.ConfigLocalStorageManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.UtilsManager;
import tv.belsario.utils.BelsarioError;

/**
 * ConfigManager provides access to the config data fetched from the Belsario Config Service via its
 * public APIs.
 */
public class ConfigManager {
    private static final String LOG_TAG = ConfigManager.class.getSimpleName();

    /**
     * Callbacks waiting on the running config fetch and IP lookup. Each callback leaves its list
     * as it is told the result, so one queued meanwhile waits for the next result.
     */
    private CopyOnWriteArrayList<ICommandCallback<SDKMode>> configCallbacks = new CopyOnWriteArrayList<ICommandCallback<SDKMode>>();
    private CopyOnWriteArrayList<ICommandCallback<SDKMode>> ipV4Callbacks = new CopyOnWriteArrayList<ICommandCallback<SDKMode>>();
    /**
     * Callbacks added through addConfigFetchCallback. They stay registered and hear the outcome
     * of every later config fetch.
     */
    private CopyOnWriteArrayList<ICommandCallback<SDKMode>> configFetchCallbacks = new CopyOnWriteArrayList<ICommandCallback<SDKMode>>();

    /**
     * isInitialising is true from the start of a config fetch until its outcome. isInitialised
     * turns true only on success and back to false on failure. isFetchingIP covers a running
     * external IPv4 look-up.
     */
    private volatile boolean isInitialised = false;
    private volatile boolean isInitialising = false;
    private volatile boolean isFetchingIP = false;
    /**
     * Stays null until a non-demo fetch succeeds or fails; the demo path never sets it.
     */
    private volatile ConfigMode configMode;
    /**
     * Starts INACTIVE, becomes ACTIVE on a successful fetch and drops back on a failed one.
     * Callbacks receive it as their result.
     */
    private volatile SDKMode sdkMode = SDKMode.INACTIVE;

    /**
     * Both flags are set by init and initWithoutFetch; mConfigDemo switches fetchConfigInfo to its
     * synchronous path.
     */
    public boolean mChannelDemo;
    public boolean mConfigDemo;

    /**
     * Created by the first init call and reused afterwards. Methods that read it directly, such as
     * getContext and getAppID, need an init method to have run first.
     */
    private ConfigDB configDB = null;
    private static volatile ConfigManager configManager = null;

    private ConfigManager() {
    }

    /**
     * Double-checked locking on the volatile field. The unlocked read skips the lock once an
     * instance exists, and the second check inside the lock keeps two racing threads from each
     * creating one.
     */
    public static ConfigManager getInstance() {
        if (configManager == null) {
            synchronized (ConfigManager.class) {
                if (configManager == null) {
                    configManager = new ConfigManager();
                }
            }
        }
        return configManager;
    }

    public void init(Context context, String appId, ICommandCallback<SDKMode> callback) {
        init(context, appId, false, false, callback);
    }

    public void init(Context context, String appId, boolean configDemo, boolean channelDemo,
                     ICommandCallback<SDKMode> callback) {
        Logger.d(LOG_TAG, "Initializing Config Manager");

        // An already loaded manager answers at once with the current mode and ignores the new app
        // id, context and demo flags.
        if (configManager.isInitialised) {
            if (callback != null) {
                callback.onSuccess(sdkMode);
            }
            return;
        }

        UtilsManager.init(context);

        if (configDB == null) {
            configDB = new ConfigDB();
        }

        configDB.setAppId(appId);
        configDB.setContext(context);

        mChannelDemo = channelDemo;
        mConfigDemo = configDemo;

        // Starts a fetch unless one is already running; in that case the callback only joins the
        // queue.
        configManager.fetchConfigInfo(callback);
    }

    public void init(Context context, String appId, boolean configDemo, boolean channelDemo,
                     ICommandCallback<SDKMode> callback, URLMode urlMode) {
        Logger.d(LOG_TAG, "Initializing Config Manager in URLMOde " + urlMode);

        // The URL mode is a static on ConfigFetcher, so it stays in force for every later fetch,
        // including after removeInstance.
        ConfigFetcher.urlMode = urlMode;
        init(context, appId, configDemo, channelDemo, callback);
    }


    public void initWithoutFetch(Context context, String appId, boolean configDemo, boolean channelDemo) {
        initWithoutFetch(context, appId, configDemo, channelDemo, URLMode.PRODUCTION);
    }

    /**
     * As initWithoutFetch, with the config service proxy host that URLMode.PROXY_HOST fetches
     * from. The proxy host is static on ConfigFetcher like the URL mode.
     */
    public void initWithoutFetch(Context context, String appId, boolean configDemo, boolean channelDemo, URLMode urlMode,
                                 String proxyHost) {
        ConfigFetcher.proxyHost = proxyHost;
        initWithoutFetch(context, appId, configDemo, channelDemo, urlMode);
    }

    public void initWithoutFetch(Context context, String appId, boolean configDemo, boolean channelDemo, URLMode urlMode) {
        Logger.v(LOG_TAG, "Initializing config manager in mode = " + urlMode.toString());
        // This is set before the initialised check, so the URL mode changes even when the rest of
        // the call is skipped. No fetch is started, and sdkMode stays INACTIVE until
        // fetchConfigInfo is called.
        ConfigFetcher.urlMode = urlMode;

        if (configManager.isInitialised) {
            return;
        }

        UtilsManager.init(context);

        if (configDB == null) {
            configDB = new ConfigDB();
        }

        configDB.setAppId(appId);
        configDB.setContext(context);

        mChannelDemo = channelDemo;
        mConfigDemo = configDemo;
    }

    /**
     * Fetches an applet's config rather than the app config, and replaces the stored app id with
     * the applet id. The callback is called without a null check, so it must not be null.
     */
    public void initAppletFetch(Context context, String appletId, final ICommandCallback<AppletConfig> callback) {


        Logger.v(LOG_TAG, "Initializing config manager for applet id = " + appletId);

        UtilsManager.init(context);

        if (configDB == null) {
            configDB = new ConfigDB();
        }

        configDB.setAppId(appletId);
        configDB.setContext(context);
        // Cleared first so that getAppletConfig returns null while the fetch runs and after it
        // fails, never a config left over from an earlier applet.
        configDB.setAppletConfig(null);

        ConfigFetcher.fetchAppletConfig(new ICommandCallback<AppletConfig>() {
            @Override
            public void onSuccess(AppletConfig appletConfig) {
                configDB.setAppletConfig(appletConfig);
                callback.onSuccess(appletConfig);
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });

    }

    /**
     * The next getInstance builds a fresh manager with empty callback queues and INACTIVE mode.
     * Fetch callbacks registered on the old instance are not carried over.
     */
    public static void removeInstance() {
        configManager = null;
    }

    public void putInDB(String parameter, String value) {
        new ConfigLocalStorageManager().putInDB(parameter, value);
    }

    public String getFromDB(String parameter) {
        return new ConfigLocalStorageManager().getFromDB(parameter);
    }

    public SDKMode getSdkMode() {
        return sdkMode;
    }

    public ConfigMode getConfigMode() {
        return configMode;
    }

    public Context getContext() {
        return configDB.getContext();
    }

    public String getAppID() {
        return configDB.getAppId();
    }

    public String getDeviceID() {
        return IDUtils.getMyDeviceID();
    }

    public String getDeviceType() {
        return IDUtils.getMyDeviceType();
    }

    /**
     * True for any device type other than exactly "android", including null.
     */
    public boolean isScreen() {
        return !"android".equals(IDUtils.getMyDeviceType());
    }

    public String getSessionID() {
        return IDUtils.getSessionID();
    }


    public AppletConfig getAppletConfig() {
        return configDB.getAppletConfig();
    }

    public boolean isConnectedToLAN() {
        return IDUtils.isConnectedToLAN();
    }

    public String getInternalIPV4Address() {
        return IDUtils.getInternalIPV4Address();
    }

    /**
     * Throws while a config fetch is in progress, whether or not an IP look-up is running.
     */
    public String getExternalIPV4Address() throws ConfigDBException {
        if (isInitialising) {
            throw new ConfigDBException();
        }
        return configDB.getExternalIPV4Address();
    }

    public String getChannelIDWithMD5Hash(String appID, String deviceType, String deviceId) {
        return IDUtils.getChannelIDWithMD5Hash(appID, deviceType, deviceId);
    }

    /**
     * False while the mode is INACTIVE or any fetch is running. A refetch after a success
     * therefore makes the guarded getters below throw until it finishes.
     */
    public boolean isActiveMode() {
        if (sdkMode == SDKMode.INACTIVE || isInitialising) {
            prettyPrint("isActiveMode failed! isInitialising=" + isInitialising);
            return false;
        }
        return true;
    }

    // Keys required to subscribe to the channel
    public ChannelConfig getChannelConfig() throws ConfigDBException {
        if (!isActiveMode()) {
            Logger.v(LOG_TAG, "getChannelConfig failed");
            throw new ConfigDBException();
        }
        return configDB.getChannelKeys();

    }

    public Set<String> getAllowedDeviceSet() throws ConfigDBException {
        if (!isActiveMode()) {
            Logger.v(LOG_TAG, "getAllowedDeviceSet failed");
            throw new ConfigDBException();
        }
        return configDB.getAllowedDeviceSet();
    }

    public ScreenDeviceConfig getScreenDeviceConfig(String dt) throws ConfigDBException {
        if (!isActiveMode()) {
            Logger.v(LOG_TAG, "ScreenDeviceConfig failed");
            throw new ConfigDBException();
        }
        return configDB.getScreenDeviceConfig(dt);
    }


    public MetricsConfig getMetricsConfig() throws ConfigDBException {
        if (!isActiveMode()) {
            Logger.v(LOG_TAG, "GetMetricsConfig failed");
            throw new ConfigDBException();
        }
        // A new MetricsConfig is built on every call, wrapping the map that ConfigDB returns.
        return new MetricsConfig(configDB.getMetricsParams());
    }

    /**
     * The sync channel named by the cloud config, or null when it names none and the channel is
     * derived from the SDK settings.
     */
    public SyncChannelConfig getSyncChannelConfig() {
        return configDB.getSyncChannelConfig();
    }

    /**
     * The whole config JSON as last fetched (its "data" object holds the config), or null before
     * any fetch.
     */
    public JSONObject getJson() {
        return configDB.getJson();
    }

    /**
     * Feature look-ups read the "features" object of the config data along a dotted path, e.g.
     * "api.timeout" reads data.features.api.timeout. The default is returned when there is no
     * config yet, when the path is missing, or when the value has another JSON type.
     */
    public boolean getFeatureBooleanConfig(String path, boolean defaultValue) {
        Object value = getFeature(path);
        // A string "true" is not a Boolean, so it gives the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public int getFeatureIntegerConfig(String path, int defaultValue) {
        Object value = getFeature(path);
        // Only an Integer value counts: a JSON value such as 2.5, or the string "30", falls back
        // to the default.
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public String getFeatureStringConfig(String path, String defaultValue) {
        Object value = getFeature(path);
        return value instanceof String ? (String) value : defaultValue;
    }

    private Object getFeature(String path) {
        // With no ConfigDB yet, every feature look-up gives null, which the typed getters turn
        // into their default.
        return configDB == null ? null : configDB.getFeature(path);
    }

    /**
     * Whether namespaced messages go out as SyncMessageX rather than as plain events named after
     * the namespace. Off unless the config turns it on.
     */
    public boolean shouldUseSyncMessageX() {
        return getFeatureBooleanConfig("syncModule.shouldUseSyncMessageX", false);
    }

    /**
     * Registers a callback that is told the outcome of every config fetch from now on, until the
     * manager is removed. Adding the same callback again has no effect.
     */
    public void addConfigFetchCallback(ICommandCallback<SDKMode> callback) {
        configFetchCallbacks.addIfAbsent(callback);
    }

    /**
     * The callback is queued in every case, but a fetch starts only when none is running; callers
     * arriving during that fetch wait for its result. A call made after a successful load starts a
     * fresh fetch, unlike init, which returns early.
     */
    public void fetchConfigInfo(ICommandCallback<SDKMode> callback) {
        Logger.v(LOG_TAG, "In fetchConfigInfo");

        synchronized (ConfigManager.class) {
            if (null != callback) {
                configCallbacks.add(callback);
            }

            if (!isInitialising) {
                isInitialising = true;
                // In demo mode the fetch runs synchronously inside the lock, and the mode turns
                // ACTIVE only when ConfigDB reports an active config. Otherwise success is still
                // reported, carrying the mode as it was before.
                if (mConfigDemo) {
                    Logger.v(LOG_TAG, "Sending cdemo config");
                    ConfigFetcher.fetch();
                    if (configDB.isActive()) {
                        sdkMode = SDKMode.ACTIVE;
                    }
                    onConfigFetchSuccess();
                } else {
                    ConfigFetcher.fetch(new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            configMode = ConfigMode.CONFIG_SERVICE_MODE;
                            sdkMode = SDKMode.ACTIVE;
                            prettyPrint("Finished fetching config data from config service");
                            onConfigFetchSuccess();
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            // Clearing both flags lets the next fetchConfigInfo call start a new
                            // fetch instead of only queueing.
                            isInitialised = false;
                            isInitialising = false;
                            configMode = ConfigMode.NO_CONFIG_MODE;
                            sdkMode = SDKMode.INACTIVE;
                            // The loop walks a snapshot of the list. remove returns true only for
                            // the thread that takes the entry out, so no entry is told twice even
                            // if two notifications overlap. A callback queued twice sits twice in
                            // the snapshot and is told twice, once per entry.
                            for (ICommandCallback<SDKMode> callback : configCallbacks) {
                                if (configCallbacks.remove(callback)) {
                                    callback.onFailure(error);
                                }
                            }
                            for (ICommandCallback<SDKMode> callback : configFetchCallbacks) {
                                callback.onFailure(error);
                            }
                            prettyPrint("Failed fetching config data from config service");
                        }
                    });
                }
            }
        }
    }

    /**
     * Both flags are updated before any callback runs. A callback that calls init then gets an
     * immediate success, and isActiveMode already sees the finished fetch.
     */
    private void onConfigFetchSuccess() {
        Logger.v(LOG_TAG, "In onConfigFetchSuccess");

        isInitialised = true;
        isInitialising = false;
        for (ICommandCallback<SDKMode> callback : configCallbacks) {
            if (configCallbacks.remove(callback)) {
                callback.onSuccess(sdkMode);
            }
        }
        for (ICommandCallback<SDKMode> callback : configFetchCallbacks) {
            callback.onSuccess(sdkMode);
        }
    }

    /**
     * Shares one look-up among concurrent callers: the first starts it, and later ones join
     * ipV4Callbacks until it ends. Callbacks receive the current SDK mode, not the address.
     */
    public void fetchExternalIPV4Address(final ICommandCallback<SDKMode> callback) {
        synchronized (ConfigManager.class) {
            if (isFetchingIP) {
                if (callback != null) {
                    ipV4Callbacks.add(callback);
                }
            } else {
                isFetchingIP = true;
                if (callback != null) {
                    ipV4Callbacks.add(callback);
                }
                ConfigFetcher.fetchExternalIPV4Address(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // The flag is cleared before notifying, so a callback that asks again
                        // starts a new look-up rather than joining a list that is being emptied.
                        isFetchingIP = false;
                        for (ICommandCallback<SDKMode> callback : ipV4Callbacks) {
                            if (ipV4Callbacks.remove(callback)) {
                                callback.onSuccess(sdkMode);
                            }
                        }
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        isFetchingIP = false;
                        for (ICommandCallback<SDKMode> callback : ipV4Callbacks) {
                            if (ipV4Callbacks.remove(callback)) {
                                callback.onFailure(error);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts a look-up of the external IPv6 address; the outcome is only logged. The address is
     * read afterwards through getIPv6Address.
     */
    public void fetchIPv6Address() {
        ConfigFetcher.fetchIPv6Address(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Logger.v(LOG_TAG, "IPv6 address look-up done");
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "IPv6 address look-up failed: " + error.getMessage());
            }
        });
    }

    /**
     * Throws until a look-up through fetchIPv6Address has found an address.
     */
    public String getIPv6Address() throws ConfigDBException {
        String ipv6Address = configDB.getIPv6Address();
        if (ipv6Address == null) {
            throw new ConfigDBException();
        }
        return ipv6Address;
    }

    private void prettyPrint(String str) {
        Logger.d(LOG_TAG, "----------------------------------------------------");
        Logger.d(LOG_TAG, str);
        Logger.d(LOG_TAG, "Config API Mode : " + configMode);
        Logger.d(LOG_TAG, "SDK Mode : " + sdkMode);
        Logger.d(LOG_TAG, "Config DB : " + new ConfigDB());
        Logger.d(LOG_TAG, "----------------------------------------------------");
    }

}
