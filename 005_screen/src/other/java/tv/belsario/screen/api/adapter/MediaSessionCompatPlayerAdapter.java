package tv.belsario.screen.api.adapter;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * MediaSessionCompatPlayerAdapter can be used as a convenience class when applications use
 * MediaSessionCompat to handle play, pause, seek and stop commands.
 *
 * This interacts directly with the MediaSessionCompat.TransportControls
 *
 * If your application needs to send video status back to Belsario SDK, please use your own subclass
 * and override getVideoStatus
 */
public class MediaSessionCompatPlayerAdapter extends BelsarioPlayerAdapter {

    private static final String LOG_TAG = "VZBSDK_MediaSessionCompatPlayerAdapter";

    // MediaSessionCompat from the app
    private final MediaSessionCompat mediaSessionCompat;

    // MediaControllerCompat from the MediaSessionCompat
    private MediaControllerCompat mediaControllerCompat = null;

    /**
     * A null session is tolerated: it is logged, the controller stays null, and every command
     * becomes a no-op.
     */
    public MediaSessionCompatPlayerAdapter(@NonNull MediaSessionCompat mediaSessionCompat) {
        this.mediaSessionCompat = mediaSessionCompat;
        if (null != mediaSessionCompat) {
            // The controller is fetched once here, and all later commands go through it.
            this.mediaControllerCompat = mediaSessionCompat.getController();
        } else {
            Logger.w(LOG_TAG, "MediaSessionCompat is null");
        }
    }

    /**
     * Get the associated MediaSessionCompat
     * @return MediaSessionCompat
     */
    public MediaSessionCompat getMediaSessionCompat() {
        return mediaSessionCompat;
    }

    /* ********************************************
    * Reimplemented commands
    * ********************************************
    */

    @Override
    public void play() {
        // Each command checks availability first, so it never dereferences a missing controller or
        // transport controls.
        Logger.v(LOG_TAG, "Play" + " - transport controls available = " +isTransportControlsAvailable());
        if (isTransportControlsAvailable()) {
            mediaControllerCompat.getTransportControls().play();
        }
    }

    @Override
    public void pause() {
        Logger.v(LOG_TAG, "Pause" + " - transport controls available = " +isTransportControlsAvailable());
        if (isTransportControlsAvailable()) {
            mediaControllerCompat.getTransportControls().pause();
        }
    }

    @Override
    public void seek(long timeMs) {
        Logger.v(LOG_TAG, "Seek to " + timeMs + " milliseconds" + " - transport controls available = " +isTransportControlsAvailable());
        if (isTransportControlsAvailable()) {
            mediaControllerCompat.getTransportControls().seekTo(timeMs);
        }
    }

    /**
     * stopReason is only logged; the transport stop call does not receive it.
     */
    @Override
    public void stop(int stopReason) {
        Logger.v(LOG_TAG, "Stop with status code " + stopReason + " - transport controls available = " +isTransportControlsAvailable());
        if (isTransportControlsAvailable()) {
            mediaControllerCompat.getTransportControls().stop();
        }
    }

    private boolean isTransportControlsAvailable() {
        return (null != mediaControllerCompat && null != mediaControllerCompat.getTransportControls());

    }

    /* ********************************************
    * Add abilities to send back video status
    *
    * By default, Belsario SDK expects you to override
    * this method, if you want to send video status
    * ********************************************
    */

    @Override
    public VideoStatus getVideoStatus() {

        // API responsibility of this derived class is to just relay play commands to the media controller
        // If you need to report video status, please override this getVideoStatus method

        Logger.w(LOG_TAG, "App should override this method and send the video status");

        // Null means no status is reported; a subclass must override this to send status.
        return null;
    }

}
