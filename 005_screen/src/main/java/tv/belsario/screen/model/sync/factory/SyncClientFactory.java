/*
 * Builds a receiver sync client by wrapping a base client in a chain of extensions, each
 * constructed around the client built before it. create builds a chain only for the screen type
 * "android_tv" and returns null for any other value. The timeout constants are in milliseconds,
 * and ConnectTimeout limits annotated ints to the three connect values.
 */
package tv.belsario.screen.model.sync.factory;

import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import tv.belsario.screen.model.sync.base.BaseReceiverSyncClient;
import tv.belsario.screen.model.sync.extensions.BaseReceiverSyncClientExtension;
import tv.belsario.screen.model.sync.extensions.adapter.AppAdapterExtension;
import tv.belsario.screen.model.sync.extensions.adapter.PlayerAdapterExtension;
import tv.belsario.screen.model.sync.extensions.connection.ConnectionWithHelloExtension;
import tv.belsario.screen.model.sync.extensions.metrics.MetricsExtension;
import tv.belsario.screen.model.sync.extensions.session.SwitchVideoExtension;
import tv.belsario.screen.model.sync.extensions.session.VideoStatusMonitorExtension;
import tv.belsario.screen.model.sync.implementations.atv.ATVSyncClient;
import tv.belsario.utils.Logger;

/**
 *
 * Factory for creating SyncClient with all extensions added.
 *
 */
public class SyncClientFactory {

    public static final String LOG_TAG = "VZBSDK_SyncClientFactory";

    /**
     * 6 * 1000 = 6000 ms.
     */
    public static final int RECONNECTION_TIMEOUT = 6 * 1000;

    public static final int CONNECT_DEFAULT_TIMEOUT = 90 * 1000;
    public static final int CONNECT_LONG_TIMEOUT = 120 * 1000;
    public static final int CONNECT_VERY_LONG_TIMEOUT = 300 * 1000;

    /**
     * SOURCE retention keeps this annotation for compile-time checks only; it is not present at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            CONNECT_DEFAULT_TIMEOUT,
            CONNECT_LONG_TIMEOUT,
            CONNECT_VERY_LONG_TIMEOUT
    })
    public @interface ConnectTimeout {}

    /**
     * The match is an exact, case-sensitive String.equals, so "Android_TV" also yields null.
     */
    public BaseReceiverSyncClient create(@NonNull Context context, @NonNull String screenType) {

        BaseReceiverSyncClient syncClient = null;

        if (screenType.equals("android_tv")) {
            syncClient = createATVClientWithExtensions(context);
        }

        return syncClient;

    }


    private BaseReceiverSyncClient createATVClientWithExtensions(Context context) {

        ATVSyncClient baseATVClient = new ATVSyncClient(context);

        BaseReceiverSyncClient syncClient = createSyncWithBase(baseATVClient);

        Logger.v(LOG_TAG,"Created atv sync client with extensions ");
        BaseReceiverSyncClient syncClientLog = syncClient;

        // Walks from the outermost wrapper inward through mExtendedClient, logging each
        // extension's class name. The loop stops at the first client that is not an extension,
        // which the line after the loop logs.
        while (syncClientLog instanceof BaseReceiverSyncClientExtension) {
            Logger.v(LOG_TAG,"Extension " + syncClientLog.getClass().getSimpleName());
            syncClientLog = ((BaseReceiverSyncClientExtension)syncClientLog).mExtendedClient;
        }
        Logger.v(LOG_TAG,"Extension " + syncClientLog.getClass().getSimpleName());

        return syncClient;
    }


    /**
     * Each wrapper takes the chain built so far, so the last one constructed is outermost:
     * ConnectionWithHelloExtension, then SwitchVideo, AppAdapter, PlayerAdapter,
     * VideoStatusMonitor and Metrics, with the base client innermost. Reordering these lines
     * changes that nesting.
     */
    private BaseReceiverSyncClient createSyncWithBase(@NonNull BaseReceiverSyncClient baseClient) {

        BaseReceiverSyncClient syncClient = baseClient;

        syncClient = new MetricsExtension(syncClient);

        syncClient = new VideoStatusMonitorExtension(syncClient);
        syncClient = new PlayerAdapterExtension(syncClient);
        syncClient = new AppAdapterExtension(syncClient);
        syncClient = new SwitchVideoExtension(syncClient);
        // Always uses the 90000 ms default.
        syncClient = new ConnectionWithHelloExtension(syncClient, CONNECT_DEFAULT_TIMEOUT);

        return syncClient;
    }

}
