/*
 * Keeps at most one sync client current; connect builds a new one, makes it current and
 * disconnects the one before it. Every callback from a client, whether an incoming message or a
 * connection event, first checks by identity that its client is still the current one. A replaced
 * or disconnected client therefore cannot change the state or reach the receivers. send goes
 * through the current client, and incoming messages are routed to receivers by namespace.
 */
package tv.belsario.screen.messaging.channel

import org.json.JSONObject
import tv.belsario.config.api.SyncChannelConfig
import tv.belsario.screen.api.session.SessionStateListener
import tv.belsario.screen.api.session.channel.BelsarioChannelInfo
import tv.belsario.screen.api.session.common.BelsarioMessagingClient
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.factory.SyncClientFactory
import tv.belsario.screen.sync.listener.ConnectionListener
import tv.belsario.screen.sync.receiver.BaseSyncReceiverClient
import tv.belsario.sync.channel.base.SyncMessageEmitter
import tv.belsario.sync.message.SyncMessage
import tv.belsario.sync.message.SyncMessageEvent
import tv.belsario.sync.message.SyncMessageX
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Namespaced messaging over a channel of its own. connect opens a sync client on the channel, and
 * registered listeners are told of each state change (1 = disconnected, 2 = connecting,
 * 3 = connected).
 */
class DefaultMessagingClient : BelsarioMessagingClient {

    companion object {
        private const val TAG = "VZBSDK_DefaultMessagingClient"
    }

    /**
     * Null when not connected; connect sets it, and disconnect, a connection failure or a
     * disconnection clears it.
     */
    private var syncClient: BaseSyncReceiverClient? = null
    /**
     * Each state change reaches every listener in the order they registered, and no listener can
     * be removed.
     */
    private val listeners = mutableListOf<SessionStateListener>()

    /**
     * One receiver per namespace; registering again for a namespace replaces the earlier one.
     */
    private val receivers = HashMap<String, (JSONObject, String, BelsarioDevice) -> Unit>()

    fun registerListener(listener: SessionStateListener) {
        listeners.add(listener)
    }

    private fun setState(state: Int) {
        listeners.forEach { it.onSessionStateChanged(state) }
    }

    fun connect(channelId: String, callback: ICommandCallback<BelsarioChannelInfo>) {
        Logger.log(TAG, null, "connect", "channel ID = $channelId", Logger.TYPE.INFO)
        val client = SyncClientFactory.createDefaultClient()
        val syncConfig = SyncChannelConfig()
        syncConfig.channelType = "pubnub"
        syncConfig.channelId = channelId
        syncConfig.senderFilteringStrategy = SyncChannelConfig.SenderFilteringStrategy.FILTER_MESSAGES_FROM_SELF

        client.addReceiver(object : SyncMessageEmitter.SyncMessageReceiver {
            override fun onReceive(message: SyncMessage) {
                // Messages that arrive on a client after it has been replaced are dropped.
                if (syncClient !== client) return
                dispatch(message)
            }
        })
        // The new client becomes current before the old one is disconnected. Any disconnection the
        // old client then reports fails the identity check, so it neither clears the new client
        // nor reports state 1.
        val previous = syncClient
        syncClient = client
        previous?.disconnect()
        // Connecting is reported before connect is called, so listeners see 2 before any 3 or 1,
        // even when the result comes back at once.
        setState(2)
        client.connect(syncConfig, "", false, object : ConnectionListener {
            // A client that was replaced or disconnected reports nothing any more.
            override fun onConnectionSuccess() {
                if (syncClient !== client) return
                setState(3)
                callback.onSuccess(BelsarioChannelInfo(channelId))
            }

            override fun onConnectionFailure(error: BelsarioError?) {
                if (syncClient !== client) return
                // Clearing the client makes later send and disconnect calls fail with "Not
                // connected".
                syncClient = null
                setState(1)
                callback.onFailure(error)
            }

            // A disconnection after a successful connect does not reach the connect callback; only
            // the listeners are told.
            override fun onDisconnection(error: BelsarioError?) {
                if (syncClient !== client) return
                syncClient = null
                setState(1)
            }

            override fun onSenderMessage(data: JSONObject?) {
                // Not used for channel messaging
            }

            override fun onSendersActive() {
                // Not used for channel messaging
            }

            override fun onSenderData(data: JSONObject?) {
                // Not used for channel messaging
            }

            override fun onSendersInactive() {
                // Not used for channel messaging
            }
        })
    }

    fun disconnect(callback: ICommandCallback<Unit>) {
        Logger.log(TAG, null, "disconnect", "", Logger.TYPE.INFO)
        val client = syncClient
        if (client == null) {
            callback.onFailure(BelsarioError.newError(BelsarioError.GENERIC_ERROR, "Not connected"))
            return
        }
        // The client is cleared before client.disconnect, so any disconnection the client itself
        // reports is ignored and state 1 is reported once, here.
        syncClient = null
        client.disconnect()
        setState(1)
        callback.onSuccess(Unit)
    }

    override fun send(payload: JSONObject, namespace: String, callback: ICommandCallback<Unit>?) {
        Logger.log(TAG, null, "send", "namespace = $namespace, payload = $payload", Logger.TYPE.VERBOSE)
        val client = syncClient
        if (client == null) {
            callback?.onFailure(BelsarioError.newError(BelsarioError.GENERIC_ERROR, "Not connected"))
            return
        }
        // The Boolean result is not checked, so onSuccess with either true or false is passed on
        // as success.
        client.sendNamespacedMessage(payload, namespace, object : ICommandCallback<Boolean> {
            override fun onSuccess(value: Boolean) {
                callback?.onSuccess(Unit)
            }

            override fun onFailure(error: BelsarioError?) {
                callback?.onFailure(error)
            }
        })
    }

    override fun addReceiver(namespace: String, onReceive: (JSONObject, String, BelsarioDevice) -> Unit) {
        receivers[namespace] = onReceive
    }

    override fun removeReceiver(namespace: String, onReceive: (JSONObject, String, BelsarioDevice) -> Unit) {
        // Removes the entry only when the namespace still maps to an equal handler, so removing an
        // old handler keeps a newer one registered for that namespace.
        receivers.remove(namespace, onReceive)
    }

    /**
     * A namespaced message goes to its namespace's receiver. A plain event goes to the receiver of
     * the namespace named like the event, the form sendNamespacedMessage takes when config turns
     * namespaced messages off.
     */
    private fun dispatch(message: SyncMessage) {
        // A SyncMessageEvent named "score" goes to the receiver registered for the namespace
        // "score"; other message types are ignored.
        val (namespace, payload) = when (message) {
            is SyncMessageX -> message.namespace to message.payload
            is SyncMessageEvent -> message.eventName to message.eventData
            else -> return
        }
        // A message whose namespace has no receiver is dropped; the sender is wrapped in a
        // BelsarioDevice.
        receivers[namespace]?.invoke(payload, namespace, BelsarioDevice(message.sender))
    }
}
