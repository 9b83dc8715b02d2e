package tv.belsario.utils.appstatemonitor;

/**
 * An AppStateListener that is also told when an activity of the app resumes or pauses.
 */
public interface AppStateListenerV2 extends AppStateListener {

	/**
	 * An activity of the app has resumed; it is now AppStateMonitor's visible activity.
	 */
	void onResume();

	/**
	 * The resumed activity of the app has paused.
	 */
	void onPause();
}
