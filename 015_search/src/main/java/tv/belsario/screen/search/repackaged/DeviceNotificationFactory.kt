/*
 * Defers building a device notification until a Context is available: the device item and timeout
 * are captured at construction, and each invoke feeds them to NotificationWithDeviceStatusBuilder.
 */
package tv.belsario.screen.search.repackaged

import android.content.Context
import tv.belsario.screen.status.api.builders.NotificationWithDeviceStatusBuilder
import tv.belsario.screen.status.api.model.DeviceListItem
import tv.belsario.screen.status.api.model.BelsarioNotification

/**
 * Factory for creating device notifications.
 */
internal class DeviceNotificationFactory(
    private val deviceItem: DeviceListItem,
    private val timeoutMs: Int
) : (Context) -> BelsarioNotification {

    /**
     * The status provider passes a timeout already converted from config seconds, so the 10 second
     * default arrives as 10000.
     */
    override fun invoke(context: Context): BelsarioNotification {
        return NotificationWithDeviceStatusBuilder()
            .setDeviceItem(deviceItem)
            .setTimeoutMs(timeoutMs)
            .build(context)
    }
}
