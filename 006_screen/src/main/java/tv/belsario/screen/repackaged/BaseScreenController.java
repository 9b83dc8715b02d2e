/*
 * Wires a screen controller into app startup and forwards app, player and event data to a sync
 * client. init stores the application and adapter, starts config loading, registers
 * configStatusReceiver on the local broadcast bus, and starts advertising-id caching and network
 * monitoring. In this class initComponents is called only from that receiver, after a successful
 * config whose data.isActive is true. Every call that would reach the sync client is dropped
 * quietly while syncClient is null.
 */
package tv.belsario.screen.repackaged;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.IPlayerAdapter;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.utils.Logger;
import tv.belsario.utils.ads.AndroidCacheAdvertisingIdClient;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Holds members and methods common across screen controllers.
 */
public abstract class BaseScreenController implements AppStateListener {
    public static final String TAG = "VZBSDK_BaseScreenContr";

    /**
     * Kept from init so that initComponents can pass it on again once config has arrived.
     */
    public IAppAdapter appAdapter;
    public Application application;

    /**
     * Set as the last step of initComponents, so it stays false when the config fetch fails, the
     * data block is missing or isActive is false.
     */
    public boolean initialized;

    /**
     * Each forwarding method below checks this for null and does nothing while it is unset.
     */
    public BaseSyncReceiverClient2 syncClient;

    public void init(@NonNull Application application,
                        @NonNull String appId,
                        @NonNull IAppAdapter appAdapter,
                        @Nullable String appName)
    {
        this.application = application;
        this.appAdapter = appAdapter;

        // Get the latest config
        new ConfigHandler(this.application, appId, appName);

        // Register for config status notifications
        registerConfigReceiver(this.application);

        // Fetch Advertising Id
        initAdvertisingId();

        // Monitor Network changes
        new NetworkManager(this.application);
    }

    public void initComponents()
    {
        // Ensure last provided appAdapter is used
        setAppAdapter(appAdapter);

        // Initialize MetricsAdapter and send saved events
        MetricsAdapter.getInstance().onPostConfigInit();

        // Register for app state callbacks
        AppStateMonitor.getInstance().addListener(this);

        initialized = true;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public BaseSyncReceiverClient2 getSyncClient() { return syncClient; }

    // -------------------------------------------------------------
    // AppStateListener - for default callbacks
    // -------------------------------------------------------------

    @Override
    public void onForeground() {
        Log.i(TAG, "onForeground " + this.getClass().getSimpleName());
    }

    @Override
    public void onBackground() {
        Log.i(TAG, "onBackground " + this.getClass().getSimpleName());
    }

    /**
     * Only forwards the adapter and does not update the appAdapter field, so getAppAdapter still
     * returns the adapter given to init.
     */
    public void setAppAdapter(IAppAdapter appAdapter) {
        if (syncClient != null) {
            syncClient.setAppAdapter(appAdapter);
        }
    }

    public void sendVideoInfo(VideoInfo videoInfo, IPlayerAdapter playerAdapter) {
        if (syncClient != null) {
            syncClient.setPlayerAdapter(videoInfo, playerAdapter);
        }
    }

    public void setSyncActive(boolean isActive) {
        if (syncClient != null) {
            syncClient.resetPlayerAdapter(isActive);
        }
    }

    /**
     * Logs before the null check, so events stay visible in the log even when there is no sync
     * client to receive them.
     */
    public void sendEvent(@NonNull String eventType, @NonNull final JSONObject data) {
        Logger.d(TAG, "send event = " + eventType + " with data = " + data + " - sync client = " + syncClient);
        if (syncClient != null) {
            syncClient.sendEvent(eventType, data);
        }
    }

    @VisibleForTesting
    public IAppAdapter getAppAdapter() {
        return this.appAdapter;
    }

    @VisibleForTesting
    public BroadcastReceiver getConfigStatusReceiver() {
        return this.configStatusReceiver;
    }

    // -------------------------------------------------------------
    // Helper methods
    // -------------------------------------------------------------

    public final void initAdvertisingId() {
        AndroidCacheAdvertisingIdClient adClient = AndroidCacheAdvertisingIdClient.getInstance();
        adClient.fetchAndCacheAdId();
        adClient.listenForAppStateChanges();
    }

    public final void registerConfigReceiver(Context context) {
        Logger.v(TAG, "Register for config status updates");
        // Only intents with exactly this action reach the receiver, and LocalBroadcastManager
        // delivers only broadcasts sent within this app's process.
        IntentFilter intentFilter = new IntentFilter("tv.belsario.CONFIG_STATUS_NOTIFICATION");
        LocalBroadcastManager.getInstance(context).registerReceiver(configStatusReceiver, intentFilter);
    }

    public final BroadcastReceiver configStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {

            // Ignores null intents, intents without extras and intents that lack the status key,
            // so an unrelated broadcast cannot trigger initialization.
            if (receivedIntent == null || receivedIntent.getExtras() == null || !receivedIntent.getExtras().containsKey("tv.belsario.EXTRA.CONFIG_STATUS")) {
                return;
            }

            // The key is known to be present here; Bundle.getBoolean returns false if the stored
            // value is not a boolean, which takes the fetch-failed branch.
            boolean configStatus = receivedIntent.getExtras().getBoolean("tv.belsario.EXTRA.CONFIG_STATUS");
            Logger.v(TAG, "Received config status " + configStatus + " with json " + ConfigManager.getInstance().getJson());

            try {
                if (configStatus) {
                    // Check data for isActive parameter; if disabled, stop initializing
                    JSONObject config = ConfigManager.getInstance().getJson();

                    if (config.has("data")) {
                        config = config.getJSONObject("data");
                        // Example: {"data":{"isActive":true}} runs initComponents.
                        // {"data":{"isActive":false}} or {"data":{}} logs the screen as disabled.
                        // A config with no "data" key logs that data is unavailable.
                        // {"data":{"isActive":"yes"}} makes getBoolean throw a JSONException,
                        // which is caught below.
                        if (config.has("isActive") && config.getBoolean("isActive")) {
                            Logger.v(TAG, "Screen is enabled, initializing components");
                            initComponents();
                        } else {
                            Logger.i(TAG, "Screen disabled");
                        }
                    } else {
                        Logger.i(TAG, "Config data not available");
                    }
                } else {
                    Logger.i(TAG, "Config fetch failed");
                }
            } catch (JSONException jsonException){
                Logger.e(TAG, "JSONException occurred while reading config", jsonException);
            }
        }
    };
}
