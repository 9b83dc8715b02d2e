package tv.belsario.screen.repackaged;

import android.content.Context;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.IPlayerAdapter;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackStatus;
import tv.belsario.screen.api.session.SessionStateListener;
import tv.belsario.screen.api.session.model.device.BelsarioDevice;
import tv.belsario.screen.api.session.model.presence.PresenceEventResult;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.OllehMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;
import tv.belsario.utils.BelsarioError;

/**
 * Base receiver-side client of the sync channel.
 */
public abstract class BaseSyncReceiverClient2 extends SyncMessageEmitter
        implements SyncMessageEmitter.SyncMessageReceiver {

    // region Constants
    public final String TAG = "VZBSDK_BaseSyncReceiverClient";

    /**
     * Source-only marker for the REASON_ strings below. The compiler discards it, so it has no
     * effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisconnectReason {
    }

    public static final String REASON_APP_CONNECTION_FAILURE = "SCREEN_APP_CONNECTION_FAILURE";

    public static final String REASON_APP_UNLAUNCHED = "SCREEN_APP_UNLAUNCHED";

    public static final String REASON_APP_DISCONNECTED = "SCREEN_APP_DISCONNECTED";

    public static final String REASON_USER_INVOKED_DISCONNECT = "USER_INVOKED_DISCONNECT";

    public static final String REASON_WIFI_CHANGED = "WIFI_CHANGED";

    public static final String REASON_UNKNOWN = "UNKNOWN_REASON";

    /*
    // **************************************
    // Enumerations
    // **************************************
    */

    /**
     * A client's connection state.
     */
    public enum ConnectionState {
        CONNECTING,
        CONNECTED,
        NOT_CONNECTED
    }

    // endregion

    // region Member variables
    public Context context;
    /**
     * Starts as NOT_CONNECTED. disconnect() always sets it back, whether or not a channel exists.
     */
    public ConnectionState connectionState;
    public SyncChannelConfig channelConfig;
    public BaseChannel channel;
    public IChannelProvider.IChannelStatusCallback statusCallback;
    public Boolean connectedFlag;

    public String channelAlias;
    public Date lastReceivedTime;
    public int sessionState;
    public CopyOnWriteArraySet<SessionStateListener> sessionStateListeners = new CopyOnWriteArraySet<SessionStateListener>();


    public BaseSyncReceiverClient2(Context context) {
        this.context = context;
        this.channelAlias = "";
        this.channelConfig = null;
        this.connectionState = ConnectionState.NOT_CONNECTED;
        this.statusCallback = null;
        this.lastReceivedTime = null;
    }


    // region Public API

    /**
     * Connect to the specified channel.
     *
     * @param config - the config of the channel
     * @param name   - the alias of the channel
     */
    public void connect(final SyncChannelConfig config, String name, boolean isPending, BelsarioSessionListener mPresenceChannelListener) {
        Logger.d(TAG, String.format("Connect to channel = %s alias = %s", config, name));
        // With a null config, failure is reported only if a listener is given. Alias and config
        // keep their old values. connect() itself opens nothing and leaves the connection state
        // unchanged.
        if (config == null) {
            if (mPresenceChannelListener != null) {
                mPresenceChannelListener.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "Got null channel"));
            }
            return;
        }

        channelAlias = name;
        channelConfig = config;
    }

    /**
     * Sends an Olleh message, then disconnects the channel.
     */
    public void disconnect() {
        Logger.d(TAG, "DISCONNECT called, sending Olleh message");
        final OllehMessage ollehMessage = new OllehMessage();
        // The Olleh message must be sent before the channel is closed and cleared, because send()
        // does nothing once channel is null. Its outcome is only logged; disconnect does not wait
        // for it.
        send(ollehMessage, new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                // getClass() here is the anonymous callback class, not the client subclass.
                Logger.d(TAG, String.format("[%s] Successfully sent OLLEH message %s", getClass().getSimpleName(), ollehMessage));
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(TAG, String.format("[%s] Failed to send OLLEH message %s", getClass().getSimpleName(), ollehMessage));
            }
        });

        if (channel != null) {
            channel.disconnect();
            channel = null;
        }

        connectionState = ConnectionState.NOT_CONNECTED;
        logState();
    }

    /**
     * Returns the current connection state of the channel.
     *
     * @return the current connection state
     */
    public ConnectionState getConnectionState() {
        return connectionState;
    }


    /**
     * Called when the app adapter is set; only logs it.
     *
     * @param adapter - the app adapter
     */
    public void setAppAdapter(IAppAdapter adapter) {
        Logger.d(TAG, String.format("SET_APP_ADAPTER called %s", adapter));
    }

    /**
     * Called when the player adapter is set; keeps the video info.
     *
     * @param vi      - The first video info message
     * @param adapter - the player adapter
     */
    public void setPlayerAdapter(VideoInfo vi, IPlayerAdapter adapter) {
        Logger.d(TAG, String.format("SET_PLAYER_ADAPTER called %s", adapter));
        videoInfo = vi;
    }

    public void resetPlayerAdapter(boolean stayConnected) {
        Logger.d(TAG, String.format("RESET_PLAYER_ADAPTER called %s", stayConnected));
        // Cleared whether or not stayConnected is set.
        videoInfo = null;
    }

    public VideoInfo videoInfo;
    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void send(SyncMessage msg, ICommandCallback<Boolean> callback) {
        Logger.d(TAG, String.format("SEND called %s", msg));
        // With no channel, the message is dropped and the callback is never invoked.
        if (channel != null) {
            channel.send(msg, callback);
        }
    }

    /**
     * Handle emitted messages.
     *
     * @param message the message produced from the channel
     * @see SyncMessageEmitter
     */
    @Override
    public void onReceive(SyncMessage message) {
        logEmittedMessage(message);
        // The receive time is updated before emitting, even for a null message.
        setLastReceivedTime(new Date());
        this.emit(message);
    }

    /**
     * Logs a message that is about to be emitted.
     *
     * @param message the message to log
     */
    public void logEmittedMessage(SyncMessage message) {
        if (message == null) {
            Logger.d(TAG, "Received a null SyncMessage");
        } else {
            // The class name is cut to 32 characters and padded to 32 columns so log lines align.
            Logger.v(TAG, String.format("[EMIT] %s", String.format("%-32s %s", StringUtils.subString(getClass().getSimpleName(), 32), message)));
        }
    }

    // endregion

    // region Debugging
    public void logState() {
        // Fixed columns of 32, 20, 32 and 16. A missing config shows an empty channel id.
        String logString = String.format("%-32s %-20s %-32s %-16s",
                StringUtils.subString(this.getClass().getSimpleName(), 32),
                StringUtils.subString(channelAlias, 20),
                StringUtils.subString(channelConfig != null ? channelConfig.getChannelId() : "", 32),
                StringUtils.subString(getConnectionState().toString(), 16));
        Logger.d(TAG, logString);
    }
    // endregion

    // region Status

    /**
     * Called with the player's current status; only logs the call.
     *
     * @param videoStatus - the video status
     * @param adStatus    - the ad status
     */
    public void setStatus(VideoStatus videoStatus, AdStatus adStatus, VideoTrackStatus trackStatus) {
        Logger.d(TAG, "SET STATUS called");
    }

    // endregion

    // region Ads

    /**
     * Whether an ad is playing; always false here.
     */
    public boolean isAdPlaying() {
        return false;
    }

    /**
     * Called when the ad with the passed in ID starts.
     *
     * @param id - the id of the ad
     */
    public void onAdStarted(String id) {
        Logger.d(TAG, "AD STARTED called - guid: " + id);
    }

    public void onAdFinished() {
        Logger.d(TAG, "AD FINISHED called");
    }

    // endregion

    /*
     * Connection Management
     */

    /**
     * Last Received
     */
    public final void setLastReceivedTime(Date date) {
        this.lastReceivedTime = date;
    }

    /**
     * Milliseconds by wall clock since the last message, or -1 if none was received.
     */
    public final long getMillisSinceLastReceived() {
        if (lastReceivedTime != null) {
            return (new Date()).getTime() - lastReceivedTime.getTime();
        } else {
            return -1;
        }
    }


    /**
     * Receives presence events.
     */
    public interface PresenceCallback {
        public void onPresenceEvent(PresenceEventResult result);
    }

    public void sendEvent(@NonNull String name, @NonNull JSONObject data) {
        Logger.d(TAG, "SEND EVENT called with name = " + name + " and data = " + data);
    }

    public void subscribePresence(@NonNull PresenceCallback callback) {
        Logger.d(TAG, "SUBSCRIBE TO PRESENCE called with callback = " + callback);
    }

    public void unsubscribePresence(@NonNull PresenceCallback callback) {
        Logger.d(TAG, "UNSUBSCRIBE FROM PRESENCE called with callback = " + callback);
    }

    public List<BelsarioDevice> getDevices() {
        // A new empty list is returned on every call.
        return new ArrayList<>();
    }

    public int getSessionState() {
        return sessionState;
    }

    public void addSessionStateListener(SessionStateListener sessionStateListener) {
        Logger.d(TAG, "Adding session state listener: " + sessionStateListener);
        // The set ignores duplicate listeners and allows add or remove while it is being iterated.
        sessionStateListeners.add(sessionStateListener);
    }

    public void removeSessionStateListener(SessionStateListener sessionStateListener) {
        sessionStateListeners.remove(sessionStateListener);
    }

    public boolean isSessionActive() {
        // 2 means active and 3 means pending. The default of 0 is neither.
        return sessionState == 2;
    }

    public boolean isSessionPending() {
        return sessionState == 3;
    }
}
