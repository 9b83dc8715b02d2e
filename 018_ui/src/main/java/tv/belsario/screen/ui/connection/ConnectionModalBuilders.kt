package tv.belsario.screen.ui.connection

import android.content.Context
import tv.belsario.screen.router.api.model.BelsarioModal
import tv.belsario.screen.router.api.model.BelsarioNotification
import tv.belsario.screen.ui.R
import tv.belsario.screen.ui.api.builders.LargeModalWithDeviceListBuilder
import tv.belsario.screen.ui.api.builders.LargeModalWithQRBuilder
import tv.belsario.screen.ui.api.builders.NotificationWithDeviceStatusBuilder
import tv.belsario.screen.ui.api.model.DeviceListItem

/**
 * Factory class to create device connection modals in different configurations.
 *
 * Provides pre-configured modal builders for common scenarios:
 * - Not Connected: Large QR modal asking to scan QR code
 * - Connected: Large device list modal showing connected devices
 */
object ConnectionModalBuilders {

    /**
     * Creates a "Not Connected" modal with large size QR specifications.
     *
     * @param title The modal title
     * @param description The modal description
     * @param qrCodeContext Location of the QR code [like modal, notification]
     * @param mobileAppIconResId The icon resource ID for the mobile app
     * @return A builder function that creates the large QR modal.
     */
    fun createNotConnectedModal(
        title: String,
        description: String,
        qrCodeContext: String = "",
        mobileAppIconResId: Int = 0
    ): (Context) -> BelsarioModal {
        // The returned lambda holds on to these arguments and runs the builder only when a Context
        // is supplied, so every call builds a new modal. The defaults, an empty QR context and
        // icon id 0, are passed through to the builder unchanged.
        return { context ->
            LargeModalWithQRBuilder()
                .setTitle(title)
                .setDescription(description)
                .setQRCodeContext(qrCodeContext)
                .setMobileFrameResource(R.drawable.vzb_mobile_frame_not_connected)
                .setMobileAppIcon(mobileAppIconResId)
                .build(context)
        }
    }

    /**
     * Creates a "Connected" modal with device list specifications.
     *
     * Uses LargeModalWithDeviceListBuilder to display connected devices.
     *
     * @param title The modal title
     * @param description The modal description
     * @param deviceItems List of device items to display
     * @param castIconResId The icon resource ID for cast
     * @param timeoutMs The timeout in milliseconds
     * @return A builder function that creates the device list modal.
     */
    fun createConnectedModal(
        title: String,
        description: String,
        deviceItems: List<DeviceListItem>,
        castIconResId: Int = 0,
        timeoutMs: Int
    ): (Context) -> BelsarioModal {
        // The mobile icon is always hidden and the cast icon always shown, whatever the caller
        // passes. timeoutMs goes to the builder as given, so callers must convert from seconds
        // first (10 s becomes 10000 ms).
        return { context ->
            LargeModalWithDeviceListBuilder()
                .setTitle(title)
                .setDescription(description)
                .setDeviceItems(deviceItems)
                .setMobileFrameResource(R.drawable.vzb_mobile_frame_connected)
                .setCastIcon(castIconResId)
                .setShowMobileIcon(false)
                .setShowCastIcon(true)
                .setTimeoutMs(timeoutMs)
                .build(context)
        }
    }

    /**
     * Creates a connected device notification with the specified timeout.
     *
     * This is the default notification shown when a device newly connects.
     *
     * @param timeoutMs The timeout in milliseconds
     * @return A builder function that creates the connected device notification.
     */
    fun createConnectedDeviceNotification(timeoutMs: Int): (Context) -> BelsarioNotification {
        // Only the timeout is set here. Every other property comes from the builder's own
        // defaults.
        return { context ->
            NotificationWithDeviceStatusBuilder()
                .setTimeoutMs(timeoutMs)
                .build(context)
        }
    }
}
