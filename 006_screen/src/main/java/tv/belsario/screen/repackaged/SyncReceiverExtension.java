/*
 * Wraps another BaseSyncReceiverClient2 and forwards nearly every connection, adapter, session,
 * presence and status call to it, adding debug logging on the adapter and ad calls. The
 * constructor registers the wrapper as a receiver on the delegate, so incoming sync messages reach
 * this object's onReceive, where shouldReceive decides whether the inherited handling runs.
 * Because the delegate may itself be an extension, wrappers form a chain that getInnermost and
 * logHierarchy walk down to the first client that is not an extension. Subclasses override
 * shouldReceive to filter messages and onInit to set up after registration.
 */
package tv.belsario.screen.repackaged;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.List;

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
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class SyncReceiverExtension extends BaseSyncReceiverClient2 {

    /**
     * Every forwarded call goes to this object, which may itself be another extension, so several
     * wrappers can be stacked.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    @NonNull
    public BaseSyncReceiverClient2 delegate;

    public SyncReceiverExtension(@NonNull Context context, @NonNull BaseSyncReceiverClient2 delegate) {
        super(context);
        // The field is assigned before registration because the next line reads it; the delegate
        // must also be a SyncMessageEmitter, or the cast throws ClassCastException.
        this.delegate = delegate;
        ((SyncMessageEmitter) this.delegate).addReceiver(this);
        // This call runs inside the SyncReceiverExtension constructor, so in a subclass it
        // executes before that subclass's own field initializers and constructor body.
        this.onInit();
    }

    /**
     * Recurses through nested extensions: for A wrapping B wrapping a base client C,
     * A.getInnermost() returns C.
     */
    public BaseSyncReceiverClient2 getInnermost() {
        if (delegate instanceof SyncReceiverExtension) {
            return ((SyncReceiverExtension) delegate).getInnermost();
        } else {
            return delegate;
        }
    }

    /**
     * Empty hook, called once at the end of construction after this wrapper has been added as a
     * receiver.
     */
    public void onInit() {

    }

    @Override
    public void connect(SyncChannelConfig syncChannelConfig, String className, boolean shouldDisableSignIn, @NonNull BelsarioSessionListener sessionListener) {
        delegate.connect(syncChannelConfig, className, shouldDisableSignIn, sessionListener);
    }

    @Override
    public void disconnect() {
        delegate.disconnect();
    }

    @Override
    public ConnectionState getConnectionState() {
        return delegate.getConnectionState();
    }

    @Override
    public void setAppAdapter(IAppAdapter appAdapter) {
        Logger.d("VZBSDK_BaseSyncReceiverClient", String.format("SET_APP_ADAPTER called %s", appAdapter));
        delegate.setAppAdapter(appAdapter);
    }

    @Override
    public void setPlayerAdapter(VideoInfo videoInfo, IPlayerAdapter playerAdapter) {
        Logger.d("VZBSDK_BaseSyncReceiverClient", String.format("SET_PLAYER_ADAPTER called %s", playerAdapter));
        delegate.setPlayerAdapter(videoInfo, playerAdapter);
    }

    @Override
    public void resetPlayerAdapter(boolean shouldClearVideo) {
        Logger.d("VZBSDK_BaseSyncReceiverClient", String.format("RESET_PLAYER_ADAPTER called %s", shouldClearVideo));
        delegate.resetPlayerAdapter(shouldClearVideo);
    }

    @Override
    public VideoInfo getVideoInfo() {
        return delegate.getVideoInfo();
    }

    @Override
    public void send(SyncMessage message, ICommandCallback<Boolean> callback) {
        delegate.send(message, callback);
    }

    /**
     * By default every message passes; a subclass returns false to drop a message before the
     * inherited handling sees it.
     */
    public boolean shouldReceive(@NonNull SyncMessage message) {
        return true;
    }

    @Override
    public void onReceive(@NonNull SyncMessage message) {
        boolean passthrough = shouldReceive(message);
        if (passthrough) {
            // Runs the inherited BaseSyncReceiverClient2 handling on this wrapper, not the
            // delegate's onReceive.
            super.onReceive(message);
        }
    }

    @Override
    public void setStatus(
            VideoStatus videoStatus,
            AdStatus adStatus,
            VideoTrackStatus videoTrackStatus) {
        delegate.setStatus(videoStatus, adStatus, videoTrackStatus);
    }

    @Override
    public boolean isAdPlaying() {
        return delegate.isAdPlaying();
    }

    @Override
    public void onAdStarted(String guid) {
        // The call is forwarded first and logged afterward, so the log line appears only if the
        // delegate call returns without throwing.
        delegate.onAdStarted(guid);
        Logger.d("VZBSDK_BaseSyncReceiverClient", "AD STARTED called - guid: " + guid);
    }

    @Override
    public void onAdFinished() {
        delegate.onAdFinished();
        Logger.d("VZBSDK_BaseSyncReceiverClient", "AD FINISHED called");
    }

    @Override
    public void sendEvent(@NonNull String eventName, @NonNull JSONObject data) {
        delegate.sendEvent(eventName, data);
    }

    @Override
    public int getSessionState() {
        return delegate.getSessionState();
    }

    @Override
    public void addSessionStateListener(SessionStateListener listener) {
        delegate.addSessionStateListener(listener);
    }

    @Override
    public void removeSessionStateListener(SessionStateListener listener) {
        delegate.removeSessionStateListener(listener);
    }

    @Override
    public boolean isSessionActive() {
        return delegate.isSessionActive();
    }

    @Override
    public boolean isSessionPending() {
        return delegate.isSessionPending();
    }

    @Override
    public void subscribePresence(@NonNull PresenceCallback callback) {
        delegate.subscribePresence(callback);
    }

    @Override
    public void unsubscribePresence(@NonNull PresenceCallback callback) {
        delegate.unsubscribePresence(callback);
    }

    @Override
    public List<BelsarioDevice> getDevices() {
        return delegate.getDevices();
    }

    /**
     * Logs one verbose line per extension, from the outermost inward, then one line for the
     * innermost base client; two nested extensions give three lines.
     */
    public void logHierarchy() {
        Logger.v("VZBSDK_BaseSyncReceiverClient", String.format("[Sync Extension] %s", this.getClass().getSimpleName()));
        if (delegate instanceof SyncReceiverExtension) {
            ((SyncReceiverExtension) delegate).logHierarchy();
        } else {
            Logger.v("VZBSDK_BaseSyncReceiverClient", String.format("[Sync Base] %s", delegate.getClass().getSimpleName()));
        }
    }
}
