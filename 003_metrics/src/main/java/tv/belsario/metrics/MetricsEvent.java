package tv.belsario.metrics;

/**
 * Events of the screen SDK; like {@link Metrics.Event}, the constant name is sent as the event
 * string.
 */
public enum MetricsEvent {
    SCREEN_LAUNCHED,
    SCREEN_REMOTE_CONNECTED,
    SCREEN_TV_SIGNIN,
    SCREEN_TV_VIEW_START,
    SCREEN_TV_VIEW_DURATION,
    SCREEN_AD_VIEW,
    SCREEN_CAST_QR_CODE_SHOWN
}
