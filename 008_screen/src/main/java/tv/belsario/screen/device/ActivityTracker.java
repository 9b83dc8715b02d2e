/*
 * Tracks whether any activity of the app is resumed and reports foreground and background to
 * listeners, and keeps the activities created but not yet destroyed so the newest one can be
 * returned. A resume that raises the counter to 1 reports foreground. A stop that finds the
 * counter at zero sets it to -1 and arms a one-second timer, which reports background only if no
 * resume has changed the counter since. The inForeground flag turns repeated notifications of the
 * same state into no-ops. An instance only receives events once it is registered with
 * Application.registerActivityLifecycleCallbacks.
 */
package tv.belsario.screen.device;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.utils.Logger;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = ActivityTracker.class.getSimpleName();

	/**
	 * Activities in creation order: added on create and removed on destroy, so the last entry is
	 * the most recently created one still alive.
	 */
	private ArrayList<Activity> activities;
	/**
	 * Number of resumes minus pauses; -1 marks "stopped with nothing resumed, background check
	 * pending".
	 */
	private int activityCount = 0;
	/**
	 * Copy-on-write so that listeners can be added or removed while a notification loop is
	 * running, including one started from the timer thread.
	 */
	private CopyOnWriteArrayList<ForegroundListener> foregroundListeners;

	private boolean stopTaskScheduled = false;
	private boolean inForeground = false;

	public ActivityTracker() {
		stopTaskScheduled = false;
		inForeground = false;
		activities = new ArrayList<Activity>();
		foregroundListeners = new CopyOnWriteArrayList<ForegroundListener>();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Logger.v(TAG, "Activity created : " + activity.getLocalClassName());
		activities.add(activity);

	}

	@Override
	public void onActivityStarted(Activity activity) {
		Logger.v(TAG, "Activity started : " + activity.getLocalClassName());
	}

	@Override
	public synchronized void onActivityResumed(Activity activity) {

		Logger.v(TAG, "Activity resumed : " + activity.getLocalClassName());

		// Clears the -1 left by onActivityStopped, so the first resume after it counts as 1 (-1 →
		// 0 → 1) and can report foreground.
		if (activityCount < 0) {
			activityCount = 0;
		}

		activityCount++;

		// A switch that drops the count from 1 to 0 and back to 1 also lands here, but
		// notifyForeground ignores it while already in foreground.
		if (1 == activityCount) {
			notifyForeground();
		}

		Logger.v(TAG, "OnResume ActivityCounter= " + activityCount);
	}

	@Override
	public synchronized void onActivityPaused(Activity activity) {
		Logger.v(TAG, "ActivityPaused : " + activity.getLocalClassName());
		activityCount--;
		Logger.v(TAG, "OnPaused ActivityCounter= " + activityCount);
	}

	@Override
	public synchronized void onActivityStopped(Activity activity) {

		Logger.v(TAG, "ActivityStopped : " + activity.getLocalClassName());
		Logger.d(TAG, "ActivityStopped counter = " + activityCount);

		// If another activity has already resumed, the count is above zero and no background check
		// is scheduled.
		if (activityCount == 0) {

			// A resume within the delay resets this to 0 and then raises it to 1, so the timer
			// sees a non-negative count and skips the background report.
			activityCount = -1;

			if (!stopTaskScheduled) {

				stopTaskScheduled = true;

				final Timer timer = new Timer();

				// Report background only if no activity resumed within a second
				timer.schedule(new TimerTask() {
					@Override
					public void run() {

						// The task runs on the Timer's own thread, so it takes the same monitor
						// that the lifecycle callbacks hold.
						synchronized (ActivityTracker.this) {
							if (activityCount < 0) {
								notifyBackground();
							}

							stopTaskScheduled = false;
						}
						// Each stop creates its own Timer; cancelling it ends that timer's thread.
						timer.cancel();
					}
				}, 1000);

			} else {
				Logger.d(TAG, "mStoppedRunnable is already true!");
			}

		}

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		Logger.v(TAG, "Activity destroyed : " + activity.getLocalClassName());

		activities.remove(activity);

	}

	/**
	 * Returns null when no activity has been created or all have been destroyed.
	 */
	public Activity getTopActivity() {

		if (activities.size() == 0) {
			Logger.v(TAG, "No created activity!");
			return null;
		}

		// The last index is the latest created activity still alive.
		Activity currentActivity = activities.get(activities.size() - 1);
		Logger.v(TAG, "Returning active activity = " + currentActivity.getLocalClassName());
		return currentActivity;
	}

	public void addListener(ForegroundListener listener) {
		foregroundListeners.add(listener);
	}

	public void removeListener(ForegroundListener listener) {
		foregroundListeners.remove(listener);
	}

	/**
	 * Listener callbacks run while the tracker's lock is held.
	 */
	public synchronized void notifyForeground() {

		if (!inForeground) {

			inForeground = true;

			Logger.v(TAG, "Notifying app is in foreground!");

			for (ForegroundListener l : foregroundListeners) {
				l.onForeground();
			}
		}

	}

	public synchronized void notifyBackground() {

		if (inForeground) {

			inForeground = false;

			Logger.v(TAG, "Notifying app is in background!");

			for (ForegroundListener l : foregroundListeners) {
				l.onBackground();
			}
		}

	}

	public interface ForegroundListener {

		public void onForeground();
		public void onBackground();
	}
}
