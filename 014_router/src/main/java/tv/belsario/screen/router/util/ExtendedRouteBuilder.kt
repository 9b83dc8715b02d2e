package tv.belsario.screen.router.util

import tv.belsario.screen.router.api.constants.RouteConstants
import tv.belsario.screen.state.api.model.BelsarioContinuityState

/**
 * Builds extended routes from continuity state.
 *
 * Format: {appRoute}/{connectionState} or {appRoute}/{connectionState}/{extendedState}
 */
object ExtendedRouteBuilder {

    /**
     * Builds extended route from app route and continuity state
     */
    fun build(appRoute: String, state: BelsarioContinuityState): String {
        val parts = mutableListOf(appRoute)

        // Add connection state part (always present)
        parts.add(RouteConstants.getRouteConnectionStatePart(state.connectionState))

        // Add extended state part (only if present)
        if (state.extendedState.isNotEmpty()) {
            // An empty extendedState leaves the route at two segments.
            parts.add(RouteConstants.getRouteExtendedStatePart(state.extendedState))
        }

        // Segments are joined as given, with no slash added or stripped, so appRoute "/player"
        // gives "/player/<connection part>".
        return parts.joinToString("/")
    }
}
