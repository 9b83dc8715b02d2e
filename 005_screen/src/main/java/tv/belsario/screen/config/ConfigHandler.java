/*
 * Defers the remote config fetch until the app reports a Wi-Fi or LAN connection, then announces
 * the outcome inside the app. The constructor sets up ConfigManager without fetching and registers
 * for the network status broadcast. Each connected status that arrives before any fetch has
 * succeeded starts fetchConfig. A success sets isConfigFetched, so later connected statuses are
 * ignored. A failure leaves the flag unchanged, so the next connected status tries again. Both
 * outcomes are sent as a config status broadcast carrying a boolean extra.
 */
package tv.belsario.screen.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ConfigHandler {
    private static final String LOG_TAG = "VZBSDK_ConfigHandler";

    private final Context context;

    /**
     * Only onSuccess sets this to true, and nothing here resets it, so after one successful fetch
     * no further fetch starts.
     */
    private boolean isConfigFetched;

    public ConfigHandler(Context context, String appId) {
        this.context = context;

        // Initialize ConfigManager but do not fetch any configs at
        // this point of time
        ConfigManager.getInstance().initWithoutFetch(context, appId, false, false, URLMode.PRODUCTION);

        // Safe to call here because field initializers run before the constructor body, so
        // mNetworkStatusReceiver is already built.
        registerBroadcastReceiver(context);
    }

    private void registerBroadcastReceiver(Context context) {
       Logger.v(LOG_TAG, "ConfigManager initialized and registered for network status updates");
       IntentFilter filter = new IntentFilter("tv.belsario.NETWORK_STATUS_NOTIFICATION");
       // Android 13 (TIRAMISU) and later take an export flag, and RECEIVER_NOT_EXPORTED limits
       // delivery to broadcasts from this app. Older versions lack that overload.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
           context.registerReceiver(mNetworkStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
       } else {
           context.registerReceiver(mNetworkStatusReceiver, filter);
       }
    }

    private final BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without extras or without the status key are dropped. Otherwise getBoolean
            // would quietly read a missing key as false.
            if (null != intent && null != intent.getExtras() && intent.getExtras().containsKey("tv.belsario.EXTRA.NETWORK_STATUS")) {
                boolean isConnectedToWiFiOrLAN = intent.getExtras().getBoolean("tv.belsario.EXTRA.NETWORK_STATUS");
                Logger.v(LOG_TAG, "Received network status " + isConnectedToWiFiOrLAN + " isConfigFetched = " + isConfigFetched);

                // For example, connected=true with isConfigFetched=false starts a fetch, and
                // connected=false does nothing. The flag changes only on success, so a second
                // connected status that arrives before the callback returns starts another fetch.
                if (isConnectedToWiFiOrLAN && !isConfigFetched) {
                    ConfigHandler.this.fetchConfig();
                }
            }
        }
    };

    private void fetchConfig() {
        Logger.d(LOG_TAG, "Fetching config ...");

        ConfigManager.getInstance().fetchConfigInfo(new ICommandCallback<SDKMode>() {

            @Override
            public void onSuccess(SDKMode result) {
                Logger.d(LOG_TAG, "Successfully fetched config." + result);
                ConfigHandler.this.isConfigFetched = true;
                ConfigHandler.this.broadcastConfigStatus(true);                
            }

            @Override
            public void onFailure(BelsarioError throwable) {
                Logger.d(LOG_TAG, "Failed fetching config");
                // The flag is left false so that the next connected status retries the fetch.
                ConfigHandler.this.broadcastConfigStatus(false);
            }
        });
    }

    /**
     * The parameter shadows the field, so the broadcast carries the callback's outcome and not the
     * field.
     */
    private void broadcastConfigStatus(boolean isConfigFetched) {
        if (null != this.context) {
            Logger.v(LOG_TAG, "broadcast config status " + isConfigFetched);
            Intent intent = new Intent("tv.belsario.CONFIG_STATUS_NOTIFICATION");
            intent.putExtra("tv.belsario.EXTRA.CONFIG_STATUS", isConfigFetched);
            // setPackage limits delivery to receivers in this app's own package.
            intent.setPackage(this.context.getPackageName());
            this.context.sendBroadcast(intent);
        }
    }
}
