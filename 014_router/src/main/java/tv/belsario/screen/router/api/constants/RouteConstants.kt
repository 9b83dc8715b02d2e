/*
 * Builds route strings from a base path and a connection-state segment; for example,
 * homeConnectedRoute yields "/home/connectionState=connected" because the enum name is lowercased.
 */
package tv.belsario.screen.router.api.constants

import tv.belsario.screen.state.api.model.BelsarioConnectionState

object RouteConstants {

    const val ROUTE_HOME = "/home"
    const val ROUTE_SEARCH = "/search"
    const val ROUTE_PLAYER = "/player"

    const val ROUTE_CONNECTION_STATE_PREFIX = "connectionState="
    const val ROUTE_EXTENDED_STATE_PREFIX = "extendedState="

    /**
     * These are getters, so the string is rebuilt on each access rather than stored.
     */
    val routeNotConnectedPart: String
        get() = "$ROUTE_CONNECTION_STATE_PREFIX${BelsarioConnectionState.NOT_CONNECTED.name.lowercase()}"

    val routeConnectedPart: String
        get() = "$ROUTE_CONNECTION_STATE_PREFIX${BelsarioConnectionState.CONNECTED.name.lowercase()}"

    fun getRouteConnectionStatePart(state: BelsarioConnectionState): String {
        // Any state other than CONNECTED maps to the not-connected part, so other enum values fall
        // into that case.
        return when (state) {
            BelsarioConnectionState.CONNECTED -> routeConnectedPart
            else -> routeNotConnectedPart
        }
    }

    fun getRouteExtendedStatePart(extendedState: String): String {
        // The value is appended after the prefix unchanged, with no escaping.
        return "$ROUTE_EXTENDED_STATE_PREFIX$extendedState"
    }

    val homeNotConnectedRoute: String
        get() = "$ROUTE_HOME/$routeNotConnectedPart"

    val homeConnectedRoute: String
        get() = "$ROUTE_HOME/$routeConnectedPart"

}
