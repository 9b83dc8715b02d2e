/*
 * Tracks which senders are present on a sync channel and reports JOIN and LEAVE events. connect
 * wraps the caller's listener in SenderCallbackAdapter, so sender connects and disconnects pass
 * through this extension before they reach the caller. A JOIN needs both a connection and the
 * device details from an SSInfo header, and these can arrive in either order. A connect with no
 * cached device records its id as pending, and onReceive then caches the parsed device and fires
 * the JOIN. Events go to callbacks registered through subscribePresence.
 */
package tv.belsario.screen.repackaged

import android.content.Context
import org.json.JSONObject
import tv.belsario.config.api.SyncChannelConfig
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.api.session.model.device.BelsarioDeviceType
import tv.belsario.screen.api.session.model.presence.PresenceEvent
import tv.belsario.screen.api.session.model.presence.PresenceEventResult
import tv.belsario.sync.message.SyncMessage
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class DevicePresenceExtension(context: Context, client: BaseSyncReceiverClient2) :
    SyncReceiverExtension(context, client) {

    companion object {
        private const val logTag = "DevicePresenceExtension"
    }

    /**
     * Adapter that wraps a [BelsarioSessionListener] to intercept member events.
     *
     * - JOIN: fired once the sender's SSInfo is known; deferred to [onReceive] if it has not arrived yet.
     * - LEAVE: fired on sender disconnection for an already cached device.
     */
    private class SenderCallbackAdapter(
        private val callback: BelsarioSessionListener,
        private val extension: DevicePresenceExtension
    ) : BelsarioSessionListener {

        override fun onConnectionSuccess() {
            callback.onConnectionSuccess()
        }

        override fun onConnectionFailure(error: BelsarioError) {
            callback.onConnectionFailure(error)
        }

        override fun onDisconnection(error: BelsarioError) {
            callback.onDisconnection(error)
        }

        override fun onSenderConnected(senderId: String) {
            Logger.v(logTag, "Sender connected: $senderId")

            // If the device is already cached, its SSInfo arrived before the connection.
            val device = extension.connectedDevices[senderId]
            if (device != null) {
                // SSInfo already arrived - notify immediately
                extension.notifyDeviceJoined(device)
            } else {
                // SSInfo not yet arrived - defer notification until onReceive
                extension.pendingSenderIds.add(senderId)
            }

            // The caller's listener runs after any JOIN fired above.
            callback.onSenderConnected(senderId)
        }

        override fun onSenderDisconnected(senderId: String) {
            Logger.v(logTag, "Sender disconnected: $senderId")

            // Removing the pending id first means a late SSInfo for this sender caches the device
            // but fires no JOIN.
            extension.pendingSenderIds.remove(senderId)
            // A sender that never sent SSInfo has no entry, so it disconnects with no LEAVE event.
            val device = extension.connectedDevices.remove(senderId)
            if (device != null) {
                extension.notifyDeviceLeft(device)
            }

            callback.onSenderDisconnected(senderId)
        }

        override fun onSendersActive() {
            callback.onSendersActive()
        }

        override fun onSendersInactive() {
            callback.onSendersInactive()
        }
    }

    /**
     * Keyed by the sender id read from REMOTE_DEVICE_ID_BY_GOOGLE, not by the parsed device's
     * deviceId.
     */
    private val connectedDevices: ConcurrentHashMap<String, BelsarioDevice> = ConcurrentHashMap()
    private val pendingSenderIds: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf())
    /**
     * A synchronized list; its iteration must hold the list's own lock, which is why
     * notifyPresenceCallbacks copies it under synchronized.
     */
    var presenceCallbacks: MutableList<BaseSyncReceiverClient2.PresenceCallback> =
        Collections.synchronizedList(mutableListOf())

    override fun connect(
        channel: SyncChannelConfig,
        alias: String,
        reconnect: Boolean,
        callback: BelsarioSessionListener
    ) {
        super.connect(channel, alias, reconnect, SenderCallbackAdapter(callback, this))
    }

    /**
     * Called on each sync message received. Parses SSInfo when present to cache
     * the device and fire deferred JOIN callbacks.
     */
    override fun onReceive(message: SyncMessage) {
        // The base handling runs first, for every message, whether or not it carries SSInfo.
        super.onReceive(message)
        val ssInfo = message.header?.ssInfo ?: return
        // optString returns an empty string when the key is absent, and the isNotEmpty check below
        // rejects that case.
        val senderId = ssInfo.optString("REMOTE_DEVICE_ID_BY_GOOGLE")
        Logger.v(logTag, "Received SSInfo: $ssInfo for senderId: $senderId")
        // Only the first SSInfo per sender is parsed. Later SSInfo with changed details is ignored
        // until a disconnect removes the entry.
        if (senderId.isNotEmpty() && !connectedDevices.containsKey(senderId)) {
            val device = parseDevice(ssInfo)
            connectedDevices[senderId] = device
            // remove returns true only if the id was pending, so a deferred JOIN fires here at
            // most once. If SSInfo arrives before any connect, the device is cached silently and
            // onSenderConnected fires the JOIN later.
            if (pendingSenderIds.remove(senderId)) {
                notifyDeviceJoined(device)
            }
            Logger.v(logTag, "Device cached: $device")
        }
    }

    override fun subscribePresence(presenceCallback: BaseSyncReceiverClient2.PresenceCallback) {
        presenceCallbacks.add(presenceCallback)
    }

    override fun unsubscribePresence(presenceCallback: BaseSyncReceiverClient2.PresenceCallback) {
        presenceCallbacks.remove(presenceCallback)
    }

    override fun getDevices(): List<BelsarioDevice> {
        // Returns a copy, so callers are not affected by later joins or leaves.
        return connectedDevices.values.toList()
    }

    private fun notifyDeviceJoined(device: BelsarioDevice) {
        notifyPresenceCallbacks(PresenceEventResult(PresenceEvent.JOIN, device))
        Logger.v(logTag, "Device joined: $device")
    }

    private fun notifyDeviceLeft(device: BelsarioDevice) {
        notifyPresenceCallbacks(PresenceEventResult(PresenceEvent.LEAVE, device))
        Logger.v(logTag, "Device left: $device")
    }

    private fun notifyPresenceCallbacks(result: PresenceEventResult) {
        Logger.v(
            logTag,
            "Notifying presence callbacks: " + presenceCallbacks.size + " " + result.event + " device " + result.device
        )
        // The list is copied while its lock is held, and the callbacks run outside the lock, so a
        // callback can subscribe or unsubscribe during dispatch.
        val callbacks = presenceCallbacks
        synchronized(callbacks) { callbacks.toList() }.forEach {
            it.onPresenceEvent(result)
        }
    }

    /**
     * Parses the SSInfo JSON object into a [BelsarioDevice].
     */
    private fun parseDevice(json: JSONObject): BelsarioDevice {
        // Missing keys become empty strings, so every device field is non-null.
        val deviceId = json.optString("REMOTE_DEVICE_ID")
        val friendlyName = json.optString("REMOTE_FRIENDLY_NAME")
        val modelName = json.optString("REMOTE_MODEL_NAME")
        val modelNumber = json.optString("REMOTE_MODEL_NUMBER")
        val manufacturer = json.optString("REMOTE_MANUFACTURER")
        val deviceTypeStr = json.optString("REMOTE_DEVICE_TYPE")
        val deviceType = parseDeviceType(deviceTypeStr)

        return BelsarioDevice(
            deviceId,
            friendlyName,
            modelName,
            modelNumber,
            manufacturer,
            deviceType
        )
    }

    private fun parseDeviceType(deviceTypeStr: String): BelsarioDeviceType {
        // Matching is case-insensitive with Locale.ROOT, so "ios" maps to IOS. Any other value,
        // including an empty one, maps to UNKNOWN.
        return when (deviceTypeStr.uppercase(Locale.ROOT)) {
            "ANDROID_MOBILE" -> BelsarioDeviceType.ANDROID_MOBILE
            "IOS" -> BelsarioDeviceType.IOS
            else -> BelsarioDeviceType.UNKNOWN
        }
    }
}
