/*
 * Builds a large modal that shows a QR code. Build makes a LargeModalView and a QrModalContent for
 * the given Context, passes the header text and the QR code context string to the content, sets
 * each image resource whose id is not 0, nests the content in the modal view and returns a
 * LargeModal flagged hasQR = true. Every build creates new views.
 */
package tv.belsario.screen.status.api.builders

import android.content.Context
import tv.belsario.screen.status.api.model.BelsarioModal
import tv.belsario.screen.status.repackaged.LargeModalView
import tv.belsario.screen.status.repackaged.QrModalContent

/**
 * Builder for large modals with QR codes
 */
class LargeModalWithQRBuilder {
    private var title: String = ""
    private var description: String = ""
    /**
     * Empty unless set, and handed to the content view as it is, with no check here.
     */
    private var qrCodeContext: String = ""
    private var mobileAppIconResId: Int = 0
    private var castIconResId: Int = 0
    private var mobileFrameResId: Int = 0
    /**
     * -1 is passed through to the modal unless setTimeoutMs changes it.
     */
    private var timeoutMs: Int = -1

    fun setTitle(title: String) = apply { this.title = title }

    fun setDescription(description: String) = apply { this.description = description }

    fun setQRCodeContext(qrCodeContext: String) = apply { this.qrCodeContext = qrCodeContext }

    fun setMobileAppIcon(resId: Int) = apply { this.mobileAppIconResId = resId }

    fun setCastIcon(resId: Int) = apply { this.castIconResId = resId }

    fun setMobileFrameResource(resId: Int) = apply { this.mobileFrameResId = resId }

    fun setTimeoutMs(timeoutMs: Int) = apply { this.timeoutMs = timeoutMs }

    fun build(context: Context): BelsarioModal.LargeModal {
        val modalView = LargeModalView(context)
        val contentView = QrModalContent(context)

        contentView.setHeader(title, description)
        contentView.setQRCodeContext(qrCodeContext)

        // Zero stands for no resource, so each of the three image setters runs only for a non-zero
        // id.
        if (mobileAppIconResId != 0) {
            contentView.setMobileAppIcon(mobileAppIconResId)
        }

        if (mobileFrameResId != 0) {
            contentView.setMobileFrameImage(mobileFrameResId)
        }

        if (castIconResId != 0) {
            contentView.setCastIcon(castIconResId)
        }

        modalView.setContentView(contentView)

        return BelsarioModal.LargeModal(
            view = modalView,
            hasQR = true,
            timeoutMs = timeoutMs
        )
    }
}
