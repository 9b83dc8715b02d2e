/*
 * Carries the CONNECTED payload: all current members plus, after a join, the joining device.
 */
package tv.belsario.screen.state.connection.model

import tv.belsario.screen.state.api.model.BelsarioStatusInfo

class BelsarioConnectionStatusInfo internal constructor(
    val connectedDevices: List<BelsarioDeviceWithConnectionStatus>,
    val newlyConnectedDevice: BelsarioDeviceWithConnectionStatus?
) : BelsarioStatusInfo()
