/*
 * Pairs a presence change with the device that joined or left.
 */
package tv.belsario.screen.api.session.model.presence

import tv.belsario.screen.api.session.model.device.BelsarioDevice

data class PresenceEventResult(val event : PresenceEvent, val device : BelsarioDevice)
