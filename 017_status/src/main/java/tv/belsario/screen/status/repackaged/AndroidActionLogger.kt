package tv.belsario.screen.status.repackaged

import android.util.Log

/**
 * Simple logger to uniformly display a label followed by a message
 */
internal object AndroidActionLogger {
    val instance: AndroidActionLogger get() = this

    /**
     * Output debug log statement
     *
     * @param location The tag for current log statement
     * @param action The label for the log statement
     * @param message The message to log out
     * @param isLoggingEnabled Flag to control whether or not to output log statement
     */
    fun debug(location: String, action: String, message: String = "", isLoggingEnabled: Boolean = true) {
        // When isLoggingEnabled is false the call is dropped. It defaults to true.
        if (!isLoggingEnabled) {
            return
        }

        // The output is "[action] message" with no padding, unlike TaggedActionLogger. An empty
        // message gives just "[action]".
        var logMsg = "[$action]"
        if (message.isNotEmpty()) {
            logMsg += " $message"
        }
        Log.d(location, logMsg)
    }

    /**
     * Output info log statement
     *
     * @param location The tag for current log statement
     * @param action The label for the log statement
     * @param message The message to log out
     * @param isLoggingEnabled Flag to control whether or not to output log statement
     */
    fun info(location: String, action: String, message: String = "", isLoggingEnabled: Boolean = true) {
        if (!isLoggingEnabled) {
            return
        }

        // Same format as debug, logged at info level.
        var logMsg = "[$action]"
        if (message.isNotEmpty()) {
            logMsg += " $message"
        }
        Log.i(location, logMsg)
    }

    /**
     * Output warning log statement
     *
     * @param location The tag for current log statement
     * @param action The label for the log statement
     * @param message The message to log out
     * @param isLoggingEnabled Flag to control whether or not to output log statement
     */
    fun warning(location: String, action: String, message: String = "", isLoggingEnabled: Boolean = true) {
        if (!isLoggingEnabled) {
            return
        }

        // Same format as debug, logged at warning level.
        var logMsg = "[$action]"
        if (message.isNotEmpty()) {
            logMsg += " $message"
        }
        Log.w(location, logMsg)
    }

    /**
     * Output error log statement
     *
     * @param location The tag for current log statement
     * @param action The label for the log statement
     * @param message The message to log out
     * @param exception The exception to log out, optional
     * @param isLoggingEnabled Flag to control whether or not to output log statement
     */
    fun error(
        location: String,
        action: String,
        message: String = "",
        exception: Throwable? = null,
        isLoggingEnabled: Boolean = true
    ) {
        if (!isLoggingEnabled) {
            return
        }

        var logMsg = "[$action]"
        if (message.isNotEmpty()) {
            logMsg += " $message"
        }
        // A null exception logs the message alone, with no stack trace.
        Log.e(
            location,
            logMsg,
            exception,
        )
    }
}

/**
 * Short name for [AndroidActionLogger]: log.debug(tag, action, message, enabled).
 */
internal val log = AndroidActionLogger
