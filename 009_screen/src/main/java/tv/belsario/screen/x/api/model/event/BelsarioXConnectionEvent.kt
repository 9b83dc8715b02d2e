package tv.belsario.screen.x.api.model.event

/**
 * Delivered through the onEvent callback passed to connect.
 */
enum class BelsarioXConnectionEvent {

    /**
     * Raised when connection happens with TV or when TV is loaded and initialized if session is already active
     */
    READY,

    /**
     * Raised any time a new device joins the session, including when this device joins
     */
    DEVICE_CONNECTED,

    /**
     * Raised any time a device leaves the session
     */
    DEVICE_DISCONNECTED,

    /**
     * Raised when session becomes not ready, usually due to disconnection from session
     */
    NOT_READY,

    /**
     * Raised when unable to join namespace session. See error in event info
     */
    ERROR;
}
