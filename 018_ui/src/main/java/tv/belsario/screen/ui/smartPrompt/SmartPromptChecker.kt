package tv.belsario.screen.ui.smartPrompt

import tv.belsario.config.api.ConfigManager
import tv.belsario.screen.ui.api.model.BelsarioSmartPromptOptions
import tv.belsario.screen.ui.session.UISessionManager
import tv.belsario.utils.Logger

/**
 * Checks run in this order: an active modal blocks even forceShow; forceShow skips the config and
 * gap checks; the feature flag defaults to off; then the minimum gap in days applies.
 */
class SmartPromptChecker(private val statManager: SmartPromptStatManager) {

    companion object {
        private const val TAG = "SmartPromptChecker"

        // Maximum value for "no limit" - 100 years in days
        private const val REASONABLY_LARGE_NO_OF_DAYS = 36500
    }

    fun shouldShowSmartPrompt(options: BelsarioSmartPromptOptions): Boolean {
        // Don't show if there's an active modal
        if (UISessionManager.getInstance().hasActiveModal()) {
            Logger.d(TAG, "SMART_PROMPT_CHECK", "Active modal exists, cannot show smart prompt")
            return false
        }

        val category = "connection" // Smart prompt only for connection category

        // Force show
        if (options.forceShow) {
            Logger.d(TAG, "SMART_PROMPT_CHECK", "Force show enabled for category: $category")
            return true
        }

        // Check SmartPrompt config
        val enabled = ConfigManager.getInstance().getFeatureBooleanConfig(
            "status.modal.behaviour.$category.triggers.smartPrompt.enable",
            false
        )

        Logger.d(TAG, "SMART_PROMPT_CHECK", "Smart prompt enabled for category: $category = $enabled")

        if (!enabled) {
            Logger.d(TAG, "SMART_PROMPT_CHECK", "Smart prompt disabled for category: $category")
            return false
        }

        // Check minimum gap - compare in days
        val timeSinceLastShownSpecific = statManager.daysSinceSmartPromptShown(category)

        val minGap = ConfigManager.getInstance().getFeatureIntegerConfig(
            "status.modal.behaviour.$category.triggers.smartPrompt.minimumGapInDays",
            REASONABLY_LARGE_NO_OF_DAYS
        )

        Logger.d(TAG, "SMART_PROMPT_CHECK",
            "Days since last shown for category: $category = $timeSinceLastShownSpecific, minimum gap required = $minGap")

        // If minimum gap is 0, allow showing regardless of time since last shown
        if (minGap == 0) {
            Logger.d(TAG, "SMART_PROMPT_CHECK",
                "Minimum gap set to 0 for category: $category, allowing smart prompt")
        } else {
            // Only apply gap check if minimum gap is not 0
            if (timeSinceLastShownSpecific < minGap) {
                Logger.d(TAG, "SMART_PROMPT_CHECK",
                    "Minimum gap not met for category: $category. Gap required: $minGap, actual: $timeSinceLastShownSpecific")
                return false
            }
        }

        Logger.i(TAG, "SMART_PROMPT_CHECK", "All checks passed for category: $category")
        return true
    }
}
