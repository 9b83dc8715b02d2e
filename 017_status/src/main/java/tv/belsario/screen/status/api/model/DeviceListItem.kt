package tv.belsario.screen.status.api.model

import tv.belsario.screen.api.session.model.device.BelsarioDevice

/**
 * Represents an item to be shown in the multiple devices list view
 * @param device The device that is represented by the item
 * @param description Description of the device - shown in the list item
 */
data class DeviceListItem(
    val device: BelsarioDevice,
    val description: String
)
