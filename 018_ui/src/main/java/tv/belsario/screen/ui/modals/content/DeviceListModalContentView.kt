/*
 * Builds a vertical stack of three child views in code (header, device list, mobile frame), each
 * styled through a theme overlay taken from this view's styled attributes and chained top to
 * bottom with ConstraintLayout constraints. While the view is attached to a window, it follows the
 * shared continuity state manager and rewrites the device list from each state it receives. A
 * listener is registered in onAttachedToWindow and removed in onDetachedFromWindow, so state
 * updates reach the list only while the view is attached. The public setters pass their values
 * straight to the children, which exist once the constructor has finished.
 */
package tv.belsario.screen.ui.modals.content

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import tv.belsario.screen.state.api.BelsarioContinuityStateManager
import tv.belsario.screen.state.api.model.BelsarioConnectionState
import tv.belsario.screen.state.api.model.BelsarioContinuityState
import tv.belsario.screen.state.connection.model.BelsarioConnectionStatusInfo
import tv.belsario.screen.ui.R
import tv.belsario.screen.ui.api.model.DeviceListItem
import tv.belsario.screen.ui.modals.utils.StyleResHelper
import tv.belsario.screen.ui.modals.views.DeviceListView
import tv.belsario.screen.ui.modals.views.HeaderStackView
import tv.belsario.screen.ui.modals.views.MobileFrameView

/**
 * Device List modal content view with styled attributes support
 */
class DeviceListModalContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    
    // HeaderStackView for managing title/description
    lateinit var headerStackView: HeaderStackView
        /**
         * Created in init; the setter is private, so callers can read the header but not replace
         * it, and the device list constrains itself to this view's id.
         */
        private set
    
    /**
     * Sits below the header at a fixed pixel height and receives every list update, both from the
     * state listener and from setDeviceItems.
     */
    lateinit var deviceListView: DeviceListView
        private set
    
    /**
     * Wraps its content and is centred horizontally below the device list by constraining both its
     * start and end to the parent.
     */
    lateinit var mobileFrameView: MobileFrameView
        private set
    
    /**
     * Fetched once when the view is constructed; every listener registration and state read in
     * this class goes through this single instance.
     */
    private val stateManager = BelsarioContinuityStateManager.getInstance()
    /**
     * Kept in a field so that onDetachedFromWindow can pass the exact lambda that was registered
     * back to the manager for removal.
     */
    private var stateChangeListener: ((BelsarioContinuityState) -> Unit)? = null
    
    /**
     * The order of creation matters: the device list reads headerStackView.id and the mobile frame
     * reads deviceListView.id in their constraints, so each view must exist before the next one is
     * built.
     */
    init {
        // Get styled attributes
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTVDeviceListModalContent,
            defStyleAttr,
            R.style.Widget_BelsarioTV_Status_DeviceListModalContent
        )
        
        // The finally block recycles the typed array even if a child view's constructor throws.
        try {
            // Resolve the style resource of each child view
            val headerStackViewStyleRes = StyleResHelper.getStyleResource(
                R.styleable.VZBTVDeviceListModalContent_vzb_tv_headerStackViewStyle,
                context, attrs, R.styleable.VZBTVDeviceListModalContent, defStyleAttr
            )
            val deviceListViewStyleRes = StyleResHelper.getStyleResource(
                R.styleable.VZBTVDeviceListModalContent_vzb_tv_deviceListViewStyle,
                context, attrs, R.styleable.VZBTVDeviceListModalContent, defStyleAttr
            )
            val mobileFrameViewStyleRes = StyleResHelper.getStyleResource(
                R.styleable.VZBTVDeviceListModalContent_vzb_tv_mobileFrameViewStyle,
                context, attrs, R.styleable.VZBTVDeviceListModalContent, defStyleAttr
            )
            
            // Create HeaderStackView with its style applied through a themed context
            val headerContext = if (headerStackViewStyleRes != 0) ContextThemeWrapper(context, headerStackViewStyleRes) else context
            
            // The header is pinned to the parent's top and stretched across the full width.
            headerStackView = HeaderStackView(headerContext).apply {
                // Each child needs a generated id because its sibling below refers to that id in a
                // topToBottom constraint.
                id = View.generateViewId()
                val headerParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    topToTop = LayoutParams.PARENT_ID
                    startToStart = LayoutParams.PARENT_ID
                    endToEnd = LayoutParams.PARENT_ID
                }
                this@DeviceListModalContentView.addView(this, headerParams)
            }
            
            // Create DeviceListView with its style applied through a themed context
            val deviceListContext = if (deviceListViewStyleRes != 0) ContextThemeWrapper(context, deviceListViewStyleRes) else context
            
            deviceListView = DeviceListView(deviceListContext).apply {
                id = View.generateViewId()
                
                // Uses the styled attribute when it is set and otherwise falls back to the dimen
                // resource.
                val headerToDeviceListSpacing = typedArray.getDimensionPixelSize(
                    R.styleable.VZBTVDeviceListModalContent_vzb_tv_headerToDeviceListSpacing, 
                    resources.getDimensionPixelSize(R.dimen.vzb_tv_header_to_device_list_spacing)
                )
                val deviceListHeight = typedArray.getDimensionPixelSize(
                    R.styleable.VZBTVDeviceListModalContent_vzb_tv_deviceListHeight, 
                    resources.getDimensionPixelSize(R.dimen.vzb_tv_device_list_height)
                )
                // The height is a fixed pixel size. If the attribute resolves to 0, the height
                // becomes ConstraintLayout's match-constraint value, and the max height set below
                // then caps how tall the list can grow.
                val deviceListParams = LayoutParams(
                    LayoutParams.MATCH_PARENT, // Always use match_parent
                    deviceListHeight
                ).apply {
                    // Places the list directly under the header, with the spacing from above as
                    // the gap between them.
                    topToBottom = headerStackView.id
                    startToStart = LayoutParams.PARENT_ID
                    endToEnd = LayoutParams.PARENT_ID
                    topMargin = headerToDeviceListSpacing
                    
                    // Set max height to prevent infinite expansion
                    matchConstraintMaxHeight = resources.getDimensionPixelSize(R.dimen.vzb_tv_device_list_max_height)
                }
                this@DeviceListModalContentView.addView(this, deviceListParams)
            }
            
            // Create MobileFrameView with its style applied through a themed context
            val mobileFrameContext = if (mobileFrameViewStyleRes != 0) ContextThemeWrapper(context, mobileFrameViewStyleRes) else context
            
            mobileFrameView = MobileFrameView(mobileFrameContext).apply {
                id = View.generateViewId()
                
                val deviceListToMobileFrameSpacing = typedArray.getDimensionPixelSize(
                    R.styleable.VZBTVDeviceListModalContent_vzb_tv_deviceListToMobileFrameSpacing, 
                    resources.getDimensionPixelSize(R.dimen.vzb_tv_device_list_to_mobile_frame_spacing)
                )
                // With wrap_content on both axes and start and end tied to the parent, the frame
                // keeps its natural size and is centred.
                val mobileFrameParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    topToBottom = deviceListView.id
                    startToStart = LayoutParams.PARENT_ID
                    endToEnd = LayoutParams.PARENT_ID
                    topMargin = deviceListToMobileFrameSpacing
                }
                this@DeviceListModalContentView.addView(this, mobileFrameParams)
            }
            
        } finally {
            // The typed array must be recycled only after all three children have read their
            // spacing and height values from it.
            typedArray.recycle()
        }
    }
    
    /**
     * Each attach registers a new listener, and the matching detach removes it, so attach and
     * detach cycles do not pile up registrations.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setupDeviceListUpdate()
    }
    
    /**
     * Setup device list updates when DeviceListModal is shown
     */
    private fun setupDeviceListUpdate() {
        // The lambda is stored before it is registered, so the field and the manager hold the same
        // instance.
        stateChangeListener = { connectionState ->
            updateDevicesFromState(connectionState)
        }
        
        stateManager.addContinuityStateChangeListener(stateChangeListener!!)
        
        // Load current state immediately
        val currentState = stateManager.getContinuityState()
        // Fills the list from the state the manager holds right now, so the view reflects it
        // without waiting for the next reported change.
        updateDevicesFromState(currentState)
    }
    
    /**
     * Update device list based on connection state
     */
    private fun updateDevicesFromState(connectionState: BelsarioContinuityState) {
        // Only CONNECTED shows devices. For example, a CONNECTED state with two connected devices
        // produces two items, each labelled "Connected", while any other state clears the list.
        if (connectionState.connectionState == BelsarioConnectionState.CONNECTED) {
            // Get connected devices from the connection status info
            val connectedState = connectionState.statusInfo as? BelsarioConnectionStatusInfo
            // When the state is CONNECTED but statusInfo is not a BelsarioConnectionStatusInfo,
            // nothing is set and the previous items stay on screen.
            if (connectedState != null) {
                // Convert to DeviceListItem format
                val deviceListItems = connectedState.connectedDevices.map { deviceWithStatus ->
                    DeviceListItem(
                        deviceWithStatus.device,
                        "Connected"
                    )
                }
                setDeviceItems(deviceListItems)
            }
        } else {
            // No devices to show when not connected
            setDeviceItems(emptyList())
        }
    }
    
    /**
     * The field is null until the first attach, so a detach without an earlier attach removes
     * nothing. The old reference stays in the field until the next attach replaces it.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        
        // Clean up listener
        stateChangeListener?.let { listener ->
            stateManager.removeContinuityStateChangeListener(listener)
        }
    }
    
    /**
     * Set title and description using HeaderStackView
     */
    fun setText(title: String, description: String) {
        // The title and description are set one after the other on the header.
        headerStackView.setTitle(title)
        headerStackView.setDescription(description)
    }
    
    /**
     * Set device list items
     */
    fun setDeviceItems(items: List<DeviceListItem>) {
        // Called both by the state listener and by outside callers, so a manual call is
        // overwritten by the next state change while the view is attached.
        deviceListView.setDeviceItems(items)
    }
    
    /**
     * Set mobile app icon
     */
    fun setMobileAppIcon(drawableRes: Int) {
        // This and the two setters below pass a drawable resource id straight to the mobile frame.
        mobileFrameView.setMobileAppIcon(drawableRes)
    }
    
    /**
     * Set cast icon
     */
    fun setCastIcon(drawableRes: Int) {
        mobileFrameView.setCastIcon(drawableRes)
    }
    
    /**
     * Set mobile frame image
     */
    fun setMobileFrameImage(drawableRes: Int) {
        mobileFrameView.setMobileFrameImage(drawableRes)
    }
    
}
