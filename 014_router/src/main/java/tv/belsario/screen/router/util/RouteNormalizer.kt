package tv.belsario.screen.router.util

import tv.belsario.utils.Logger

/**
 * Normalizes continuity routes to one of /home, /search, or /player.
 */
object RouteNormalizer {

    private const val TAG = "RouteNormalizer"

    private val STANDARD_ROUTES = setOf(
        "/home",
        "/search",
        "/player"
    )

    /**
     * Normalizes route to /home, /search, or /player.
     * Unknown routes normalize to /home.
     *
     * @param route Route to normalize
     * @return Normalized continuity route
     */
    fun normalize(route: String): String {
        // Matching is exact and case-sensitive, so "/Player", "/player/" and "" all become
        // "/home".
        val normalized = when (route) {
            "/search" -> "/search"
            "/player" -> "/player"
            else -> "/home"
        }
        
        // Only actual changes are logged, so "/home" passes silently.
        if (route != normalized) {
            Logger.d(TAG, "NORMALIZE", "$route -> $normalized")
        }
        
        return normalized
    }

    /**
     * Checks if route is one of the standard /home, /search, /player routes
     */
    fun isStandardRoute(route: String): Boolean {
        // Every result of normalize passes this check.
        return route in STANDARD_ROUTES
    }
}
