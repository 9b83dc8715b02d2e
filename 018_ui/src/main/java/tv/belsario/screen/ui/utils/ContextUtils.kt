package tv.belsario.screen.ui.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Utility functions for Context handling in SDK UI components
 */
object ContextUtils {

    private const val TAG = "ContextUtils"

    /**
     * Extracts an Activity context from any Context by walking the ContextWrapper chain.
     *
     * @param context The source context (may be Application, Activity, or wrapped)
     * @return Activity context if found, null otherwise
     */
    fun getActivityContext(context: Context): Context? {
        var currentContext: Context? = context
        while (currentContext != null) {
            // Checked before unwrapping because an Activity is itself a ContextWrapper; unwrapping
            // first would step past it.
            if (currentContext is Activity) {
                Logger.debug(
                    TAG, "ACTIVITY_FOUND",
                    "Found activity context: ${currentContext.javaClass.simpleName}",
                    true
                )
                return currentContext
            }
            // A context that is not a ContextWrapper has no base to follow, so the walk ends there
            // and null is returned.
            currentContext = if (currentContext is ContextWrapper) {
                currentContext.baseContext
            } else {
                null
            }
        }
        // Reached when the chain holds no Activity, for example an Application context.
        Logger.warning(TAG, "ACTIVITY_NOT_FOUND", "Could not find activity context", true)
        return null
    }
}
