/*
 * Wraps another BaseSyncReceiverClient and forwards nearly every call to it, so extensions can be
 * stacked into a chain that ends in a client that is not a decorator. The constructor registers
 * this decorator as a receiver of the wrapped client, so messages that client emits arrive at
 * onReceive. They pass the shouldForward filter and are then emitted again to this layer's own
 * receivers. Subclasses hook in by overriding onInit and shouldForward.
 */
package tv.belsario.screen.sync.decorator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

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
import tv.belsario.screen.sync.receiver.BaseSyncReceiverClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.member.MemberInfo;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class SyncReceiverClientDecorator extends BaseSyncReceiverClient {

    /**
     * The next client in the chain, which may itself be a decorator; public only so tests can
     * reach it.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    @NonNull
    public BaseSyncReceiverClient wrappedClient;

    public SyncReceiverClientDecorator(@NonNull BaseSyncReceiverClient client) {
        this.wrappedClient = client;
        // Without this registration, messages from the inner client would never reach this layer's
        // onReceive or its receivers.
        client.addReceiver(this);
        // Runs at the end of construction, after wrappedClient is set and registration is done.
        onInit();
    }

    /**
     * Walks down the chain recursively; for A wrapping B wrapping C, A returns C.
     */
    public BaseSyncReceiverClient getRootReceiver() {
        BaseSyncReceiverClient rootReceiver = wrappedClient;
        if (wrappedClient instanceof SyncReceiverClientDecorator) {
            rootReceiver = ((SyncReceiverClientDecorator)wrappedClient).getRootReceiver();
        }
        return rootReceiver;
    }

    /**
     * Empty by default; subclasses override it for setup.
     */
    protected void onInit() {

    }

    @Override
    public void connect(SyncChannelConfig channelConfig, String alias, boolean isHost, @NonNull ConnectionListener connectionListener) {
        wrappedClient.connect(channelConfig, alias, isHost, connectionListener);
    }

    @Override
    public void disconnect() {
        wrappedClient.disconnect();
    }

    /**
     * State is read from the wrapped client, so this layer's inherited state field is not
     * consulted.
     */
    @Override
    public BaseSyncReceiverClient.ConnectionState getState() {
        return wrappedClient.getState();
    }

    @Override
    public void setAppAdapter(IAppAdapter appAdapter) {
        // Each decorator layer logs the call before passing it on.
        Logger.d(logTag, String.format("SET_APP_ADAPTER called %s", appAdapter));
        wrappedClient.setAppAdapter(appAdapter);
    }

    @Override
    public void setPlayerAdapter(VideoInfo videoInfo, PlayerControls playerControls) {
        Logger.d(logTag, String.format("SET_PLAYER_ADAPTER called %s", playerControls));
        wrappedClient.setPlayerAdapter(videoInfo, playerControls);
    }

    @Override
    public void resetPlayerAdapter(boolean isDisconnect) {
        Logger.d(logTag, String.format("RESET_PLAYER_ADAPTER called %s", isDisconnect));
        wrappedClient.resetPlayerAdapter(isDisconnect);
    }

    @Override
    public VideoInfo getVideoInfo() {
        return wrappedClient.getVideoInfo();
    }

    @Override
    public void send(SyncMessage message, final ICommandCallback<Boolean> callback) {
        wrappedClient.send(message, callback);
    }

    @Override
    public void sayHello(String contextString) {
        wrappedClient.sayHello(contextString);
    }

    /**
     * Defaults to passing every message through; a subclass returns false to drop a message at
     * this layer.
     */
    protected boolean shouldForward(SyncMessage syncMessage) {
        return true;
    }

    /**
     * The base onReceive logs the message, stamps this layer's last receive time and emits it to
     * this layer's receivers.
     */
    @Override
    public void onReceive(SyncMessage syncMessage) {
        if (shouldForward(syncMessage)) {
            super.onReceive(syncMessage);
        }
    }

    /**
     * Sync related stuff
     */
    @Override
    public void setStatus(VideoStatus videoStatus, AdStatus adStatus, VideoTrackStatus trackStatus) {
        wrappedClient.setStatus(videoStatus, adStatus, trackStatus);
    }

    @Override
    public boolean isAdPlaying() {
        return wrappedClient.isAdPlaying();
    }

    @Override
    public void onAdStarted(String adId) {
        // The call is forwarded first, so this log line comes after the inner layers have handled
        // it.
        wrappedClient.onAdStarted(adId);
        Logger.d(logTag, "AD STARTED called - guid: " + adId);
    }

    @Override
    public void onAdFinished() {
        wrappedClient.onAdFinished();
        Logger.d(logTag, "AD FINISHED called");
    }

    @Override
    public void sendEvent(@NonNull String eventName, @NonNull JSONObject params) {
        wrappedClient.sendEvent(eventName, params);
    }

    @Override
    public void sendNamespacedMessage(@NonNull JSONObject payload, @NonNull String namespace, @Nullable ICommandCallback<Boolean> callback) {
        wrappedClient.sendNamespacedMessage(payload, namespace, callback);
    }

    @Override
    public void setPresenceCallback(@NonNull IChannelProvider.IPresenceCallback presenceCallback) {
        wrappedClient.setPresenceCallback(presenceCallback);
    }

    @NonNull
    @Override
    public List<MemberInfo> getMembers() {
        return wrappedClient.getMembers();
    }

    @Nullable
    @Override
    public IChannelProvider.IPresenceCallback getPresenceCallback() {
        return wrappedClient.getPresenceCallback();
    }

    /**
     * Logs from the outermost layer inward; for A wrapping B wrapping C it logs "[Sync Extension]
     * A", then B, then "[Sync Base] C".
     */
    public void logExtensionChain() {
        Logger.v(logTag, String.format("[Sync Extension] %s", getClass().getSimpleName()));
        if (wrappedClient instanceof SyncReceiverClientDecorator) {
            ((SyncReceiverClientDecorator) wrappedClient).logExtensionChain();
        } else {
            Logger.v(logTag, String.format("[Sync Base] %s", wrappedClient.getClass().getSimpleName()));
        }
    }
}
