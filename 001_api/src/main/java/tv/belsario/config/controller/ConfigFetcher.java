package tv.belsario.config.controller;

import android.net.Uri;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.AppletConfig;
import tv.belsario.config.api.AppletResponseParser;
import tv.belsario.config.api.URLMode;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Fetches the config JSON, the applet config and the external IP addresses from the config
 * service and stores them in ConfigDB. Results arrive on the UI thread, as AsyncHttp delivers them.
 *
 * Only URLMode.PROXY_HOST has an address, the proxy host; the other modes name no config service,
 * so their calls fail at once with an error.
 */
public class ConfigFetcher {

    private static final String LOG_TAG = ConfigFetcher.class.getSimpleName();

    /**
     * Key under which the last fetched config is kept for the demo path.
     */
    private static final String KEY_LAST_CONFIG = "last_config";

    /**
     * Set by ConfigManager's init methods; they apply to every later call.
     */
    public static URLMode urlMode = URLMode.PRODUCTION;
    public static String proxyHost = null;

    /**
     * Looks up the external IPv4 address, then fetches the config for the app id in ConfigDB. A
     * failed address look-up is only logged. Succeeds only when the config marks the app active;
     * an inactive config is stored and then reported as a failure.
     */
    public static void fetch(final ICommandCallback<Boolean> callback) {
        fetchExternalIPV4Address(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                fetchConfig(callback);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "External IPv4 look-up failed: " + error.getMessage());
                fetchConfig(callback);
            }
        });
    }

    /**
     * Demo path: loads the config last fetched from the service, without any network call. Leaves
     * ConfigDB as it is when none was ever stored.
     */
    public static void fetch() {
        String lastConfig = new ConfigLocalStorageManager().getFromDB(KEY_LAST_CONFIG);
        if (lastConfig == null) {
            Logger.w(LOG_TAG, "No stored config for the demo path");
            return;
        }
        try {
            new ConfigDB().setJson(new JSONObject(lastConfig));
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "Stored config is not JSON: " + e.getMessage());
        }
    }

    private static void fetchConfig(final ICommandCallback<Boolean> callback) {
        final ConfigDB configDB = new ConfigDB();
        String path = "/config/" + Uri.encode(configDB.getAppId())
                + "?device_type=" + Uri.encode(IDUtils.getMyDeviceType());
        get(path, new ICommandCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject config) {
                configDB.setJson(config);
                new ConfigLocalStorageManager().putInDB(KEY_LAST_CONFIG, config.toString());
                if (configDB.isActive()) {
                    callback.onSuccess(true);
                } else {
                    callback.onFailure(BelsarioError.newError(BelsarioError.GENERIC_ERROR,
                            "Config marks app " + configDB.getAppId() + " inactive"));
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Fetches the applet config for the app id in ConfigDB (initAppletFetch puts the applet id
     * there).
     */
    public static void fetchAppletConfig(final ICommandCallback<AppletConfig> callback) {
        get("/applet/" + Uri.encode(new ConfigDB().getAppId()), new ICommandCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(new AppletResponseParser().parse(response.toString()));
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    public static void fetchExternalIPV4Address(final ICommandCallback<Boolean> callback) {
        get("/ipv4", new ICommandCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                new ConfigDB().setExternalIPV4Address(response.optString("ip", null));
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    public static void fetchIPv6Address(final ICommandCallback<Boolean> callback) {
        get("/ipv6", new ICommandCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                new ConfigDB().setIPv6Address(response.optString("ip", null));
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * The proxy host as base address, e.g. "config.local:8443" gives "https://config.local:8443";
     * a host given with its scheme is used as is. Null in any other URL mode.
     */
    private static String getBaseURL() {
        if (urlMode != URLMode.PROXY_HOST || TextUtils.isEmpty(proxyHost)) {
            return null;
        }
        return proxyHost.contains("://") ? proxyHost : "https://" + proxyHost;
    }

    /**
     * GETs a JSON object from the config service. Without an address the callback fails at once,
     * on the calling thread.
     */
    private static void get(String path, final ICommandCallback<JSONObject> callback) {
        String baseURL = getBaseURL();
        if (baseURL == null) {
            callback.onFailure(BelsarioError.newError(BelsarioError.BAD_ARGS,
                    "No config service address in URL mode " + urlMode));
            return;
        }

        AsyncHttp.getInstance().get(baseURL + path, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject response;
                try {
                    response = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    callback.onFailure(BelsarioError.newError(BelsarioError.JSON_ERROR, "Bad response: " + e.getMessage()));
                    return;
                }
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                callback.onFailure(BelsarioError.newError(BelsarioError.COMMAND_FAILED,
                        "HTTP status " + statusCode + ": " + error.getMessage()));
            }
        });
    }
}
