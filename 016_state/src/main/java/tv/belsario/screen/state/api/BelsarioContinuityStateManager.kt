/*
 * Defines the public contract for reading, replacing and observing the continuity state and the
 * JSON UI state. The companion hands out the single implementation, so every caller shares the
 * same stored values and listener lists.
 */
package tv.belsario.screen.state.api

import org.json.JSONObject
import tv.belsario.screen.state.BelsarioContinuityStateManagerImpl
import tv.belsario.screen.state.api.model.BelsarioContinuityState

interface BelsarioContinuityStateManager {

    companion object {
        /**
         * Always returns the shared BelsarioContinuityStateManagerImpl singleton, so every caller
         * shares one state and one set of listeners.
         */
        fun getInstance(): BelsarioContinuityStateManager {
            return BelsarioContinuityStateManagerImpl.getInstance()
        }
    }

    fun getContinuityState(): BelsarioContinuityState
    fun getUIState(): JSONObject
    fun updateContinuityState(state: BelsarioContinuityState)
    /**
     * In the implementation, this also sends the state to mobile. UI listeners hear only about
     * state that arrives from mobile.
     */
    fun updateUIState(uiState: JSONObject)
    fun addContinuityStateChangeListener(listener: (BelsarioContinuityState) -> Unit)
    fun removeContinuityStateChangeListener(listener: (BelsarioContinuityState) -> Unit)
    fun addUIStateListener(listener: (JSONObject) -> Unit)
    fun removeUIStateListener(listener: (JSONObject) -> Unit)
}
