/*
 * Relays a receiver sync client's start-video calls and custom event messages to an app adapter
 * set through setAppAdapter. The client still handles every message. Start calls reach the adapter
 * on the caller's thread, while events are converted and delivered on the UI thread. With no
 * adapter set, both are only logged.
 */
package tv.belsario.screen.model.sync.extensions.adapter;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.model.sync.base.BaseReceiverSyncClient;
import tv.belsario.screen.model.sync.extensions.BaseReceiverSyncClientExtension;
import tv.belsario.screen.model.sync.implementations.converter.SyncMessageConverter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class AppAdapterExtension extends BaseReceiverSyncClientExtension {

    private static final String LOG_TAG = "VZBSDK_AppAdapterExtension";

    private IAppAdapter mAppAdapter;

    public AppAdapterExtension(@NonNull BaseReceiverSyncClient extendedClient) {
        super(extendedClient);
    }

    @Override
    public void setAppAdapter(IAppAdapter appAdapter) {
        Logger.d(LOG_TAG, String.format("SET_APP_ADAPTER called %s", appAdapter));
        // May be null; every delivery path checks for null before calling the adapter.
        mAppAdapter = appAdapter;
    }

    @Override
    public void onStart(@NonNull VideoInfo videoInfo, long offset) {
        Logger.v(LOG_TAG, "Received START_VIDEO message "
                + videoInfo.toShortInlineString()
                + "mAppAdapter " + mAppAdapter);
        // With no app adapter set, START_VIDEO is only logged.
        if (null != mAppAdapter) {
            mAppAdapter.onStart(videoInfo, offset);
        }
    }

    @Override
    public void onReceive(SyncMessage message) {

        // Exact class match, so a subclass of SyncMessageEvent skips the event path and only
        // reaches the super call.
        if (message.getClass().equals(SyncMessageEvent.class)) {
            Logger.v(LOG_TAG, String.format("Received EVENT message %s", message));
            final SyncMessageEvent syncMessageEvent = (SyncMessageEvent) message;
            final CustomEvent customEvent =
                    SyncMessageConverter.getCustomEvent(syncMessageEvent);
            // A null result from the converter drops the event without posting anything.
            if (null != customEvent) {
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        // Checked inside the posted task, so the event goes to whichever adapter
                        // is set when the task runs on the UI thread, not when it was posted.
                        if (null != mAppAdapter) {
                            Logger.v(LOG_TAG, "Calling onEvent on AppAdapter");
                            mAppAdapter.onEvent(customEvent);
                        }
                    }
                });
            }
        }

        // Runs for every message type, whether or not an event was posted.
        super.onReceive(message);

    }

}
