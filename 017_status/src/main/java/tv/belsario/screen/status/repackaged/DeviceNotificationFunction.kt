/*
 * Captures a device item and a timeout. Each time it is invoked with a Context, it builds a new
 * notification through NotificationWithDeviceStatusBuilder, so the Context is only needed when the
 * notification is produced.
 */
package tv.belsario.screen.status.repackaged

import android.content.Context
import tv.belsario.screen.status.api.builders.NotificationWithDeviceStatusBuilder
import tv.belsario.screen.status.api.model.DeviceListItem
import tv.belsario.screen.status.api.model.BelsarioNotification

/**
 * Notification modal function for displaying device status.
 */
internal class DeviceNotificationFunction(
    private val deviceItem: DeviceListItem,
    private val timeoutMs: Int
) : (Context) -> BelsarioNotification {

    override fun invoke(context: Context): BelsarioNotification {
        return NotificationWithDeviceStatusBuilder()
            .setDeviceItem(deviceItem)
            .setTimeoutMs(timeoutMs)
            .build(context)
    }
}
