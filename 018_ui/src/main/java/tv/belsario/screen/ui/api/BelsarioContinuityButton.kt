/*
 * A FrameLayout that passes its clicks to a BelsarioContinuityButtonImpl and keeps
 * ContinuityButtonRegistry told whether it is on screen and where. The impl is built and
 * initialized once at construction, cleaned up on each detach, and initialized again on the next
 * attach. Layout passes and visibility changes push the view's screen position and size to the
 * registry, then register it, but only while it is visible, attached and nonzero in size. Hiding
 * or detaching removes it from the registry.
 */
package tv.belsario.screen.ui.api

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import tv.belsario.screen.ui.button.ButtonCoordinates
import tv.belsario.screen.ui.button.ContinuityButtonRegistry
import tv.belsario.screen.ui.button.BelsarioContinuityButtonImpl

class BelsarioContinuityButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        const val TAG = "ContinuityButton"
    }

    /**
     * Created once per view and kept across detach and attach cycles, so cleanup and initialize
     * run on this same object rather than on a new one.
     */
    private val buttonImpl: BelsarioContinuityButtonImpl = BelsarioContinuityButtonImpl(context, attrs, defStyleAttr, this)

    // True after a detach has cleaned up buttonImpl, until a re-attach initializes it again.
    private var implCleanedUp = false

    init {
        // Runs at construction so the impl is ready before the first attach, which is why
        // implCleanedUp starts false.
        buttonImpl.initialize()

        // Set up click listener to forward clicks to the implementation
        setOnClickListener {
            Log.d(TAG, "${hashCode()} onClick: Button clicked")
            buttonImpl.handleClick()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Skips initialize on the first attach, since construction already ran it, so initialize
        // is never called twice in a row.
        if (implCleanedUp) {
            implCleanedUp = false
            buttonImpl.initialize()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.d(TAG, "${hashCode()} onDetachedFromWindow: Button detached from window")
        // The view leaves the registry before the impl is cleaned up, and the flag is set last so
        // the next attach reinitializes.
        ContinuityButtonRegistry.unregisterButton(this)
        buttonImpl.cleanup()
        implCleanedUp = true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Tests only this view's own visibility, not its ancestors'. It runs on every qualifying
        // layout pass, so registerButton can be called many times for the same view.
        if (visibility == View.VISIBLE && width > 0 && height > 0) {
            Log.d(TAG, "${hashCode()} onLayout: Button laid out with width=$width, height=$height")
            // Coordinates go to the registry before the view is registered, here and in
            // onVisibilityChanged.
            updateCoordinatesIfVisible()
            ContinuityButtonRegistry.registerButton(this)
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        Log.d(TAG, "${hashCode()} onVisibilityChanged: visibility=$visibility, isAttachedToWindow=${isAttachedToWindow()}, width=$width, height=$height")
        // Reads isShown rather than the parameter, because changedView may be an ancestor.
        // A view that is hidden, detached or zero-sized leaves the registry, and a visible
        // laid-out view registers again.
        if (isShown && isAttachedToWindow() && width > 0 && height > 0) {
            updateCoordinatesIfVisible()
            ContinuityButtonRegistry.registerButton(this)
        } else {
            ContinuityButtonRegistry.unregisterButton(this)
        }
    }

    private fun updateCoordinatesIfVisible() {
        Log.d(TAG, "${hashCode()} updateCoordinatesIfVisible: visibility=$visibility, isAttachedToWindow=${isAttachedToWindow()}")
        if (visibility == View.VISIBLE && isAttachedToWindow()) {
            val coordinates = getButtonCoordinates()
            Log.d(TAG, "${hashCode()} updateCoordinatesIfVisible: Button coordinates updated: $coordinates")
            ContinuityButtonRegistry.updateCoordinates(coordinates)
        }
    }

    /**
     * Returns null when detached or not VISIBLE; otherwise, for example, a 200x80 view whose
     * top-left is at screen point (100, 50) gives ButtonCoordinates(100, 50, 200, 80).
     */
    private fun getButtonCoordinates(): ButtonCoordinates? {
        if (isAttachedToWindow() && visibility == View.VISIBLE) {
            val location = IntArray(2)
            getLocationOnScreen(location)
            return ButtonCoordinates(location[0], location[1], width, height)
        }
        return null
    }
}
