/*
 * Turns player commands into transport-control calls on the controller of the MediaSessionCompat
 * given at construction. Each command logs whether the controller and its transport controls
 * exist, then acts only when they do and otherwise does nothing.
 */
package tv.belsario.screen.api.adapter;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class MediaSessionCompatPlayerAdapter extends BelsarioPlayerAdapter {

    private static final String LOG_TAG = "VZBSDK_MediaSessionCompatPlayerAdapter";

    /**
     * Taken from the session once in the constructor; it stays null when the session is null,
     * which turns every command into a no-op.
     */
    private MediaControllerCompat mediaControllerCompat = null;
    private final MediaSessionCompat mediaSessionCompat;

    /**
     * A null session is accepted with a warning instead of throwing, even though the parameter is
     * marked non-null.
     */
    public MediaSessionCompatPlayerAdapter(@NonNull MediaSessionCompat mediaSessionCompat) {
        this.mediaSessionCompat = mediaSessionCompat;
        if (null != mediaSessionCompat) {
            mediaControllerCompat = mediaSessionCompat.getController();
        }
        else {
            Logger.w(LOG_TAG, "MediaSessionCompat is null");
        }
    }

    /**
     * Checked again on every command, so each call asks the controller for its transport controls
     * at that moment.
     */
    private boolean isTransportControlsAvailable() {
        return mediaControllerCompat != null && mediaControllerCompat.getTransportControls() != null;
    }

    public MediaSessionCompat getMediaSessionCompat() {
        return mediaSessionCompat;
    }

    // Player operations
    @Override
    public void play() {
        Logger.v(LOG_TAG, "Play - transport controls available = " + isTransportControlsAvailable());
        if (isTransportControlsAvailable()) {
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

    @Override
    public void seek(long ms) {
        Logger.v(LOG_TAG, "Seek to " + ms + " milliseconds - transport controls available = " + isTransportControlsAvailable());
        if (isTransportControlsAvailable()) {
            mediaControllerCompat.getTransportControls().seekTo(ms);
        }
    }

    @Override
    public void stop(int statusCode) {
        Logger.v(LOG_TAG, "Stop with status code " + statusCode + " - transport controls available = " + isTransportControlsAvailable());
        if (isTransportControlsAvailable()) {
            mediaControllerCompat.getTransportControls().stop();
        }
    }

    // Transport operations
    @Override
    public void skipNext() {
        Logger.v(LOG_TAG, "skip to next - transport controls available = " + isTransportControlsAvailable());
        if (isTransportControlsAvailable()) {
            mediaControllerCompat.getTransportControls().skipToNext();
        }
    }

    @Override
    public void skipPrev() {
        Logger.v(LOG_TAG, "skip to next - transport controls available = " + isTransportControlsAvailable());
        if (isTransportControlsAvailable()) {
            mediaControllerCompat.getTransportControls().skipToPrevious();
        }
    }

    @Override
    public VideoStatus getVideoStatus() {
        Logger.w(LOG_TAG, "App should override this method and send the video status");
        return null;
    }

}
