/*
 * Declares the continuity UI entry point, reached through the shared instance: init takes a
 * Context, smart prompts and clearUI take an activity context, and notifications are shown from a
 * BelsarioNotificationFactory or dismissed.
 */
package tv.belsario.screen.ui.api

import android.content.Context
import tv.belsario.screen.router.api.model.factory.BelsarioNotificationFactory
import tv.belsario.screen.ui.BelsarioContinuityUIManagerImpl
import tv.belsario.screen.ui.api.model.BelsarioSmartPromptOptions

interface BelsarioContinuityUIManager {

    /**
     * Each read goes through BelsarioContinuityUIManagerImpl.instance, so every caller gets
     * that one shared object.
     */
    companion object {
        val instance: tv.belsario.screen.ui.api.BelsarioContinuityUIManager
            get() = BelsarioContinuityUIManagerImpl.instance
    }

    fun init(context: Context)

    fun requestSmartPrompt(options: BelsarioSmartPromptOptions, activityContext: Context)

    fun showNotification(factory: BelsarioNotificationFactory)

    fun dismissNotification()

    fun clearUI(activityContext: Context)
}
