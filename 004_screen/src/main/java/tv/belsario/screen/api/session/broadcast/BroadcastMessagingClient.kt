/*
 * Bridges a sync receiver client to a JSON broadcast channel. At construction it registers one
 * receiver with the sync client; each incoming event or X message has its JSON payload and sender
 * turned into a BelsarioDevice, which is handed to every registered lambda in order. Outgoing
 * payloads are all sent through sendNamespacedMessage under one fixed namespace. The sync client's
 * Boolean result is reduced to a Unit success or a passed-on error. The channel id only labels log
 * lines.
 */
package tv.belsario.screen.api.session.broadcast

import org.json.JSONObject
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.sync.receiver.BaseSyncReceiverClient
import tv.belsario.sync.channel.base.SyncMessageEmitter
import tv.belsario.sync.message.SyncMessage
import tv.belsario.sync.message.SyncMessageEvent
import tv.belsario.sync.message.SyncMessageX
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

internal class BroadcastMessagingClient(
    private val syncClient: BaseSyncReceiverClient,
    private val channelId: String
) : BelsarioBroadcastMessagingClient {

    /**
     * Listeners are kept in registration order. The same lambda added twice is called twice, and
     * remove drops only its first equal entry.
     */
    private val receivers = mutableListOf<(JSONObject, BelsarioDevice) -> Unit>()

    init {
        // Messages reach listeners only through this hook, so a listener added later misses
        // anything received before it was added.
        syncClient.addReceiver(object : SyncMessageEmitter.SyncMessageReceiver {
            override fun onReceive(message: SyncMessage) {
                dispatchMessage(message)
            }
        })
    }

    private fun dispatchMessage(message: SyncMessage) {
        // Only these two message kinds carry a JSON payload; any other SyncMessage is dropped
        // before a device is built, so listeners never see it.
        val payload = when (message) {
            is SyncMessageEvent -> message.eventData
            is SyncMessageX -> message.payload
            else -> return
        }
        // A fresh device is built from the sender on each dispatch, and all listeners of that
        // message share it.
        val device = BelsarioDevice(message.sender)
        receivers.forEach { it(payload, device) }
    }

    private fun logDebug(method: String, message: String) {
        Logger.log(TAG, null, method, message, Logger.TYPE.DEBUG)
    }

    private fun logVerbose(method: String, message: String) {
        Logger.log(TAG, null, method, message, Logger.TYPE.VERBOSE)
    }

    private fun logError(method: String, message: String, error: BelsarioError?) {
        // A null error leaves the literal text null at the end of the logged line.
        Logger.log(TAG, null, method, "$message ${error?.message}", Logger.TYPE.ERROR)
    }

    override fun send(payload: JSONObject, callback: ICommandCallback<Unit>?) {
        // The Boolean from the sync client is not inspected, so any onSuccess call, true or false,
        // is reported to the caller as success.
        syncClient.sendNamespacedMessage(payload, DEFAULT_NAMESPACE, object : ICommandCallback<Boolean> {
            override fun onSuccess(value: Boolean) {
                // The caller's callback is optional; when it is null, only the log records the
                // outcome.
                callback?.onSuccess(Unit)
                logVerbose("send", "Message sent successfully on channel $channelId")
            }

            override fun onFailure(error: BelsarioError?) {
                callback?.onFailure(error)
                logError("send", "Failed to send message on channel $channelId", error)
            }
        })
    }

    override fun addReceiver(onReceive: (JSONObject, BelsarioDevice) -> Unit) {
        receivers.add(onReceive)
        logDebug("addReceiver", "Receiver added on channel $channelId")
    }

    override fun removeReceiver(onReceive: (JSONObject, BelsarioDevice) -> Unit) {
        receivers.remove(onReceive)
        logDebug("removeReceiver", "Receiver removed on channel $channelId")
    }

    companion object {
        private const val TAG = "BroadcastMessagingClientImpl"
        private const val DEFAULT_NAMESPACE = "_default.namespace"
    }
}
