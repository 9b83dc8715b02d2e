/*
 * Adapts the broadcast session held by the Belsario singleton to the BelsarioXCore connection
 * interface. Every lookup goes fresh through the sessions manager, keyed by namespace, so calls
 * made while no session exists do nothing. connect stores the namespace and listener, registers
 * the state listener and then requests the connection, while disconnect unwinds those steps and
 * finally calls onNotReady. startReceiving installs one message receiver and onNotReady removes
 * it, and onConnected turns presence joins and leaves into device events.
 */
package tv.belsario.screen.broadcast.connection

import org.json.JSONObject
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.session.broadcast.BelsarioBroadcastMessagingClient
import tv.belsario.screen.api.session.broadcast.BelsarioBroadcastSession
import tv.belsario.screen.api.session.broadcast.BelsarioBroadcastSessionsManager
import tv.belsario.screen.api.session.common.IPresenceCallback
import tv.belsario.screen.api.session.common.BelsarioMemberPresenceClient
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.api.session.model.presence.PresenceEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.screen.x.core.BelsarioXCore
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.BelsarioError

class BroadcastConnection : BelsarioXCore() {
    private var messageHandler: ((JSONObject, BelsarioDevice) -> Unit)? = null
    private var presenceCallback: IPresenceCallback? = null

    /**
     * Both results are discarded, so a connect failure reaches no caller through this callback.
     */
    class ConnectCallback : ICommandCallback<Unit> {
        override fun onSuccess(result: Unit) {
            // NOP
        }

        override fun onFailure(error: BelsarioError) {
            // NOP
        }
    }

    private fun getSessionsManager(): BelsarioBroadcastSessionsManager? {
        return Belsario.getInstance().broadcastSessionsManager
    }

    private fun getSession(): BelsarioBroadcastSession? {
        // Null when there is no manager or no session entry for the current namespace.
        return getSessionsManager()?.sessions?.get(namespace)
    }

    private fun getMessagingClient(): BelsarioBroadcastMessagingClient? {
        return getSession()?.messagingClient
    }

    private fun getMemberPresenceClient(): BelsarioMemberPresenceClient? {
        return getSession()?.memberPresenceClient
    }

    /**
     * Falls back to an empty list rather than null when no session or presence client exists.
     */
    override val members: List<BelsarioDevice> get() {
        return getMemberPresenceClient()?.members ?: listOf()
    }

    override fun connect(
        connectionType: BelsarioXConnectionType,
        namespace: String,
        onEvent: (BelsarioXConnectionEvent, BelsarioXConnectionEventInfo) -> Unit
    ) {
        // Set first because the listener registration, the connect call and every later session
        // lookup key on it.
        this.namespace = namespace
        this.connectionListener = onEvent

        // The listener is added before the connect is requested, so state changes reported during
        // connecting can reach it.
        getSessionsManager()?.addSessionStateListener(namespace, sessionStateListener)
        getSessionsManager()?.connect(namespace, ConnectCallback())
    }

    override fun disconnect() {
        // Presence is detached before the session is disconnected, and onNotReady then detaches
        // the message receiver.
        getSession()?.memberPresenceClient?.removePresenceCallback()
        getSessionsManager()?.removeSessionStateListener(namespace, sessionStateListener)
        getSessionsManager()?.disconnect(namespace)
        onNotReady()
    }

    override fun send(message: BelsarioXMessage, callback: ICommandCallback<Unit>) {
        // With no messaging client the message is dropped and the callback is never invoked.
        getMessagingClient()?.send(message.payload, callback)
    }

    override fun startReceiving() {
        // Register the receiver only once
        if (messageHandler == null) {
            // The handler reads messageListener on each message, so a listener set after this call
            // is still used.
            messageHandler =  { payload: JSONObject, device: BelsarioDevice ->
                messageListener?.invoke(BelsarioXMessage.createWithSender(payload, device))
            }
            // If no messaging client exists here, the handler stays stored anyway, so later calls
            // skip registration until onNotReady clears it.
            getMessagingClient()?.addReceiver(messageHandler as (JSONObject, BelsarioDevice) -> Unit)
        }
    }

    override fun onNotReady() {
        // Local copies let the nullable property and lookup result be smart-cast before use.
        val messageHandler = messageHandler
        val messagingClient = getMessagingClient()
        if (messageHandler != null && messagingClient != null) {
            messagingClient.removeReceiver(messageHandler)
        }
        // Cleared even when no removal happened, so the next startReceiving registers again.
        this.messageHandler = null
    }

    override fun onConnected() {
        // A new callback object is built on each call.
        presenceCallback = IPresenceCallback { event ->
            val connectionEventInfo = BelsarioXConnectionEventInfo()
            // Holds the member list as read when the event arrives.
            connectionEventInfo.members = members
            connectionEventInfo.device = event.device

            // Presence events other than JOIN and LEAVE produce no connection event.
            when (event.event) {
                PresenceEvent.JOIN -> {
                    connectionListener?.invoke(BelsarioXConnectionEvent.DEVICE_CONNECTED, connectionEventInfo)
                }
                PresenceEvent.LEAVE -> {
                    connectionListener?.invoke(BelsarioXConnectionEvent.DEVICE_DISCONNECTED, connectionEventInfo)
                }
                else -> {}
            }
        }
        getMemberPresenceClient()?.setPresenceCallback(presenceCallback)
    }

    override fun onDisconnected() {
        getMemberPresenceClient()?.removePresenceCallback()
    }

}
