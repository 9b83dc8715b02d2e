package tv.belsario.screen.ui.notification

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow
import tv.belsario.screen.router.api.model.BelsarioNotification
import tv.belsario.screen.ui.button.ButtonCoordinates
import tv.belsario.screen.ui.button.ContinuityButtonRegistry
import tv.belsario.screen.ui.utils.Logger

/**
 * Manages notification display, auto-dismissal, and lifecycle.
 * Handles PopupWindow creation/dismissal and timeout management.
 */
class NotificationDisplayManager(private val context: Context) {

    companion object {
        private const val TAG = "NotificationDisplayMgr"
        private const val DEFAULT_TIMEOUT_MS = 3000L
    }

    private var isLoggingEnabled = true

    // State
    private var popupWindow: PopupWindow? = null
    private var currentView: View? = null
    private var timeoutHandler: Handler? = null
    private var timeoutRunnable: Runnable? = null
    private var exitAnimator: AnimatorSet? = null

    /**
     * Show a notification
     * @param notification The notification to show
     */
    fun showNotification(notification: BelsarioNotification?) {
        // Dismiss any existing notification first, without animation
        exitAnimator?.cancel()
        dismiss(shouldAnimateExit = false)

        // Check if context is still valid
        if (context is Activity && (context.isFinishing || context.isDestroyed)) {
            // A finishing or destroyed activity's window token is no longer valid for adding a
            // popup.
            Logger.warning(TAG, "SHOW", "Activity is finishing/destroyed, aborting notification", isLoggingEnabled)
            return
        }

        if (notification == null) {
            Logger.warning(TAG, "SHOW", "No SMALL modal available for notification", isLoggingEnabled)
            return
        }

        val buttonCoordinates = ContinuityButtonRegistry.currentCoordinates
        if (buttonCoordinates == null) {
            Logger.warning(TAG, "SHOW", "No button coordinates available", isLoggingEnabled)
            return
        }

        val notificationView = notification.view
        currentView = notificationView

        // Measure the view to get its actual dimensions
        notificationView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        val viewWidth = notificationView.measuredWidth
        val viewHeight = notificationView.measuredHeight

        val window = PopupWindow(
            notificationView,
            viewWidth,
            viewHeight,
            false
        )

        // Not touchable or focusable, so key and touch input keep going to the window underneath.
        window.isTouchable = false
        window.isOutsideTouchable = false
        window.isFocusable = false

        // Calculate animation position (below button)
        val (animationX, animationY) = calculateAnimationPosition(buttonCoordinates, notificationView)

        // Find button view to anchor to
        val buttonView = ContinuityButtonRegistry.getActiveButton()
        if (buttonView != null) {
            // Show at the animation start position
            window.showAtLocation(buttonView as View, Gravity.NO_GRAVITY, animationX, animationY)
            Logger.debug(TAG, "SHOW", "Notification shown at animation position ($animationX, $animationY)", isLoggingEnabled)

            // Animate notification in
            animateNotificationEnter(notificationView, animationX, animationY)

            // The enter animation's update listener moves whatever popupWindow holds, so this
            // assignment is what ties the running slide to this window.
            popupWindow = window

            // Use the notification's timeout, or default if not specified
            val timeoutMs = if (notification.timeoutMs > 0) {
                notification.timeoutMs
            } else {
                DEFAULT_TIMEOUT_MS.toInt()
            }
            startTimeout(timeoutMs)
            return
        }

        Logger.warning(TAG, "SHOW", "No anchor view available", isLoggingEnabled)
    }

    /**
     * Update the shown notification by dismissing and re-showing it
     */
    fun updateNotification(notification: BelsarioNotification?) {
        // Updates are ignored unless a notification is currently on screen.
        if (!isShowing()) {
            Logger.warning(TAG, "UPDATE", "No active notification to update", isLoggingEnabled)
            return
        }

        // A null update removes the current notification, with the exit animation.
        if (notification == null) {
            Logger.warning(TAG, "UPDATE", "No SMALL modal available for update", isLoggingEnabled)
            dismiss()
            return
        }

        // Dismiss and re-show
        showNotification(notification)
    }

    /**
     * Dismiss the current notification
     * @param shouldAnimateExit Whether to animate the dismissal (default: true)
     */
    fun dismiss(shouldAnimateExit: Boolean = true) {
        // Cancel timeout regardless
        cancelTimeout()

        if (isShowing()) {
            if (shouldAnimateExit) {
                Logger.debug(TAG, "DISMISS", "Dismissing notification with animation", isLoggingEnabled)
                // The window stays showing, and isShowing() stays true, until the 400ms exit
                // finishes and justDismiss() runs.
                animateNotificationExit {
                    justDismiss()
                }
            } else {
                Logger.debug(TAG, "DISMISS", "Dismissing notification without animation", isLoggingEnabled)
                justDismiss()
            }
        } else {
            // Just clear the reference if window is gone
            popupWindow = null
            currentView = null
        }
    }

    /**
     * Just dismiss the window without animation or callback
     */
    private fun justDismiss() {
        // Clears both references even if dismiss() throws, so later isShowing() calls return
        // false.
        popupWindow?.let { window ->
            if (window.isShowing) {
                try {
                    window.dismiss()
                    Logger.debug(TAG, "DISMISS", "Notification dismissed without animation", isLoggingEnabled)
                } catch (e: Exception) {
                    Logger.error(TAG, "DISMISS", "Error dismissing notification", e, isLoggingEnabled)
                }
            }
        }

        popupWindow = null
        currentView = null
    }

    /**
     * Check if a notification is currently showing
     */
    fun isShowing(): Boolean {
        return popupWindow?.isShowing ?: false
    }

    /**
     * Calculate animation position below button
     */
    private fun calculateAnimationPosition(
        coordinates: ButtonCoordinates,
        notificationView: View
    ): Pair<Int, Int> {
        val buttonRight = coordinates.rightX
        val buttonBottom = coordinates.bottomY

        // Use notification view's width if available, otherwise estimate
        val notificationWidth = if (notificationView.width > 0) {
            notificationView.width
        } else {
            // Estimate based on measured width
            notificationView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            notificationView.measuredWidth
        }

        // Position left edge so notification right edge aligns with button's right edge
        val xPosition = (buttonRight - notificationWidth).coerceAtLeast(16) // At least 16px from left screen edge

        // No gap - notification starts at the button's bottom edge
        val yPosition = buttonBottom

        Logger.debug(TAG, "POS_CALC", "Notification animation position: ($xPosition, $yPosition), modalWidth: $notificationWidth", isLoggingEnabled)

        return Pair(xPosition, yPosition)
    }

    /**
     * Animate notification entrance (slides down from button, fades in)
     */
    private fun animateNotificationEnter(
        notificationView: View,
        startX: Int,
        startY: Int
    ) {
        // Calculate slide distance (in pixels)
        val density = context.resources.displayMetrics.density
        // 10dp in pixels. At density 2.0 this is 20px, so the notification settles 20px below the
        // button's bottom edge.
        val slideDistance = (10 * density).toInt()

        // Enable hardware layer during the animation
        notificationView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Calculate final Y position (where notification should end)
        val endY = startY + slideDistance

        // Start fully transparent
        notificationView.alpha = 0f

        // Animate Y position AND alpha together
        val positionAnimator = ValueAnimator.ofInt(startY, endY).apply {
            addUpdateListener { animation ->
                val animatedY = animation.animatedValue as Int
                // -1 for width and height keeps the popup's current size; only its position
                // changes each frame.
                popupWindow?.update(startX, animatedY, -1, -1)
            }
        }

        // Fade in at the same time
        val fadeAnimator = ObjectAnimator.ofFloat(notificationView, "alpha", 0f, 1f)

        // Combine both animations
        val animatorSet = AnimatorSet().apply {
            playTogether(positionAnimator, fadeAnimator)
            duration = 400
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The hardware layer is only needed while alpha and position animate; dropping
                    // it afterwards frees its memory.
                    notificationView.setLayerType(View.LAYER_TYPE_NONE, null)
                }
            })
        }

        animatorSet.start()
    }

    /**
     * Animate notification exit (slides back up toward button, fades out)
     * This is the reverse of the entrance animation
     */
    private fun animateNotificationExit(onComplete: () -> Unit) {
        val view = currentView
        // With no view or no button coordinates there is nothing to animate from, so the window is
        // removed at once.
        if (view == null) {
            onComplete()
            return
        }

        // Get button coordinates for final position
        val coordinates = ContinuityButtonRegistry.currentCoordinates
        if (coordinates == null) {
            onComplete()
            return
        }

        // Calculate slide distance (in pixels)
        val density = context.resources.displayMetrics.density
        val slideDistance = (10 * density).toInt()

        // Enable hardware layer during the animation
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Calculate the position where the notification was shown
        val (startX, startY) = calculateAnimationPosition(coordinates, view)

        // Animate from the end of the entrance (startY + slideDistance) back to startY
        val fromY = startY + slideDistance  // Start at the END position (where it was)
        val toY = startY                    // End at the START position (where button is)

        // The notification is currently at its "entered" state
        // Animate from entered state to exit state
        val fromAlpha = 1f  // Fully visible (after entrance completes)
        val toAlpha = 0f    // Fully transparent

        // Animate Y position and alpha (opposite of entrance)
        val positionAnimator = ValueAnimator.ofInt(fromY, toY).apply {
            addUpdateListener { animation ->
                val animatedY = animation.animatedValue as Int
                popupWindow?.update(startX, animatedY, -1, -1)
            }
        }

        // Fade out animation
        val fadeAnimator = ObjectAnimator.ofFloat(view, "alpha", fromAlpha, toAlpha)

        // Combine both animations
        val animatorSet = AnimatorSet().apply {
            playTogether(positionAnimator, fadeAnimator)
            duration = 400 // Same duration as entrance
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // onAnimationEnd also fires after a cancel, so onComplete still removes the
                    // window.
                    view.setLayerType(View.LAYER_TYPE_NONE, null)
                    onComplete()
                }
            })
        }

        exitAnimator = animatorSet
        animatorSet.start()
    }

    /**
     * Start auto-dismiss timeout
     */
    private fun startTimeout(timeoutMs: Int) {
        // Zero or negative means no auto-dismiss. showNotification never passes one.
        if (timeoutMs <= 0) return

        // Posted on the main looper so dismiss() and the popup calls run on the UI thread.
        timeoutHandler = Handler(Looper.getMainLooper())
        timeoutRunnable = Runnable {
            Logger.debug(TAG, "TIMEOUT", "Auto-dismissing notification after ${timeoutMs}ms", isLoggingEnabled)
            dismiss()
        }

        timeoutHandler?.postDelayed(timeoutRunnable!!, timeoutMs.toLong())
    }

    /**
     * Cancel auto-dismiss timeout
     */
    private fun cancelTimeout() {
        timeoutRunnable?.let {
            timeoutHandler?.removeCallbacks(it)
        }
        // Cleared so a replaced notification's timer can never fire against a newer one.
        timeoutRunnable = null
        timeoutHandler = null
    }
}
