/*
 * A receiver-side sync client base that stores channel settings, sends outgoing messages through a
 * held channel, and re-emits each incoming message to its own registered receivers through
 * SyncMessageEmitter. The channel field is never assigned here, so send and disconnect act only
 * once a subclass provides one; until then outgoing messages are dropped. Connection status, alias
 * and channel config are shared state that disconnect and log() read and update. Most player,
 * adapter and ad hooks only log and keep none of their arguments. Extensions can register as
 * receivers to pick up what onReceive emits.
 */
package tv.belsario.screen.model.sync.base;

import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.List;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.IPlayerAdapter;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;
import tv.belsario.screen.api.messages.VideoTrackStatus;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.OllehMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;
import tv.belsario.utils.BelsarioError;

/**
 * SyncClient skeleton which simply logs all method calls being made to it
 *
 */
public abstract class BaseReceiverSyncClient extends SyncMessageEmitter implements SyncMessageEmitter.SyncMessageReceiver {

    /**
     * An instance field, so subclasses inherit it and their log lines carry this same tag.
     */
    protected final String LOG_TAG = "VZBSDK_BaseSyncClient";

    /**
     * Within this class the status only ever holds NOT_CONNECTED, both at start and after
     * disconnect.
     */
    public enum SyncConnectionStatus {
        CONNECTING,
        CONNECTED,
        NOT_CONNECTED,
    }

    /**
     * Source-only retention means this is checked by lint on annotated String parameters and has
     * no effect at runtime; the allowed values are the six constants below.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            SCREEN_APP_CONNECTION_FAILURE,
            SCREEN_APP_UNLAUNCHED,
            SCREEN_APP_DISCONNECTED,
            USER_INVOKED_DISCONNECT,
            WIFI_CHANGED,
            UNKNOWN_REASON
    })

    public @interface DeviceDisconnectionReason {

    }

    // Reasons for session disconnect
    public static final String SCREEN_APP_CONNECTION_FAILURE = "SCREEN_APP_CONNECTION_FAILURE";
    public static final String SCREEN_APP_UNLAUNCHED = "SCREEN_APP_UNLAUNCHED";
    public static final String SCREEN_APP_DISCONNECTED = "SCREEN_APP_DISCONNECTED";
    public static final String USER_INVOKED_DISCONNECT = "USER_INVOKED_DISCONNECT";
    public static final String WIFI_CHANGED = "WIFI_CHANGED";
    public static final String UNKNOWN_REASON = "UNKNOWN_REASON";

    /**
     * Set by connect and read here only by log().
     */
    protected String mSyncChannelAlias = "";
    /**
     * Stays null until connect receives a non-null config; log() prints an empty channel id while
     * it is null.
     */
    private SyncChannelConfig mSyncChannelConfig = null;
    protected SyncConnectionStatus mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;

    /**
     * Once disconnect runs it is cleared to null, and any later send is dropped until a subclass
     * supplies a new channel.
     */
    protected BaseChannel mSyncChannel;

    /**
     * Held only for the getter and setter; connect reports failures to its own callback parameter,
     * not to this field.
     */
    private IChannelProvider.IChannelStatusCallback mConnectionCallback = null;

    /**
     * Stamped on each onReceive and read only by getTimeSinceLastMessage.
     */
    private Date mLastMessageReceiveTime = null;

    // Connect Methods
    public void preConnect(SyncChannelConfig channel, String syncChannelAlias, boolean triggerDiscoveryOnFailure, IChannelProvider.IChannelStatusCallback callback) {
        // Only logs; the discovery flag and the callback are ignored.
        Logger.d(LOG_TAG, String.format("preConnect to channel = %s alias = %s", channel, syncChannelAlias));
    }

    /**
     * A null config is reported to the callback, if one is given, and the method returns with the
     * stored alias and config unchanged. For example, connect(null, "den", false, cb) calls
     * cb.onConnectionFailure with a GENERIC_ERROR. A valid call only records the alias and config;
     * it opens no channel and leaves the status unchanged.
     */
    public void connect(SyncChannelConfig channel, String syncChannelAlias, boolean triggerDiscoveryOnFailure, IChannelProvider.IChannelStatusCallback callback) {
        Logger.d(LOG_TAG, String.format("Connect to channel = %s alias = %s", channel, syncChannelAlias));
        if (channel == null) {
            if (null != callback) {
                callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "Got null channel"));
            }
            return;
        }
        // Assigned only after the null check, so a rejected call keeps the previous alias and
        // config for log().
        mSyncChannelAlias = syncChannelAlias;
        mSyncChannelConfig = channel;
    }

    public void postConnect(SyncChannelConfig channel, String syncChannelAlias, boolean triggerDiscoveryOnFailure, IChannelProvider.IChannelStatusCallback callback) {
        Logger.d(LOG_TAG, String.format("postConnect to channel = %s alias = %s", channel, syncChannelAlias));
    }

    // Disconnect Methods
    public void disconnect() {
        // The goodbye message is sent before the channel is released because send does nothing
        // once mSyncChannel is null. Its callback only logs, and teardown goes ahead whatever the
        // send outcome.
        Logger.d(LOG_TAG, "DISCONNECT called, sending Olleh message");
        // Send Olleh message to client device
        OllehMessage msg = new OllehMessage();
        send(
                msg,
                new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        Logger.d(LOG_TAG,
                                String.format("[%s] Successfully sent OLLEH message %s", this.getClass().getSimpleName(), msg));

                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        Logger.d(LOG_TAG,
                                String.format("[%s] Failed to send OLLEH message %s", this.getClass().getSimpleName(), msg));

                    }
                }
        );
        // The null check lets disconnect run again after an earlier call: the channel step is
        // skipped, but the status is still reset and logged.
        if(null != mSyncChannel){
            mSyncChannel.disconnect();
            mSyncChannel = null;
        }
        mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
        log();
    }

    public void postDisconnect() {
        Logger.d(LOG_TAG, "postDisconnect called");
    }

    public IChannelProvider.IChannelStatusCallback getConnectionCallback() {
        return this.mConnectionCallback;
    }

    /**
     * Neither connect nor disconnect reads this value, so setting it does not change their error
     * reporting.
     */
    public void setConnectionCallback(IChannelProvider.IChannelStatusCallback callback) {
        mConnectionCallback = callback;
    }

    public SyncConnectionStatus getConnectionStatus() {
        return this.mConnectionStatus;
    }

    /**
     * This and the two adapter methods below only log; no adapter is kept.
     */
    public void setAppAdapter(IAppAdapter sdkToAppAdapter) {
        Logger.d(LOG_TAG, String.format("SET_APP_ADAPTER called %s", sdkToAppAdapter));
    }

    public void setPlayerAdapter(IPlayerAdapter sdkPlayer) {
        Logger.d(LOG_TAG, String.format("SET_PLAYER_ADAPTER called %s", sdkPlayer));
    }

    public void resetPlayerAdapter(boolean triggerVideoEnded) {
        Logger.d(LOG_TAG, String.format("RESET_PLAYER_ADAPTER called %s", triggerVideoEnded));
    }

    /**
     * Written by both setVideoInfo overloads and cleared by resetVideoInfo.
     */
    private VideoInfo videoInfo;
    public void setVideoInfo(@NonNull VideoInfo videoInfo) {
        Logger.d(LOG_TAG, String.format("SET_VIDEO_INFO called %s", videoInfo));
        this.videoInfo = videoInfo;
    }

    public void setVideoInfo(@NonNull VideoInfo videoInfo, @NonNull MediaSessionCompat mediaSession) {
        Logger.d(LOG_TAG, String.format("SET_VIDEO_INFO with MediaSessionCompat called %s", videoInfo));
        // The media session argument is not kept; only the video info is stored.
        this.videoInfo = videoInfo;
    }

    public void resetVideoInfo() {
        // Logs the old value before clearing it, so the log shows what was reset.
        Logger.d(LOG_TAG, String.format("RESET_VIDEO_INFO called %s", videoInfo));
        this.videoInfo = null;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    /**
     * These playback hooks, through onStop, only log and change no state.
     */
    public void onStart(@NonNull VideoInfo videoInfo, long milliseconds) {
        Logger.d(LOG_TAG, String.format("START called %s at position %d",
                videoInfo, milliseconds));
    }

    public void onPlay(VideoInfo videoInfo) {
        Logger.d(LOG_TAG, String.format("PLAY called %s", videoInfo));
    }

    public void onPause(VideoInfo videoInfo) {
        Logger.d(LOG_TAG, String.format("PAUSE called %s", videoInfo));
    }

    public void onSeek(VideoInfo videoInfo, long milliseconds) {
        Logger.d(LOG_TAG, String.format("SEEK called %s to position %d", videoInfo, milliseconds));
    }

    public void onSelectActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> videoTrackInfos) {
        Logger.d(LOG_TAG, "SELECT ACTIVE TRACKS called");
    }

    public void onStop(VideoInfo videoInfo, int reason) {
        Logger.d(LOG_TAG, String.format("STOP called %s with reason %s", videoInfo, reason));
    }

    public void hello(String senderId) {

        Logger.d(LOG_TAG, "HELLO called " + senderId);
        // Send hello message to the client
        HelloMessage msg = new HelloMessage();
        // The sender id is carried in the message's type field.
        msg.setType(senderId);

        // A null callback is passed, so the outcome of the send is not reported to any caller.
        send(msg, null);

        Logger.d(LOG_TAG,
                String.format("[%s] Sent HELLO message %s", this.getClass().getSimpleName(), msg));
    }

    /**
     * The message is forwarded to the channel only when one is held; otherwise it is dropped and
     * the callback is never called.
     */
    public void send(SyncMessage message, ICommandCallback callback) {
        Logger.d(LOG_TAG, String.format("SEND called %s", message));
        if(null != mSyncChannel){
            mSyncChannel.send(message,callback);
        }
    }

    /**
     * This is the receiver callback: it logs, stamps the receive time, then emits to this client's
     * own receivers. A null message is still stamped and emitted, and only the log line differs.
     */
    public void onReceive(SyncMessage message) {
        logOnReceive(message);
        setTimeSinceLastMessage(new Date());
        emit(message);
    }

    private void logOnReceive(SyncMessage message){
        if (null == message) {
            Logger.d(LOG_TAG, "Received a null SyncMessage");
            return;
        }
        // The class name is cut to 32 characters and left-aligned in a 32-column field so that log
        // lines line up.
        String logInfo = String.format("%-32s %s",
                StringUtils.subString(this.getClass().getSimpleName(), 32), message);
        Logger.v(LOG_TAG, String.format("[EMIT] %s", logInfo));

    }

    public void setStatus(VideoStatus videoStatus, AdStatus adStatus, VideoTrackStatus videoTrackstatus) {
        Logger.d(LOG_TAG, "SET STATUS called");
    }

    /**
     * The base always reports that no video is playing.
     */
    public boolean isVideoPlaying() {
        return false;
    }

    /**
     * Both ad hooks only log.
     */
    public void onAdStarted(String guid) {
        Logger.d(LOG_TAG, "AD STARTED called - guid: " + guid);
    }

    public void onAdFinished() {
        Logger.d(LOG_TAG, "AD FINISHED called");
    }

    private void setTimeSinceLastMessage(Date date) {
        mLastMessageReceiveTime = date;
    }

    /**
     * Returns milliseconds since the last receive, or -1 if nothing has been received yet; a
     * message stamped at 1000 ms and read at 4500 ms gives 3500.
     */
    private long getTimeSinceLastMessage() {
        if (null != mLastMessageReceiveTime) {
            long time = new Date().getTime() - mLastMessageReceiveTime.getTime();
            return time;
        }
        return -1;
    }

    /**
     * Each value is truncated and then padded to a fixed width (class 32, alias 20, channel id 32,
     * status 16). A missing config prints an empty id column, and an alias such as "kitchen" is
     * padded to 20 characters.
     */
    protected void log(){
        String logInfo = String.format("%-32s %-20s %-32s %-16s",
                StringUtils.subString(this.getClass().getSimpleName(), 32),
                StringUtils.subString(mSyncChannelAlias, 20),
                StringUtils.subString(mSyncChannelConfig != null ? mSyncChannelConfig.getChannelId() : "", 32),
                StringUtils.subString(getConnectionStatus().toString(), 16));

        Logger.d(LOG_TAG, logInfo);
    }
}
