/*
 * Records when a smart prompt was shown and reports how long ago that was. logSmartPromptShown
 * stores the current epoch milliseconds through SmartPromptStorage under both the category key and
 * the shared ANY key. The hours and days methods read one category key back and divide the elapsed
 * time down to whole units.
 */
package tv.belsario.screen.ui.smartPrompt

import androidx.annotation.VisibleForTesting

import java.util.Date

class SmartPromptStatManager {

    companion object {
        private const val REALLY_LONG_TIME_IN_HOURS = 876000 // 100 years in hours
        private const val REALLY_LONG_TIME_IN_DAYS = 36500 // 100 years in days
    }

    fun logSmartPromptShown(category: String) {
        val now = Date()
        SmartPromptStorage.putLong(getSmartPromptKey(category), now.time)
        SmartPromptStorage.putLong(getSmartPromptKey("ANY"), now.time)
    }

    fun hoursSinceSmartPromptShown(category: String?): Long {
        if (category == null) {
            return REALLY_LONG_TIME_IN_HOURS.toLong()
        }
        val timeSaved = SmartPromptStorage.getLong(getSmartPromptKey(category))
        // Storage returns 0 both for an absent key and when the preferences could not be opened,
        // so either case counts as never shown. The result is the large value, which passes any
        // minimum day gap up to 36500.
        if (timeSaved == 0L) {
            return REALLY_LONG_TIME_IN_HOURS.toLong()
        }
        val now = Date()
        val timeIntervalSaved = now.time - timeSaved
        return (timeIntervalSaved / (60 * 60 * 1000))
    }

    fun daysSinceSmartPromptShown(category: String?): Long {
        if (category == null) {
            return REALLY_LONG_TIME_IN_DAYS.toLong()
        }
        val timeSaved = SmartPromptStorage.getLong(getSmartPromptKey(category))
        if (timeSaved == 0L) {
            return REALLY_LONG_TIME_IN_DAYS.toLong()
        }
        val now = Date()
        val timeIntervalSaved = now.time - timeSaved
        // Integer division truncates, so a prompt shown 36 hours ago gives 129600000 / 86400000 =
        // 1 day.
        return (timeIntervalSaved / (60 * 60 * 1000 * 24)) // Convert to days
    }

    @VisibleForTesting
    fun getSmartPromptKey(category: String): String {
        return "smart_prompt_$category"
    }

    @VisibleForTesting
    fun reset() {
        SmartPromptStorage.removeKey(getSmartPromptKey("ANY"))
        SmartPromptStorage.removeKey(getSmartPromptKey("connection"))
    }
}
