/*
 * Acts as the innermost Android TV sync client, hooking the client into the Cast receiver context
 * and opening the sync channel. connect first registers the Cast event, media load and media
 * command callbacks, then creates the channel if needed and connects it. Session progress is kept
 * in the shared sessionState field, with 1 for closed, 2 for opening and 3 for open. Each change
 * is pushed to every registered SessionStateListener. The client adds itself as a receiver on the
 * channel so that incoming messages reach it.
 */
package tv.belsario.screen.repackaged;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.cast.tv.CastReceiverContext;
import com.google.android.gms.cast.tv.media.MediaManager;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.api.session.SessionStateListener;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.factory.TVSyncChannelFactory;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * ATV sync client that listens to media & command callbacks from the Cast receiver context.
 */
public class AtvSyncClient extends BaseSyncReceiverClient2 {

    public static final String TAG = "VZBSDK_ATVSyncClient";
    /**
     * Kept in fields so the registered callbacks stay reachable from this client after connect.
     */
    public ATVEventCallbackImpl syncChannelListener;
    public ATVMediaLoadCommandCallback mediaLoadCallback;
    public ATVMediaCommandCallback mediaCommandCallback;

    public AtvSyncClient(Context context) {
        super(context);

        // We should always start session in closed state
        sessionState = 1;
    }

    @Override
    public void connect(SyncChannelConfig syncChannelConfig, String appId, boolean isLocalPlaybackEnabled, final BelsarioSessionListener callback) {
        Log.v(TAG, "connect");
        // appId and isLocalPlaybackEnabled are not used here. The Cast callbacks are registered
        // before the channel connects, so media commands have handlers while the connection is
        // still opening.
        registerCastCallbacks(callback);
        connectSyncChannel(syncChannelConfig, callback);
    }

    public final void registerCastCallbacks(BelsarioSessionListener callback) {
        // The session listener goes to the Cast event callback, while both media callbacks receive
        // this client.
        syncChannelListener = new ATVEventCallbackImpl(callback);
        CastReceiverContext.getInstance().registerEventCallback(syncChannelListener);

        mediaLoadCallback = new ATVMediaLoadCommandCallback(this);
        MediaManager mediaManager = CastReceiverContext.getInstance().getMediaManager();
        // Each set call replaces the callback previously installed on the MediaManager, so a
        // repeated connect installs fresh instances.
        mediaManager.setMediaLoadCommandCallback(mediaLoadCallback);

        mediaCommandCallback = new ATVMediaCommandCallback(this);

        mediaManager.setMediaCommandCallback(mediaCommandCallback);

    }

    public final void connectSyncChannel (SyncChannelConfig syncChannelConfig, final BelsarioSessionListener callback) {
        // The channel is created only once; later calls reuse it and just connect again.
        if (channel == null) {
            channel = TVSyncChannelFactory.create(syncChannelConfig);
            if (channel == null) {
                Logger.w(TAG, "failed to create sync channel");
                // On failure the method returns before any state change, and neither the callback
                // nor the listeners hear of it.
                return;
            }
            Log.v(TAG, "created sync channel with id " + channel.getChannelID());
        }

        Log.v(TAG, "updating session state listeners: " + sessionStateListeners.size());
        // Session is opening
        sessionState = 2;
        // Listeners learn of the opening state before channel.connect is requested.
        for (SessionStateListener listener : sessionStateListeners) {
            listener.onSessionStateChanged(sessionState);
        }
        Log.v(TAG, "connect to sync channel: " + channel.getChannelID());
        channel.connect(new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                Log.v(TAG, "onConnectionSuccess " + "mSessionStateListeners: " + sessionStateListeners.size());
                // The caller's listener is told of success while sessionState still holds 2; it
                // becomes 3 only afterwards.
                callback.onConnectionSuccess();
                // Session is open
                sessionState = 3;
                for (SessionStateListener listener : sessionStateListeners) {
                    Log.v(TAG, "onConnectionSuccess " + "notify listener: " + listener);
                    listener.onSessionStateChanged(sessionState);
                }
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                // Failure and disconnection both set the session back to closed (1) after
                // notifying the caller.
                callback.onConnectionFailure(error);
                Log.v(TAG, "onConnectionFailure: " + error + " mSessionStateListeners: " + sessionStateListeners.size());
                // Session is closed
                sessionState = 1;
                for (SessionStateListener listener : sessionStateListeners) {
                    Log.v(TAG, "onConnectionFailure " + "notify listener: " + listener);
                    listener.onSessionStateChanged(sessionState);
                }
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                callback.onDisconnection(error);
                Log.v(TAG, "onDisconnection: " + error + " mSessionStateListeners: " + sessionStateListeners.size());
                // Session is closed
                sessionState = 1;
                for (SessionStateListener listener : sessionStateListeners) {
                    Log.v(TAG, "onDisconnection " + "notify listener: " + listener);
                    listener.onSessionStateChanged(sessionState);
                }
            }
        });
        // Adds this client as a receiver of the channel's messages.
        channel.addReceiver(this);
    }
}
