package tv.belsario.screen.api.session.common

import tv.belsario.screen.api.session.model.presence.PresenceEventResult

/**
 * Told of each device that joins or leaves a session.
 */
fun interface IPresenceCallback {
    fun onPresenceChanged(presence: PresenceEventResult)
}
