package tv.belsario.screen.status.api.model

import tv.belsario.screen.status.api.types.BelsarioIconMode

/**
 * Appearance of the continuity button
 *
 * @param mode the mode of the button
 * @param iconResId the icon resource id of the button
 * @param animatedIconResIds the list of icon resource ids that will be animated on the button
 */
data class BelsarioContinuityButtonAppearance(
    val mode: BelsarioIconMode,
    val iconResId: Int = 0,
    val animatedIconResIds: List<Int> = listOf()
)
