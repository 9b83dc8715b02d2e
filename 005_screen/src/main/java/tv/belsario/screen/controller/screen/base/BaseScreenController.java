package tv.belsario.screen.controller.screen.base;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.IPlayerAdapter;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.config.ConfigHandler;
import tv.belsario.screen.environment.NetworkHandler;
import tv.belsario.screen.metrics.MetricsAdapter;
import tv.belsario.screen.model.sync.base.BaseReceiverSyncClient;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/*
 * Supports screen-specific implementations
 * for common operations
 */
public abstract class BaseScreenController implements AppStateListener {

    // ******
    // Constants
    // ******

    private static final String LOG_TAG = "VZBSDK_BaseScreenContr";

    // ******
    // Properties
    // ******

    /*
     * Sync client object for screen-specific implementation
     */
    protected BaseReceiverSyncClient syncClient;

    protected Application application;
    protected IAppAdapter appAdapter;

    /**
     * Becomes true only in initPostConfig. It stays false if the fetch fails, the data is missing
     * or the screen is inactive.
     */
    private boolean isScreenControllerReady;

    // ******
    // Life Cycle
    // ******

    public void initPreConfig(@NonNull Application application, @NonNull String appID,
            @NonNull IAppAdapter appAdapter) {
        this.application = application;
        this.appAdapter = appAdapter;

        // The instance is not stored; its registered receiver keeps it reachable. Both status
        // receivers are registered before NetworkHandler exists, so its first network status
        // broadcast has listeners.
        new ConfigHandler(this.application, appID);

        registerForConfigChangeNotifications(this.application);

        // Initialize a network handler
        new NetworkHandler(this.application);
    }    

    // ******
    // Initialization
    // ******

    public void initPostConfig() {

        // Set App Adapter
        setAppAdapter(appAdapter);

        // Initialize metrics
        MetricsAdapter.init(application, null);
        MetricsAdapter.enable();

        // AppState
        AppStateMonitor.getInstance().addListener(this);

        // Set last, after the adapter, metrics and app state listener are in place.
        isScreenControllerReady = true;
    }

    public boolean isScreenControllerReady() {
        return isScreenControllerReady;
    }

     /*
       * Config Status Receiver
       */

    private void registerForConfigChangeNotifications(Context ctx) {
        Logger.v(LOG_TAG, "Register for config status updates");
        IntentFilter filter = new IntentFilter("tv.belsario.CONFIG_STATUS_NOTIFICATION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(mConfigStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(mConfigStatusReceiver, filter);
        }
    }

    private final BroadcastReceiver mConfigStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the status extra is ignored, and no initialization happens.
            if (null != intent && null != intent.getExtras() && intent.getExtras().containsKey("tv.belsario.EXTRA.CONFIG_STATUS")) {
                boolean isConfigFetched = intent.getExtras().getBoolean("tv.belsario.EXTRA.CONFIG_STATUS");
                Logger.v(LOG_TAG, "Received config status " + isConfigFetched +
                        " with json " + ConfigManager.getInstance().getJson());

                JSONObject config;
                try {
                    // Only a successful fetch whose data has isActive set to true runs
                    // initPostConfig. Each such broadcast runs it again, because nothing here
                    // checks isScreenControllerReady.
                    if (isConfigFetched) {
                        config = null;

                        /*
                         * Check if the screen is enabled
                         */
                        if (ConfigManager.getInstance().getJson().has("data")) {
                            config = ConfigManager.getInstance().getJson().getJSONObject("data");

                            // A missing isActive counts as disabled.
                            if (config.has("isActive") && config.getBoolean("isActive")) {
                                Logger.v(LOG_TAG, "Screen is enabled, initializing components");
                                initPostConfig();
                            } else {
                                Logger.i(LOG_TAG, "Screen disabled");
                            }
                        } else {
                            Logger.i(LOG_TAG, "Config data not available");
                        }
                    } else {
                        Logger.i(LOG_TAG, "Config fetch failed");
                    }
                } catch (JSONException e) {
                    Logger.e(LOG_TAG, "JSONException occurred while reading config", e);
                }
            }
        }
    };

    /**
     * Lets tests deliver config status intents straight to the receiver.
     */
    @VisibleForTesting
    public BroadcastReceiver getConfigStatusReceiver() {
        return mConfigStatusReceiver;
    }

    // ******
    // API
    // ******

    /*
     * To be called by the screens when they move to foreground
     */
    public void onForeground() {

        Log.i(LOG_TAG, "onForeground " + getClass().getSimpleName());

        // Nothing to do as of now
    }

    /*
     * To be called by the screens when they move to background
     */
    public void onBackground() {

        Log.i(LOG_TAG, "onBackground " + getClass().getSimpleName());

        // Always disconnect from senders once we go to background
        if (null != syncClient) {
            syncClient.disconnect();
        }
    }

    /*
     * To be called by the screens when a sender is connected
     * Can be used for updating the screen UI
     */
    public void onSenderConnected(JSONObject senderInfo) {
        // Left Blank Intentionally
        // To be overriden if needed
    }

    /*
     * To be called by the screens when a sender is disconnected
     * Can be used for updating the screen UI
     */
    public void onSenderDisconnected(JSONObject senderInfo) {
        // Left Blank Intentionally
        // To be overriden if needed
    }

    /*
     * Passes the app adapter on to the sync client
     */
    public void setAppAdapter(IAppAdapter appAdapter) {
        // An adapter passed while syncClient is null is dropped here. The appAdapter field still
        // keeps the one given to initPreConfig, and initPostConfig passes it on again.
        if (null != syncClient) {
            syncClient.setAppAdapter(appAdapter);
        }
    }

    /*
     * To be called by the screens when they need to set the player
     * that is associated with belsario library
     */
    public void setPlayerAdapter(IPlayerAdapter playerAdapter) {
        if (null != syncClient) {
            syncClient.setPlayerAdapter(playerAdapter);
        }
    }

    /*
     * To be called by the screens when they need to reset the player
     * that is currently associated with belsario library
     */
    public void resetPlayerAdapter(boolean shouldClearVideo) {
        if (null != syncClient) {
            syncClient.resetPlayerAdapter(shouldClearVideo);
        }
    }    

    /*
     * To be called by the screens when they need to set a video
     * NOTE: 
     *  - Must be called at least once
     *  - Can be called whenever the content changes
     */
    public void setVideoInfo(@NonNull VideoInfo videoInfo) {
        if (null != syncClient) {
            syncClient.setVideoInfo(videoInfo);
        }
    }

    /**
     * Same as the single-argument version, but also hands the media session to the sync client.
     */
    public void setVideoInfo(@NonNull VideoInfo videoInfo, @NonNull MediaSessionCompat mediaSessionCompat) {
        if (null != syncClient) {
            syncClient.setVideoInfo(videoInfo, mediaSessionCompat);
        }
    }

    /*
     * To be called by the screens when the video needs to be reset
     * NOTE: If the video needs to be reset such that no content is displayed
     */
    public void resetVideoInfo() {
        if (null !=syncClient) {
            syncClient.resetVideoInfo();
        }
    }

    /**
     * Both callbacks default to doing nothing, so subclasses override only the events they need.
     */
    public abstract static class SenderConnectionCallback {

        /*
          * To be called by the screens when a sender is connected
          * Can be used for updating the screen UI
          */
        public void onSenderConnected(@NonNull JSONObject senderInfo) {
            // Left Blank Intentionally
            // To be overriden if needed
        }

        /*
          * To be called by the screens when a sender is disconnected
          * Can be used for updating the screen UI
          */
        public void onSenderDisconnected(@NonNull JSONObject senderInfo) {
            // Left Blank Intentionally
            // To be overriden if needed
        }
    }

    // ******
    // Testing
    // ******

    @VisibleForTesting
    public IAppAdapter getAppAdapter() {
        return appAdapter;
    }

}
