package tv.belsario.screen.repackaged;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageHeader;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * Listens to the message callbacks and triggers the required metrics
 */
@SuppressLint("LongLogTag")
public class LaunchAndConnectMetricsExtension extends SyncReceiverExtension {

    public static final String TAG = "VZBSDK_LaunchAndConnectMetricsExtension";

    // Track the connected senders to ensure we don't report the same sender multiple times
    public final List<String> connectedSenderIds = new ArrayList<>();

    // Timer to trigger the screen launched event if we haven't received a hello request
    // even after launchWindowMillis has passed.
    public Future<?> scheduledLaunchTask;
    private final AtomicBoolean screenLaunchedLogged = new AtomicBoolean(false);

    /**
     * Creates this delegate with the parent delegate to be wrapped
     *
     * @param delegate
     */
    public LaunchAndConnectMetricsExtension(@NonNull Context context, @NonNull BaseSyncReceiverClient2 delegate) {
        super(context, delegate);
    }

    //////////////////////////////////////////
    // Base Overrides
    //////////////////////////////////////////

    @Override
    public void connect(SyncChannelConfig syncChannelConfig, String appId, boolean isLocalPlayEnabled, final @NonNull BelsarioSessionListener callback) {
        // Schedule a task to trigger the screen launched event if we haven't received a hello request
        // even after launchWindowMillis has passed.
        screenLaunchedLogged.set(false);
        scheduledLaunchTask = AsyncManager.scheduleTask(new Runnable() {
            // Report screen launched event once the launch window has passed
            @Override
            public void run() {
                Logger.v(TAG, "Triggering screen launched event after screenLaunchedEventScheduleTask timeout");
                // Report Screen Launched Metrics
                if (screenLaunchedLogged.compareAndSet(false, true)) {
                    MetricsAdapter metricsAdapter = MetricsAdapter.getInstance();
                    metricsAdapter.logScreenLaunched();
                }
            }
        }, AppLaunchedByBelsarioDetectorExtension.launchWindowMillis, TimeUnit.MILLISECONDS);
        super.connect(syncChannelConfig, appId, isLocalPlayEnabled, callback);
    }

    @Override
    public void disconnect() {
        if (scheduledLaunchTask != null) {
            // cancel(false) does not interrupt a run that has already started.
            scheduledLaunchTask.cancel(false);
        }

        // Clear the sender ids before disconnection to the channel
        Logger.v(TAG, "Clearing the sender ids before disconnection to the channel");
        // After this, senders that say hello on the next connect are reported again as new.
        connectedSenderIds.clear();
        super.disconnect();
    }

    @Override
    public void onReceive(SyncMessage syncMessage) {
        // Detect HelloRequest from the sender once the channel is established.
        if (syncMessage.getClass().equals(HelloMessage.class) && syncMessage.getType().equalsIgnoreCase("req")) {
            Logger.v(TAG, "Received a hello request, a sender is connected");

            // Report session started metrics for a new sender
            HelloMessage msg = (HelloMessage)syncMessage;
            String senderId = msg.getHeader().senderID;
            if (isNewSender(senderId)) {
                addSender(senderId);

                MetricsAdapter metricsAdapter = MetricsAdapter.getInstance();

                // Report Screen Launched Metrics
                if (metricsAdapter.isLaunchedByBelsario() &&
                        !scheduledLaunchTask.isCancelled() &&
                        !scheduledLaunchTask.isDone() &&
                        screenLaunchedLogged.compareAndSet(false, true)) {
                    scheduledLaunchTask.cancel(false);
                    metricsAdapter.logScreenLaunched();
                }

                // Start session on the receiver on when an hello request from a new sender is received
                Logger.v(TAG, "Received a hello request, fire SCREEN_REMOTE_CONNECTED event");

                SyncMessageHeader header = msg.getHeader();
                // A missing header yields an empty device info object.
                JSONObject senderDeviceInfo = (header != null)? header.ssInfo : new JSONObject();
                metricsAdapter.trackRemoteConnected(senderDeviceInfo);
            }
        }

        super.onReceive(syncMessage);
    }

    // HelperMethods
    public final boolean isNewSender(String senderId) {
        return !connectedSenderIds.contains(senderId);
    }

    public final void addSender(String senderId) {
        connectedSenderIds.add(senderId);
    }
}
