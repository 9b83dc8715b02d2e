package tv.belsario.screen.sync.receiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.PlayerControls;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackStatus;
import tv.belsario.screen.sync.listener.ConnectionListener;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.member.MemberInfo;
import tv.belsario.sync.message.OllehMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;
import tv.belsario.utils.BelsarioError;

/**
 * A client that receives SyncMessages and re-emits each one to its own registered receivers. This
 * lets decorators stack on top of it.
 */
public abstract class BaseSyncReceiverClient extends SyncMessageEmitter
        implements SyncMessageEmitter.SyncMessageReceiver {

    // ---------------------------------------------------------------------------------------------
    // Connection state of the client
    //
    public enum ConnectionState {
        CONNECTING,
        CONNECTED,
        NOT_CONNECTED
    }

    // ---------------------------------------------------------------------------------------------
    // @StringDef declaration for DisconnectionReason
    //
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            REASON_CONNECTION_FAILURE,
            REASON_APP_UNLAUNCHED,
            REASON_APP_DISCONNECTED,
            REASON_USER_DISCONNECT,
            REASON_WIFI_CHANGED,
            REASON_UNKNOWN})
    public @interface SourceOnlyMarker {}

    final protected String logTag = "VZBSDK_BaseSyncReceiverClient";

    public static final String REASON_CONNECTION_FAILURE =
            "SCREEN_APP_CONNECTION_FAILURE";

    public static final String REASON_APP_UNLAUNCHED =
            "SCREEN_APP_UNLAUNCHED";

    public static final String REASON_APP_DISCONNECTED =
            "SCREEN_APP_DISCONNECTED";

    public static final String REASON_USER_DISCONNECT =
            "USER_INVOKED_DISCONNECT";

    public static final String REASON_WIFI_CHANGED =
            "WIFI_CHANGED";

    public static final String REASON_UNKNOWN =
            "UNKNOWN_REASON";

    protected String alias = "";
    private SyncChannelConfig channelConfig = null;
    /**
     * Starts as NOT_CONNECTED. In this class only disconnect() changes it, and it sets it back to
     * NOT_CONNECTED.
     */
    protected ConnectionState state = ConnectionState.NOT_CONNECTED;
    protected BaseChannel channel;
    private Date lastReceiveTime = null;
    private VideoInfo videoInfo;
    protected IChannelProvider.IPresenceCallback presenceCallback;
    protected Boolean connected;

    /**
     * Returns the milliseconds since the last onReceive, or -1 if nothing has been received yet.
     * For example, a message stamped 1500 ms ago gives 1500. It uses wall-clock Date, so changing
     * the system clock shifts the result.
     */
    private long timeSinceLastReceive() {
        long timeDiff = -1;
        if (lastReceiveTime != null) {
            Date now = new Date();
            timeDiff = now.getTime() - lastReceiveTime.getTime();
        }
        return timeDiff;
    }

    /***
     * Connect to the specified channel
     *
     * @param channelConfig the channel to connect to
     * @param alias an alias to be associated with this client
     * @param isHost whether this client connects as host
     * @param connectionListener listener told when the connection fails
     */
    public void connect(SyncChannelConfig channelConfig, String alias, boolean isHost, ConnectionListener connectionListener) {
        // This logs before the null check, so a null config shows up in the log as "null".
        Logger.d(logTag, String.format("Connect to channel = %s alias = %s", channelConfig, alias));
        // A null config is reported only if a listener was given. Otherwise it returns silently,
        // and the earlier alias and config are kept.
        if (channelConfig == null) {
            if (connectionListener != null) connectionListener.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "Got null channel"));
            return;
        }
        // The base class only records the alias and config. It opens no channel and leaves state
        // unchanged.
        this.alias = alias;
        this.channelConfig = channelConfig;
    }

    /***
     * Disconnect from the channel
     */
    public void disconnect() {
        // The Olleh goes out before the channel is torn down. send() drops messages once channel
        // is null, so reversing the order would silently lose it.
        Logger.d(logTag,"DISCONNECT called, sending Olleh message");
        OllehMessage ollehMessage = new OllehMessage();
        sendNamespacedMessageOrSend(ollehMessage);
        if (channel != null) {
            channel.disconnect();
            channel = null;
        }
        // The state is reset even when there was no channel. A repeat call sends an Olleh only if
        // a channel exists again.
        state = ConnectionState.NOT_CONNECTED;

        logState();
    }

    /**
     * The send result is only logged. A failure does not stop the disconnect that follows.
     */
    private void sendNamespacedMessageOrSend(final OllehMessage ollehMessage) {
        send(ollehMessage, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                Logger.d(logTag, String.format("[%s] Successfully sent OLLEH message %s", getClass().getSimpleName(), ollehMessage));
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(logTag, String.format("[%s] Failed to send OLLEH message %s", getClass().getSimpleName(), ollehMessage));
            }
        });
    }

    /***
     * Get the current state of this client.
     * @return the client's current connection state
     */
    public ConnectionState getState() {
        return state;
    }

    /**
     *  Sets the app adapter
     */
    public void setAppAdapter(IAppAdapter appAdapter) {
        Logger.d(logTag, String.format("SET_APP_ADAPTER called %s", appAdapter));
    }

    /**
     * Sets the player adapter
     */
    public void setPlayerAdapter(VideoInfo videoInfo, PlayerControls playerControls) {
        Logger.d(logTag, String.format("SET_PLAYER_ADAPTER called %s", playerControls));

        this.videoInfo = videoInfo;
    }

    /**
     * Clears the video info whatever the value of isDisconnect.
     */
    public void resetPlayerAdapter(boolean isDisconnect) {
        Logger.d(logTag, String.format("RESET_PLAYER_ADAPTER called %s", isDisconnect));

        this.videoInfo = null;
    }

    /**
     * Returns the current video info
     */
    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    /**
     * Send a message to the channel
     *
     * @param message a SyncMessage to send to the channel
     */
    public void send(SyncMessage message, final ICommandCallback<Boolean> callback) {
        Logger.d(logTag, String.format("SEND called %s", message));
        // Without a channel the message is dropped, and the callback is never invoked, neither
        // onSuccess nor onFailure.
        if (channel != null) {
            channel.send(message, callback);
        }
    }

    public void sayHello(String contextString) {
        Logger.d(logTag, "HELLO called");
    }

    /**
     * Order: log, stamp the receive time, then emit to the receivers. A null message is still
     * stamped and emitted.
     */
    @Override
    public void onReceive(SyncMessage message) {
        logEmittedMessage(message);
        setLastReceiveTime(new Date());
        emit(message);
    }

    protected void logEmittedMessage(SyncMessage message) {
        if (message == null) {
            Logger.d(logTag, "Received a null SyncMessage");
            return;
        }
        // The class name is truncated or padded to 32 columns so that emitted lines align in the
        // log.
        String formattedMessage = String.format("%-32s %s", StringUtils.subString(getClass().getSimpleName(),
                32), message);
        Logger.v(logTag, String.format("[EMIT] %s", formattedMessage));
    }


    /**
     * Sync related stuff
     */
    public void setStatus(VideoStatus videoStatus, AdStatus adStatus, VideoTrackStatus trackStatus) {
        Logger.d(logTag, "SET STATUS called");
    }

    /**
     * The base always reports false. Only an override can report an ad in progress.
     */
    public boolean isAdPlaying() {
        return false;
    }

    public void onAdStarted(String adId) {
        Logger.d(logTag, "AD STARTED called - guid: " + adId);
    }

    public void onAdFinished() {
        Logger.d(logTag, "AD FINISHED called");
    }

    /**
     *
     * Extensions of sending event
     *
     * @param eventName event name to send event
     * @param params to be sent with the event
     */
    public void sendEvent(@NonNull String eventName, @NonNull JSONObject params) {
        Logger.d(logTag, "SEND EVENT called with name = " + eventName + " and data = " + params);
    }

    /**
     *
     * Extension of sending namespaced message
     *
     * @param payload data to be sent with namespaced message
     * @param namespace name of the namespace
     * @param callback callback to be invoked with the status of sending
     */
    public void sendNamespacedMessage(@NonNull JSONObject payload, @NonNull String namespace, @Nullable ICommandCallback<Boolean> callback) {
        Logger.d(logTag, "SEND X MESSAGE called with payload = " + payload + " and namespace = " + namespace);
    }

    /**
     * Extension for presence stuff
     */

    /**
     * Set presence callback for presence messages
     * @param presenceCallback callback to be invoked with the presence messages
     */
    public void setPresenceCallback(@NonNull IChannelProvider.IPresenceCallback presenceCallback) {
        this.presenceCallback = presenceCallback;
    }

    /**
     * Get the members present on this channel
     * @return list of members present on this channel
     */
    @NonNull
    public List<MemberInfo> getMembers() {
        // Never null, as @NonNull promises. Without a channel a fresh empty list is returned, and
        // changing it affects nothing.
        if (channel != null) {
            return channel.getMembers();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Get the presence callback set for the channel
     * @return presence callback
     */
    @Nullable
    public IChannelProvider.IPresenceCallback getPresenceCallback() {
        return presenceCallback;
    }

    protected void setLastReceiveTime(Date receiveDate) {
        lastReceiveTime = receiveDate;
    }

    protected void logState() {
        // Fixed-width columns: class 32, alias 20, channel id 32, state 16. A missing config
        // prints an empty channel id. getState() is used so that a decorator logs the wrapped
        // client's state.
        String formattedLog = String.format("%-32s %-20s %-32s %-16s", StringUtils.subString(getClass().getSimpleName(), 32),
                StringUtils.subString(alias, 20),
                StringUtils.subString((channelConfig != null)? channelConfig.getChannelId(): "", 32), StringUtils.subString(getState().toString(), 16));
        Logger.d(logTag, String.format("%s", formattedLog));
    }
}
