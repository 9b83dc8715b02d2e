package tv.belsario.screen.model.sync.extensions.metrics;

import java.util.Calendar;
import java.util.TimerTask;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * Task that posts the playback state and progress of a running video at regular
 * intervals
 *
 */
public class PlaybackMetricsMonitorTask extends TimerTask {

	/**
	 * Also the unit for the minute counters. For example, 150000 ms / 60000 gives minute 2.
	 */
	public static final int LOG_INTERVAL = 1000 * 60;   //Set to interval of 60 seconds

	private long mStartTime;

	private final VideoInfo mVideoInfo;
	private volatile VideoStatus mVideoStatus;
	/**
	 * Wall-clock time of the previous tick. It stays 0 until the first tick that has both video
	 * info and status.
	 */
	private long mElapsedTime;

	// Vars to track state for logging
	private boolean mDidTrackVideoStart;
	private long mVideoPosition, mVideoPositionMin;
	private long mVideoElapsedTime, mVideoElapsedTimeMin;

	interface LogMetricsCallback {
		void logVideoStart();
		void logVideoDuration(long videoPosition, long videoPositionMin, long videoElapsedTime, long videoElapsedTimeMin);
	}

	// callback
	private LogMetricsCallback logMetricsCallback = null;

	PlaybackMetricsMonitorTask(VideoInfo videoInfo, LogMetricsCallback callback) {
		mVideoInfo = videoInfo;
		logMetricsCallback = callback;
	}

	void updateVideoStatus(VideoStatus vs) {
		mVideoStatus = vs;
	}

	/**
	 * Method that gets run at regular intervals. This updates the playback progress
	 * and reports it through the callback once the playback has started.
	 */
	@Override
	public void run() {

		Logger.v(getClass().getSimpleName(), "Playback monitor running");

		// Ticks are skipped until both video info and a status are available.
		if (null == mVideoInfo || null == mVideoStatus) {
			return;
		}

		// Keep track of the time when the monitor was started
		if (mStartTime == 0) {
			mStartTime = Calendar.getInstance().getTimeInMillis();
		}

		// Update video position and elapsed time
		if (PlaybackStatus.PLAYING == mVideoStatus.mPlaybackStatus) {
			// Fires the start callback once, on the first tick that sees PLAYING.
			logVideoStart();
			// Adds the wall time since the previous tick, only while PLAYING. The first tick adds
			// 0, and with the 500 ms period each later PLAYING tick adds about 500 ms.
			mVideoElapsedTime += mElapsedTime > 0 ? (Calendar.getInstance().getTimeInMillis() - mElapsedTime) : 0;
		}
		mElapsedTime = Calendar.getInstance().getTimeInMillis();
		// For live content there is no stream position, so the time spent playing stands in for
		// it.
		mVideoPosition = mVideoInfo.isLive() ? mVideoElapsedTime : mVideoStatus.getPosition();
		mVideoPositionMin = (long)Math.floor(mVideoPosition / LOG_INTERVAL);

		checkAndLog();

	}

	private void logVideoStart() {
		if (mDidTrackVideoStart) {
			return;
		}

		mDidTrackVideoStart = true;

		if (null != logMetricsCallback) {
			logMetricsCallback.logVideoStart();
		}
	}

	private void checkAndLog() {

		long currentElapsedVideoPosition = (long)Math.floor(mVideoElapsedTime / LOG_INTERVAL);
		// Logs once each time the time spent playing crosses a whole minute. For example, 59500 ms
		// stays at minute 0, and 60000 ms moves to minute 1 and logs.
		if (currentElapsedVideoPosition > mVideoElapsedTimeMin) {
			mVideoElapsedTimeMin = (long)Math.floor(mVideoElapsedTime / LOG_INTERVAL);
			// Log event
			if (null != logMetricsCallback) {
				logMetricsCallback.logVideoDuration(mVideoPosition, mVideoPositionMin, mVideoElapsedTime, mVideoElapsedTimeMin);
			}
		}
	}

	/**
	 * Gets the playback position of the currently running video
	 *
	 * @return the playback position of the currently running video
	 */
	public long getVideoPosition() {
		return mVideoPosition;
	}

	/**
	 * Gets the playback position of the currently running video in minutes
	 *
	 * @return the playback position in minutes of the currently running video in minutes
	 */
	public long getVideoPositionMin() {
		return mVideoPositionMin;
	}

	/**
	 * Gets the elapsed time
	 *
	 * @return the elapsed time
	 */
	public long getVideoElapsedTime() {
		return mVideoElapsedTime;
	}

	/**
	 * Gets the elapsed time in minutes
	 *
	 * @return the elapsed time in minutes
	 */
	public long getVideoElapsedTimeMin() {
		return mVideoElapsedTimeMin;
	}

}
