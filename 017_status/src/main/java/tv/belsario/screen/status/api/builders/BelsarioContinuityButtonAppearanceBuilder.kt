/*
 * Collects icon settings through chainable setters and turns them into one
 * BelsarioContinuityButtonAppearance on build; each setter returns this builder, so calls chain in
 * any order and the last value given for a field wins.
 */
package tv.belsario.screen.status.api.builders

import tv.belsario.screen.status.api.model.BelsarioContinuityButtonAppearance
import tv.belsario.screen.status.api.types.BelsarioIconMode

/**
 * Builder for BelsarioContinuityButtonAppearance
 */
class BelsarioContinuityButtonAppearanceBuilder {
    private var mode: BelsarioIconMode = BelsarioIconMode.Simple
    private var iconResId: Int = 0
    private var animatedIconResIds: List<Int> = emptyList()

    fun setMode(mode: BelsarioIconMode) = apply { this.mode = mode }

    fun setIconResId(resId: Int) = apply { this.iconResId = resId }

    fun setAnimatedIconResIds(resIds: List<Int>) = apply { this.animatedIconResIds = resIds }

    /**
     * Fields never set keep their defaults: Simple mode, icon id 0 and an empty animated list.
     */
    fun build(): BelsarioContinuityButtonAppearance {
        return BelsarioContinuityButtonAppearance(
            mode = mode,
            iconResId = iconResId,
            animatedIconResIds = animatedIconResIds
        )
    }
}
