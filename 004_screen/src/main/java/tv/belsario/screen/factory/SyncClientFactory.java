/*
 * Builds the sync receiver client that the screen uses. getSyncClient creates a new
 * PubnubScreenSession on each call, wraps it in PresenceExtension and then in
 * HelloResponseExtension, logs the resulting chain from the outside in, and returns the outermost
 * layer. createDefaultClient returns a new session with no extensions.
 */
package tv.belsario.screen.factory;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import tv.belsario.screen.sync.receiver.BaseSyncReceiverClient;
import tv.belsario.screen.sync.decorator.SyncReceiverClientDecorator;
import tv.belsario.screen.extension.hello.HelloResponseExtension;
import tv.belsario.screen.extension.presence.PresenceExtension;
import tv.belsario.screen.session.pubnub.PubnubScreenSession;
import tv.belsario.utils.Logger;

public class SyncClientFactory {
    public static final String TAG = "VZBSDK_SyncClientFactory";
    public static final int REQUEST_TIMEOUT = 6000;
    public static final int SESSION_TIMEOUT = 120000;
    public static final int IDLE_TIMEOUT = 300000;

    private static BaseSyncReceiverClient createExtendedClient() {
        BaseSyncReceiverClient screenSession = new PubnubScreenSession();

        BaseSyncReceiverClient createdClient = withExtensions(screenSession);

        Logger.v(TAG,
                "Created atv sync client with extensions ");
        // Follows wrappedClient inward from the outermost layer, logging each layer's class. For
        // the chain built here it logs HelloResponseExtension, then PresenceExtension.
        BaseSyncReceiverClient current = createdClient;
        while(current instanceof SyncReceiverClientDecorator ) {
            Logger.v(TAG, "Extension " + current.getClass().getSimpleName());
            current = ((SyncReceiverClientDecorator) current).wrappedClient;
        }
        // The loop stops at the first layer that is not a decorator, here the PubnubScreenSession,
        // which is logged after the loop.
        Logger.v(TAG, "Extension " + current.getClass().getSimpleName());

        return createdClient;

    }

    private static BaseSyncReceiverClient withExtensions(@NonNull BaseSyncReceiverClient screenSession) {
        // The last wrapper applied becomes the outermost one. Callers therefore hold the
        // HelloResponseExtension, and the PresenceExtension sits between it and the session.
        BaseSyncReceiverClient screenSessionWithExtension = screenSession;
        // Add presence client
        screenSessionWithExtension = new PresenceExtension(screenSessionWithExtension);
        // Let senders know that TV session is connected with Hello Response extension
        screenSessionWithExtension = new HelloResponseExtension(screenSessionWithExtension);
        return screenSessionWithExtension;
    }


    public static BaseSyncReceiverClient createDefaultClient() {

        BaseSyncReceiverClient screenSession = new PubnubScreenSession();
        return screenSession;
    }

    /**
     * Builds a new extended client and session on every call; nothing is cached between calls.
     */
    public BaseSyncReceiverClient getSyncClient() {
        return createExtendedClient();
    }

    /**
     * The annotation is kept only in source, so it is absent from compiled classes and cannot be
     * read at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceRetained {
    }
}
