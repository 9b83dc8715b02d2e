package tv.belsario.screen.ui.utils

import android.util.Log

/**
 * Simple logger utility for SDK UI components
 */
object Logger {

    /**
     * Logs a debug message
     *
     * @param tag The log tag
     * @param actionTag The action being performed (for categorization)
     * @param message The message to log
     * @param enabled Whether logging is enabled
     */
    fun debug(tag: String, actionTag: String, message: String = "", enabled: Boolean = true) {
        // When enabled is false the message is dropped entirely; callers use this flag to silence
        // single call sites.
        if (enabled) {
            // An empty message leaves no trailing space, so debug("T", "LOAD", "ok") logs "[LOAD]
            // ok" and debug("T", "LOAD") logs "[LOAD]".
            val formattedMessage = if (message.isNotEmpty()) {
                "[$actionTag] $message"
            } else {
                "[$actionTag]"
            }
            Log.d(tag, formattedMessage)
        }
    }

    /**
     * Logs an info message
     *
     * @param tag The log tag
     * @param actionTag The action being performed (for categorization)
     * @param message The message to log
     * @param enabled Whether logging is enabled
     */
    fun info(tag: String, actionTag: String, message: String = "", enabled: Boolean = true) {
        if (enabled) {
            val formattedMessage = if (message.isNotEmpty()) {
                "[$actionTag] $message"
            } else {
                "[$actionTag]"
            }
            Log.i(tag, formattedMessage)
        }
    }

    /**
     * Logs a warning message
     *
     * @param tag The log tag
     * @param actionTag The action being performed (for categorization)
     * @param message The message to log
     * @param enabled Whether logging is enabled
     */
    fun warning(tag: String, actionTag: String, message: String = "", enabled: Boolean = true) {
        if (enabled) {
            val formattedMessage = if (message.isNotEmpty()) {
                "[$actionTag] $message"
            } else {
                "[$actionTag]"
            }
            Log.w(tag, formattedMessage)
        }
    }

    /**
     * Logs an error message
     *
     * @param tag The log tag
     * @param actionTag The action being performed (for categorization)
     * @param message The message to log
     * @param throwable Optional throwable to include in the log
     * @param enabled Whether logging is enabled
     */
    fun error(tag: String, actionTag: String, message: String = "", throwable: Throwable? = null, enabled: Boolean = true) {
        if (enabled) {
            val formattedMessage = if (message.isNotEmpty()) {
                "[$actionTag] $message"
            } else {
                "[$actionTag]"
            }
            // The throwable goes to Log.e as its own argument, so its stack trace follows the
            // formatted message rather than being part of it.
            Log.e(tag, formattedMessage, throwable)
        }
    }
}
