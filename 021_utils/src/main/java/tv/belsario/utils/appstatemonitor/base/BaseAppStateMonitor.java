package tv.belsario.utils.appstatemonitor.base;

/**
 * Holds the app state that a monitor tracks.
 */
public abstract class BaseAppStateMonitor {

	/**
	 * FOREGROUND: an activity is started; RESUMED and PAUSED: an activity last resumed or paused
	 * while the app is in the foreground; BACKGROUND: no activity is started.
	 */
	public enum AppState {
		FOREGROUND, RESUMED, PAUSED, BACKGROUND
	}

	/**
	 * BACKGROUND until an activity starts.
	 */
	protected volatile AppState appState = AppState.BACKGROUND;

	public AppState getAppState() {
		return appState;
	}

	/**
	 * True in every state except BACKGROUND.
	 */
	public boolean isAppInForeground() {
		return appState != AppState.BACKGROUND;
	}
}
