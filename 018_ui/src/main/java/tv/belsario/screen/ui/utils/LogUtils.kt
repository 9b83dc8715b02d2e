/*
 * Formats log lines into fixed-width columns and forwards them with a severity type to
 * tv.belsario.utils.Logger; the one-letter methods only choose the type.
 */
package tv.belsario.screen.ui.utils

import android.text.TextUtils

object LogUtils {

    fun d(tag: String, action: String, optionalText: String?) {
        log(tag, action, optionalText, tv.belsario.utils.Logger.TYPE.DEBUG)
    }

    fun i(tag: String, action: String, optionalText: String?) {
        log(tag, action, optionalText, tv.belsario.utils.Logger.TYPE.INFO)
    }

    fun w(tag: String, action: String, optionalText: String?) {
        log(tag, action, optionalText, tv.belsario.utils.Logger.TYPE.WARNING)
    }

    fun e(tag: String, action: String, optionalText: String?, throwable: Throwable? = null) {
        log(tag, action, optionalText, tv.belsario.utils.Logger.TYPE.ERROR, throwable)
    }

    fun v(tag: String, action: String, optionalText: String?) {
        log(tag, action, optionalText, tv.belsario.utils.Logger.TYPE.VERBOSE)
    }

    fun log(tag: String, action: String, optionalText: String?, type: tv.belsario.utils.Logger.TYPE, throwable: Throwable? = null) {

        var logLine = StringBuilder()

        // Null or empty text adds no column.
        if (!TextUtils.isEmpty(optionalText)) {
            logLine.append(String.format("%-96s", optionalText))
        }

        // Pads the bracketed action to 11 characters, then a space and the text; e.g. action
        // "init" gives "[init]" plus five spaces, a space, then the 96-wide text.
        logLine = StringBuilder(String.format("%-11s %s", "[$action]", logLine))

        tv.belsario.utils.Logger.log(tag, logLine.toString(), type, throwable)

    }

}
