package tv.belsario.screen.status.api

import android.content.Context
import org.json.JSONObject
import tv.belsario.screen.status.api.config.BelsarioContinuityStatusConfig
import tv.belsario.screen.status.api.model.BelsarioSmartPromptOptions
import tv.belsario.screen.status.repackaged.ContinuityStatusManagerImpl

/**
 * Main interface for the ContinuityStatusManager
 */
interface BelsarioContinuityStatusManager {

    // region Initialization

    /**
     * Initialize the ContinuityStatusManager with the given config
     */
    fun initialize(config: BelsarioContinuityStatusConfig)

    // endregion

    // region API

    /**
     * Route management
     */
    fun updateRoute(routeName: String)

    /**
     * UI state management for smart prompts
     */
    fun updateUIState(state: JSONObject)

    /**
     * Get the current route
     */
    fun getRoute(): String

    /**
     * Get the current UI state
     */
    fun getUIState(): JSONObject

    /**
     * Subscribe to UI state changes
     */
    fun subscribeToUIStateChanges(callback: (JSONObject) -> Unit): () -> Unit

    /**
     * Unsubscribe from UI state changes
     */
    fun unsubscribeFromUIStateChanges(callback: (JSONObject) -> Unit)

    /**
     * Create/register a status category for a status provider
     */
    fun createCategory(statusCategory: String, statusProvider: BelsarioContinuityStatusProvider)

    /**
     * Post a status
     */
    fun post(status: BelsarioContinuityStatus)

    /**
     * Start a scope
     */
    fun startScope()

    /**
     * Stop a scope
     */
    fun stopScope()

    /**
     * Subscribe to status updates
     */
    fun subscribe(callback: (BelsarioContinuityStatus) -> Unit): () -> Unit

    /**
     * Unsubscribe from status updates
     */
    fun unsubscribe(callback: (BelsarioContinuityStatus) -> Unit)

    /**
     * Get the current status
     */
    fun getCurrentStatus(): BelsarioContinuityStatus?

    /**
     * Request a smart prompt
     */
    fun requestSmartPrompt(options: BelsarioSmartPromptOptions, activityContext: Context)

    /**
     * Clear all UI
     */
    fun clearUI(activityContext: Context)

    // endregion

    companion object {
        // Every access calls ContinuityStatusManagerImpl.getInstance() again. This property
        // keeps no reference of its own, so callers always get whatever that companion returns at
        // that moment. Any change to how the implementation is created or held belongs in that
        // companion, not here.
        val instance: BelsarioContinuityStatusManager
            get() = ContinuityStatusManagerImpl.getInstance()
    }
}
