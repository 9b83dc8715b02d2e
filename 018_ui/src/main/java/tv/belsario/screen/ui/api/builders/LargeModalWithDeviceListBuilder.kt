/*
 * Collects a title, description, device items, icon resource ids and a timeout, each setter
 * returning the builder for chaining. build then makes a new LargeModalView holding a new
 * DeviceListModalContentView filled from those values and wraps it in a BelsarioModal.LargeModal.
 * Every build call makes fresh views, so one builder can yield several modals.
 */
package tv.belsario.screen.ui.api.builders

import android.content.Context
import tv.belsario.screen.router.api.model.BelsarioModal
import tv.belsario.screen.ui.api.model.DeviceListItem
import tv.belsario.screen.ui.modals.LargeModalView
import tv.belsario.screen.ui.modals.content.DeviceListModalContentView

class LargeModalWithDeviceListBuilder {
    private var title: String = ""
    private var description: String = ""
    private var deviceItems: List<DeviceListItem> = emptyList()
    /**
     * For this and the next two ids, 0 means unset, and build then skips the matching call on the
     * content view.
     */
    private var mobileAppIconResId: Int = 0
    private var castIconResId: Int = 0
    private var mobileFrameResId: Int = 0
    /**
     * If setTimeoutMs is never called, -1 is passed unchanged as timeoutMs.
     */
    private var timeoutMs: Int = -1

    fun setTitle(title: String) = apply { this.title = title }

    fun setDescription(description: String) = apply { this.description = description }

    fun setDeviceItems(items: List<DeviceListItem>) = apply { this.deviceItems = items }

    fun setMobileAppIcon(resId: Int) = apply { this.mobileAppIconResId = resId }

    fun setShowMobileIcon(show: Boolean) = apply {  }

    fun setShowCastIcon(show: Boolean) = apply {  }

    fun setCastIcon(resId: Int) = apply { this.castIconResId = resId }

    fun setMobileFrameResource(resId: Int) = apply { this.mobileFrameResId = resId }

    fun setTimeoutMs(timeoutMs: Int) = apply { this.timeoutMs = timeoutMs }

    fun build(context: Context): BelsarioModal.LargeModal {
        val largeModal = LargeModalView(context)
        val deviceListContent = DeviceListModalContentView(context)
        
        // Title and description are always passed, as empty strings if never set.
        deviceListContent.setText(title, description)
        // An empty list is passed when setDeviceItems was never called.
        deviceListContent.setDeviceItems(deviceItems)
        
        // setMobileAppIcon(0) is treated the same as never calling it.
        if (mobileAppIconResId != 0) {
            deviceListContent.setMobileAppIcon(mobileAppIconResId)
        }
        
        if (mobileFrameResId != 0) {
            deviceListContent.setMobileFrameImage(mobileFrameResId)
        }
        
        if (castIconResId != 0) {
            deviceListContent.setCastIcon(castIconResId)
        }
        
        // The content is placed in the modal view before the modal is wrapped.
        largeModal.setContentView(deviceListContent)
        // This modal has no QR code, unlike the QR variant.
        return BelsarioModal.LargeModal(largeModal, hasQR = false, timeoutMs = timeoutMs)
    }
}
