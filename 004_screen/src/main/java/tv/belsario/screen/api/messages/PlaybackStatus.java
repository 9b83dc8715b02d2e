package tv.belsario.screen.api.messages;

/**
 * Playback state of a video or an ad. The constant name is what goes on the wire as the status
 * ("st") and is read back with valueOf.
 */
public enum PlaybackStatus {
    UNKNOWN,
    LOADING,
    PLAYING,
    BUFFERING,
    PAUSED_BY_USER,
    PAUSED_BY_AD,
    PAUSED_BY_UNKNOWN,
    FINISHED,
    INTERRUPTED,
    FAILED,
    ZOMBIED
}
