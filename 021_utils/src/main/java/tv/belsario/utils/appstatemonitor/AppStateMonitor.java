package tv.belsario.utils.appstatemonitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

/**
 * Tracks whether the app is in the foreground from the activity lifecycle callbacks of the
 * application, and tells the listeners added when that changes. The app counts as in the
 * foreground while at least one of its activities is started.
 */
public class AppStateMonitor extends BaseAppStateMonitor implements Application.ActivityLifecycleCallbacks {

	private static final String LOG_TAG = AppStateMonitor.class.getSimpleName();

	private static AppStateMonitor sInstance;

	private final CopyOnWriteArrayList<AppStateListener> listeners = new CopyOnWriteArrayList<AppStateListener>();

	private Application application;
	private int startedActivities = 0;
	private volatile Activity visibleActivity;
	/**
	 * Wall-clock time of the last move to the foreground; 0 until the app is first foregrounded.
	 */
	private volatile long foregroundedTime = 0;

	public static synchronized AppStateMonitor getInstance() {
		if (sInstance == null) {
			sInstance = new AppStateMonitor();
		}
		return sInstance;
	}

	/**
	 * Registers for the activity lifecycle callbacks of the application. Later calls with the
	 * same application do nothing; activities started before the first call are not seen.
	 */
	public synchronized void init(Application application) {
		if (this.application == application) {
			return;
		}
		if (this.application != null) {
			this.application.unregisterActivityLifecycleCallbacks(this);
		}
		this.application = application;
		application.registerActivityLifecycleCallbacks(this);
	}

	/**
	 * Adds a listener once; adding it again does nothing.
	 */
	public void addListener(AppStateListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(AppStateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The activity that resumed last, or null when it has stopped or none has resumed.
	 */
	public Activity getVisibleActivity() {
		return visibleActivity;
	}

	/**
	 * Wall-clock time in milliseconds of the last move to the foreground, 0 if there was none.
	 */
	public long appForegroundedTime() {
		return foregroundedTime;
	}

	/**
	 * Milliseconds since the last move to the foreground.
	 */
	public long timeSinceAppForegrounded() {
		return System.currentTimeMillis() - foregroundedTime;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivities++;
		if (startedActivities == 1) {
			foregroundedTime = System.currentTimeMillis();
			appState = AppState.FOREGROUND;
			Logger.v(LOG_TAG, "App in foreground");
			for (AppStateListener listener : listeners) {
				listener.onForeground();
			}
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		visibleActivity = activity;
		appState = AppState.RESUMED;
		for (AppStateListener listener : listeners) {
			if (listener instanceof AppStateListenerV2) {
				((AppStateListenerV2) listener).onResume();
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		appState = AppState.PAUSED;
		for (AppStateListener listener : listeners) {
			if (listener instanceof AppStateListenerV2) {
				((AppStateListenerV2) listener).onPause();
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (visibleActivity == activity) {
			visibleActivity = null;
		}
		if (startedActivities > 0) {
			startedActivities--;
		}
		if (startedActivities == 0) {
			appState = AppState.BACKGROUND;
			Logger.v(LOG_TAG, "App in background");
			for (AppStateListener listener : listeners) {
				listener.onBackground();
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
