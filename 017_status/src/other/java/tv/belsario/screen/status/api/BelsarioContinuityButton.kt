package tv.belsario.screen.status.api

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import tv.belsario.screen.status.repackaged.ButtonCoordinates
import tv.belsario.screen.status.repackaged.ButtonImpl
import tv.belsario.screen.status.repackaged.ModalController

/**
 * Button that reports its on-screen coordinates to the [ModalController]
 * while it is visible and attached, and hides the modal otherwise.
 */
class BelsarioContinuityButton : FrameLayout {
    companion object {
        const val TAG = "ContinuityButton"
    }

    /**
     * Assigned in the three-argument constructor, which the other two delegate to, so it is set
     * before the click listener, detach or showSmartPrompt can reach it.
     */
    private lateinit var buttonImpl: ButtonImpl

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        buttonImpl = ButtonImpl(context, attrs, defStyleAttr, this)

        // Call initialize() in constructor
        buttonImpl.initialize()
        setOnClickListener {
            Log.d(TAG, "${hashCode()} onClick: Button clicked")
            buttonImpl.onClick()
        }
    }

    // Method to update coordinates in ModalController only if button is visible
    private fun updateCoordinatesIfVisible() {
        Log.d(TAG, "${hashCode()} updateCoordinatesIfVisible: visibility=${visibility}, isAttachedToWindow=${isAttachedToWindow}")
        if (visibility == VISIBLE && isAttachedToWindow) {
            val coordinates = getButtonCoordinates()
            Log.d(TAG, "${hashCode()} updateCoordinatesIfVisible: Button coordinates updated: $coordinates")
            ModalController.instance.updateCoordinates(coordinates)
        }
    }

    // Helper to get coordinates only if visible
    private fun getButtonCoordinates(): ButtonCoordinates? {
        // Same condition as the check in updateCoordinatesIfVisible, so null is never passed from
        // there.
        if (visibility != VISIBLE || !isAttachedToWindow) return null
        val location = IntArray(2)
        // Absolute screen position of the top-left corner, not relative to the parent, so another
        // activity can place its modal against it.
        getLocationOnScreen(location)
        return ButtonCoordinates(
            x = location[0],
            y = location[1],
            width = width,
            height = height
        )
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.d(TAG, "${hashCode()} onDetachedFromWindow: Button detached from window")
        ModalController.instance.hideFor(this)
		buttonImpl.release()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Only update coordinates when layout is complete and button is visible
        if (visibility == VISIBLE && width > 0 && height > 0) {
            Log.d(TAG, "${hashCode()} onLayout: Button laid out with width=${width}, height=${height}")
            updateCoordinatesIfVisible()
            ModalController.instance.showFor(this)
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        Log.d(TAG, "${hashCode()} onVisibilityChanged: visibility=${visibility}, isAttachedToWindow=${isAttachedToWindow}, width=${width}, height=${height}")
        // Only update coordinates when visibility changes to VISIBLE and button is properly laid out
        if (isShown && isAttachedToWindow && width > 0 && height > 0) {
            updateCoordinatesIfVisible()
            ModalController.instance.showFor(this)
        } else {
            ModalController.instance.hideFor(this)
        }
    }

	fun showSmartPrompt() {
		buttonImpl.show(0)
	}
}
