package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;

/**
 * Extend this class to create your BelsarioPlayerAdapter.
 *
 * You can chain this context specific adapter other adapters
 * Ex: It's useful to chain a Physical remote adapter with
 * other adapters to receive remote commands in a specific context.
 *
 * This class should be used in the first position of the chain
 *
 *
 */
public class VZBFirstAdapter extends VZBAdapter {

	private static final String LOG_TAG = VZBFirstAdapter.class.getSimpleName();

	/**
	 * Every method is overridden without forwarding, so a next adapter, even if set, never
	 * receives anything. A subclass must handle each command itself.
	 */
	@Override
	public void stop() {
	}

	@Override
	public void stop(int reason) {
	}

	@Override
	public void play() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void seek(int pos) {
	}

	@Override
	public void seek(long millis) {
	}

	@Override
	public void skipNext() {
	}

	@Override
	public void skipPrev() {
	}

	@Override
	public VideoStatus getVideoStatus() {
		return null;
	}

	@Override
	public void setVideoStatusListener(IVideoStatusListener l) {
		// Listeners are kept on this adapter, unlike VZBAdapter, which passes them down the chain.
		mVideoStatusListener = l;
	}

	@Override
	public IVideoStatusListener getVideoStatusListener() {
		return mVideoStatusListener;
	}

	@Override
	public AdStatus getAdStatus() {
		return null;
	}

	@Override
	public void setAdStatusListener(IAdStatusListener l) {
		mAdStatusListener = l;
	}

	@Override
	public IAdStatusListener getAdStatusListener() {
		return mAdStatusListener;
	}

	@Override
	public void setVolume(float volume) {
	}

	@Override
	public float getVolume() {
		// This matches the -1.0f default volume of VZBBaseAdapter.
		return -1.0f;
	}

	@Override
	public void setMute() {
	}

	@Override
	public void setVolumeStatusListener(IVolumeStatusListener l) {
		mVolumeStatusListener = l;
	}

	@Override
	public IVolumeStatusListener getVolumeStatusListener() {
		return mVolumeStatusListener;
	}

	@Override
	public VideoTrackInfo getActiveTrackInfo() {
		return null;
	}

	@Override
	public void setActiveTrackInfo(VideoTrackInfo activeTrackInfo) {
	}

	@Override
	public void onSelectActiveTrackInfo(VideoTrackInfo activeTrackInfo) {
	}

	@Override
	public void ccOn() {
	}

	@Override
	public void ccOff() {
	}

	@Override
	public void onEvent(CustomEvent event) {
	}

}
