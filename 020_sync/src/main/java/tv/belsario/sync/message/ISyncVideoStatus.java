/*
 * Playback state a receiver reports: GUID, status text, duration, position, volume, caption
 * availability and state, and the live flag. It also carries an integer of capability bits that
 * the may* methods test. VideoStatusMessage implements it with volume starting at 100 and
 * capabilities at 0.
 */
package tv.belsario.sync.message;

public interface ISyncVideoStatus {

	// ------------------------------------------------------------------------
	// Standard Video Status methods
	// ------------------------------------------------------------------------

	String getGUID();
	void setGUID(String guid);

	String getVideoStatus();
	void setVideoStatus(String status);

	long getVideoDuration();
	void setVideoDuration(long duration);

	long getVideoPosition();
	void setVideoPosition(long position);

	int getVolumeLevel();
	void setVolumeLevel(int level);

	boolean isClosedCaptionsAvailable();
	/**
	 * Setter named setClosedAvailable pairs with isClosedCaptionsAvailable.
	 */
	void setClosedAvailable(boolean isAvailable);

	boolean isClosedCaptionsEnabled();
	void setClosedCaptionsEnabled(boolean isEnabled);

	boolean isLive();
	void setIsLive(boolean isLive);

	// ------------------------------------------------------------------------
	// Advanced Capabilties methods
	// ------------------------------------------------------------------------

	int getCapabilities();
	/**
	 * In VideoStatusMessage bits 1, 2, 4, 8 and 0x10 map to play/pause, seek forward, seek
	 * backward, captions and volume, so a value of 5 allows play/pause and seeking backward only.
	 */
	void setCapabilities(int capabilities);
	
	boolean mayPlayPause();
	boolean maySeekForward();
	boolean maySeekBackward();
	boolean mayShowCaptions();
	boolean mayAdjustVolume();

}
