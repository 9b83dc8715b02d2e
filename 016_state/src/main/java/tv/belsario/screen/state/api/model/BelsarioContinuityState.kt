/*
 * Immutable continuity snapshot whose defaults mean not connected, empty extended state and no
 * status info.
 */
package tv.belsario.screen.state.api.model

data class BelsarioContinuityState(
    val connectionState: BelsarioConnectionState = BelsarioConnectionState.NOT_CONNECTED,
    val extendedState: String = "",
    val statusInfo: BelsarioStatusInfo? = null
)
