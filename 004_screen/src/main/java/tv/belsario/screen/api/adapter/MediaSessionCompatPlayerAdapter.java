/*
 * Drives the controller of one MediaSessionCompat supplied at construction. The controller is
 * taken once in the constructor, so every later play, pause, seek or stop goes to that same
 * controller. Each command checks for transport controls before using them. A null session leaves
 * the controller null and reduces those commands to log lines.
 */
package tv.belsario.screen.api.adapter;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class MediaSessionCompatPlayerAdapter extends BelsarioPlayerAdapter {

    private static final String TAG = "VZBSDK_" + MediaSessionCompatPlayerAdapter.class.getSimpleName();

    private MediaControllerCompat controller = null;

    private final MediaSessionCompat mediaSession;

    public MediaSessionCompatPlayerAdapter(@NonNull MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        // Checks for null despite the @NonNull annotation, because the annotation is not enforced
        // at runtime.
        if (mediaSession != null) {
            controller = mediaSession.getController();
        } else {
            Logger.w(TAG, "MediaSessionCompat is null");
        }
    }

    public MediaSessionCompat getMediaSessionCompat() {
        return mediaSession;
    }

    private boolean isTransportControlsAvailable() {
        // Called twice per command: once for the log line and once for the guard.
        return (controller != null && controller.getTransportControls() != null);
    }

    @Override
    public void play() {
        Logger.v(TAG, "Play - transport controls available = " + isTransportControlsAvailable());
        if (isTransportControlsAvailable()) {
            controller.getTransportControls().play();
        }
    }

    @Override
    public void pause() {
        Logger.v(TAG, "Pause - transport controls available = " + isTransportControlsAvailable());
        if (isTransportControlsAvailable()) {
            controller.getTransportControls().pause();
        }
    }

    @Override
    public void seek(long positionInMilliSeconds) {
        Logger.v(TAG, "Seek to " + positionInMilliSeconds + " milliseconds - transport controls available = " + isTransportControlsAvailable());
        if (isTransportControlsAvailable()) {
            controller.getTransportControls().seekTo(positionInMilliSeconds);
        }
    }

    @Override
    public void stop(int statusCode) {
        Logger.v(TAG, "Stop with status code " + statusCode + " - transport controls available = " + isTransportControlsAvailable());
        if (isTransportControlsAvailable()) {
            controller.getTransportControls().stop();
        }
    }

    @Override
    public VideoStatus getVideoStatus() {
        // Returns null rather than building a status, so callers must handle a missing VideoStatus
        // unless a subclass overrides this method.
        Logger.w(TAG, "App should override this method and send the video status");
        return null;
    }
}
