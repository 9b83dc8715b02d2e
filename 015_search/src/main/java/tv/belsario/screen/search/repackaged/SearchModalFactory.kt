package tv.belsario.screen.search.repackaged

import android.content.Context
import tv.belsario.screen.status.api.model.DeviceListItem
import tv.belsario.screen.status.api.model.BelsarioModal
import tv.belsario.screen.status.api.model.BelsarioNotification

/**
 * Centralized factory for creating search-related modals and notifications.
 */
object SearchModalFactory {

    /**
     * Creates a large modal with QR code for mobile search.
     *
     * @param title Modal title
     * @param description Modal description
     * @param qrCodeContext Context for the QR code (e.g., "connect_and_search")
     * @param mobileAppIcon Mobile app icon resource ID
     * @return Builder function that creates the LargeModal with QR code
     */
    fun createLargeQrModal(
        title: String,
        description: String,
        qrCodeContext: String,
        mobileAppIcon: Int
    ): (Context) -> BelsarioModal.LargeModal {
        // Returns a deferred builder. No modal exists until the function is invoked with a
        // Context, and each invocation builds a new one.
        return LargeModalWithQrFactory(title, description, qrCodeContext, mobileAppIcon)
    }

    /**
     * Creates a large modal with device list for connected state.
     *
     * @param title Modal title
     * @param description Modal description
     * @param deviceItems List of connected devices to display
     * @param castIcon Cast icon resource ID
     * @param timeoutMs Timeout in milliseconds
     * @return Builder function that creates the LargeModal with device list
     */
    fun createLargeDeviceListModal(
        title: String,
        description: String,
        deviceItems: List<DeviceListItem>,
        castIcon: Int,
        timeoutMs: Int
    ): (Context) -> BelsarioModal.LargeModal {
        // deviceItems is held by reference and read only when the builder runs. A change in
        // membership needs a freshly built status.
        return LargeModalWithDeviceListFactory(title, description, deviceItems, castIcon, timeoutMs)
    }

    /**
     * Creates a device notification for mobile search participants.
     *
     * @param deviceItem The device that joined
     * @param timeoutMs Timeout in milliseconds
     * @return Builder function that creates the BelsarioNotification
     */
    fun createDeviceNotification(
        deviceItem: DeviceListItem,
        timeoutMs: Int
    ): (Context) -> BelsarioNotification {
        // The provider passes the same timeout it gives the device-list modal, so the notification
        // and the modal share one duration.
        return DeviceNotificationFactory(deviceItem, timeoutMs)
    }
}
