package tv.belsario.screen.status.repackaged

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import tv.belsario.screen.status.R
import tv.belsario.screen.status.api.model.DeviceListItem
import tv.belsario.utils.Logger

/**
 * Custom view container that includes DeviceItemView with fixed minimum width
 */
class NotificationDeviceItemView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    
    private val deviceView: DeviceItemView
    
    init {
        // Use theme wrapper to apply notification-specific styling
        deviceView = DeviceItemView(ContextThemeWrapper(context, R.style.Widget_BelsarioTV_Status_Notification_DeviceItemView)).apply {
            // ConstraintLayout resolves constraints through child ids, so the child needs one.
            id = generateViewId()
            
            // Set layout params to fill container
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            ).apply {
                // Pinned to all four parent edges, so the device view fills the container.
                topToTop = LayoutParams.PARENT_ID
                bottomToBottom = LayoutParams.PARENT_ID
                startToStart = LayoutParams.PARENT_ID
                endToEnd = LayoutParams.PARENT_ID
            }
        }
        addView(deviceView)
    }
    
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // First measure normally
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        
        // Get minimum width from resources
        // If the parent wants to measure less than minimum, force minimum
        val minWidth = resources.getDimensionPixelSize(R.dimen.vzb_tv_notification_min_width)
        Logger.d("NotificationWithDeviceStatus", "Measured width: $measuredWidth, min width: $minWidth")
        // Example: measured at 180 px with a 240 px minimum, the reported width becomes 240 and
        // children are measured again at the new width.
        if (measuredWidth < minWidth) {
            val newWidthSpec = MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.EXACTLY)
            // Measure again at the minimum width so children fill it
            super.onMeasure(newWidthSpec, heightMeasureSpec)
        }
    }
    
    /**
     * Set device item for the wrapped DeviceItemView
     */
    fun setDeviceItem(item: DeviceListItem) {
        // Only the device and its description are passed to the wrapped view.
        deviceView.bindDevice(item.device,item.description)
    }

    companion object
}
