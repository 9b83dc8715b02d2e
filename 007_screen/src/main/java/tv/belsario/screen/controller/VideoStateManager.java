package tv.belsario.screen.controller;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.controller.sanitizer.ISanitizer;
import tv.belsario.screen.controller.sanitizer.SanitizerFactory;
import tv.belsario.utils.Logger;

/**
 * Utility class to reset, set and get VideoInfo and 
 * VideoStatus information
 * 
 *
 */
public class VideoStateManager {
	
	private final static String LOG_TAG = VideoStateManager.class.getSimpleName();

	// these can be set and read from application
	public VideoInfo mSwitchVideoInfo;
	public int mSwitchVideoPosition;
	public AdStatus mAdStatus = null;
	public boolean mCanMonitorContent;
	public boolean mContentPausedForAd;
	public boolean mCanMonitorAd;

	// these are only set internally
	private ISanitizer mSanitizer;
	private VideoInfo mVideoInfo;
	private VideoStatus mVideoStatus;

	/**
	 * Clears both the current video and any pending switch target.
	 */
	public void reset() {
		
		resetCurrentVideo();
		
		resetSwitchVideoInfo();		
	}
	
	public void resetCurrentVideo() {
		
		Logger.v(LOG_TAG, String.format("Resetting current video info"));
		
		mVideoInfo = null;
		mVideoStatus = null;
		mAdStatus = null;
		mCanMonitorContent = false;
		mContentPausedForAd = false;
		mCanMonitorAd = false;
		mSanitizer = null;

	}

	public void resetSwitchVideoInfo() {
		
		Logger.v(LOG_TAG, String.format("Resetting switch video info"));
		
		mSwitchVideoInfo = null;
		mSwitchVideoPosition = 0;

	}

	public void setVideoInfo(VideoInfo video) {
		
		// A null video leaves the previous info, status, flags and sanitizer untouched.
		if (null == video) {
			// Don't reset video status. It will be setup with actual video info later.
			return;
		}
		
		Logger.v(LOG_TAG, String.format("Setting video info to %s", video.getTitle()));
		
		// Store videoInfo
		mVideoInfo = video;

		// Create new video status with the tag of video info
		mVideoStatus = new VideoStatus();
		mVideoStatus.mGUID = mVideoInfo.getGUID( );

		// Create new ad status
		mAdStatus = new AdStatus();

		// Reset flags
		mCanMonitorContent = true;
		mContentPausedForAd = false;
		mCanMonitorAd = false;
		
		// The sanitizer is chosen per video. updateVideoStatus calls it whenever mVideoInfo is
		// set, so the two are set and cleared together.
		mSanitizer = SanitizerFactory.getSanitizer(mVideoInfo);
	}
		
	public VideoInfo getVideoInfo( ) {
		return mVideoInfo;
	}

	public void setSwitchVideoInfo(VideoInfo v, int position) {
		
		// v must not be null, since its title is read for the log.
		Logger.v(LOG_TAG, String.format("Switching video info to %s @ %d", v.getTitle(), position));
		
		// Create video switchVideoInfo
		this.mSwitchVideoInfo = v;
		this.mSwitchVideoPosition = position;
	}
	
	public void clearSwitchVideoInfo(VideoInfo v, int position) {
		
		this.mSwitchVideoInfo = null;
		this.mSwitchVideoPosition = 0;
		
	}
	
	
	public void updateVideoStatus(VideoStatus vs) {

		
		if (null == vs) {
			// Don't do anything for a null video status.. 
			// Could be an AdData coming in.
			return;
		}
		
		
		if(null == mVideoInfo) {
			Logger.w(LOG_TAG, "Setting video status when video info is null!");
			return;
		}
		
		// Check if IDs match. If they don't ignore this update.
		 
		if ( (isValid(vs.mGUID) || isValid(vs.mLUID)) && 
		   !( doIDsMatch(mVideoInfo.getGUID(),vs.mGUID) || 
			   doIDsMatch(mVideoInfo.getLUID(),vs.mLUID)    )) {
		
			// Reached only when the status carries at least one non-empty ID and neither GUID nor
			// LUID equals the current video's.
			Logger.w(LOG_TAG,"Neither GUIDs nor LUIDs match");
			Logger.w(LOG_TAG,"VideoInfo = " + mVideoInfo.toString());
			Logger.w(LOG_TAG,"VideoStatus = " + vs.toString());
			return;

		}

		// Either an ID matches or the status carries no IDs
		
		boolean shouldProcess = mSanitizer.sanitize(vs, mCanMonitorAd, mContentPausedForAd);
		// The sanitizer sees the current ad flags and can drop a status that passed the ID check.
		if(!shouldProcess) {
			Logger.w(LOG_TAG, "Dropped per sanitizer");
			return;
		}

		// Create new video status with the tag of video info
		mVideoStatus = new VideoStatus(vs);
		// Stored as a copy re-tagged with the current GUID, so a status matched by LUID or
		// carrying no IDs still reports this video's GUID.
		mVideoStatus.mGUID = mVideoInfo.getGUID();
	}

	public VideoStatus getVideoStatus() {
		if (null != mVideoInfo) {
			return mVideoStatus;
		}
		return null;
	}
	
	public boolean isVideoPlaying() {
		
		// Any status other than INTERRUPTED or FINISHED counts as playing. No video or no status
		// counts as not playing.
		if (null != mVideoInfo && 
			null != mVideoStatus && 
			mVideoStatus.mPlaybackStatus != PlaybackStatus.INTERRUPTED &&
			mVideoStatus.mPlaybackStatus != PlaybackStatus.FINISHED) {
			return true;
		} 
		
		return false;
	}

	// Matches only when both IDs are non-empty and equal
	private boolean doIDsMatch(String vsID, String viID) {	

		// Case-sensitive, and symmetric, so the order of the arguments does not matter.
		if (null == vsID || null == viID || vsID.equalsIgnoreCase("") || viID.equalsIgnoreCase("")) {
			return false;
		}

		if (!vsID.equals(viID)) {
			return false;
		}
		
		
		return true;		
	}
	
	// Basic check to make sure the IDs are valid strings
	private boolean isValid(String remoteID) {
		if (null == remoteID || remoteID.equalsIgnoreCase(new String(""))) {
			return false;
		}
		
		return true;
	}
}
