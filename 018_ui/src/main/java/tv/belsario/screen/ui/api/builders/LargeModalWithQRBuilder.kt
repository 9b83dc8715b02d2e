/*
 * Collects a title, description, QR code context string, icon resource ids and a timeout through
 * chainable setters. build then makes a new LargeModalView with a new QRModalContentView filled
 * from those values and wraps it in a BelsarioModal.LargeModal. Resource ids left at 0 are not
 * passed to the content view, and a timeout left unset is passed as -1.
 */
package tv.belsario.screen.ui.api.builders

import android.content.Context
import tv.belsario.screen.router.api.model.BelsarioModal
import tv.belsario.screen.ui.modals.LargeModalView
import tv.belsario.screen.ui.modals.content.QRModalContentView

class LargeModalWithQRBuilder {
    private var title: String = ""
    private var description: String = ""
    /**
     * Always passed to setQRCodeContext in build, as an empty string if never set.
     */
    private var qrCodeContext: String = ""
    private var mobileAppIconResId: Int = 0
    private var castIconResId: Int = 0
    private var mobileFrameResId: Int = 0
    private var timeoutMs: Int = -1

    fun setTitle(title: String) = apply { this.title = title }
    
    fun setDescription(description: String) = apply { this.description = description }
    
    fun setQRCodeContext(qrCodeContext: String) = apply { this.qrCodeContext = qrCodeContext }
    
    fun setMobileAppIcon(resId: Int) = apply { this.mobileAppIconResId = resId }
    
    fun setCastIcon(resId: Int) = apply { this.castIconResId = resId }
    
    fun setMobileFrameResource(resId: Int) = apply { this.mobileFrameResId = resId }
    
    fun setTimeoutMs(timeoutMs: Int) = apply { this.timeoutMs = timeoutMs }

    fun build(context: Context): BelsarioModal.LargeModal {
        val largeModal = LargeModalView(context)
        val qrContent = QRModalContentView(context)
        
        qrContent.setText(title, description)
        // The QR context is set after the text; unlike the icons, it is never skipped.
        qrContent.setQRCodeContext(qrCodeContext)
        
        if (mobileAppIconResId != 0) {
            qrContent.setMobileAppIcon(mobileAppIconResId)
        }
        
        if (mobileFrameResId != 0) {
            qrContent.setMobileFrameImage(mobileFrameResId)
        }
        
        if (castIconResId != 0) {
            qrContent.setCastIcon(castIconResId)
        }
        
        largeModal.setContentView(qrContent)
        // This modal has a QR code, unlike the device-list variant.
        return BelsarioModal.LargeModal(largeModal, hasQR = true, timeoutMs = timeoutMs)
    }
}
