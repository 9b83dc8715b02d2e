/*
 * Turns periodic playback snapshots into view metrics for one video session, sent through
 * MetricsAdapter. A timer runs run() repeatedly while the caller keeps the latest status current
 * through updateVideoStatus. Each run counts the wall-clock gap since the previous run when the
 * newest status is PLAYING, reports a view start once, and reports a duration event each time the
 * total playing time passes another whole minute. trackAdEvent may be called at any time and tags
 * ad views with the same session id.
 */
package tv.belsario.screen.metrics;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimerTask;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class PlaybackMetricsMonitor extends TimerTask {

	public static final int LOG_INTERVAL = 60000;// in ms
	private VideoInfo mVideoInfo;
	private String mSessionId;
	private boolean mDidTrackVideoStart;
	/**
	 * Volatile so the timer thread sees the status most recently stored by updateVideoStatus.
	 */
	private volatile VideoStatus mVideoStatus;
    /**
     * mElapsedTime holds the wall-clock time of the previous run, not a duration; it is 0 until
     * the first run with both info and status present.
     */
    private long mStartTime, mElapsedTime;
    private long mVideoPosition, mVideoPositionMin;
    private long mVideoElapsedTime, mVideoElapsedTimeMin;
    
    
	public PlaybackMetricsMonitor(VideoInfo videoInfo) {
		mVideoInfo = videoInfo;
		// The session id joins creation time, device id and content guid with colons, fixed once
		// per monitor.
		String timeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
		mSessionId = String.format("%s:%s:%s", timeStamp, IDUtils.getMyDeviceID(),
				getContentGuid());
		
	}

	public void updateVideoStatus(VideoStatus videoStatus) {
		mVideoStatus = videoStatus;
	}

    
	public void trackAdEvent(String adGuid , long adDuration) {
    	// A null or empty guid is reported as UNKNOWN.
    	String guid = null != adGuid && !TextUtils.isEmpty(adGuid) ? adGuid : "UNKNOWN";
    	MetricsAdapter.trackScreenAdView(mSessionId, getContentGuid(), getContentTitle(), getContentPosition(), getContentDuration(), isContentLive(), guid, adDuration);
    }
    
	@Override
	public void run() {
		Logger.v(getClass().getSimpleName(), "Playback monitor running");
		
		// Runs before both info and status exist do nothing and leave the timing baseline unset.
		if (null == mVideoInfo || null == mVideoStatus) {
			return;
		}

		if (mStartTime == 0) {
			mStartTime = Calendar.getInstance().getTimeInMillis();
		}
		
		if (PlaybackStatus.PLAYING == mVideoStatus.mPlaybackStatus) {
			logVideoStart();
			// The whole gap since the previous run counts if the current snapshot is PLAYING, even
			// if the player was paused during part of it; e.g. previous run at 1000 ms and now
			// 61000 ms adds 60000 ms.
			mVideoElapsedTime += (mElapsedTime > 0) ? (Calendar.getInstance().getTimeInMillis() - mElapsedTime) : 0;
			
		}
		
        mElapsedTime = Calendar.getInstance().getTimeInMillis();
        // Live content has no meaningful player position, so accumulated playing time stands in
        // for it.
        mVideoPosition = (mVideoInfo.isLive()) ? mVideoElapsedTime : mVideoStatus.getPosition();
        // Integer division in whole minutes, e.g. 125000 ms gives 2.
        mVideoPositionMin = (long) Math.floor(mVideoPosition/60000);
        
		checkAndLog();
		
	}
	
	private void logVideoStart() {
		if (mDidTrackVideoStart) {
			return;
		}
		mDidTrackVideoStart = true;
		MetricsAdapter.trackScreenTVViewStart(mSessionId, getContentGuid(), getContentTitle(),getContentDuration(), isContentLive());
	}
	
	private void checkAndLog() {
        
		// log every 60 seconds
		long currentPosition = (long) Math.floor(mVideoElapsedTime/LOG_INTERVAL);
		// A duration event fires only when the minute count rises, e.g. 119000 ms gives 1 against
		// a stored 0; a jump of several minutes between runs still sends one event.
		if (currentPosition > mVideoElapsedTimeMin) {
            mVideoElapsedTimeMin = (long) Math.floor(mVideoElapsedTime/LOG_INTERVAL);
            MetricsAdapter.trackScreenTVViewDuration(mSessionId, getContentGuid(), getContentTitle(), isContentLive(), mVideoPosition, mVideoPositionMin, mVideoStatus.getDuration(), mVideoElapsedTime, mVideoElapsedTimeMin);
        }
        
    }

	
	// Helper Methods for data access
	
	private String getContentGuid() {
		return null != mVideoInfo && !TextUtils.isEmpty(mVideoInfo.getGUID()) ? mVideoInfo.getGUID() : "UNKNOWN";
	}
	
	private String getContentTitle() {
		return null != mVideoInfo && !TextUtils.isEmpty(mVideoInfo.getTitle()) ? mVideoInfo.getTitle() : "UNKNOWN";
	}
	
	private boolean isContentLive() {
		return null != mVideoInfo ? mVideoInfo.isLive() : false;
	}
	
	private long getContentPosition() {
		
		return null != mVideoStatus ? mVideoStatus.getPosition() : 0;
	}
	
	private long getContentDuration() {
		
		return null != mVideoStatus ? mVideoStatus.getDuration() : 0;
	}
}
