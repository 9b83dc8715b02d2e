package tv.belsario.screen.status.repackaged

import android.content.Context
import tv.belsario.screen.status.api.model.DeviceListItem
import tv.belsario.screen.status.api.model.BelsarioModal
import tv.belsario.screen.status.api.model.BelsarioNotification

/**
 * Factory for creating fully configured modal instances.
 * Provides factory methods for large modals and notification modals.
 */
object ModalFactory {

    /**
     * Create a large QR code modal.
     *
     * @param title Modal title
     * @param description Modal description
     * @param qrCodeContext Context for QR code encoding
     * @param mobileAppIcon Mobile app icon resource ID
     * @return Modal function for lazy initialization
     */
    fun createQrModal(
        title: String,
        description: String,
        qrCodeContext: String,
        mobileAppIcon: Int
    ): (Context) -> BelsarioModal.LargeModal {
        // Nothing is built here. The returned function runs the builder each time it is called,
        // using the Context passed at that point.
        return LargeQrModalFunction(
            title = title,
            description = description,
            qrCodeContext = qrCodeContext,
            mobileAppIcon = mobileAppIcon
        )
    }

    /**
     * Create a large device list modal.
     *
     * @param title Modal title
     * @param description Modal description
     * @param deviceItems List of devices to display
     * @param castIcon Cast icon resource ID
     * @param timeoutMs Timeout in milliseconds
     * @return Modal function for lazy initialization
     */
    fun createDeviceListModal(
        title: String,
        description: String,
        deviceItems: List<DeviceListItem>,
        castIcon: Int,
        timeoutMs: Int
    ): (Context) -> BelsarioModal.LargeModal {
        // timeoutMs is passed through unchanged, so callers convert seconds to milliseconds first.
        // deviceItems is held by reference until the function is invoked.
        return LargeDeviceListModalFunction(
            title = title,
            description = description,
            deviceItems = deviceItems,
            castIcon = castIcon,
            timeoutMs = timeoutMs
        )
    }

    /**
     * Create a device notification.
     *
     * @param deviceItem Device information to display
     * @param timeoutMs Timeout in milliseconds
     * @return Notification function for lazy initialization
     */
    fun createDeviceNotification(
        deviceItem: DeviceListItem,
        timeoutMs: Int
    ): (Context) -> BelsarioNotification {
        // As with the modals, the notification is only built when the returned function is invoked
        // with a Context.
        return DeviceNotificationFunction(
            deviceItem = deviceItem,
            timeoutMs = timeoutMs
        )
    }
}
