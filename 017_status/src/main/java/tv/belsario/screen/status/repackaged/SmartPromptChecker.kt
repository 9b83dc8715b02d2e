/*
 * Runs a fixed chain of checks for the first category in the options and returns false at the
 * first one that fails. No modal may be active and a category must exist; after that, forceShow
 * returns true at once. Otherwise the category's enable flag from ConfigManager must be true, and
 * enough whole days must have passed since that category was last shown.
 */
package tv.belsario.screen.status.repackaged

import tv.belsario.config.api.ConfigManager
import tv.belsario.screen.status.api.model.BelsarioSmartPromptOptions

/**
 * Decides whether a smart prompt may be shown for the first category of the given options.
 */
class SmartPromptChecker(private val statManager: SmartPromptStats) {

    fun shouldShow(options: BelsarioSmartPromptOptions, verbose: Boolean): Boolean {
        val activeModal = UISessionManager.getInstance().isModalActive()
        if (activeModal) {
            log.debug("SmartPromptChecker", "SMART_PROMPT_CHECK", "Active modal exists, cannot show smart prompt", verbose)
            return false
        }

        val category = getFirstCategory(options)
        if (category == null) {
            log.warning("SmartPromptChecker", "SMART_PROMPT_CHECK", "No categories provided in options", verbose)
            return false
        }

        // forceShow skips only the config and gap checks. An active modal or an empty category
        // list still blocks the prompt.
        if (options.forceShow) {
            log.debug("SmartPromptChecker", "SMART_PROMPT_CHECK", "Force show enabled for category: $category", verbose)
            return true
        }

        // The flag key embeds the category, and a missing flag counts as disabled.
        val isEnabled = ConfigManager.getInstance().getFeatureBooleanConfig(
                "status.modal.behaviour.$category.triggers.smartPrompt.enable",
                false
        )

        log.debug("SmartPromptChecker", "SMART_PROMPT_CHECK", "Smart prompt enabled for category: $category = $isEnabled", verbose)
        if (!isEnabled) {
            log.debug("SmartPromptChecker", "SMART_PROMPT_CHECK", "Smart prompt disabled for category: $category", verbose)
            return false
        }

        val daysSinceShown = statManager.daysSinceShown(category)
        // The default of 36500 matches what daysSinceShown returns for a category never shown.
        // With the default gap, a never-shown category passes because 36500 < 36500 is false,
        // while one shown recently is held back.
        val gapDays = ConfigManager.getInstance().getFeatureIntegerConfig(
                "status.modal.behaviour.$category.triggers.smartPrompt.minimumGapInDays",
                36500
        )
        log.debug("SmartPromptChecker", "SMART_PROMPT_CHECK", "Days since last shown for category: $category = $daysSinceShown, minimum gap required = $gapDays", verbose)
        // For example, a prompt shown 3 days ago with a gap of 7 gives 3 < 7, so the method
        // returns false; at 7 days it passes. A gap of 0 passes even on the same day.
        if (gapDays == 0) {
            log.debug("SmartPromptChecker", "SMART_PROMPT_CHECK", "Minimum gap set to 0 for category: $category, allowing smart prompt", verbose)
        } else if (daysSinceShown < gapDays) {
            log.debug("SmartPromptChecker", "SMART_PROMPT_CHECK", "Minimum gap not met for category: $category. Gap required: $gapDays, actual: $daysSinceShown", verbose)
            return false
        }

        log.info("SmartPromptChecker", "SMART_PROMPT_CHECK", "All checks passed for category: $category", verbose)
        return true
    }

    /**
     * Takes the first entry in the categories list, or null if there is none.
     */
    fun getFirstCategory(options: BelsarioSmartPromptOptions): String? {
        return options.categories.firstOrNull()
    }

    companion object
}
