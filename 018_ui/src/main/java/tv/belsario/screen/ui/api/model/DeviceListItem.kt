package tv.belsario.screen.ui.api.model

import tv.belsario.screen.api.session.model.device.BelsarioDevice

/**
 * Pairs a device with the text shown for it in a list.
 */
data class DeviceListItem(
    val device: BelsarioDevice,      // the device to display
    val description: String        // text shown for the device
)
