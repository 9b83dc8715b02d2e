package tv.belsario.utils.appstatemonitor;

/**
 * Told by AppStateMonitor when the app as a whole moves between foreground and background.
 */
public interface AppStateListener {

	/**
	 * The first activity of the app has become visible.
	 */
	void onForeground();

	/**
	 * The last visible activity of the app has stopped.
	 */
	void onBackground();
}
