package tv.belsario.screen.status.repackaged

import java.util.Date

class SmartPromptStats {

    /**
     * The same timestamp is written under the category key and under ANY, so daysSinceShown("ANY")
     * tracks the latest prompt of any category.
     */
    fun recordShown(category: String) {
        val nowMs = Date().time
        SmartPromptPrefs.putTimestamp(keyFor(category), nowMs)
        // Also record the timestamp under the generic ANY key.
        SmartPromptPrefs.putTimestamp(keyFor("ANY"), nowMs)
    }

    /**
     * Returns the number of days since the last time a prompt has been displayed for the given
     * category. If [category] is null or nothing was recorded, 36500 is returned.
     */
    fun daysSinceShown(category: String?): Long {
        if (category == null) return 36500
        val lastMs = SmartPromptPrefs.getTimestamp(keyFor(category))
        // No timestamp stored: treat as never shown
        if (lastMs == 0L) return 36500
        val nowMs = Date().time
        // Integer division truncates: 47 hours elapsed gives 1 day.
        return (nowMs - lastMs) / (24 * 60 * 60 * 1000)
    }

    fun keyFor(category: String) = "smart_prompt_$category"

    companion object
}
