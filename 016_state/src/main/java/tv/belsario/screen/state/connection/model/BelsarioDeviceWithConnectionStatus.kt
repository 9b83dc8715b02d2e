/*
 * Pairs one device with its connection state; the provider above only ever sets CONNECTED.
 */
package tv.belsario.screen.state.connection.model

import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.state.api.model.BelsarioConnectionState

data class BelsarioDeviceWithConnectionStatus(
    val device: BelsarioDevice,
    val connectionStatus: BelsarioConnectionState
)
