package tv.belsario.screen.x.api.model.state

/**
 * BelsarioXCore starts in NOT_READY until the session reports it is connected.
 */
enum class BelsarioXState {
    READY,
    NOT_READY
}
