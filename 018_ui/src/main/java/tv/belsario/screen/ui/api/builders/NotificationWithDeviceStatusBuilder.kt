/*
 * Builds a BelsarioNotification around a new NotificationWithDeviceStatus view, giving the view a
 * device item only when one was set, and passing the timeout, -1 by default.
 */
package tv.belsario.screen.ui.api.builders

import android.content.Context
import tv.belsario.screen.router.api.model.BelsarioNotification
import tv.belsario.screen.ui.api.model.DeviceListItem
import tv.belsario.screen.ui.modals.NotificationWithDeviceStatus

class NotificationWithDeviceStatusBuilder {
    private var deviceItem: DeviceListItem? = null
    /**
     * If no timeout is set, -1 is forwarded unchanged to BelsarioNotification.
     */
    private var timeoutMs: Int = -1

    fun setDeviceItem(item: DeviceListItem) = apply { this.deviceItem = item }
    
    fun setTimeoutMs(timeoutMs: Int) = apply { this.timeoutMs = timeoutMs }

    fun build(context: Context): BelsarioNotification {
        val notification = NotificationWithDeviceStatus(context)
        
        // When setDeviceItem was never called, the view gets no device item at all.
        deviceItem?.let { notification.setDeviceItem(it) }
        
        return BelsarioNotification(notification, timeoutMs)
    }
}
