/*
 * Adapts a session-based messaging service to the BelsarioXCore contract. connect stores the
 * namespace and event listener and registers a session state listener. If the session is already
 * connected, connect reports READY and starts receiving and presence tracking at once. Incoming
 * payloads for the namespace reach messageListener through one receiver held in internalReceiver,
 * and presence JOIN and LEAVE changes become DEVICE_CONNECTED and DEVICE_DISCONNECTED events
 * through one presence callback. disconnect removes the state listener, then the receiver, then
 * the presence callback.
 */
package tv.belsario.screen.broadcast.connection

import org.json.JSONObject
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.session.common.IPresenceCallback
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.api.session.model.presence.PresenceEvent
import tv.belsario.screen.api.session.model.presence.PresenceEventResult
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.screen.x.api.model.state.BelsarioXState
import tv.belsario.screen.x.core.BelsarioXCore
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger

class BicastBelsarioX :  BelsarioXCore() {

    companion object {
        private const val TAG2 = "BicastBelsarioXImpl"
    }

    /**
     * Non-null means a receiver was added to the current session's client, which makes
     * startReceiving a no-op. Cleared when the session is lost, because a reconnect builds a new
     * session with new clients.
     */
    private var internalReceiver: ((JSONObject, String, BelsarioDevice) -> Unit)? = null
    /**
     * onConnected checks this field to see whether a callback is already set; only onDisconnected
     * resets it to null.
     */
    private var presenceCallback: IPresenceCallback? = null

    /**
     * These getters resolve through the singleton on every call and yield null as soon as any link
     * is missing, so nothing is cached between calls.
     */
    private fun getSessionManager() = Belsario.getInstance().bicastSessionManager

    private fun getSession() = getSessionManager()?.session

    private fun getMessagingClient() = getSession()?.messagingClient

    private fun getMemberPresenceClient() = getSession()?.memberPresenceClient

    /**
     * With no session or no presence client this is an empty list, not an error.
     */
    override val members: List<BelsarioDevice>
        get() = getMemberPresenceClient()?.members ?: emptyList()

    override fun connect(
        connectionType: BelsarioXConnectionType,
        namespace: String,
        onEvent: (BelsarioXConnectionEvent, BelsarioXConnectionEventInfo) -> Unit,
    ) {
        // These are stored before any listener is registered, so startReceiving and the presence
        // callback use the namespace and listener from this call.
        this.namespace = namespace
        connectionListener = onEvent

        val sessionManager = Belsario.getInstance().bicastSessionManager

        // With no session manager nothing is registered and no event is raised, so connect returns
        // without changing state.
        sessionManager?.addSessionStateListener(sessionStateListener)
        // session state 3 is the connected state
        if (sessionManager?.sessionState == 3) {
            Logger.d(
                TAG2,
                "SessionStateListener: CONNECTED, namespace: $namespace, this: $this@BelsarioXCore"
            )
            // Here READY is reported directly instead of waiting for a state change, and state is
            // set before onEvent so the listener already sees READY.
            state = BelsarioXState.READY
            onEvent.invoke(
                BelsarioXConnectionEvent.READY,
                BelsarioXConnectionEventInfo()
            )
            // Receiving starts before presence tracking; both are guarded by their fields, so
            // calling them again adds nothing.
            startReceiving()
            onConnected()
        }
    }

    override fun disconnect() {
        // The state listener is removed first, so this instance stops reacting to session changes
        // before its receiver and presence callback are removed.
        getSessionManager()?.removeSessionStateListener(sessionStateListener)
        onNotReady()
        onDisconnected()
    }

    override fun send(message: BelsarioXMessage, callback: ICommandCallback<Unit>) {
        // The payload goes out on the namespace stored by connect, and the callback is passed
        // through to the messaging client.
        getMessagingClient()?.send(
            message.payload,
            namespace, callback
        )
    }

    override fun startReceiving() {
        Logger.d(TAG2, "Adding internal receiver")
        if (internalReceiver == null) {
            // The second argument is ignored. Each payload is wrapped with its sender device and
            // handed to whatever messageListener holds at delivery time, so a listener set after
            // registration still gets messages.
            val receiver: (JSONObject, String, BelsarioDevice) -> Unit = { payload, _, device ->
                messageListener?.invoke(
                    BelsarioXMessage.createWithSender(payload, device),
                )
            }
            // The receiver is recorded before registration, whether or not a messaging client
            // exists, and only onNotReady resets it.
            internalReceiver = receiver
            getMessagingClient()?.addReceiver(
                namespace,
                receiver
            )
        }
    }

    override fun onNotReady() {
        // Removal uses the stored lambda, the same instance passed to addReceiver, together with
        // the current namespace.
        internalReceiver?.let {
            getMessagingClient()?.removeReceiver(namespace, it)
        }
        internalReceiver = null
    }

    override fun onConnected() {
        Logger.d(
            TAG2,
            "Adding presence callback presence client = ${getMemberPresenceClient()}, session = ${getSession()}"
        )
        // Created and registered once per session; repeated READY events of one session do not add
        // a second presence callback.
        if (presenceCallback == null) {
            presenceCallback = object : IPresenceCallback {
                override fun onPresenceChanged(presence: PresenceEventResult) {
                    Logger.d(TAG2, "Presence changed: $presence")
                    // This info is built anew on each change; members is read from the presence
                    // client at that moment, and device is the one that joined or left.
                    val roomEventInfo = BelsarioXConnectionEventInfo().apply {
                        this.members = this@BicastBelsarioX.members
                        this.device = presence.device
                    }
                    // Only JOIN and LEAVE produce events.
                    when (presence.event) {
                        PresenceEvent.JOIN -> {
                            connectionListener?.invoke(
                                BelsarioXConnectionEvent.DEVICE_CONNECTED,
                                roomEventInfo
                            )
                        }
                        PresenceEvent.LEAVE -> {
                            connectionListener?.invoke(
                                BelsarioXConnectionEvent.DEVICE_DISCONNECTED,
                                roomEventInfo
                            )
                        }
                    }
                }
            }
            Logger.d(
                TAG2,
                "Presence callback set on presence client = ${getMemberPresenceClient()}, session = ${getSession()}"
            )
            // With no presence client the callback is kept but not registered, and only
            // onDisconnected clears it.
            getMemberPresenceClient()?.setPresenceCallback(presenceCallback)
        }
    }

    override fun onDisconnected() {
        // This removes whatever callback the presence client holds, then clears the field so the
        // next onConnected builds and registers a new one.
        getMemberPresenceClient()?.removePresenceCallback()
        presenceCallback = null
    }
}
