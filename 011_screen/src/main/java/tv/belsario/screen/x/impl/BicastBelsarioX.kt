/*
 * Adapts the bicast session held by the global Belsario instance to the BaseBelsarioX contract, so
 * one object both sends and receives on a namespace. connect stores the namespace and listener,
 * registers sessionStateListener and, if the session is already connected, marks the state READY
 * and runs onSessionReady then onSessionReadyDone. Those two hooks attach a message receiver and a
 * presence callback; onSessionLost and onSessionLostDone detach them in the same order, and
 * disconnect runs both after unregistering the listener. The receiver and presenceCallback fields
 * let the hooks run repeatedly without attaching twice.
 */
package tv.belsario.screen.x.impl

import org.json.JSONObject
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.session.bicast.BelsarioBicastSession
import tv.belsario.screen.api.session.bicast.BelsarioBicastSessionManager
import tv.belsario.screen.api.session.common.IPresenceCallback
import tv.belsario.screen.api.session.common.BelsarioMemberPresenceClient
import tv.belsario.screen.api.session.common.BelsarioMessagingClient
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.api.session.model.presence.PresenceEvent
import tv.belsario.screen.api.session.model.presence.PresenceEventResult
import tv.belsario.screen.extended.core.BaseBelsarioX
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.screen.x.api.model.state.BelsarioXState
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger

class BicastBelsarioX : BaseBelsarioX() {

    companion object {
        private const val TAG = "BicastIBelsarioXImpl"
    }

    private var presenceCallback: IPresenceCallback? = null
    private var messageReceiver: ((JSONObject, String, BelsarioDevice) -> Unit)? = null

    /**
     * The session-related getters below re-read Belsario.getInstance() on each access, so they
     * follow the current session, and any null link makes every later call in the chain a no-op.
     */
    private val bicastSessionManager: BelsarioBicastSessionManager?
        get() = Belsario.getInstance().bicastSessionManager

    private val session: BelsarioBicastSession?
        get() = bicastSessionManager?.session

    private val belsarioMessagingClient: BelsarioMessagingClient?
        get() = session?.messagingClient

    private val belsarioMemberPresenceClient: BelsarioMemberPresenceClient?
        get() = session?.memberPresenceClient

    override fun getMembers(): List<BelsarioDevice> = belsarioMemberPresenceClient?.members ?: emptyList()

    override fun connect(
        connectionType: BelsarioXConnectionType,
        namespace: String,
        onEvent: ((event: BelsarioXConnectionEvent, eventInfo: BelsarioXConnectionEventInfo) -> Unit)
    ) {
        // Namespace and listener are stored first because the receiver, send and presence events
        // all read them later.
        this.namespace = namespace
        this.connectionListener = onEvent

        // A local copy reads the getter once, so the listener is added to, and the state read
        // from, the same manager.
        val bicastSessionManager = bicastSessionManager
        bicastSessionManager?.addSessionStateListener(sessionStateListener)
        // session state 3 means the session is connected
        if (bicastSessionManager?.sessionState == 3) {
            Logger.d(TAG, "SessionStateListener: CONNECTED, namespace: $namespace, this: $this@BelsarioXCore")
            // The state is set to READY before the READY event is reported, so a listener that
            // calls send from that event passes ReadyGuard.
            setState(BelsarioXState.READY)
            onEvent(BelsarioXConnectionEvent.READY, BelsarioXConnectionEventInfo())
            onSessionReady()
            onSessionReadyDone()
        }
    }

    override fun disconnect() {
        val bicastSessionManager = bicastSessionManager
        bicastSessionManager?.removeSessionStateListener(sessionStateListener)
        // Teardown runs in the same order as setup: the message receiver first, then the presence
        // callback.
        onSessionLost()
        onSessionLostDone()
    }

    override fun send(
        message: BelsarioXMessage,
        callback: ICommandCallback<Unit>
    ) {
        val belsarioMessagingClient = belsarioMessagingClient
        // If there is no messaging client, nothing is sent and the callback is never invoked.
        belsarioMessagingClient?.send(message.payload, namespace, callback)
    }

    override fun onSessionReady() {
        Logger.d(TAG, "Adding internal receiver")
        // At most one receiver is added per session, so repeated ready calls do not deliver
        // messages twice.
        if (messageReceiver == null) {
            // The receiver reads receiveListener on every message, so a listener set after ready
            // still gets messages, and with none set they are dropped.
            val receiver: (JSONObject, String, BelsarioDevice) -> Unit = { payload, _, device ->
                receiveListener?.let {
                    it(BelsarioXMessage.createWithSender(payload, device))
                }
            }
            messageReceiver = receiver
            belsarioMessagingClient?.addReceiver(namespace, receiver)
        }
    }

    override fun onSessionLost() {
        messageReceiver?.let { receiver ->
            belsarioMessagingClient?.removeReceiver(namespace, receiver)
        }
        // Clearing the field lets the next onSessionReady attach a fresh receiver.
        messageReceiver = null
    }

    override fun onSessionReadyDone() {
        Logger.d(TAG, "Adding presence callback presence client = $belsarioMemberPresenceClient, session = $session")
        // At most one presence callback is created per session.
        if (presenceCallback == null) {
            val callback = object : IPresenceCallback {
                override fun onPresenceChanged(presence: PresenceEventResult) {
                    Logger.d(TAG, "Presence changed: $presence")
                    val connectionEventInfo = BelsarioXConnectionEventInfo()
                    // Members are read when the event arrives, so the list already reflects the
                    // join or leave.
                    connectionEventInfo.members = members
                    connectionEventInfo.device = presence.device
                    when (presence.event) {
                        PresenceEvent.JOIN -> connectionListener?.let {
                            it(BelsarioXConnectionEvent.DEVICE_CONNECTED, connectionEventInfo)
                        }
                        PresenceEvent.LEAVE -> connectionListener?.let {
                            it(BelsarioXConnectionEvent.DEVICE_DISCONNECTED, connectionEventInfo)
                        }
                    }
                }
            }
            presenceCallback = callback

            Logger.d(TAG, "Presence callback set on presence client = $belsarioMemberPresenceClient, session = $session")
            belsarioMemberPresenceClient?.setPresenceCallback(callback)
        }
    }

    override fun onSessionLostDone() {
        belsarioMemberPresenceClient?.removePresenceCallback()
        // Clearing the field lets the next onSessionReadyDone register a new callback.
        presenceCallback = null
    }
}
