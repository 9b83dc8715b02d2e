package tv.belsario.screen.status.repackaged

import android.util.Log

/**
 * Simple logger to uniformly display a label followed by a message
 */
internal object AndroidActionLogger {
    /**
     * Output debug log statement
     *
     * @param tag The tag for current log statement
     * @param actionTag The label for the log statement
     * @param message The message to log out
     * @param isDebug Flag to control whether or not to output log statement
     */
    fun debug(tag: String, actionTag: String, message: String = "", isDebug: Boolean = true) {
        // When isDebug is false the call is dropped. It defaults to true.
        if (!isDebug) {
            return
        }

        // The output is "[actionTag] message" with no padding, unlike TaggedActionLogger. An empty
        // message gives just "[actionTag]".
        var logMsg = "[$actionTag]"
        if (message.isNotEmpty()) {
            logMsg += " $message"
        }
        Log.d(tag, logMsg)
    }

    /**
     * Output info log statement
     *
     * @param tag The tag for current log statement
     * @param actionTag The label for the log statement
     * @param message The message to log out
     * @param isDebug Flag to control whether or not to output log statement
     */
    fun info(tag: String, actionTag: String, message: String = "", isDebug: Boolean = true) {
        if (!isDebug) {
            return
        }

        // Same format as debug, logged at info level.
        var logMsg = "[$actionTag]"
        if (message.isNotEmpty()) {
            logMsg += " $message"
        }
        Log.i(tag, logMsg)
    }

    /**
     * Output warning log statement
     *
     * @param tag The tag for current log statement
     * @param actionTag The label for the log statement
     * @param message The message to log out
     * @param isDebug Flag to control whether or not to output log statement
     */
    fun warning(tag: String, actionTag: String, message: String = "", isDebug: Boolean = true) {
        if (!isDebug) {
            return
        }

        // Same format as debug, logged at warning level.
        var logMsg = "[$actionTag]"
        if (message.isNotEmpty()) {
            logMsg += " $message"
        }
        Log.w(tag, logMsg)
    }

    /**
     * Output error log statement
     *
     * @param tag The tag for current log statement
     * @param actionTag The label for the log statement
     * @param message The message to log out
     * @param exception The exception to log out, optional
     * @param isDebug Flag to control whether or not to output log statement
     */
    fun error(
        tag: String,
        actionTag: String,
        message: String = "",
        exception: Throwable? = null,
        isDebug: Boolean = true
    ) {
        if (!isDebug) {
            return
        }

        var logMsg = "[$actionTag]"
        if (message.isNotEmpty()) {
            logMsg += " $message"
        }
        // A null exception logs the message alone, with no stack trace.
        Log.e(
            tag,
            logMsg,
            exception,
        )
    }
}
