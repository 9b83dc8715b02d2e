/*
 * Captures the not-connected modal content and builds a large QR modal when invoked with a
 * Context. The status provider chooses it whenever the bicast session has no members.
 */
package tv.belsario.screen.search.repackaged

import android.content.Context
import tv.belsario.screen.status.R
import tv.belsario.screen.status.api.builders.LargeModalWithQRBuilder
import tv.belsario.screen.status.api.model.BelsarioModal

/**
 * Factory for creating large modals with QR codes.
 */
internal class LargeModalWithQrFactory(
    private val title: String,
    private val description: String,
    private val qrCodeContext: String,
    private val mobileAppIcon: Int
) : (Context) -> BelsarioModal.LargeModal {

    override fun invoke(context: Context): BelsarioModal.LargeModal {
        // Unlike the device-list modal, this one sets no timeout and uses the not-connected frame
        // drawable.
        return LargeModalWithQRBuilder()
            .setTitle(title)
            .setDescription(description)
            .setQRCodeContext(qrCodeContext)
            .setMobileFrameResource(R.drawable.vzb_mobile_frame_not_connected)
            .setMobileAppIcon(mobileAppIcon)
            .build(context)
    }
}
