package tv.belsario.screen.repackaged;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Logger;

/**
 * Detect if app was launched by Belsario.
 * <p>
 * The app counts as launched by Belsario if a sender's hello request is received within the
 * launch window after connecting to the channel.
 * <p>
 */
@SuppressLint("LongLogTag")
public class AppLaunchedByBelsarioDetectorExtension extends SyncReceiverExtension {

    public static final String TAG = "VZBSDK_AppLaunchedByBelsarioDetectorExtension";
    /**
     * Static and shared with LaunchAndConnectMetricsExtension, which uses it as its timer delay;
     * changing it moves both.
     */
    public static long launchWindowMillis = 3000;
    public long launchTimestamp;

    /**
     * Creates this delegate with the parent delegate to be wrapped
     *
     * @param delegate
     */
    public AppLaunchedByBelsarioDetectorExtension(@NonNull Context context, @NonNull BaseSyncReceiverClient2 delegate) {
        super(context, delegate);
    }

    //////////////////////////////////////////
    // Base Override
    //////////////////////////////////////////

    @Override
    public void connect(SyncChannelConfig syncChannelConfig, String appId, boolean isLocalPlayEnabled, final @NonNull BelsarioSessionListener callback) {
        // Start timer to detect of all steps have been done within set window
        launchTimestamp = System.currentTimeMillis();
        super.connect(syncChannelConfig, appId, isLocalPlayEnabled, callback);
    }

    @Override
    public void disconnect() {
        // Zero means no launch window is open; a hello after disconnect is not timed.
        launchTimestamp = 0;
        MetricsAdapter metricsAdapter = MetricsAdapter.getInstance();
        metricsAdapter.setLaunchedByBelsario(false);
        super.disconnect();
    }

    @Override
    public void onReceive(SyncMessage syncMessage) {
        // Check whether a sender connected within the launch window
        if (0 != launchTimestamp && syncMessage.getClass().equals(HelloMessage.class) &&
                syncMessage.getType().equalsIgnoreCase("req")) {
            Logger.v(TAG, "Received a hello request, a sender is connected");
            long currentTimeMillis = System.currentTimeMillis();
            // Strictly less than: with 3000, a hello at 2999 ms counts as launched by Belsario,
            // while one at 3000 ms does not.
            boolean launchedByBelsario = ((currentTimeMillis - launchTimestamp) < launchWindowMillis);
            MetricsAdapter metricsAdapter = MetricsAdapter.getInstance();
            metricsAdapter.setLaunchedByBelsario(launchedByBelsario);
            // Only the first hello request after connect is timed.
            launchTimestamp = 0;
        }
        super.onReceive(syncMessage);
    }
}
