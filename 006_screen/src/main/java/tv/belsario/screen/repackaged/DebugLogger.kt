/*
 * Formats log lines into fixed-width columns and forwards them to Logger. Each level method only
 * chooses the Logger.TYPE.
 */
package tv.belsario.screen.repackaged

import android.text.TextUtils
import tv.belsario.utils.Logger

object DebugLogger {
    fun debug(tag: String, action: String, detail: String?) {
        log(tag, action, detail, Logger.TYPE.DEBUG)
    }

    fun info(tag: String, action: String, detail: String?) {
        log(tag, action, detail, Logger.TYPE.INFO)
    }

    fun warning(tag: String, action: String, detail: String?) {
        log(tag, action, detail, Logger.TYPE.WARNING)
    }

    fun error(tag: String, action: String, detail: String?) {
        log(tag, action, detail, Logger.TYPE.ERROR)
    }

    fun verbose(tag: String, action: String, detail: String?) {
        log(tag, action, detail, Logger.TYPE.VERBOSE)
    }

    /**
     * [action] - 11 characters
     * [detail] - 96 or more characters
     */
    fun log(tag: String, action: String, detail: String?, type: Logger.TYPE) {
        var resultString = ""

        // A null or empty detail leaves resultString empty, so the output is just the padded
        // action followed by a space.
        if (!TextUtils.isEmpty(detail)) {
            // %-96s left-justifies the detail and pads it to at least 96 characters but never
            // truncates longer text.
            val detailString = String.format(
                "%-96s", detail
            )

            resultString += detailString
        }

        // The brackets count toward the 11-character width; for example "[PRS-SUB]" is 9
        // characters, so it gets two spaces of padding before the separating space.
        val actionString = String.format(
            "%-11s %s", "[$action]", resultString
        )

        Logger.log(tag, actionString, type, null)
    }
}
