/*
 * Tracks broadcast sessions by channel ID. connect opens a sync channel for the ID, and a
 * SessionConnectionListener stores and starts a session once the connection succeeds. Each
 * channel's state in sessionStates is not connected, connecting or connected. setSessionState
 * notifies that channel's state listeners, but openSyncChannel writes CONNECTING directly, so
 * listeners never see it. Connects made before initialize are parked in pendingConnects and opened
 * when initialize runs. Connects made while a channel is already connecting queue in
 * waitingConnects and receive the first attempt's outcome.
 */
package tv.belsario.screen.api.session.broadcast

import org.json.JSONObject
import tv.belsario.config.api.SyncChannelConfig
import tv.belsario.screen.api.session.SessionStateListener
import tv.belsario.screen.sync.listener.ConnectionListener
import tv.belsario.screen.sync.receiver.BaseSyncReceiverClient
import tv.belsario.screen.factory.SyncClientFactory
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class BelsarioBroadcastSessionsManager {

    companion object {
        private const val TAG = "BelsarioBroadcastSessionsManager"

        // Session state values
        private const val STATE_NOT_CONNECTED = 1
        /**
         * These ints are what SessionStateListener.onSessionStateChanged receives. A channel with
         * no entry counts as neither connecting nor connected.
         */
        private const val STATE_CONNECTING = 2
        private const val STATE_CONNECTED = 3
    }

    /**
     * Maps channel ID to session
     */
    val sessions = mutableMapOf<String, BelsarioBroadcastSession>()

    /**
     * Maps channel ID to status
     */
    private val sessionStates = mutableMapOf<String, Int>()
    /**
     * Holds one parked callback per channel until initialize. A second connect for the same
     * channel before then replaces the first callback, which is never called.
     */
    private val pendingConnects = mutableMapOf<String, ICommandCallback<Unit>>()
    /**
     * Callbacks for connects requested while the same channel is still connecting.
     */
    private val waitingConnects = mutableMapOf<String, MutableList<ICommandCallback<Unit>>>()
    /**
     * Listeners persist across disconnects, since only removeSessionStateListener takes them out.
     */
    private val stateListeners = mutableMapOf<String, MutableList<SessionStateListener>>()
    private var initialized = false

    private fun openSyncChannel(channelId: String, callback: ICommandCallback<Unit>) {
        logInfo("connect", "Connecting to channel $channelId")
        // Each attempt builds a new sync client; on success that client is owned by the session
        // created for the channel.
        val syncClient = SyncClientFactory.createDefaultClient()
        val syncConfig = SyncChannelConfig()
        syncConfig.channelType = "pubnub"
        syncConfig.channelId = channelId
        syncConfig.senderFilteringStrategy = SyncChannelConfig.SenderFilteringStrategy.FILTER_MESSAGES_FROM_SELF

        // Set directly rather than through setSessionState, so no listener is told about
        // CONNECTING.
        sessionStates[channelId] = STATE_CONNECTING
        // The listener captures the manager, client, channel and original callback, so the
        // asynchronous result is routed back to this channel's bookkeeping.
        syncClient.connect(syncConfig, "", false, SessionConnectionListener(this, syncClient, channelId, callback))
    }

    private fun setSessionState(channelId: String, state: Int) {
        sessionStates[channelId] = state
        stateListeners[channelId]?.forEach { it.onSessionStateChanged(state) }
    }

    class SessionConnectionListener(
        private val manager: BelsarioBroadcastSessionsManager,
        private val syncClient: BaseSyncReceiverClient,
        private val channelId: String,
        private val callback: ICommandCallback<Unit>
    ) : ConnectionListener {
        override fun onConnectionSuccess() {
            val session = BelsarioBroadcastSession(syncClient, channelId)
            // A session exists in the map only after a successful connect; failures never add one.
            manager.sessions[channelId] = session
            session.start()
            manager.setSessionState(channelId, STATE_CONNECTED)
            manager.logInfo("connect", "Successfully connected to channel $channelId")
            // The original caller is answered first, then every queued waiter. Removing the list
            // means later connects start fresh.
            callback.onSuccess(Unit)
            manager.waitingConnects.remove(channelId)?.forEach { it.onSuccess(Unit) }
        }

        override fun onConnectionFailure(error: BelsarioError?) {
            // No session was stored on failure, so only the state and callbacks need updating.
            manager.setSessionState(channelId, STATE_NOT_CONNECTED)
            manager.logError("connect", "Failed to connect to channel $channelId", error)
            callback.onFailure(error)
            manager.waitingConnects.remove(channelId)?.forEach { it.onFailure(error) }
        }

        override fun onDisconnection(error: BelsarioError?) {
            // Stops the hello task before dropping the session, mirroring disconnect.
            manager.sessions[channelId]?.stop()
            manager.sessions.remove(channelId)
            manager.setSessionState(channelId, STATE_NOT_CONNECTED)
            manager.logInfo("disconnect", "Disconnected from channel $channelId", error)
            // This is the same callback given to connect, so a caller that already got onSuccess
            // can later get onFailure when the channel drops.
            callback.onFailure(error)
        }

        override fun onSenderMessage(message: JSONObject?) {
            // Not used for broadcast
        }

        override fun onSendersActive() {
            // Not used for broadcast
        }

        override fun onSenderData(event: JSONObject?) {
            // Not used for broadcast
        }

        override fun onSendersInactive() {
            // Not used for broadcast
        }

    }

    private fun logInfo(action: String, message: String, error: BelsarioError? = null) {
        // The error text is appended directly after the message with no separator; a null error
        // adds nothing.
        Logger.log(TAG, null, action, "$message${error?.message ?: ""}", Logger.TYPE.INFO)
    }

    private fun logWarning(action: String, message: String) {
        Logger.log(TAG, null, action, message, Logger.TYPE.WARNING)
    }

    private fun logError(action: String, message: String, error: BelsarioError?) {
        Logger.log(TAG, null, action, "$message${error?.message ?: ""}", Logger.TYPE.ERROR)
    }

    private fun logVerbose(action: String, message: String) {
        Logger.log(TAG, null, action, message, Logger.TYPE.VERBOSE)
    }

    fun connect(channelId: String, callback: ICommandCallback<Unit>) {
        // The connecting check comes first, so a second request joins the pending attempt instead
        // of opening another channel. For example, calling connect("a") twice while "a" is
        // connecting adds the second callback to waitingConnects["a"], and both callers are
        // answered when the single attempt finishes.
        if (isConnecting(channelId)) {
            logWarning("connect", "Already connecting to channel $channelId")
            waitingConnects.getOrPut(channelId) { mutableListOf() }.add(callback)
            return
        }
        if (isConnected(channelId)) {
            logWarning("connect", "Already connected to channel $channelId")
            callback.onSuccess(Unit)
            return
        }
        if (initialized) {
            openSyncChannel(channelId, callback)
        } else {
            logWarning("connect", "Not initialized yet, saving to connect later")
            // Records NOT_CONNECTED and notifies any listeners for the channel while the request
            // waits for initialize.
            setSessionState(channelId, STATE_NOT_CONNECTED)
            pendingConnects[channelId] = callback
        }
    }

    fun disconnect(channelId: String) {
        // Only CONNECTED channels pass this check; a channel still connecting cannot be cancelled
        // here.
        if (!isConnected(channelId)) {
            logWarning("disconnect", "Not connected to channel $channelId")
            return
        }
        sessions[channelId]?.let {
            it.stop()
            it.syncClient.disconnect()
        }
        sessions.remove(channelId)
        setSessionState(channelId, STATE_NOT_CONNECTED)
        logInfo("disconnect", "Disconnected from channel $channelId")
    }

    fun addSessionStateListener(channelId: String, listener: SessionStateListener) {
        stateListeners.getOrPut(channelId) { mutableListOf() }.add(listener)
        logVerbose("addSessionStateListener", "Added listener for channel $channelId")
    }

    fun removeSessionStateListener(channelId: String, listener: SessionStateListener) {
        // Removes only the first equal listener, and an emptied list stays in the map.
        stateListeners[channelId]?.remove(listener)
        logVerbose("removeSessionStateListener", "Removed listener for channel $channelId")
    }

    fun isConnecting(channelId: String): Boolean {
        return sessionStates[channelId] == STATE_CONNECTING
    }

    fun isConnected(channelId: String): Boolean {
        return sessionStates[channelId] == STATE_CONNECTED
    }

    fun getSession(channelId: String): BelsarioBroadcastSession? {
        return sessions[channelId]
    }

    fun initialize() {
        logInfo("initialize", "Initializing BelsarioBroadcastSessionsManager")
        // The flag is set before the loop, so connects made from inside the callbacks open at once
        // instead of being parked.
        initialized = true
        if (pendingConnects.isNotEmpty()) {
            for ((channelId, callback) in pendingConnects) {
                openSyncChannel(channelId, callback)
            }
            // Cleared after the loop rather than during it, which avoids changing the map while it
            // is being iterated.
            pendingConnects.clear()
        }
    }

}
