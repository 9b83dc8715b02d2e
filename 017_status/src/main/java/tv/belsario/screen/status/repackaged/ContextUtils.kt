package tv.belsario.screen.status.repackaged

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Utility functions for working with Android Context.
 */
object ContextUtils {

    /**
     * Find the Activity from any Context instance.
     * Traverses the ContextWrapper chain to find the underlying Activity.
     *
     * @return The Activity, or null if not found
     */
    fun Context.findActivity(): Context? {
        var context = this
        // Walks baseContext until an Activity is found or a non-wrapper context ends the chain. A
        // chain without an Activity, such as the application context, yields null.
        while (context is ContextWrapper) {
            if (context is Activity) {
                AndroidActionLogger.instance.debug(
                    location = "ContextUtils",
                    action  = "ACTIVITY_FOUND",
                    message = "Found activity context: ${context.javaClass.simpleName}",
                    true
                )
                return context
            }
            context = context.baseContext
        }
        AndroidActionLogger.instance.warning(
            location = "ContextUtils",
            action  = "ACTIVITY_NOT_FOUND",
            message = "Could not find activity context",
            true
        )
        // When non-null, the result is always an Activity, though the declared return type is
        // Context.
        return null
    }
}
