package tv.belsario.screen.status.api.connection

import tv.belsario.screen.status.api.model.BelsarioStatusInfo

/**
 * Connection status info sent along with the connection status update, contains
 * zero or more connected devices
 *
 * @param connectedDevices list of connected devices
 */
class BelsarioConnectionStatusInfo(val connectedDevices: List<BelsarioDeviceWithConnectionStatus>) : BelsarioStatusInfo()
