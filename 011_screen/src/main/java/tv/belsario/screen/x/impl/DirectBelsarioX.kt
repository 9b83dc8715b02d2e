package tv.belsario.screen.x.impl

import org.json.JSONObject
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.session.broadcast.BelsarioBroadcastMessagingClient
import tv.belsario.screen.api.session.broadcast.BelsarioBroadcastSession
import tv.belsario.screen.api.session.broadcast.BelsarioBroadcastSessionsManager
import tv.belsario.screen.api.session.common.BelsarioMemberPresenceClient
import tv.belsario.screen.api.session.common.IPresenceCallback
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.api.session.model.presence.PresenceEvent
import tv.belsario.screen.extended.core.BaseBelsarioX
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.screen.x.api.model.state.BelsarioXState
import tv.belsario.utils.BelsarioError
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger

/**
 * The connection of ConnectionFactory that is not the bicast one: a channel of its own, opened
 * directly by the namespace given to connect, through the SDK's broadcast sessions manager
 * (`Belsario.getBroadcastSessionsManager()`). That channel's session state drives READY and
 * NOT_READY through [sessionStateListener].
 */
class DirectBelsarioX : BaseBelsarioX() {

    companion object {
        private const val TAG = "DirectBelsarioX"
        private const val STATE_CONNECTED = 3
    }

    private var messageReceiver: ((JSONObject, BelsarioDevice) -> Unit)? = null

    // The clients the receiver and the presence callback were given; the manager drops the session
    // before it reports the channel lost, so they are removed from these.
    private var receiverClient: BelsarioBroadcastMessagingClient? = null
    private var presenceClient: BelsarioMemberPresenceClient? = null

    // The manager keeps the connect callback for the channel's life and fails it when the channel
    // drops; after disconnect it no longer reports.
    private var connectCallback: ICommandCallback<Unit>? = null

    private val sessionsManager: BelsarioBroadcastSessionsManager?
        get() = Belsario.getInstance().broadcastSessionsManager

    private val session: BelsarioBroadcastSession?
        get() = sessionsManager?.getSession(namespace)

    override fun getMembers(): List<BelsarioDevice> = session?.memberPresenceClient?.members ?: emptyList()

    override fun connect(
        connectionType: BelsarioXConnectionType,
        namespace: String,
        onEvent: (BelsarioXConnectionEvent, BelsarioXConnectionEventInfo) -> Unit
    ) {
        this.namespace = namespace
        this.connectionListener = onEvent

        val manager = sessionsManager
        if (manager == null) {
            onEvent(BelsarioXConnectionEvent.ERROR, BelsarioXConnectionEventInfo().apply {
                error = BelsarioError.newError("Belsario is not initialized")
            })
            return
        }
        manager.addSessionStateListener(namespace, sessionStateListener)
        val callback = object : ICommandCallback<Unit> {
            override fun onSuccess(result: Unit) {
                // A channel that was already open reports no state change, only this success.
                if (state != BelsarioXState.READY && manager.isConnected(namespace)) {
                    sessionStateListener.onSessionStateChanged(STATE_CONNECTED)
                }
            }

            override fun onFailure(error: BelsarioError?) {
                if (connectCallback !== this) return
                Logger.w(TAG, "Channel $namespace failed: ${error?.message}")
                onEvent(BelsarioXConnectionEvent.ERROR, BelsarioXConnectionEventInfo().apply {
                    this.error = error
                })
            }
        }
        connectCallback = callback
        manager.connect(namespace, callback)
    }

    override fun disconnect() {
        val manager = sessionsManager ?: return
        connectCallback = null
        onSessionLost()
        onSessionLostDone()
        manager.removeSessionStateListener(namespace, sessionStateListener)
        manager.disconnect(namespace)
        setState(BelsarioXState.NOT_READY)
    }

    override fun send(message: BelsarioXMessage, callback: ICommandCallback<Unit>) {
        val messagingClient = session?.messagingClient
        if (messagingClient == null) {
            callback.onFailure(BelsarioError.newError("No channel open for namespace $namespace"))
            return
        }
        messagingClient.send(message.payload, callback)
    }

    override fun onSessionReady() {
        if (messageReceiver != null) return
        val messagingClient = session?.messagingClient ?: return
        // receiveListener is read when each message arrives, so a listener set later still gets it.
        val receiver: (JSONObject, BelsarioDevice) -> Unit = { payload, device ->
            receiveListener?.invoke(BelsarioXMessage.createWithSender(payload, device))
        }
        messagingClient.addReceiver(receiver)
        messageReceiver = receiver
        receiverClient = messagingClient
    }

    override fun onSessionLost() {
        messageReceiver?.let { receiverClient?.removeReceiver(it) }
        messageReceiver = null
        receiverClient = null
    }

    override fun onSessionReadyDone() {
        if (presenceClient != null) return
        val client = session?.memberPresenceClient ?: return
        client.setPresenceCallback(IPresenceCallback { presence ->
            val info = BelsarioXConnectionEventInfo()
            info.members = members
            info.device = presence.device
            when (presence.event) {
                PresenceEvent.JOIN -> connectionListener?.invoke(BelsarioXConnectionEvent.DEVICE_CONNECTED, info)
                PresenceEvent.LEAVE -> connectionListener?.invoke(BelsarioXConnectionEvent.DEVICE_DISCONNECTED, info)
            }
        })
        presenceClient = client
    }

    override fun onSessionLostDone() {
        presenceClient?.removePresenceCallback()
        presenceClient = null
    }
}
