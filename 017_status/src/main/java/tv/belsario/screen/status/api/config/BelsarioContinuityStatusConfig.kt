/*
 * Pairs the continuity status rules with a logging flag that defaults to off.
 */
package tv.belsario.screen.status.api.config

import tv.belsario.screen.status.api.rules.BelsarioContinuityStatusRule

data class BelsarioContinuityStatusConfig(
    val rules: List<BelsarioContinuityStatusRule>,
    val enableLogging: Boolean = false
)
