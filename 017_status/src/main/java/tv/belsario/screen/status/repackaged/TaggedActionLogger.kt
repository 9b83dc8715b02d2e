package tv.belsario.screen.status.repackaged

import android.text.TextUtils
import tv.belsario.utils.Logger

/**
 * Simple logger to uniformly display a label followed by a message
 */
internal object TaggedActionLogger {
    val instance: TaggedActionLogger get() = this

    /**
     * Output debug log statement
     *
     * @param tag The tag for current log statement
     * @param action The label for the log statement
     * @param message The message to log out
     */
    fun debug(tag: String, action: String, message: String?) {
        log(tag, action, message, Logger.TYPE.DEBUG)
    }

    /**
     * Output info log statement
     *
     * @param tag The tag for current log statement
     * @param action The label for the log statement
     * @param message The message to log out
     */
    fun info(tag: String, action: String, message: String?) {
        log(tag, action, message, Logger.TYPE.INFO)
    }

    /**
     * Output error log statement
     *
     * @param tag The tag for current log statement
     * @param action The label for the log statement
     * @param message The message to log out
     * @param e The exception to log out, optional
     */
    fun error(tag: String, action: String, message: String?, e: Throwable? = null) {
        log(tag, action, message, Logger.TYPE.ERROR, e)
    }

    /**
     * Output log statement
     *
     * @param tag The tag for current log statement
     * @param action The label for the log statement
     * @param message The message to log out
     * @param type The log level type specified for this output
     */
    fun log(
        tag: String, action: String, message: String?, type: Logger.TYPE, e: Throwable? = null
    ) {
        // A null or empty message leaves only the padded action label.
        var logMsg = ""
        if (!TextUtils.isEmpty(message)) {
            // The message is left-aligned and padded to 96 characters. Longer messages are not
            // truncated.
            String.format("%-96s", message).apply {
                logMsg += this
            }
        }
        // The bracketed action is padded to 11 characters. For example, "[start]" (7 characters)
        // gets 4 spaces before the message.
        Logger.log(
            tag,
            String.format("%-11s %s", "[$action]", logMsg),
            type,
            e,
        )
    }
}
