/*
 * Tracks app-launch metrics for the Cast receiver app by listening to app state changes and sender
 * connections. Each foreground records a timestamp, resets the tracked flag and schedules a
 * delayed screen-launched event. A sender connection arriving within the threshold sets the
 * MetricsAdapter launched-by flag and sends the screen-launched event early, cancelling the
 * scheduled one. The atomic flag lets the screen-launched event fire at most once per foreground,
 * whichever path gets there first.
 */
package tv.belsario.screen.model.atv;

import android.util.Log;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import tv.belsario.screen.metrics.MetricsAdapter;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class ATVMetricsDispatcher implements AppStateListener {
    private static final String LOG_TAG = "VZBSDK_ATVMetricsDisp";

    private Future<?> screenLaunchedEventScheduleTask;
    private long appForegroundedTimeStamp;
    private final AtomicBoolean screenLaunchedEventTracked = new AtomicBoolean(false);

    public ATVMetricsDispatcher() {
        // Registering in the constructor means the dispatcher receives every foreground and
        // background change from its creation on.
        AppStateMonitor.getInstance().addListener(this);
    }

    // AppStateListener Implementation
    @Override
    public void onForeground() {
        Log.i(LOG_TAG, "onForeground");

        appForegroundedTimeStamp = System.currentTimeMillis();
        screenLaunchedEventTracked.set(false);
        screenLaunchedEventScheduleTask = AsyncManager.scheduleTask(new Runnable() {
            @Override
            public void run() {
                // compareAndSet makes this path and the early path in onSenderConnected mutually
                // exclusive.
                if (screenLaunchedEventTracked.compareAndSet(false, true)) {
                    MetricsAdapter.getInstance().trackScreenLaunched();
                }

            }
        }, MetricsAdapter.TIME_THRESHOLD_FOR_APP_LAUNCHED_BY_BELSARIO_CHECK, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onBackground() {
        Log.i(LOG_TAG, "onBackground");
        // Clearing the flag lets the next foreground be judged afresh by onSenderConnected.
        MetricsAdapter.getInstance().setAppLaunchedByBelsario(false);
    }

    public void onSenderConnected(JSONObject senderInfo) {
        // Example: the app is foregrounded at T and a sender connects at T+d; the flag becomes
        // true only when d is below the threshold, and once true it is kept until the app goes to
        // the background.
        if (!MetricsAdapter.getInstance().getAppLaunchedByBelsario()) {
            long timeDiff = System.currentTimeMillis() - appForegroundedTimeStamp;
            Logger.d(LOG_TAG, "onSenderConnected: time elapsed since app foregrounded = " + timeDiff);
            MetricsAdapter.getInstance().setAppLaunchedByBelsario(timeDiff < MetricsAdapter.TIME_THRESHOLD_FOR_APP_LAUNCHED_BY_BELSARIO_CHECK);
        }
        // The event is sent here only while the delayed task is still pending; if that task
        // already ran, the flag is set and nothing more is tracked.
        if (!screenLaunchedEventScheduleTask.isCancelled() && !screenLaunchedEventScheduleTask.isDone()
                && screenLaunchedEventTracked.compareAndSet(false, true)) {
            screenLaunchedEventScheduleTask.cancel(false);
            MetricsAdapter.getInstance().trackScreenLaunched();
        }
        // The remote-connected event is tracked on every sender connection, unlike the
        // once-per-foreground launch event.
        MetricsAdapter.getInstance().trackScreenRemoteConnected(senderInfo);
    }

    /**
     * Disconnections produce no metrics.
     */
    public void onSenderDisconnected(JSONObject senderInfo) {

    }
}
