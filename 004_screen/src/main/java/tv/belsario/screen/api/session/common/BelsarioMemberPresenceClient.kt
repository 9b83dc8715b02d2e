package tv.belsario.screen.api.session.common

import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.api.session.model.presence.PresenceEventResult

/**
 * Members of a session and their presence changes. A client holds one presence callback, set or
 * removed, and any number of subscribed functions; each presence change reaches all of them.
 */
interface BelsarioMemberPresenceClient {

    val members: List<BelsarioDevice>

    fun setPresenceCallback(presenceCallback: IPresenceCallback?)

    fun removePresenceCallback()

    fun subscribe(onPresenceChanged: (PresenceEventResult) -> Unit)

    fun unsubscribe(onPresenceChanged: (PresenceEventResult) -> Unit)
}
