/*
 * Sits in the chain of sync receiver extensions and relays session and message events to an
 * IAppAdapter. connect wraps the caller's listener so that sender activity callbacks reach the
 * adapter before the caller, while the other callbacks pass straight through. onReceive lets the
 * wrapped delegate handle each message first, then turns an incoming StartMessage into an onStart
 * call on the adapter and records the video GUID for metrics. The adapter is shared state that
 * setAppAdapter assigns.
 */
package tv.belsario.screen.repackaged;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.sync.message.StartMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Forwards START_VIDEO messages and sender activity callbacks to the App Adapter.
 */
public class AppAdapterExtension extends SyncReceiverExtension {
    public static final String TAG = "VZBSDK_AppAdapterExtension";
    /**
     * Held here as well as passed down, so the session wrapper and handleStartVideo can reach it
     * directly; it stays null until assigned.
     */
    @VisibleForTesting
    public IAppAdapter appAdapter;

    /**
     * Creates this delegate with the parent delegate to be wrapped
     *
     * @param delegate
     */
    public AppAdapterExtension(@NonNull Context context, @NonNull BaseSyncReceiverClient2 delegate) {
        super(context, delegate);
    }

    //////////////////////////////////////////
    // Base Overrides
    //////////////////////////////////////////

    @Override
    public void connect(SyncChannelConfig syncChannelConfig, String appId, boolean isLocalPlayEnabled, final BelsarioSessionListener callback) {
        // Wrap the callback to call AppAdapter methods.
        BelsarioSessionListener callbackWrapper = new BelsarioSessionListener() {
            @Override
            public void onConnectionSuccess() {
                callback.onConnectionSuccess();
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                callback.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                callback.onDisconnection(error);
            }

            @Override
            public void onSenderConnected(String senderId) {
                callback.onSenderConnected(senderId);
            }

            // The adapter is notified before the caller's listener. Unlike handleStartVideo, this
            // path has no null check, so it relies on setAppAdapter having been called.
            @Override
            public void onSendersActive() {
                Logger.v(TAG, String.format("Calling onSendersActive on AppAdapter"));
                // Notify the app adapter that senders are active
                appAdapter.onSendersActive();
                callback.onSendersActive();
            }

            @Override
            public void onSenderDisconnected(String senderId) {
                callback.onSenderDisconnected(senderId);
            }

            // Same order as onSendersActive: the adapter first, then the caller's listener.
            @Override
            public void onSendersInactive() {
                Logger.v(TAG, String.format("Calling onSendersInactive on AppAdapter"));
                // Notify the app adapter that senders are inactive
                appAdapter.onSendersInactive();
                callback.onSendersInactive();
            }
        };
        // Only the wrapper is handed down, so every session event from inner clients passes
        // through the overrides above.
        super.connect(syncChannelConfig, appId, isLocalPlayEnabled, callbackWrapper);
    }

    @Override
    public void setAppAdapter(IAppAdapter appAdapter) {
        Logger.d(TAG, String.format("SET_APP_ADAPTER called with adapter = %s", appAdapter));
        this.appAdapter = appAdapter;
        // Also forwards the adapter down the delegate chain.
        super.setAppAdapter(appAdapter);
    }

    @Override
    public void onReceive(SyncMessage syncMessage) {
        // The delegate chain handles every message, including a StartMessage, before the adapter
        // is notified below.
        super.onReceive(syncMessage);
        // This is an exact class comparison, so a subclass of StartMessage would not match.
        if (syncMessage.getClass().equals(StartMessage.class)) {
            StartMessage startMessage = (StartMessage) syncMessage;
            handleStartVideo(startMessage);

            // Logging happens after the adapter has been notified and uses a separate
            // StartMessageLog.
            StartMessageLog startMessageLog = new StartMessageLog(startMessage);
            Logger.v(TAG, "Received START_VIDEO message " + startMessageLog);
        }
    }

    public final void handleStartVideo(StartMessage startMessage) {
        StartMessageLog startMessageLog = new StartMessageLog(startMessage);

        // StartMessageLog extracts both the video info and the start position from the message.
        VideoInfo videoInfo = startMessageLog.getVideoInfo();
        long position = startMessageLog.getStartTime();

        // Notify the app
        if (appAdapter != null) {
            appAdapter.onStart(videoInfo, position);
        }

        // Update metrics with video GUID
        MetricsAdapter.getInstance().setLaunchVideoId(videoInfo.getGUID());
    }

}
