/*
 * Forms a singly linked chain of adapters in which each command is passed unchanged to the next
 * adapter, and any reply comes back from it. When there is no next adapter the call stops there:
 * void commands do nothing and queries return null, or -1.0f for volume. A subclass acts on a
 * command in its override and can call super to keep the command moving down the chain. The
 * track-info methods are not forwarded and never reach the next adapter.
 */
package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;
import tv.belsario.utils.Logger;

/**
 * Extend this class to create your BelsarioPlayerAdapter.
 *
 * You can chain this context specific adapter to other adapters
 * Ex: It's useful to chain a Physical remote adapter with 
 * other adapters to receive remote commands in a specific context.
 * 
 * 
 *
 */
public class VZBAdapter extends VZBBaseAdapter {

	private static final String LOG_TAG = "VZBSDKPlayerAdapter";
	
	/**
	 * Null marks the end of the chain; every forwarding method checks it first, before any
	 * logging.
	 */
	protected VZBAdapter next;

	public VZBAdapter() {
		next = null;
	}
	
	public VZBAdapter(VZBAdapter adapter) {
		next = adapter;
	}
	
	public void setNext(VZBAdapter adapter) {
		next = adapter;
	}
	
	public VZBAdapter getNext() {
		return next;
	}
	
	/**
	 * Recursively get last adapter in the chain
	 * @return {@link VZBAdapter}
	 */
	public VZBAdapter getLast() {
		
		// The chain must not loop back on itself, or this recursion never ends; for a chain A to B
		// to C, A.getLast() returns C.
		if (null == next) {
			return this;
		}
		else {
			return next.getLast();
		}
			 
	}
	
	@Override
	public void stop() {
		// Logging happens only when a next adapter exists, so the last adapter in a chain writes
		// no trace line.
		if (null == next) return;
		Logger.v(LOG_TAG, "STOP         | " + getClass().getName());
		next.stop();
	}	
	
	@Override
	public void stop(int reason) {
		if (null == next) return;
		Logger.v(LOG_TAG, "STOP(" + reason + ")         | " + getClass().getName());
		next.stop(reason);
	}	
	
	@Override
	public void play() {
		if (null == next) return;
		Logger.v(LOG_TAG, "PLAY         | " + getClass().getName());
		next.play();
	}

	@Override
	public void pause() {
		if (null == next) return;
		Logger.v(LOG_TAG, "PAUSE        | " + getClass().getName());
		next.pause();
	}

	@Override
	public void seek(int pos) {
		if (null == next) return;
		// Each seek overload forwards to the same overload on the next adapter, and the int
		// version is not converted to the long one. An adapter that overrides only seek(long)
		// therefore does not see int seeks.
		Logger.v(LOG_TAG, "V1 SEEK         | " + getClass().getName());
		next.seek(pos);
	}

	@Override
	public void seek(long millis) {
		if (null == next) return;
		Logger.v(LOG_TAG, "SEEK         | " + getClass().getName());
		next.seek(millis);
	}

	@Override
	public void skipNext() {
		if (null == next) return;
		Logger.v(LOG_TAG, "SKIP_NEXT    | " + getClass().getName());
		next.skipNext();
	}

	@Override
	public void skipPrev() {
		if (null == next) return;
		Logger.v(LOG_TAG, "SKIP_PREV    | " + getClass().getName());
		next.skipPrev();
	}

	@Override
	public VideoStatus getVideoStatus() {
		if (null == next) return null;
		Logger.v(LOG_TAG, "VIDEO_STATUS | " + getClass().getName());
		return next.getVideoStatus();
	}

	/**
	 * Listeners are passed down rather than stored here; with no next adapter the listener is not
	 * kept, and the matching getter returns null.
	 */
	@Override
	public void setVideoStatusListener(IVideoStatusListener listener) {
		if (null == next) return;
		next.setVideoStatusListener(listener);
	}

	@Override
	public IVideoStatusListener getVideoStatusListener() {
		if (null == next) return null;
		return next.getVideoStatusListener();
	}

	@Override
	public AdStatus getAdStatus() {
		if (null == next) return null;
		Logger.v(LOG_TAG, "AD_STATUS    | " + getClass().getName());
		return next.getAdStatus();
	}

	@Override
	public void setAdStatusListener(IAdStatusListener listener) {
		if (null == next) return;
		next.setAdStatusListener(listener);
	}

	@Override
	public IAdStatusListener getAdStatusListener() {
		if (null == next) return null;
		return next.getAdStatusListener();
	}

	@Override
	public void setVolume(float volume) {
		if (null == next) return;
		Logger.v(LOG_TAG, "SET_VOL      | " + getClass().getName());
		next.setVolume(volume);
	}

	@Override
	public float getVolume() {
		// -1.0f is the same no-volume value the base class returns.
		if (null == next) return -1.0f;
		Logger.v(LOG_TAG, "GET_VOL      | " + getClass().getName());
		return next.getVolume();
	}

	@Override
	public void setMute() {
		if (null == next) return;
		Logger.v(LOG_TAG, "SET_MUTE     | " + getClass().getName());
		next.setMute();
	}

	@Override
	public void setVolumeStatusListener(IVolumeStatusListener listener) {
		if (null == next) return;
		next.setVolumeStatusListener(listener);
	}

	@Override
	public IVolumeStatusListener getVolumeStatusListener() {
		if (null == next) return null;
		return next.getVolumeStatusListener();
	}

	@Override
	public VideoTrackInfo getActiveTrackInfo() {

		// Returns null without consulting the next adapter, whatever the chain holds.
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
		if (null == next) return;
		Logger.v(LOG_TAG, "CC_ON       | " + getClass().getName());
		next.ccOn();
	}

	@Override
	public void ccOff() {
		if (null == next) return;
		Logger.v(LOG_TAG, "CC_OFF      | " + getClass().getName());
		next.ccOff();
	}

	@Override
	public void onEvent(CustomEvent event) {
		if (null == next) return;
		Logger.v(LOG_TAG, "EVENT       | " + getClass().getName());
		next.onEvent(event);
	}
}
