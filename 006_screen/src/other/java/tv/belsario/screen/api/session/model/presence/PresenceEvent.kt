package tv.belsario.screen.api.session.model.presence

/**
 * Enums to represent presence events
 */
enum class PresenceEvent {
    /**
     * DevicePresenceExtension raises these per cached sender device.
     */
    JOIN, LEAVE
}
