/*
 * Stores the modal's text, device rows, cast icon and timeout, and builds a fresh large
 * device-list modal from them whenever it is invoked with a Context.
 */
package tv.belsario.screen.status.repackaged

import android.content.Context
import tv.belsario.screen.status.R
import tv.belsario.screen.status.api.builders.LargeModalWithDeviceListBuilder
import tv.belsario.screen.status.api.model.DeviceListItem
import tv.belsario.screen.status.api.model.BelsarioModal

/**
 * Builds a large modal showing a list of devices.
 */
internal class LargeDeviceListModalFunction(
    private val title: String,
    private val description: String,
    private val deviceItems: List<DeviceListItem>,
    private val castIcon: Int,
    private val timeoutMs: Int
) : (Context) -> BelsarioModal.LargeModal {

    /**
     * The mobile frame is fixed to the connected artwork, and the mobile icon is hidden while the
     * cast icon is shown; timeoutMs is passed through unchanged.
     */
    override fun invoke(context: Context): BelsarioModal.LargeModal {
        return LargeModalWithDeviceListBuilder()
            .setTitle(title)
            .setDescription(description)
            .setDeviceItems(deviceItems)
            .setMobileFrameResource(R.drawable.vzb_mobile_frame_connected)
            .setCastIcon(castIcon)
            .setShowMobileIcon(false)
            .setShowCastIcon(true)
            .setTimeoutMs(timeoutMs)
            .build(context)
    }
}
