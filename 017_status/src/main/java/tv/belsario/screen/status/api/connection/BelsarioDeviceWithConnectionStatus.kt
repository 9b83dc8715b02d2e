package tv.belsario.screen.status.api.connection

import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.status.api.types.BelsarioConnectionStatus

/**
 * A device with its connection status
 *
 * @param device the device
 * @param connectionStatus the connection status info for the device
 */
data class BelsarioDeviceWithConnectionStatus(
    val device: BelsarioDevice,
    val connectionStatus: BelsarioConnectionStatus
)
