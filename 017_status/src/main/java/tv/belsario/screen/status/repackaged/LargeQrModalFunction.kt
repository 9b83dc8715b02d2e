/*
 * Stores the title, description, QR code context and app icon, and builds a new large QR modal
 * from them on each invocation with a Context.
 */
package tv.belsario.screen.status.repackaged

import android.content.Context
import tv.belsario.screen.status.R
import tv.belsario.screen.status.api.builders.LargeModalWithQRBuilder
import tv.belsario.screen.status.api.model.BelsarioModal

/**
 * Builds a large modal showing a QR code.
 */
internal class LargeQrModalFunction(
    private val title: String,
    private val description: String,
    private val qrCodeContext: String,
    private val mobileAppIcon: Int
) : (Context) -> BelsarioModal.LargeModal {

    /**
     * The frame is always the not-connected artwork, and unlike the device-list modal no timeout
     * is set.
     */
    override fun invoke(context: Context): BelsarioModal.LargeModal {
        return LargeModalWithQRBuilder()
            .setTitle(title)
            .setDescription(description)
            .setQRCodeContext(qrCodeContext)
            .setMobileFrameResource(R.drawable.vzb_mobile_frame_not_connected)
            .setMobileAppIcon(mobileAppIcon)
            .build(context)
    }
}
