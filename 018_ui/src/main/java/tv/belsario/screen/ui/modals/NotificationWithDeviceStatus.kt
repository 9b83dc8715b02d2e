/*
 * Shows one connected device inside a single DeviceItemView child that fills this layout from edge
 * to edge. Each time the view is attached to a window, it reads the current continuity state from
 * the shared state manager and, if that state is connected, fills the child from it. Callers can
 * also set the item directly through setDeviceItem. Measurement enforces a minimum width taken
 * from resources.
 */
package tv.belsario.screen.ui.modals

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import tv.belsario.screen.state.api.BelsarioContinuityStateManager
import tv.belsario.screen.state.api.model.BelsarioConnectionState
import tv.belsario.screen.state.api.model.BelsarioContinuityState
import tv.belsario.screen.state.connection.model.BelsarioConnectionStatusInfo
import tv.belsario.screen.ui.R
import tv.belsario.screen.ui.api.model.DeviceListItem
import tv.belsario.screen.ui.modals.views.DeviceItemView
import tv.belsario.utils.Logger

/**
 * A Notification View which takes a DeviceListItem and shows the icon, name and status of a connected device
 */
class NotificationWithDeviceStatus @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "NotificationWithDeviceStatus"
    }

    /**
     * The child gets its look from the notification device-item style through ContextThemeWrapper,
     * not from this view's own theme.
     */
    private val deviceItemView = DeviceItemView(
        ContextThemeWrapper(context, R.style.Widget_BelsarioTV_Status_Notification_DeviceItemView)
    )
    private val stateManager = BelsarioContinuityStateManager.getInstance()
    private var stateChangeListener: ((BelsarioContinuityState) -> Unit)? = null

    init {
        deviceItemView.id = generateViewId()
        val deviceItemLayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ).apply {
            topToTop = LayoutParams.PARENT_ID
            bottomToBottom = LayoutParams.PARENT_ID
            startToStart = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
        }
        addView(deviceItemView, deviceItemLayoutParams)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The state is read once per attach, so later state changes show only after the view is
        // attached again or setDeviceItem is called.
        updateDeviceFromState(stateManager.getContinuityState())
    }

    private fun updateDeviceFromState(state: BelsarioContinuityState) {
        // This is only shown when connection is succeeded
        if (state.connectionState == BelsarioConnectionState.CONNECTED) {
            // If statusInfo is of another type, the cast gives null and the view keeps whatever it
            // showed before.
            val connectionStatusInfo = state.statusInfo as? BelsarioConnectionStatusInfo
            if (connectionStatusInfo != null) {
                // Prefers the newly connected device and falls back to the first connected one. If
                // neither exists, nothing is updated.
                val device = connectionStatusInfo.newlyConnectedDevice ?: connectionStatusInfo.connectedDevices.firstOrNull()
                if (device != null) {
                    val deviceListItem = DeviceListItem(device.device, "Connected")
                    setDeviceItem(deviceListItem)

                    Logger.d(TAG, "UPD-DEV", "device: ${device.device.friendlyName}")
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val minWidth = resources.getDimensionPixelSize(R.dimen.vzb_tv_notification_min_width)
        Logger.d(TAG, "Measured width: $measuredWidth, min width: $minWidth")
        // Needs a second measure pass when the view is too narrow. For example, a 200px result
        // with a 320px minimum is remeasured at exactly 320px wide, keeping the first pass's
        // height.
        if (measuredWidth < minWidth) {
            val widthSpec = MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.EXACTLY)
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY))
        }
    }

    /**
     * Passes the item's description straight through, so the status text is whatever the caller
     * supplies, such as "Connected" from the state path.
     */
    fun setDeviceItem(item: DeviceListItem) {
        deviceItemView.setDevice(item.device, item.description)
    }
}
