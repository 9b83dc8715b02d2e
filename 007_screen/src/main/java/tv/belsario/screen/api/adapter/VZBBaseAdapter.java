package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;

/**
 * Do not extend this class, instead extend {@link VZBAdapter} or {@link VZBFirstAdapter}
 * or {@link BelsarioPlayerAdapter}
 * 
 * 
 */
public class VZBBaseAdapter {
	
	private static final String LOG_TAG = VZBBaseAdapter.class.getSimpleName();

	/**
	 * These are filled by the setters below. VZBAdapter overrides those setters to forward
	 * instead, so only adapters that do not forward keep a listener here.
	 */
	public IVideoStatusListener mVideoStatusListener;
	public IAdStatusListener mAdStatusListener;
	public IVolumeStatusListener mVolumeStatusListener;

	@Deprecated
	public void stop() {	
	}
	
	/**
	 * Every command method here is a no-op, so subclasses override only what they support.
	 */
	public void stop(int reason) {
	}

	public void play() {	
	}

	public void pause() {	
	}

	/**
	 * @deprecated
	 * Use {@link #seek(long)} instead
	 * @param millis seek to the location in milliseconds
	 */
	@Deprecated
	public void seek(int millis) {
		// Override seek(long) instead
	}

	/**
	 *
	 * Seek to the provided location in milliseconds
	 *
	 * @param millis Seek to the location in milliseconds
	 */
	public void seek(long millis) {
		// Default no-op implementation
	}

	public void skipNext() {
	}

	public void skipPrev() {	
	}

	public VideoStatus getVideoStatus() {
		return null;
	}

	public void setVideoStatusListener(IVideoStatusListener l) {
		mVideoStatusListener = l;
	}

	public IVideoStatusListener getVideoStatusListener() {
		return mVideoStatusListener;
	}

	public AdStatus getAdStatus() {
		return null;
	}
	
	public void setAdStatusListener(IAdStatusListener l) {
		mAdStatusListener = l;
	}

	public IAdStatusListener getAdStatusListener() {
		return mAdStatusListener;
	}
	
	public void setVolume(float volume) {
	}
	
	/**
	 * -1.0f is the default volume when nothing overrides this; VZBAdapter returns the same value
	 * at the end of its chain.
	 */
	public float getVolume() {
		return -1.0f;
	}
	
	public void setMute() {
	}

	public void setVolumeStatusListener(IVolumeStatusListener l) {
		mVolumeStatusListener = l;
	}

	public IVolumeStatusListener getVolumeStatusListener() {
		return mVolumeStatusListener;
	}

	public VideoTrackInfo getActiveTrackInfo() {
		return null;
	}

	public void setActiveTrackInfo(VideoTrackInfo activeTrackInfo) {

	}

	public void onSelectActiveTrackInfo(VideoTrackInfo activeTrackInfo) {

	}

	@Deprecated
	public void ccOn() {

	}

	@Deprecated
	public void ccOff() {

	}

	public void onEvent(CustomEvent event) {

	}
}
