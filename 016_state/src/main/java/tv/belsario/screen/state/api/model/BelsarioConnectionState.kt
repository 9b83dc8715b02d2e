package tv.belsario.screen.state.api.model

/**
 * NOT_CONNECTED is the default in BelsarioContinuityState.
 */
enum class BelsarioConnectionState {
    NOT_CONNECTED,
    CONNECTED
}
