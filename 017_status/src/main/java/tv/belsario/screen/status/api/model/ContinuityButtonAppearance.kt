package tv.belsario.screen.status.api.model

import tv.belsario.screen.status.api.types.ButtonMode
import tv.belsario.screen.status.api.types.IconMode

/**
 * Defines the visual appearance of the continuity button.
 *
 * @property settled Appearance when button is in Settled mode.
 * @property expanded Appearance when button is in Expanded mode.
 * @property initialButtonMode Starting button mode.
 */
data class ContinuityButtonAppearance(
    val settled: SettledAppearance,
    val expanded: ExpandedAppearance,
    val initialButtonMode: ButtonMode
) {
    /**
     * Settled mode appearance.
     *
     * @property iconMode How to render the settled icon (static or animated).
     * @property icon Drawable resource ID for static icon.
     * @property animatedIcons Drawable resource IDs used for the animated icon.
     */
    data class SettledAppearance(
        val iconMode: IconMode,
        val icon: Int,
        val animatedIcons: List<Int> = emptyList()
    )

    /**
     * Expanded mode appearance - icon + text with timeout.
     *
     * @property iconMode How to render the expanded icon (static or animated).
     * @property icon Drawable resource ID for static icon.
     * @property animatedIcons Drawable resource IDs used for the animated icon.
     * @property text Status text shown when expanded.
     * @property timeout Timeout of the expanded appearance.
     */
    data class ExpandedAppearance(
        val iconMode: IconMode,
        val icon: Int,
        val animatedIcons: List<Int> = emptyList(),
        val text: String,
        val timeout: Long
    )
}
