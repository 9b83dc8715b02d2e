package tv.belsario.screen.status.api.ui

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import tv.belsario.screen.status.repackaged.AnchorBounds
import tv.belsario.screen.status.repackaged.ContinuityButtonHolder
import tv.belsario.screen.status.repackaged.ContinuityButtonImpl

/**
 * Custom view to display a floating button that shows continuity status information.
 */
class BelsarioContinuityButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The internal implementation backing this button.
     */
    private val buttonImpl = ContinuityButtonImpl(context, attrs, defStyleAttr, this)

    /**
     * True while [buttonImpl] is released after a detach and not yet started again.
     */
    private var implReleased = false

    companion object {
        const val TAG = "ContinuityButton"
    }

    /**
     * start() runs at construction and again on re-attach; onDetachedFromWindow releases it.
     */
    init {

        // Start the button implementation upon creation
        buttonImpl.start()

        // Set up click listener for the button
        this.setOnClickListener {
            Log.d(TAG, "${this.hashCode()} onClick: Button clicked")
            this.let { buttonImpl.onClick() }
        }
    }

    /** 
     * Updates the button's position coordinates in the shared holder if it's visible.
     * 
     * This method is called after layout changes or when visibility changes.
     */
    private fun updateCoordinatesIfVisible() {
        Log.d(TAG, "${this.hashCode()} updateCoordinatesIfVisible: visibility=${this.visibility}, isAttachedToWindow=${this.isAttachedToWindow}")
        if (this.visibility == View.VISIBLE && this.isAttachedToWindow) {
            val coordinates = getButtonCoordinates()
            Log.d(TAG, "${this.hashCode()} updateCoordinatesIfVisible: Button coordinates updated: $coordinates")
            // Coordinates are never null here, because the guard above repeats the check in
            // getButtonCoordinates.
            ContinuityButtonHolder.setCallback(coordinates)
        }
    }

    /**
     * Gets the current position and size of the button.
     * 
     * @return An [AnchorBounds] object containing the button's coordinates and dimensions,
     *         or null if the button is not attached to a window or not visible.
     */
    private fun getButtonCoordinates(): AnchorBounds? {
        if (!this.isAttachedToWindow || this.visibility != View.VISIBLE) {
            return null
        }

        // getLocationOnScreen writes the top-left corner in screen pixels: index 0 is x and index
        // 1 is y.
        val location = IntArray(2)
        this.getLocationOnScreen(location)

        return AnchorBounds(
            x = location[0],
            y = location[1],
            width = this.width,
            height = this.height
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (implReleased) {
            implReleased = false
            buttonImpl.start()
        }
    }

    /**
     * Called when the view is removed from the window.
     * 
     * 1. Clears the button reference from the [ContinuityButtonHolder]
     * 2. Releases the [ContinuityButtonImpl]
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.d(TAG, "${this.hashCode()} onDetachedFromWindow: Button detached from window")
        // The holder drops this view before buttonImpl is released.
        ContinuityButtonHolder.clearButton(this)
        buttonImpl.release()
        implReleased = true
    }
    
    /**
     * Called when the view is laid out.
     * 
     * Updates the button's position once its dimensions are known.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Only update coordinates if the view is visible and has actual dimensions
        if (this.visibility == View.VISIBLE && this.width > 0 && this.height > 0) {
            Log.d(TAG, "${this.hashCode()} onLayout: Button laid out with width=${this.width}, height=${this.height}")
            updateCoordinatesIfVisible()
            
            // Update the holder with this button instance
            ContinuityButtonHolder.setButton(this)
        }
    }

    /**
     * Called when the visibility of the view changes.
     * 
     * Keeps the [ContinuityButtonHolder]'s reference to this button up to date.
     * 
     * @param changedView The view whose visibility changed.
     * @param visibility The new visibility state (View.VISIBLE, View.GONE, etc.).
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)

        Log.d(TAG, "${this.hashCode()} onVisibilityChanged: visibility=$visibility, isAttachedToWindow=${this.isAttachedToWindow}, width=${this.width}, height=${this.height}")

        // Only update if the view is visible, attached and has actual dimensions
        if (this.isShown && this.isAttachedToWindow && this.width > 0 && this.height > 0) {
            updateCoordinatesIfVisible()
            ContinuityButtonHolder.setButton(this)
        } else {
            // Clear the button reference otherwise
            ContinuityButtonHolder.clearButton(this)
        }
    }
}
