package tv.belsario.screen.status.repackaged

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import tv.belsario.screen.status.R
import tv.belsario.screen.status.api.model.DeviceListItem

/**
 * Modal content for the Device List Modal
 * Contains the text and device list to be displayed inside the modal
 */
class DeviceListModalContent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val headerStackView: HeaderStackView
    private val deviceListView: DeviceListView
    private val mobileFrameView: MobileFrameView

    init {

        // Use style attribute or fall back to default style
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTVDeviceListModalContent,
            defStyleAttr,
            R.style.Widget_BelsarioTV_Status_DeviceListModalContent
        )

        try {

            // Resolve child styles
            val headerStyleResourceId = StyleResolver.instance.getResourceIdFromAttrs(
                R.styleable.VZBTVDeviceListModalContent_vzb_tv_headerStackViewStyle,
                context, attrs, R.styleable.VZBTVDeviceListModalContent, defStyleAttr
            )
            val deviceListViewStyleResourceId = StyleResolver.instance.getResourceIdFromAttrs(
                R.styleable.VZBTVDeviceListModalContent_vzb_tv_deviceListViewStyle,
                context, attrs, R.styleable.VZBTVDeviceListModalContent, defStyleAttr
            )
            val mobileFrameViewStyleResourceId = StyleResolver.instance.getResourceIdFromAttrs(
                R.styleable.VZBTVDeviceListModalContent_vzb_tv_mobileFrameViewStyle,
                context, attrs, R.styleable.VZBTVDeviceListModalContent, defStyleAttr
            )

            // Initialize all views (with or without specific styling)
            // Apply specific child styles and add views
            // Header - Apply style if specified
            val headerContext = if (headerStyleResourceId != 0) {
                // A non-zero id is applied as a theme overlay. The child reads its own styled
                // attributes through this wrapped context. A value of 0 keeps the modal's context
                // unchanged.
                ContextThemeWrapper(context, headerStyleResourceId)
            } else {
                context
            }
            headerStackView = HeaderStackView(headerContext).apply {
                // Siblings constrain to one another by id, so each child needs a unique id before
                // the next child's params read it. headerStackView.id is read at the list, and
                // deviceListView.id at the frame.
                id = View.generateViewId()
            }

            val headerParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                topToTop = LayoutParams.PARENT_ID
                startToStart = LayoutParams.PARENT_ID
                endToEnd = LayoutParams.PARENT_ID
            }
            addView(headerStackView, headerParams)

            // Device list view - Apply style if specified
            val deviceListContext = if (deviceListViewStyleResourceId != 0) {
                ContextThemeWrapper(context, deviceListViewStyleResourceId)
            } else {
                context
            }
            deviceListView = DeviceListView(deviceListContext).apply {
                id = View.generateViewId()
            }

            // Get layout configuration from style
            val headerToDeviceListSpacing = a.getDimensionPixelSize(
                R.styleable.VZBTVDeviceListModalContent_vzb_tv_headerToDeviceListSpacing,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_header_to_device_list_spacing)
            )
            val deviceListToMobileFrameSpacing = a.getDimensionPixelSize(
                R.styleable.VZBTVDeviceListModalContent_vzb_tv_deviceListToMobileFrameSpacing,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_device_list_to_mobile_frame_spacing)
            )
            val deviceListHeight = a.getDimensionPixelSize(
                R.styleable.VZBTVDeviceListModalContent_vzb_tv_deviceListHeight,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_device_list_height)
            )

            // The list height is fixed from the style, by default vzb_tv_device_list_height. It
            // does not grow with the number of items.
            val deviceListParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                deviceListHeight
            ).apply {
                // The views stack vertically: header at the top, list below it, then the frame
                // below the list. Each gap is a topMargin on the lower view.
                topToBottom = headerStackView.id
                startToStart = LayoutParams.PARENT_ID
                endToEnd = LayoutParams.PARENT_ID
                topMargin = headerToDeviceListSpacing
                matchConstraintMaxHeight = resources.getDimensionPixelSize(R.dimen.vzb_tv_device_list_max_height)
            }
            addView(deviceListView, deviceListParams)

            // Mobile frame view - Apply style if specified
            val mobileFrameContext = if (mobileFrameViewStyleResourceId != 0) {
                ContextThemeWrapper(context, mobileFrameViewStyleResourceId)
            } else {
                context
            }
            mobileFrameView = MobileFrameView(mobileFrameContext).apply {
                id = View.generateViewId()
            }

            val mobileFrameParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                topToBottom = deviceListView.id
                // Center horizontally
                startToStart = LayoutParams.PARENT_ID
                // A WRAP_CONTENT width constrained to both parent edges centres the frame
                // horizontally.
                endToEnd = LayoutParams.PARENT_ID
                topMargin = deviceListToMobileFrameSpacing
            }
            addView(mobileFrameView, mobileFrameParams)

        } finally {
            a.recycle()
        }
    }

    /**
     * Set the title and description in the header
     */
    fun setHeader(title: String, description: String) {
        headerStackView.setTitle(title)
        headerStackView.setDescription(description)
    }

    /**
     * Set the list of devices to display
     */
    fun setDeviceItems(items: List<DeviceListItem>) {
        // DeviceListView applies the items through post, so they are not visible when this call
        // returns.
        deviceListView.setDeviceItems(items)
    }

    /**
     * Set the mobile app icon in the frame view
     */
    fun setMobileAppIcon(resId: Int) {
        mobileFrameView.setMobileAppIcon(resId)
    }

    /**
     * Set the cast icon in the frame view
     */
    fun setCastIcon(resId: Int) {
        mobileFrameView.setCastIcon(resId)
    }

    /**
     * Set the mobile frame image
     */
    fun setMobileFrameImage(resId: Int) {
        mobileFrameView.setMobileFrameImage(resId)
    }

    /**
     * Get the mobile frame view for additional configuration if needed
     */
    fun getMobileFrameView(): MobileFrameView = mobileFrameView

    /**
     * Get the device list view for additional configuration if needed
     */
    fun getDeviceListView(): DeviceListView = deviceListView

    /**
     * Get the header stack view for configuration
     */
    fun getHeaderStackView(): HeaderStackView = headerStackView
}
