/*
 * Assembles a large modal whose body lists devices. Build creates a LargeModalView and a
 * DeviceListModalContent for the given Context, fills the content's header and device list,
 * applies each image resource that was set, places the content inside the modal view and wraps it
 * as a LargeModal marked without a QR code. Each build makes new views, so one builder can serve
 * several contexts.
 */
package tv.belsario.screen.status.api.builders

import android.content.Context
import tv.belsario.screen.status.api.model.DeviceListItem
import tv.belsario.screen.status.api.model.BelsarioModal
import tv.belsario.screen.status.repackaged.DeviceListModalContent
import tv.belsario.screen.status.repackaged.LargeModalView

/**
 * Builder for large modals with device lists
 */
class LargeModalWithDeviceListBuilder {
    private var title: String = ""
    private var description: String = ""
    private var deviceItems: List<DeviceListItem> = emptyList()
    private var mobileAppIconResId: Int = 0
    private var castIconResId: Int = 0
    private var mobileFrameResId: Int = 0
    /**
     * -1 reaches the modal unchanged unless setTimeoutMs replaces it.
     */
    private var timeoutMs: Int = -1

    fun setTitle(title: String) = apply { this.title = title }

    fun setDescription(description: String) = apply { this.description = description }

    fun setDeviceItems(items: List<DeviceListItem>) = apply { this.deviceItems = items }

    fun setMobileAppIcon(resId: Int) = apply { this.mobileAppIconResId = resId }

    // Has no effect
    fun setShowMobileIcon(show: Boolean) = apply { }

    // Has no effect
    fun setShowCastIcon(show: Boolean) = apply { }

    fun setCastIcon(resId: Int) = apply { this.castIconResId = resId }

    fun setMobileFrameResource(resId: Int) = apply { this.mobileFrameResId = resId }

    fun setTimeoutMs(timeoutMs: Int) = apply { this.timeoutMs = timeoutMs }

    fun build(context: Context): BelsarioModal.LargeModal {
        val modalView = LargeModalView(context)
        val contentView = DeviceListModalContent(context)

        contentView.setHeader(title, description)
        contentView.setDeviceItems(deviceItems)

        // Resource id 0 marks an image left unset, so the content view's setter is skipped for it;
        // the same test guards the frame image and cast icon below.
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
            hasQR = false,
            timeoutMs = timeoutMs
        )
    }
}
