/*
 * Wraps one device's status in a notification: build creates a NotificationDeviceItemView for the
 * Context, fills it only when a device item was set, and pairs it with the timeout.
 */
package tv.belsario.screen.status.api.builders

import android.content.Context
import tv.belsario.screen.status.api.model.DeviceListItem
import tv.belsario.screen.status.api.model.BelsarioNotification
import tv.belsario.screen.status.repackaged.NotificationDeviceItemView

/**
 * Builder for notifications with device status
 */
class NotificationWithDeviceStatusBuilder {
    private var deviceItem: DeviceListItem? = null
    private var timeoutMs: Int = -1

    fun setDeviceItem(item: DeviceListItem) = apply { this.deviceItem = item }

    fun setTimeoutMs(timeoutMs: Int) = apply { this.timeoutMs = timeoutMs }

    fun build(context: Context): BelsarioNotification {
        val view = NotificationDeviceItemView(context)
        // Without setDeviceItem the view is returned unfilled instead of failing.
        deviceItem?.let { view.setDeviceItem(it) }

        return BelsarioNotification(
            view = view,
            timeoutMs = timeoutMs
        )
    }
}
