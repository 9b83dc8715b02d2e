package tv.belsario.screen.search.repackaged

import android.text.TextUtils
import tv.belsario.utils.Logger

/**
 * Utility class for consistent logging across search-related components
 */
object SearchLogger {

    /**
     * Logs a debug message.
     */
    fun logDebug(tag: String, action: String, message: String?) {
        log(tag, action, message, Logger.TYPE.DEBUG, null)
    }

    /**
     * Core logging function
     */
    fun log(
        tag: String,
        action: String,
        message: String?,
        level: Logger.TYPE,
        throwable: Throwable? = null
    ) {
        // The action and message are padded for consistent alignment
        val actionTag = "[$action]"
        var formattedMessage = ""
        if (!TextUtils.isEmpty(message)) {
            // Pads a non-empty message to 96 columns. A null or empty message leaves only the
            // padded action tag.
            formattedMessage += String.format("%-96s", message)
        }
        // Pads the action tag to 11 columns. For example, "[PRESENCE]" is 10 characters, so it
        // gets one padding space before the separator space.
        val logMessage = String.format("%-11s %s", actionTag, formattedMessage)
        Logger.log(tag, logMessage, level, throwable)
    }
}
