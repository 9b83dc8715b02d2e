/*
 * Sets up the config manager at construction without fetching, then waits for local network-status
 * broadcasts to decide when to fetch. Each broadcast reporting the network as available requests
 * the IPv6 address, and it also starts a config fetch until one has succeeded. The fetch result is
 * sent out as a config-status broadcast. The configFetched flag, written by the fetch callback and
 * read by the receiver, is what stops further fetches.
 */
package tv.belsario.screen.repackaged;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ConfigHandler {

    public static final String LOG_TAG = "VZBSDK_ConfigHandler";

    public final Context context;
    /**
     * Set only in the success callback, never on failure, so a failed fetch is retried on the next
     * network-available broadcast.
     */
    public boolean configFetched;

    public final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without the network-status extra are ignored entirely, so neither the IPv6
            // lookup nor a fetch starts.
            if (intent != null && intent.getExtras() != null
                    && intent.getExtras().containsKey(NetworkConfigKeys.EXTRA_NETWORK_STATUS)) {
                boolean isNetworkAvailable = intent.getExtras().getBoolean(NetworkConfigKeys.EXTRA_NETWORK_STATUS);
                Logger.v(LOG_TAG, "Received network status " + isNetworkAvailable + " isConfigFetched = " + configFetched);
                if (isNetworkAvailable) {
                    // Look up the IPv6 address once the network is available
                    ConfigManager.getInstance().fetchIPv6Address();
                }
                if (isNetworkAvailable && !configFetched) {
                    fetchConfig();
                }
            }
        }
    };

    public ConfigHandler(Context context, String appId, @Nullable String proxyHost) {
        this.context = context;
        // A null or empty proxyHost keeps PRODUCTION; any non-empty value selects PROXY_HOST and
        // is also passed on to the config manager.
        URLMode urlMode = URLMode.PRODUCTION;
        if (proxyHost != null && !proxyHost.isEmpty()) {
            urlMode = URLMode.PROXY_HOST;
            Logger.v(LOG_TAG, "Using proxy host: " + proxyHost);
        }

        ConfigManager.getInstance().initWithoutFetch(context, appId, false, false, urlMode, proxyHost);
        // Registration is the last step, so broadcasts are handled only after the config manager
        // has been initialized.
        registerNetworkStatusReceiver(context);
    }

    public final void registerNetworkStatusReceiver(Context context) {
        Logger.v(LOG_TAG, "ConfigManager initialized and registered for network status updates");
        LocalBroadcastManager.getInstance(context).registerReceiver(
                networkStatusReceiver, new IntentFilter(NetworkConfigKeys.ACTION_NETWORK_STATUS_NOTIFICATION)
        );
    }

    /**
     * This method will fetch config and broadcast notification for its result
     */
    public final void fetchConfig() {
        Logger.d(LOG_TAG, "Fetching config ...");
        ConfigManager.getInstance().fetchConfigInfo(new ICommandCallback<SDKMode>() {
            @Override
            public void onSuccess(SDKMode sdkConfig) {
                Logger.d(LOG_TAG, "Successfully fetched config." + sdkConfig);
                configFetched = true;

                broadcastConfigStatus(true);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(LOG_TAG, "Failed fetching config");
                broadcastConfigStatus(false);
            }
        });
    }

    public final void broadcastConfigStatus(boolean isConfigSuccess) {
        // With a null context nothing is broadcast, and the result shows only in configFetched.
        if (context != null) {
            Logger.v(LOG_TAG, "broadcast config status " + isConfigSuccess);
            Intent intent = new Intent(NetworkConfigKeys.ACTION_CONFIG_STATUS_NOTIFICATION);
            intent.putExtra(NetworkConfigKeys.EXTRA_CONFIG_STATUS, isConfigSuccess);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
