package tv.belsario.screen.ui.button

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

import tv.belsario.screen.state.api.BelsarioContinuityStateManager
import tv.belsario.screen.state.api.model.BelsarioConnectionState
import tv.belsario.screen.state.api.model.BelsarioContinuityState
import tv.belsario.screen.ui.R
import tv.belsario.screen.ui.api.BelsarioStatusActivity
import tv.belsario.utils.Logger

class BelsarioContinuityButtonImpl(
    private val context: Context,
    private val attrs: AttributeSet?,
    private val defStyleAttr: Int,
    private val containerView: FrameLayout
) {
    
    companion object {
        private const val TAG = "ContinuityButtonImpl"
        private const val ENTRY_POINT = "CAST_ICON"
    }
    
    // Services
    private val stateManager = BelsarioContinuityStateManager.getInstance()
    
    // Coroutine scope for this button
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    // UI Components  
    private lateinit var iconView: ImageView
    
    // State
    private var currentState: BelsarioContinuityState? = null
    
    // Modal management
    private var modalContainer: ViewGroup? = null
    
    /**
     * Kept in one field so cleanup() removes the same instance that was added; a fresh lambda
     * would not match.
     */
    private val stateChangeCallback: (BelsarioContinuityState) -> Unit = { state ->
        Logger.d(TAG, "RECV", state.toString())
        currentState = state
        currentState?.let { updateButtonAppearance() }
    }

    // Attribute values with defaults
    // Selector resources for color states
    private var backgroundSelectorResId: Int = 0
    private var iconTintSelectorResId: Int = 0
    
    /**
     * Set from the attributes, or from the default style when attrs is null.
     */
    private var settledIconSize: Int = 0
    
    /**
     * Initialize the button implementation
     */
    fun initialize() {
        // Must come first: the callback touches iconView, which is lateinit until the layout is
        // inflated. A re-initialize after cleanup() keeps the views already inflated.
        if (!::iconView.isInitialized) setupView()
        subscribeToStatusUpdates()
        // Read after subscribing, so a change between the two steps is not lost, and shown at once.
        currentState = stateManager.getContinuityState()
        updateButtonAppearance()
    }
    
    private fun setupView() {
        // Inflate the layout - create the views directly within the provided container
        val inflater = LayoutInflater.from(context)
        // With attachToRoot true, the container is returned, so the lookup below searches the
        // container.
        val view = inflater.inflate(R.layout.belsario_continuity_button, containerView, true)
        
        // Get references to child views that are now in the container
        iconView = view.findViewById<ImageView>(R.id.belsario_continuity_icon)!!
        
        // Extract and apply attributes (the default style's when the button is made in code)
        applyAttributes(attrs, defStyleAttr)
        
        applyStylesToViews()
    }
    
    private fun applyAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        // The fallback style applies when neither the XML nor the theme attribute sets a value.
        context.obtainStyledAttributes(
            attrs,
            R.styleable.ContinuityButton, 
            defStyleAttr,
            R.style.Widget_BelsarioTV_Status_ContinuityButton
        ).apply {
            try {
                // Get selector resource IDs
                backgroundSelectorResId = getResourceId(R.styleable.ContinuityButton_vzb_continuityButtonBackgroundSelector, 0)
                iconTintSelectorResId = getResourceId(R.styleable.ContinuityButton_vzb_continuityButtonIconTintSelector, 0)
                
                // Sizes
                settledIconSize = getDimensionPixelSize(
                    R.styleable.ContinuityButton_vzb_continuityButtonIconSize,
                    context.resources.getDimensionPixelSize(R.dimen.continuity_button_icon_size_default)
                )

                Logger.d(TAG, "STYLE_READ", "Icon color res: $iconTintSelectorResId, BG color res: $backgroundSelectorResId")
            } finally {
                // In finally, so the TypedArray is recycled even if a read throws.
                recycle()
            }
        }
    }
    
    private fun applyStylesToViews() {
        // Apply icon size from attributes
        val iconLayoutParams = iconView.layoutParams
        iconLayoutParams.width = settledIconSize
        iconLayoutParams.height = settledIconSize
        // Reassigning, rather than only mutating, makes the view request a new layout.
        iconView.layoutParams = iconLayoutParams

        // Apply icon tint selector
        if (iconTintSelectorResId != 0) {
            ImageViewCompat.setImageTintList(iconView, ContextCompat.getColorStateList(context, iconTintSelectorResId))
        }

        // Set background selector on container
        if (backgroundSelectorResId != 0) {
            containerView.setBackgroundResource(backgroundSelectorResId)
        }

        Logger.d(TAG, "STYLE_APPLY", "Applied styles to views")
    }
    
    private fun subscribeToStatusUpdates() {
        Logger.d(TAG, "SUBSCRIBE", "Subscribing to status updates")
        stateManager.addContinuityStateChangeListener(stateChangeCallback)
    }
    
    private fun updateButtonAppearance() {
        val connectionState = currentState?.connectionState
        
        // Every other state, including a null state, shows the not-connected icon.
        if (connectionState == BelsarioConnectionState.CONNECTED) {
            // Show connected icon
            updateIcon(R.drawable.vzb_cast_icon_connected)
        } else {
            // Show default icon
            updateIcon(R.drawable.vzb_cast_icon_not_connected)
        }
    }
    
    private fun updateIcon(iconResourceId: Int) {
        if (iconResourceId != 0) {
            try {
                iconView.setImageResource(iconResourceId)
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to set icon resource: $iconResourceId", e)
            }
        } else {
            Logger.w(TAG, "ICON_NULL", "Icon resource ID is 0, no icon set")
        }
    }
    
    // === Click handling methods ===
    
    fun handleClick() {
        Logger.d(TAG, "CLICK", "${containerView.hashCode()} button coordinates = ${ContinuityButtonRegistry.currentCoordinates}")
        // Only allow once a state is known
        if (currentState != null) {
            showModal()
        }
    }

    // === Modal Methods ===

    private fun showModal() {
        Logger.d(TAG, "MODAL_SHOW", "Launching status activity")

        val activityContext = getActivityContext()
        if (activityContext != null) {
            val intent = BelsarioStatusActivity.createModalIntent(activityContext, entryPoint = ENTRY_POINT)
            activityContext.startActivity(intent)
            Logger.d(TAG, "MODAL_LAUNCHED", "Status activity launched successfully")
        } else {
            Logger.e(TAG, "Could not find activity context to launch modal")
        }
    }
    
    /**
     * Views can hold a ContextWrapper around the Activity, so the base contexts are unwrapped
     * until an Activity is found.
     */
    private fun getActivityContext(): Context? {
        var context: Context? = containerView.context
        while (context != null) {
            if (context is Activity) {
                Logger.d(TAG, "ACTIVITY_FOUND", "Found activity context: ${context.javaClass.simpleName}")
                return context
            }
            // A context that is not a wrapper ends the search.
            context = if (context is ContextWrapper) context.baseContext else null
        }
        Logger.w(TAG, "ACTIVITY_NOT_FOUND", "Could not find activity context")
        return null
    }

    fun cleanup() {
        // Removed first, so no later callback updates a view that is being torn down.
        stateManager.removeContinuityStateChangeListener(stateChangeCallback)
        coroutineScope.cancel()
        
        // Clean up any active modals
        modalContainer?.let { modal ->
            (modal.parent as? ViewGroup)?.removeView(modal)
        }
    }
}
