/*
 * Tracks the connection state of a SyncController and keeps a BelsarioBicastSession that exists
 * only while the state is connected. initialize must be called first: it stores the controller,
 * copies its current state and registers an internal listener. On state 3 that listener builds a
 * new session, and on state 1 it clears the session; in both cases it forwards the change to the
 * externally added listeners. State 2 is only recorded and is never forwarded.
 */
package tv.belsario.screen.api.session.bicast

import tv.belsario.screen.api.session.SessionStateListener
import tv.belsario.screen.json.SyncController
import tv.belsario.sync.logging.LogActionTag
import tv.belsario.utils.Logger

/**
 * BelsarioBicastSessionManager
 *
 * A class to manage the Bicast session state and notify session state listeners
 */
class BelsarioBicastSessionManager {
    /**
     * Attributes
     */
    private var syncController: SyncController? = null
    /**
     * Non-null only from a state-3 notification until a state-1 notification, and replaced with a
     * fresh session on every state-3 notification.
     */
    var session: BelsarioBicastSession? = null

    /**
     * Session State
     */

    /* --- Interface: Session Events Listener --- */
    fun addSessionStateListener(sessionStateListener: SessionStateListener) {
        Logger.log(LOG_TAG, null, "ADD-ST-LSTN", "", Logger.TYPE.VERBOSE)
        sessionStateListeners.add(sessionStateListener)
    }

    fun removeSessionStateListener(sessionStateListener: SessionStateListener) {
        Logger.log(LOG_TAG, null, "RMV-ST-LSTN", "", Logger.TYPE.VERBOSE)
        sessionStateListeners.remove(sessionStateListener)
    }

    /**
     * Declared after the methods that use it, but property initializers run at construction, so it
     * exists before any of those methods can be called.
     */
    private val sessionStateListeners = mutableListOf<SessionStateListener>()

    // 1 = disconnected, 2 = connecting, 3 = connected
    var sessionState = 1

    private val sessionStateListener = object : SessionStateListener {
        override fun onSessionStateChanged(sessionState: Int) {
            // The state is stored before the switch, so a value such as 2 still updates
            // isConnecting even though no listener hears about it.
            this@BelsarioBicastSessionManager.sessionState = sessionState
            when (sessionState) {
                3 -> {
                    Logger.log(LOG_TAG, null, LogActionTag.ActionConnectSuccess.toString(), "syncController = ${syncController}", Logger.TYPE.VERBOSE)
                    syncController?.let {
                        session = BelsarioBicastSession(it)
                        sessionStateListeners.forEach { listener ->
                            listener.onSessionStateChanged(3)
                        }
                    }
                }

                1 -> {
                    Logger.log(LOG_TAG, null, LogActionTag.ActionDisconnect.toString(), "", Logger.TYPE.VERBOSE)
                    // Listeners are told of the disconnection even when no session existed.
                    session = null
                    sessionStateListeners.forEach { listener ->
                        listener.onSessionStateChanged(1)
                    }
                }
            }
        }
    }

    /**
     * Helper Methods
     */
    fun isConnecting(): Boolean {
        return sessionState == 2
    }

    /**
     * Unlike isConnecting, this is a property; both read only the stored state and never query the
     * controller.
     */
    val isConnected: Boolean get() {
        return sessionState == 3
    }



    /*
     * Session Manager Initializer
     */
    fun initialize(
        syncController: SyncController
    ) {
        Logger.log(LOG_TAG, null, "INIT", "", Logger.TYPE.VERBOSE)
        this.syncController = syncController
        // The initial state is copied. If the controller is already connected, a session is
        // created and listeners are notified right away.
        this.sessionState = syncController.sessionState
        if (this.sessionState == 3) sessionStateListener.onSessionStateChanged(3)
        syncController.addSessionStateListener(sessionStateListener)
    }

    companion object {
        private const val LOG_TAG = "VZBSDK_BelsarioBicastSessionManager"
    }
}
