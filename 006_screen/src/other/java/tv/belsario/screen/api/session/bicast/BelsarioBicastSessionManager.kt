/*
 * Mirrors a sync client's session state and holds a BelsarioBicastSession while that client is
 * connected. initialize must run first: it stores the client, adopts its current state and
 * subscribes to its changes. Moving to connected (3) creates a session and moving to disconnected
 * (1) drops it, each followed by a main-thread notification to the registered listeners. Any other
 * state, such as connecting (2), only updates sessionState.
 */
package tv.belsario.screen.api.session.bicast

import android.os.Handler
import android.os.Looper
import tv.belsario.screen.api.session.SessionStateListener
import tv.belsario.screen.repackaged.BaseSyncReceiverClient2
import tv.belsario.screen.repackaged.DebugLogger

class BelsarioBicastSessionManager {

    // -- Session Management
    private var syncClient: BaseSyncReceiverClient2? = null
    /**
     * A plain list, so a listener added twice is notified twice per transition.
     */
    private val sessionStateListeners: MutableList<SessionStateListener> = ArrayList()

    // 1 = disconnected, 2 = connecting, 3 = connected
    var sessionState: Int = 1

    // current session
    var session: BelsarioBicastSession? = null

    fun addSessionStateListener(listener: SessionStateListener) {
        DebugLogger.instance.debug(TAG, "ADD-ST-LSTN", "")
        sessionStateListeners.add(listener)
    }

    fun removeSessionStateListener(listener: SessionStateListener) {
        DebugLogger.instance.debug(TAG, "RMV-ST-LSTN", "")
        sessionStateListeners.remove(listener)
    }

    val isConnecting: Boolean
        get() = sessionState == 2

    val isConnected: Boolean
        get() = sessionState == 3

    private val sessionStateListener = SessionStateListener { state -> onSessionStateChanged(state) }

    fun initialize(syncClient: BaseSyncReceiverClient2) {

        DebugLogger.instance.debug(TAG, "INIT", "syncClient = $syncClient")

        // Adopts the client's current state. If it is already connected, a session is created and
        // listeners are notified right away.
        this.syncClient = syncClient

        // sync our state to what the syncClient tells us to
        sessionState = syncClient.getSessionState()
        // Only the connected state is replayed. A client that starts disconnected or connecting
        // updates sessionState but creates no session and notifies nobody.
        if (sessionState == 3) onSessionStateChanged(3)

        syncClient.addSessionStateListener(sessionStateListener)
    }

    private fun onSessionStateChanged(state: Int) {

        // save for later
        this.sessionState = state

        when (state) {

            // disconnected
            1 -> {

                DebugLogger.instance.debug(TAG, "DCNT", "")

                // drop session
                session = null

                // notify on main thread
                Handler(Looper.getMainLooper()).post { notifyDisconnected() }
            }

            // connected
            3 -> {

                DebugLogger.instance.debug(TAG, "CNCT-SUCS", "syncClient = $syncClient")

                val client = syncClient
                if (client != null) {
                    // A new session is made on each connect, so its lazily built
                    // memberPresenceClient is also new for each connection.
                    session = BelsarioBicastSession(client)

                    // notify on main thread
                    Handler(Looper.getMainLooper()).post { notifyConnected() }
                }
            }
        }
    }

    private fun notifyDisconnected() {
        for (listener in sessionStateListeners) {
            listener.onSessionStateChanged(1)
        }
    }

    private fun notifyConnected() {
        for (listener in sessionStateListeners) {
            listener.onSessionStateChanged(3)
        }
    }

    companion object {
        private const val TAG = "VZBSDK_BelsarioBicastSessionManager"
    }
}
