/*
 * Tracks whether the application as a whole is in the foreground by counting resumed activities
 * across lifecycle callbacks, and tells registered listeners when that state flips. A resume that
 * takes the count from zero to one notifies foreground at once and schedules a launch metric. A
 * stop seen at count zero marks the count as -1 and defers the background check by one second, so
 * a resume inside that window wins. The counter, flags and timer task share the instance monitor,
 * and listeners sit in a copy-on-write list that is safe to change during a notification loop.
 * Nothing happens unless the instance is registered as activity lifecycle callbacks.
 */
package tv.belsario.screen.controller;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.screen.metrics.MetricsAdapter;
import tv.belsario.utils.Logger;

public class AppStatusMonitor implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = AppStatusMonitor.class.getSimpleName();


    public interface AppStatusListener {

        public void onForeground();

        public void onBackground();
    }

    /**
     * Activities in creation order, added on create and removed on destroy; getActiveActivity
     * reads index 0.
     */
    private ArrayList<Activity> mCreatedActivities;

    /**
     * Count of resumed activities; -1 is a marker meaning a stop was seen at zero and a delayed
     * background check is pending.
     */
    private int mResumedActivityCounter = 0;
    private CopyOnWriteArrayList<AppStatusListener> mAppStatusListeners;

    /**
     * True while a delayed background check is scheduled, so a second stop at count zero starts no
     * extra timer.
     */
    private boolean mStoppedRunnable = false;

    /**
     * Guards against duplicate notifications: foreground fires only while false, background only
     * while true.
     */
    private boolean mIsForeground = false;

    public AppStatusMonitor() {
        mStoppedRunnable = false;
        mIsForeground = false;
        mCreatedActivities = new ArrayList<>();
        mAppStatusListeners = new CopyOnWriteArrayList<AppStatusListener>();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.v(LOG_TAG, "Activity created : " + activity.getLocalClassName());

        mCreatedActivities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.v(LOG_TAG, "Activity started : " + activity.getLocalClassName());
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        Logger.v(LOG_TAG, "Activity resumed : " + activity.getLocalClassName());
        // Clears the -1 marker so that a resume during the pending check still yields a count of
        // 1.
        if (mResumedActivityCounter < 0 ) {
            mResumedActivityCounter = 0;
        }
        mResumedActivityCounter++;
        // Only entering the first resumed activity notifies; when switching activities the next
        // resume usually comes before the previous stop, so the count never rests at zero.
        if (1 == mResumedActivityCounter) {
            notifyForeground(activity);
        }
        Logger.v(LOG_TAG, "OnResume ActivityCounter= " + mResumedActivityCounter);

    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        Logger.v(LOG_TAG, "ActivityPaused : " + activity.getLocalClassName());

        // Pause only lowers the count; the background decision waits for onActivityStopped.
        mResumedActivityCounter--;
        Logger.v(LOG_TAG, "OnPaused ActivityCounter= " + mResumedActivityCounter);
    }


    @Override
    public synchronized void onActivityStopped(Activity activity) {
        Logger.v(LOG_TAG, "ActivityStopped : " + activity.getLocalClassName());
        Logger.d(LOG_TAG, "ActivityStopped counter = " + mResumedActivityCounter);


        // Example: a single activity leaves, pause takes the count 1 to 0, stop sees 0 and sets
        // -1; a resume within 1000 ms makes it 0 then 1, so the timer finds it non-negative and
        // skips notifyBackground.
        if (mResumedActivityCounter == 0) {
            mResumedActivityCounter = -1;
            if (mStoppedRunnable == false) {
                mStoppedRunnable = true;

                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Locks the same monitor as the synchronized callbacks, so reading the
                        // counter and clearing the flag cannot interleave with a resume or stop.
                        synchronized (AppStatusMonitor.this) {
                            // only if no activity was resumed in the meantime
                            if (mResumedActivityCounter < 0) {
                                notifyBackground();
                            }
                            mStoppedRunnable = false;
                        }
                        // Cancelling ends the Timer's background thread once its single task has
                        // run.
                        timer.cancel();
                    }
                }, 1000);
            } else {
                Logger.d(LOG_TAG, "mStoppedRunnable is already true!");
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.v(LOG_TAG, "Activity destroyed : " + activity.getLocalClassName());
        mCreatedActivities.remove(activity);
    }

    /**
     * Returns the earliest created activity not yet destroyed, or null if there is none; resumed
     * state is not consulted.
     */
    public Activity getActiveActivity() {
        if (mCreatedActivities.size() == 0) {
            Logger.v(LOG_TAG, "No created activity!");
            return null;
        }

        // for now, just return the first created activity
        Activity ret = mCreatedActivities.get(0);
        Logger.v(LOG_TAG, "Returning active activity = " + ret.getLocalClassName());
        return ret;
    }

    /**
     * Reads the launching intent's extras for the DIAL key, tolerating a null activity, intent or
     * extras, and sends the launch metric from a one-shot timer 2000 ms later.
     */
    private void logAppLaunchedEvent(Activity activity) {
        // A DIAL parameter in the launching intent marks a launch through Belsario
        boolean containsDIALParam = false;
        if (null != activity && null != activity.getIntent() && null != activity.getIntent().getExtras()) {
            containsDIALParam = activity.getIntent().getExtras().containsKey("com.amazon.extra.DIAL_PARAM");
        }
        final boolean launchedFromBelsario = containsDIALParam;
        // generates Screen App Launch metric after 2 sec from the app going into the foreground.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                MetricsAdapter.trackScreenLaunched(launchedFromBelsario, "NOT_FOUND");
                timer.cancel();
            }
        }, 2000);
    }

    public void addListener(AppStatusListener listener) {
        mAppStatusListeners.add(listener);
    }

    public void removeListener(AppStatusListener listener) {
        mAppStatusListeners.remove(listener);
    }

    /**
     * The flag is set before listeners run, so a listener that triggers another resume cannot
     * cause a second foreground notification.
     */
    public void notifyForeground(Activity activity) {
        if (!mIsForeground) {
            mIsForeground = true;
            logAppLaunchedEvent(activity);
            Logger.v(LOG_TAG, "Notifying app is in foreground!");
            for (AppStatusListener listener : mAppStatusListeners) {
                listener.onForeground();
            }
        }
    }

    public void notifyBackground() {
        if (mIsForeground) {
            mIsForeground = false;
            Logger.v(LOG_TAG, "Notifying app is in background!");
            for (AppStatusListener listener : mAppStatusListeners) {
                listener.onBackground();
            }
        }
    }
}
