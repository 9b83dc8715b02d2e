/*
 * Sends play, pause, seek and stop to the transport controls of a controller taken once from a
 * session at construction. Every command first checks that both the controller and its transport
 * controls exist, and otherwise it only logs. getVideoStatus reports nothing, so a subclass has to
 * provide the status.
 */
package tv.belsario.screen.api.adapter;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * Extend this class as the first adapter in your adapter chain to send
 * remote commands to a {@link MediaSessionCompat}
 *
 *
 */
public class MediaSessionCompatPlayerAdapter extends BelsarioPlayerAdapter {

	private static final String LOG_TAG = "VZBSDK_MediaSessionCompatPlayerAdapter";

	private MediaControllerCompat mediaControllerCompat = null;

	/**
	 * Create the adapter with {@link MediaSessionCompat}
	 *
	 * @param mediaSessionCompat
	 * 		Cannot be <code>null</code>
	 * 		    
	 */
	public MediaSessionCompatPlayerAdapter(@NonNull MediaSessionCompat mediaSessionCompat) {
		// Despite the annotation, a null session is tolerated: the controller stays null and every
		// later command becomes a no-op.
		if (null != mediaSessionCompat) {
			mediaControllerCompat = mediaSessionCompat.getController();
		} else {
			Logger.w(LOG_TAG, "MediaSessionCompat is null");
		}
	}

	@Override
	public void play() {
		Logger.v(LOG_TAG, "Play - transport controls available = " + isTransportControlsAvailable());

		if (isTransportControlsAvailable() ) {
			mediaControllerCompat.getTransportControls().play();
		}
	}

	@Override
	public void pause() {
		Logger.v(LOG_TAG, "Pause - transport controls available = " + isTransportControlsAvailable());

		if (isTransportControlsAvailable()) {
			mediaControllerCompat.getTransportControls().pause();
		}
	}

	/**
	 * Only the long seek overload is overridden here, so seek(int) calls follow the inherited
	 * path.
	 */
	@Override
	public void seek(long millis) {

		Logger.v(LOG_TAG, "Seek to " + millis + " milliseconds - transport controls available = " + isTransportControlsAvailable());

		if (isTransportControlsAvailable()) {
			mediaControllerCompat.getTransportControls().seekTo(millis);
		}
	}

	@Override
	public void stop(int reason) {

		Logger.v(LOG_TAG, "Stop with status code " + reason + " - transport controls available = " + isTransportControlsAvailable());

		if (isTransportControlsAvailable()) {
			mediaControllerCompat.getTransportControls().stop();
		}
	}

	private boolean isTransportControlsAvailable() {
		// The && short-circuits, so getTransportControls is never called on a null controller;
		// each command calls this check twice, once for its log line and once for its guard.
		return ((null != mediaControllerCompat) && (null != mediaControllerCompat.getTransportControls()));
	}

	@Override
	public VideoStatus getVideoStatus() {

		Logger.w(LOG_TAG, "App should override this method and send the video status");

		return null;
	}

}
