package tv.belsario.screen.repackaged;

import android.content.Context;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import tv.belsario.utils.Logger;

/**
 * This class is used as a Factory for creating SyncClients of different types
 * and extending them with various extensions for handling different types of messages.
 *
 * @hide
 */
public class SyncClientFactory {

    public static final String TAG = "VZBSDK_SyncClientFactory";

    // Timeouts
    public static final int SHORT_TIMEOUT_MS = 6000;
    public static final int LONG_TIMEOUT_MS = 120000;
    public static final int VERY_LONG_TIMEOUT_MS = 300000;

    @Retention(RetentionPolicy.SOURCE)
    public @interface SyncClientType {
    }

    //////////////////////////////////////////
    // Public APIs
    //////////////////////////////////////////

    public BaseSyncReceiverClient2 createClient(@NonNull Context context, @NonNull @SyncClientType String deviceType) {
        // Only the exact, case-sensitive "android_tv" produces a client; any other type returns
        // null.
        BaseSyncReceiverClient2 extendedClient = null;
        if (deviceType.equals("android_tv")) {
            extendedClient = createAtvClient(context);
        }
        return extendedClient;
    }

    //////////////////////////////////////////
    // Atv
    //////////////////////////////////////////

    public static BaseSyncReceiverClient2 createAtvClient(Context context) {
        // Base implementation of the BaseSyncReceiverClient
        BaseSyncReceiverClient2 baseSyncReceiverClient = new AtvSyncClient(context);

        // Extend with additional extensions
        BaseSyncReceiverClient2 client = wrapWithExtensions(context, baseSyncReceiverClient);

        Logger.v(TAG, "Created atv sync client with extensions ");
        BaseSyncReceiverClient2 ref = client;
        // Walks from the outermost extension inward; the last one logged is the base client.
        while (ref instanceof SyncReceiverExtension) {
            Logger.v(TAG, "Extension " + ref.getClass().getSimpleName());
            ref = ((SyncReceiverExtension) ref).delegate;
        }
        Logger.v(TAG, "Extension " + ref.getClass().getSimpleName());

        return client;
    }

    /**
     * Each wrap makes the previous client its delegate, so the last one added is outermost and is
     * the first to receive calls from the caller.
     */
    public static BaseSyncReceiverClient2 wrapWithExtensions(@NonNull Context context, @NonNull BaseSyncReceiverClient2 client) {
        client = new CustomEventSender(context, client);
        client = new PresenceExtension(context, client);
        client = new DevicePresenceExtension(context, client);
        client = new VideoSyncReceiverClient(context, client);
        client = new ProxyMediaSessionExtension(context, client);
        client = new VideoStatusMonitorExtension(context, client);

        // Handles START_VIDEO messages and video switching
        client = new BaseSyncReceiverClient(context, client);
        // Wraps the START_VIDEO handler.
        client = new BaseSyncReceiverClientImpl(context, client);

        // Forwards start messages and sender activity to the app adapter.
        client = new AppAdapterExtension(context, client);

        client = new HelloResponseExtension(context, client);

        // Determines if the app was launched by Belsario or manually by the user.
        client = new AppLaunchedByBelsarioDetectorExtension(context, client);

        // Listen to connect/disconnect messages for reporting different types of Metrics
        client = new LaunchAndConnectMetricsExtension(context, client);
        return client;
    }

}
