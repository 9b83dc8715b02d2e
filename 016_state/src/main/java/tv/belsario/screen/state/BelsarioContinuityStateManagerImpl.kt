/*
 * Keeps one shared continuity state and one JSON UI state, and relays UI state to and from the
 * mobile side as "tv.belsario.uistate" events on the Belsario event manager. A local continuity
 * update replaces the stored value and notifies continuity listeners. A local UI update is stored
 * and sent out, but UI listeners are not called. UI state that arrives from mobile is stored and
 * then passed to UI listeners. The incoming-event handler is registered once, when the singleton
 * is built. If the event manager is null at that moment, nothing is registered and the code does
 * not try again.
 */
package tv.belsario.screen.state

import org.json.JSONObject
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.event.BelsarioEventHandler
import tv.belsario.screen.api.messages.CustomEvent
import tv.belsario.screen.state.api.BelsarioContinuityStateManager
import tv.belsario.screen.state.api.model.BelsarioContinuityState
import tv.belsario.screen.state.connection.ConnectionStateProvider
import tv.belsario.utils.Logger

internal class BelsarioContinuityStateManagerImpl : BelsarioContinuityStateManager {

    companion object {
        private const val TAG = "ContinuityStateManager"
        private const val EVENT_UI_STATE = "tv.belsario.uistate"

        // Log action constants
        private const val ACTION_INIT = "INIT"
        private const val ACTION_UPD_CONT = "UPD-CONT"
        private const val ACTION_UPD_UI = "UPD-UI"
        private const val ACTION_SEND_UI = "SEND-UI"
        private const val ACTION_RCV_UI = "RCV-UI"

        /**
         * getInstance reads this first without a lock and checks it again inside synchronized, so
         * two threads racing on first use still build only one instance.
         */
        @Volatile
        private var INSTANCE: BelsarioContinuityStateManagerImpl? = null

        fun getInstance(): BelsarioContinuityStateManagerImpl {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: BelsarioContinuityStateManagerImpl().also { INSTANCE = it }
            }
        }
    }

    /**
     * Until updateContinuityState replaces it, this holds the defaults: NOT_CONNECTED, an empty
     * extended state and no status info.
     */
    private var _continuityState = BelsarioContinuityState()
    /**
     * getUIState returns this exact object, not a copy, so a caller that mutates it changes the
     * stored state.
     */
    private var _uiState = JSONObject()
    private val continuityStateChangeListeners = mutableListOf<(BelsarioContinuityState) -> Unit>()
    private val uiStateListeners = mutableListOf<(JSONObject) -> Unit>()

    private val connectionStatusProvider = ConnectionStateProvider()

    /**
     * This block runs only once, in the singleton's constructor, so registration for mobile UI
     * state happens on the first getInstance call.
     */
    init {
        Logger.d(TAG, ACTION_INIT, "")
        registerForUIStateFromMobile()
    }

    override fun getContinuityState(): BelsarioContinuityState {
        return _continuityState
    }

    override fun getUIState(): JSONObject {
        return _uiState
    }

    override fun updateContinuityState(state: BelsarioContinuityState) {
        Logger.d(TAG, ACTION_UPD_CONT, "status=${state.connectionState}, ext=${state.extendedState}")
        _continuityState = state
        notifyContinuityStateChangeListeners()
    }

    /**
     * Only changes that arrive from mobile reach uiStateListeners; this local path stores the
     * state and forwards it without calling them.
     */
    override fun updateUIState(uiState: JSONObject) {
        Logger.d(TAG, ACTION_UPD_UI, "")
        _uiState = uiState
        sendUIStateToMobile(uiState)
    }

    override fun addContinuityStateChangeListener(listener: (BelsarioContinuityState) -> Unit) {
        // An equal listener that is already present is not added again, so each listener is called
        // at most once per change.
        if (!continuityStateChangeListeners.contains(listener)) {
            continuityStateChangeListeners.add(listener)
        }
    }

    override fun removeContinuityStateChangeListener(listener: (BelsarioContinuityState) -> Unit) {
        continuityStateChangeListeners.remove(listener)
    }

    override fun addUIStateListener(listener: (JSONObject) -> Unit) {
        if (!uiStateListeners.contains(listener)) {
            uiStateListeners.add(listener)
        }
    }

    override fun removeUIStateListener(listener: (JSONObject) -> Unit) {
        uiStateListeners.remove(listener)
    }

    private fun sendUIStateToMobile(uiState: JSONObject) {
        try {
            // If eventManager is null, nothing is sent, yet the SEND-UI debug line below is still
            // logged. Exceptions are logged and not rethrown.
            Belsario.getInstance().eventManager?.sendEventWithName(EVENT_UI_STATE, uiState)
            Logger.d(TAG, ACTION_SEND_UI, "")
        } catch (e: Exception) {
            Logger.e(TAG, "SEND-UI", e.message ?: "")
        }
    }

    private fun registerForUIStateFromMobile() {
        try {
            Belsario.getInstance().eventManager?.registerForEvent(EVENT_UI_STATE, object : BelsarioEventHandler {
                override fun onEvent(event: CustomEvent) {
                    // The handler checks the type again, so only UI-state events replace the
                    // stored UI state.
                    if (event.eventType == EVENT_UI_STATE) {
                        handleUIStateFromMobile(event.eventData)
                    }
                }
            })
        } catch (e: Exception) {
            Logger.e(TAG, "REG-UI", e.message ?: "")
        }
    }

    private fun handleUIStateFromMobile(uiStateData: JSONObject) {
        Logger.d(TAG, ACTION_RCV_UI, "")
        _uiState = uiStateData
        notifyUIStateListeners()
    }

    private fun notifyContinuityStateChangeListeners() {
        // Iterating a snapshot lets a listener add or remove listeners during notification without
        // breaking the loop. Such changes take effect from the next notification.
        val listenersCopy = continuityStateChangeListeners.toList()
        listenersCopy.forEach { listener ->
            listener(_continuityState)
        }
    }

    private fun notifyUIStateListeners() {
        val listenersCopy = uiStateListeners.toList()
        listenersCopy.forEach { listener ->
            listener(_uiState)
        }
    }
}
