/*
 * Adapts the sync client's presence feed to the public session model. One sync-layer callback,
 * registered at construction, maps each join or leave event and its member into the session
 * PresenceEventResult and a BelsarioDevice. Each mapped event goes first to the single optional
 * callback, then to every lambda subscriber, then to the log. The members list is read from the
 * sync client on every access and mapped the same way, so this class caches no member state.
 */
package tv.belsario.screen.api.session.broadcast

import tv.belsario.screen.api.session.common.IPresenceCallback
import tv.belsario.screen.api.session.common.BelsarioMemberPresenceClient
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.api.session.model.device.toDeviceType
import tv.belsario.screen.sync.receiver.BaseSyncReceiverClient
import tv.belsario.sync.IChannelProvider
import tv.belsario.sync.channel.model.PresenceEvent
import tv.belsario.sync.channel.model.PresenceEventResult
import tv.belsario.sync.member.MemberInfo
import tv.belsario.utils.Logger

internal class BroadcastPresenceClient(
    private val syncClient: BaseSyncReceiverClient
) : BelsarioMemberPresenceClient {

    companion object {
        private const val TAG = "BroadcastMemberPresenceClientImpl"
    }

    /**
     * Only one callback is held, so setting a new one replaces the old. It is independent of the
     * subscriber list, and both are notified.
     */
    private var callback: IPresenceCallback? = null
    private val subscribers = mutableListOf<(tv.belsario.screen.api.session.model.presence.PresenceEventResult) -> Unit>()

    init {
        log("BroadcastMemberPresenceClientImpl", "BroadcastMemberPresenceClientImpl created")

        syncClient.setPresenceCallback(object : IChannelProvider.IPresenceCallback {
            override fun onPresenceChanged(result: PresenceEventResult) {
                // Each event is mapped once, and the callback and all subscribers receive the same
                // result object.
                val device = result.member.toDevice()
                // Translate the sync-layer presence event into the public session model
                val mappedResult = tv.belsario.screen.api.session.model.presence.PresenceEventResult(
                    when (result.event) {
                        // Each sync event maps to the public value of the same name. With no else
                        // branch, a new sync event value would stop this when from compiling until
                        // it is mapped.
                        PresenceEvent.JOIN -> tv.belsario.screen.api.session.model.presence.PresenceEvent.JOIN
                        PresenceEvent.LEAVE -> tv.belsario.screen.api.session.model.presence.PresenceEvent.LEAVE
                    },
                    device
                )
                callback?.onPresenceChanged(mappedResult)
                // Iterating over a copy means a subscriber that subscribes or unsubscribes during
                // dispatch does not alter the list being walked.
                subscribers.toList().forEach { it(mappedResult) }
                log("onPresenceChanged", "Presence changed: $mappedResult")
            }
        })
    }

    private fun log(method: String, message: String) {
        Logger.log(TAG, null, method, message, Logger.TYPE.INFO)
    }

    override fun setPresenceCallback(presenceCallback: IPresenceCallback?) {
        this.callback = presenceCallback
        log("setPresenceCallback", "Presence callback set")
    }

    override fun removePresenceCallback() {
        this.callback = null
        log("removePresenceCallback", "Presence callback removed")
    }

    override fun subscribe(onPresenceChanged: (tv.belsario.screen.api.session.model.presence.PresenceEventResult) -> Unit) {
        subscribers.add(onPresenceChanged)
        log("subscribe", "Presence subscriber added")
    }

    override fun unsubscribe(onPresenceChanged: (tv.belsario.screen.api.session.model.presence.PresenceEventResult) -> Unit) {
        subscribers.remove(onPresenceChanged)
        log("unsubscribe", "Presence subscriber removed")
    }

    /**
     * Built anew on each read. For example, two sync members give a new two-device list every
     * time, so a list a caller holds does not change later.
     */
    override val members: List<BelsarioDevice> get() {
        return syncClient.members.map { member -> member.toDevice() }
    }
}

/**
 * Same field mapping as the BelsarioDevice(MemberInfo) constructor.
 */
private fun MemberInfo.toDevice(): BelsarioDevice {
    // The device type goes through toDeviceType, so a member of type ROKU becomes a device of type
    // ROKU.
    return BelsarioDevice(
        deviceId = deviceId,
        friendlyName = friendlyName,
        modelName = modelName,
        modelNumber = modelNumber,
        manufacturer = manufacturer,
        deviceType = memberType.toDeviceType()
    )
}
