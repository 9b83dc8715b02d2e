package tv.belsario.screen.api.session.model.presence

import tv.belsario.screen.api.session.model.device.BelsarioDevice

/**
 * Represents a presence event that occurred with another Belsario device
 * @property event The type of presence event (JOIN or LEAVE)
 * @property device The device associated with this presence event
 */
data class PresenceEventResult(
    val event: PresenceEvent,
    val device: BelsarioDevice
) {
    override fun toString(): String {
        // Has no outer parentheses, so it reads like "event=JOIN, device=(friendlyName='...',
        // ...)".
        return "event=$event, device=$device"
    }
}
