/*
 * Captures the connected-state modal content and builds a large modal listing devices once a
 * Context is supplied. SearchModalFactory hands this object out, and the status provider registers
 * it with addModalBuilder.
 */
package tv.belsario.screen.search.repackaged

import android.content.Context
import tv.belsario.screen.status.R
import tv.belsario.screen.status.api.builders.LargeModalWithDeviceListBuilder
import tv.belsario.screen.status.api.model.DeviceListItem
import tv.belsario.screen.status.api.model.BelsarioModal

/**
 * Factory for creating large modals with device lists.
 */
internal class LargeModalWithDeviceListFactory(
    private val title: String,
    private val description: String,
    private val deviceItems: List<DeviceListItem>,
    private val castIcon: Int,
    private val timeoutMs: Int
) : (Context) -> BelsarioModal.LargeModal {

    override fun invoke(context: Context): BelsarioModal.LargeModal {
        // The mobile icon is hidden and the cast icon shown. The frame is the connected drawable,
        // which distinguishes this modal from the QR modal.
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
