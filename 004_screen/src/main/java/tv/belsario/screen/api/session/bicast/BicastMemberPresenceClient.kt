/*
 * Turns presence events from a SyncController into the API's own PresenceEventResult carrying a
 * BelsarioDevice. Each event is delivered to one optional callback and to any number of subscriber
 * functions. The callback runs on the thread the event arrives on, while the subscribers run on
 * the main thread. members converts the controller's current member list in the same way.
 */
package tv.belsario.screen.api.session.bicast

import android.os.Handler
import android.os.Looper
import tv.belsario.screen.api.session.common.IPresenceCallback
import tv.belsario.screen.api.session.common.BelsarioMemberPresenceClient
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.api.session.model.device.toDeviceType
import tv.belsario.screen.json.SyncController
import tv.belsario.sync.IChannelProvider
import tv.belsario.sync.channel.model.PresenceEvent
import tv.belsario.sync.channel.model.PresenceEventResult
import tv.belsario.sync.member.MemberInfo
import tv.belsario.utils.Logger

internal class BicastMemberPresenceClient (private val syncController: SyncController) : BelsarioMemberPresenceClient {
    private var presenceCallback: IPresenceCallback? = null
    /**
     * Subscribers are removed by equality, so unsubscribe needs the same function object that was
     * subscribed. Each delivery iterates over a copy, so a subscriber may unsubscribe during its
     * own call.
     */
    private val presenceSubscribers = mutableListOf<(tv.belsario.screen.api.session.model.presence.PresenceEventResult) -> Unit>()

    companion object {
        private const val LOG_TAG = "BicastMemberPresenceClientImpl"
    }

    /**
     * Runs at construction, so presence events start flowing as soon as the session's lazy
     * presence client is first read.
     */
    init {
        logMessage(LOG_TAG, "BicastMemberPresenceClientImpl created")

        syncController.setPresenceCallback(object : IChannelProvider.IPresenceCallback {
            override fun onPresenceChanged(presenceEventResult: PresenceEventResult) {
                val device = toDevice(presenceEventResult.member)
                // This when has no else branch, so adding a value to the sync PresenceEvent enum
                // stops this code from compiling until that value is mapped.
                val event = when (presenceEventResult.event) {
                    PresenceEvent.JOIN -> tv.belsario.screen.api.session.model.presence.PresenceEvent.JOIN
                    PresenceEvent.LEAVE -> tv.belsario.screen.api.session.model.presence.PresenceEvent.LEAVE
                }
                val result = tv.belsario.screen.api.session.model.presence.PresenceEventResult(
                    event,
                    device
                )
                // Called synchronously on the incoming thread, unlike the subscribers below.
                presenceCallback?.onPresenceChanged(result)
                // Presence comes on a PubNub thread; the subscribers (the continuity UIs) change
                // views, so they are called on the main thread.
                if (Looper.myLooper() == Looper.getMainLooper()) presenceSubscribers.toList().forEach { it(result) }
                else Handler(Looper.getMainLooper()).post { presenceSubscribers.toList().forEach { it(result) } }
                // When delivery was posted to the main thread, the subscribers may not have run
                // yet when this line logs.
                logMessage(LOG_TAG, "Presence changed: $result callback = $presenceCallback")
            }
        })
    }

    /**
     * The arguments follow the order of BelsarioDevice's constructor, and memberType is converted to
     * the API device type.
     */
    private fun toDevice(info: MemberInfo): BelsarioDevice {
        return BelsarioDevice(
            info.deviceId,
            info.friendlyName,
            info.modelName,
            info.modelNumber,
            info.manufacturer,
            info.memberType.toDeviceType()
        )
    }

    /**
     * The tag argument goes into the third Logger.log position; the first position is always
     * LOG_TAG.
     */
    private fun logMessage(tag: String, message: String) {
        Logger.log(
            LOG_TAG,
            null,
            tag,
            message,
            Logger.TYPE.INFO
        )
    }

    /**
     * Replaces any earlier callback; passing null has the same effect as removePresenceCallback
     * apart from the log text.
     */
    override fun setPresenceCallback(presenceCallback: IPresenceCallback?) {
        this.presenceCallback = presenceCallback
        logMessage(LOG_TAG, "Presence callback set")
    }

    override fun removePresenceCallback() {
        this.presenceCallback = null
        logMessage(LOG_TAG, "Presence callback removed")
    }

    override fun subscribe(onPresenceChanged: (tv.belsario.screen.api.session.model.presence.PresenceEventResult) -> Unit) {
        presenceSubscribers.add(onPresenceChanged)
        logMessage(LOG_TAG, "Presence subscriber added")
    }

    override fun unsubscribe(onPresenceChanged: (tv.belsario.screen.api.session.model.presence.PresenceEventResult) -> Unit) {
        presenceSubscribers.remove(onPresenceChanged)
        logMessage(LOG_TAG, "Presence subscriber removed")
    }

    /**
     * Rebuilt from the controller on each read, so the caller gets a fresh snapshot that is not
     * updated later.
     */
    override val members: List<BelsarioDevice> get() {
        return syncController.members.map { member -> toDevice(member) }
    }
}
