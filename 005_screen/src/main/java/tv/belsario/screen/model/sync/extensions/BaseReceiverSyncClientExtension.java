/*
 * Wraps another receiver sync client and forwards nearly every call to it, so connection status,
 * callbacks, video info and the channel all live in the wrapped client. Wrappers can be nested,
 * and getBaseClient and logExtensionsStack walk down the chain to the innermost client that is not
 * itself an extension. Playback calls and incoming messages first pass through overridable before*
 * gates, and a false result stops the call at this layer. Incoming messages travel outward: the
 * wrapped client emits to this wrapper, which it registered as a receiver, and the wrapper
 * re-emits to its own receivers.
 */
package tv.belsario.screen.model.sync.extensions;

import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.List;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.IPlayerAdapter;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;
import tv.belsario.screen.api.messages.VideoTrackStatus;
import tv.belsario.screen.model.sync.base.BaseReceiverSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Extends BaseReceiverSyncClient by wrapping another client
 */
public class BaseReceiverSyncClientExtension extends BaseReceiverSyncClient {

    /**
     * Public only for tests; it is set in the constructor and nothing here reassigns it.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public @NonNull BaseReceiverSyncClient mExtendedClient;

    public BaseReceiverSyncClientExtension( @NonNull BaseReceiverSyncClient client) {
        // Wrap the passed in extendedClient into this Extension
        // All calls to the extendedClient should be a call to the wrapper instead
        mExtendedClient = client;
        // Registering as a receiver is what carries incoming messages up into this wrapper's
        // onReceive.
        mExtendedClient.addReceiver(this);

        // Perform extension of internal level behavior
        extend();
    }

    public BaseReceiverSyncClient getBaseClient() {
        // Recurses down nested wrappers: if A wraps B and B wraps a plain client C,
        // A.getBaseClient() returns C.
        if (mExtendedClient instanceof BaseReceiverSyncClientExtension) {
            return ((BaseReceiverSyncClientExtension)mExtendedClient).getBaseClient();
        } else {
            return mExtendedClient;
        }
    }

    /**
     * An empty hook called once at the end of the constructor.
     */
    protected void extend() {

    }

    /**
     * The connection lifecycle calls are passed straight through, so connect state is recorded in
     * the wrapped client and not in this wrapper's inherited fields.
     */
    @Override
    public void preConnect(SyncChannelConfig channel, String syncChannelAlias, boolean triggerDiscoveryOnFailure, IChannelProvider.IChannelStatusCallback callback) {
        mExtendedClient.preConnect(channel, syncChannelAlias, triggerDiscoveryOnFailure, callback);
    }

    @Override
    public void connect(SyncChannelConfig screenChannel, String syncChannelAlias, boolean triggerDiscoveryOnFailure, @NonNull IChannelProvider.IChannelStatusCallback callback) {
        mExtendedClient.connect(screenChannel, syncChannelAlias, triggerDiscoveryOnFailure, callback);
    }

    @Override
    public void postConnect(SyncChannelConfig channel, String syncChannelAlias, boolean triggerDiscoveryOnFailure, IChannelProvider.IChannelStatusCallback callback) {
        mExtendedClient.postConnect(channel, syncChannelAlias, triggerDiscoveryOnFailure, callback);
    }

    @Override
    public void disconnect() {
        mExtendedClient.disconnect();
    }

    @Override
    public void postDisconnect() {
        mExtendedClient.postDisconnect();
    }

    @Override
    public IChannelProvider.IChannelStatusCallback getConnectionCallback() {
        return mExtendedClient.getConnectionCallback();
    }

    @Override
    public void setConnectionCallback(IChannelProvider.IChannelStatusCallback channelStatusCallback) {
        mExtendedClient.setConnectionCallback(channelStatusCallback);
    }

    @Override
    public SyncConnectionStatus getConnectionStatus() {
        return mExtendedClient.getConnectionStatus();
    }

    /**
     * Each wrapper layer logs the adapter call before delegating, so a stack of two wrappers over
     * a base produces three log lines.
     */
    @Override
    public void setAppAdapter(IAppAdapter sdkToAppAdapter) {
        Logger.d(LOG_TAG, String.format("SET_APP_ADAPTER called %s", sdkToAppAdapter));
        mExtendedClient.setAppAdapter(sdkToAppAdapter);
    }

    @Override
    public void setPlayerAdapter(IPlayerAdapter sdkPlayer) {
        Logger.d(LOG_TAG, String.format("SET_PLAYER_ADAPTER called %s", sdkPlayer));
        mExtendedClient.setPlayerAdapter(sdkPlayer);
    }

    @Override
    public void resetPlayerAdapter(boolean triggerVideoEnded) {
        Logger.d(LOG_TAG, String.format("RESET_PLAYER_ADAPTER called %s", triggerVideoEnded));
        mExtendedClient.resetPlayerAdapter(triggerVideoEnded);
    }

    @Override
    public void setVideoInfo(@NonNull VideoInfo videoInfo) {
        mExtendedClient.setVideoInfo(videoInfo);
    }

    @Override
    public void setVideoInfo(@NonNull VideoInfo videoInfo, @NonNull MediaSessionCompat mediaSession) {
        mExtendedClient.setVideoInfo(videoInfo, mediaSession);
    }

    @Override
    public void resetVideoInfo() {
        mExtendedClient.resetVideoInfo();
    }

    @Override
    public VideoInfo getVideoInfo() {
        return mExtendedClient.getVideoInfo();
    }

    /**
     * Each before* gate defaults to true. An override returning false drops the call, so neither
     * the wrapped client nor any deeper layer sees it.
     */
    @SuppressWarnings("unused")
    protected boolean beforeStart(VideoInfo videoInfo, long milliseconds) {
        // Meant to be extended by subclasses
        return true;
    }

    @Override
    public void onStart(@NonNull VideoInfo videoInfo, long milliseconds) {
        // For example, a beforeStart that returns false for a certain video leaves onStart as a
        // no-op for it.
        if ( beforeStart(videoInfo, milliseconds) ) {
            mExtendedClient.onStart(videoInfo, milliseconds);
        }
    }

    @SuppressWarnings("unused")
    protected boolean beforePlay(VideoInfo videoInfo) {
        // Meant to be extended by subclasses
        return true;
    }

    @Override
    public void onPlay(VideoInfo videoInfo) {
        if ( beforePlay(videoInfo) ) {
            mExtendedClient.onPlay(videoInfo);
        }
    }

    protected boolean beforePause(VideoInfo videoInfo) {
        // Meant to be extended by subclasses
        return true;
    }

    @Override
    public void onPause(VideoInfo videoInfo) {
        if ( beforePause(videoInfo) ) {
            mExtendedClient.onPause(videoInfo);
        }
    }

    @SuppressWarnings("unused")
    protected boolean beforeSeek(VideoInfo videoInfo, long milliseconds) {
        // Meant to be extended by subclasses
        return true;
    }

    @Override
    public void onSeek(VideoInfo videoInfo, long milliSeconds) {
        if ( beforeSeek(videoInfo, milliSeconds) ) {
            mExtendedClient.onSeek(videoInfo, milliSeconds);
        }
    }

    /**
     * Track selection has no gate and is always forwarded.
     */
    @Override
    public void onSelectActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> videoTrackInfos) {
        mExtendedClient.onSelectActiveTracks(videoInfo, videoTrackInfos);
    }

    @SuppressWarnings("unused")
    protected boolean beforeStop(VideoInfo videoInfo, int reason) {
        // Meant to be extended by subclasses
        return true;
    }

    @Override
    public void onStop(VideoInfo videoInfo, int reason) {
        if ( beforeStop(videoInfo, reason) ) {
            mExtendedClient.onStop(videoInfo, reason);
        }
    }

    /**
     * Goes to the wrapped client's send, since this class never gives the wrapper a channel of its
     * own.
     */
    @Override
    public void send(SyncMessage message, ICommandCallback callback) {
        mExtendedClient.send(message, callback);
    }

    @Override
    public void hello(String clientDeviceId) {
        mExtendedClient.hello(clientDeviceId);
    }

    @SuppressWarnings("unused")
    protected boolean beforeOnReceive(SyncMessage message) {
        // Meant to be extended by subclasses
        return true;
    }

    @Override
    public void onReceive(SyncMessage message) {
        // Calls super rather than the wrapped client, because the message came from that client.
        // Sending it back down would make the client emit to this wrapper again, in an endless
        // loop.
        if ( beforeOnReceive(message) ) {
            super.onReceive(message);
        }
    }

    @Override
    public void setStatus(VideoStatus videoStatus, AdStatus adStatus, VideoTrackStatus videoTrackStatus) {
        mExtendedClient.setStatus(videoStatus, adStatus, videoTrackStatus);
    }

    @Override
    public boolean isVideoPlaying() {
        return mExtendedClient.isVideoPlaying();
    }

    @Override
    public void onAdStarted(String guid) {
        // The inner client handles the ad event first, then this layer logs it.
        mExtendedClient.onAdStarted(guid);

        Logger.d(LOG_TAG, "AD STARTED called - guid: " + guid);
    }

    @Override
    public void onAdFinished() {
        mExtendedClient.onAdFinished();

        Logger.d(LOG_TAG, "AD FINISHED called");
    }

    /**
     * Logs from the outermost layer inward, so wrappers A, B over base C print A and B as
     * extensions and then C as the base.
     */
    public void logExtensionsStack() {
        Logger.v(LOG_TAG, String.format("[Sync Extension] %s", this.getClass().getSimpleName()));
        if (mExtendedClient instanceof BaseReceiverSyncClientExtension) {
            ((BaseReceiverSyncClientExtension)mExtendedClient).logExtensionsStack();
        } else {
            Logger.v(LOG_TAG, String.format("[Sync Base] %s", mExtendedClient.getClass().getSimpleName()));
        }
    }
}
