package tv.belsario.screen.status.repackaged

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.PopupWindow
import tv.belsario.screen.status.api.BelsarioContinuityStatus

/**
 * Shows one non-touchable PopupWindow beside the continuity button, positioned from
 * ContinuityButtonHolder. A new show() always replaces the current popup.
 */
class NotificationDisplayManager(private val context: Context) {
    
    /**
     * Set only after showAtLocation succeeds. isShowing is derived from it.
     */
    private var popupWindow: PopupWindow? = null
    private var notificationView: View? = null
    
    // For auto-dismiss timeout
    private var handler: Handler? = null
    /**
     * Pending auto-dismiss. Every dismiss() cancels it first, so a timer never fires for a popup
     * that was already replaced.
     */
    private var timeoutRunnable: Runnable? = null
    
    private var loggingEnabled = true // Enable logging by default
    
    /**
     * Show notification modal
     * @param status The status update that contains modal information
     */
    fun show(status: BelsarioContinuityStatus) {
        // Dismiss any existing popup
        dismiss(false)
        
        // Don't show popup if activity is finishing or destroyed
        if (context is Activity && (context.isFinishing || context.isDestroyed)) {
            // Showing a window for a finishing or destroyed activity fails. The old popup has
            // already been removed without animation at this point.
            AndroidActionLogger.warning(
                "NotificationDisplayMgr",
                "SHOW",
                "Activity is finishing/destroyed, aborting notification",
                loggingEnabled
            )
            return
        }
        
        // Get SMALL modal for notification
        val notification = status.getNotification(context)
        if (notification == null) {
            AndroidActionLogger.warning(
                "NotificationDisplayMgr",
                "SHOW",
                "No SMALL modal available for notification",
                loggingEnabled
            )
            return
        }
        
        // Get button coordinates from holder
        val coordinates = ContinuityButtonHolder.getCallback()
        // Without the button's bounds there is no position, so nothing is shown.
        if (coordinates == null) {
            AndroidActionLogger.warning(
                "NotificationDisplayMgr",
                "SHOW",
                "No button coordinates available",
                loggingEnabled
            )
            return
        }
        
        // Create the view
        val view = notification.view
        notificationView = view
        
        // Get view dimensions
        view.measure(
            android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED),
            android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED)
        )
        // The specs are UNSPECIFIED, so the popup takes the content's natural size and no parent
        // limit applies.
        val width = view.measuredWidth
        val height = view.measuredHeight
        
        // Create popup window
        val window = PopupWindow(
            view,
            width,
            height,
            false // Not focusable
        ).apply {
            // Allow clicks to pass through
            isTouchable = false
            // With isTouchable false, touches pass to the windows beneath, and the popup never
            // takes focus.
            isOutsideTouchable = false
            isFocusable = false
        }
        
        // Calculate position and show popup
        val (x, y) = calculatePosition(coordinates, view)
        // The anchor only provides the window token. With NO_GRAVITY, x and y are absolute window
        // coordinates.
        val anchor = ContinuityButtonHolder.getButton()
        if (anchor != null) {
            window.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, x, y)
            AndroidActionLogger.debug(
                "NotificationDisplayMgr",
                "SHOW",
                "Notification shown at animation position ($x, $y)",
                loggingEnabled
            )
            
            // Animate the modal in
            animateIn(view, x, y)
            // The position updates in animateIn read this field, so they do nothing until it is
            // assigned.
            popupWindow = window
        } else {
            AndroidActionLogger.warning(
                "NotificationDisplayMgr",
                "SHOW",
                "No anchor view available",
                loggingEnabled
            )
            // Without an anchor no window is shown and no timer is scheduled.
            return
        }
        
        // Setup auto-dismiss if needed
        val timeout = if (notification.timeoutMs > 0) notification.timeoutMs else 3000
        // A timeoutMs of zero or less falls back to 3000 ms, so every shown notification gets a
        // timer.
        scheduleAutoDismiss(timeout)
    }
    
    /**
     * Update existing notification content
     * @param status The status update that contains modal information
     */
    fun update(status: BelsarioContinuityStatus) {
        // Only a popup that is already showing is replaced. Otherwise this is a no-op.
        if (!isShowing) {
            AndroidActionLogger.warning(
                "NotificationDisplayMgr",
                "UPDATE",
                "No active notification to update",
                loggingEnabled
            )
            return
        }
        
        // Get new notification content
        val notification = status.getNotification(context)
        // The notification is fetched here only to choose between dismissing and re-showing;
        // show() fetches it again.
        if (notification == null) {
            AndroidActionLogger.warning(
                "NotificationDisplayMgr",
                "UPDATE",
                "No SMALL modal available for update",
                loggingEnabled
            )
            // If no modal, dismiss current notification
            dismiss()
            return
        }
        
        // Push update - dismiss old and show new
        show(status)
    }
    
    /**
     * Dismiss the notification popup
     * @param animate Whether to animate out before dismissing (default: true)
     */
    fun dismiss(animate: Boolean = true) {
        // Cancel first so the timeout cannot call dismiss again while the fade-out runs.
        cancelAutoDismiss()
        if (isShowing) {
            if (animate) {
                AndroidActionLogger.debug(
                    "NotificationDisplayMgr",
                    "DISMISS",
                    "Dismissing notification with animation",
                    loggingEnabled
                )
                // The fields are cleared only when the fade-out ends. Until then isShowing stays
                // true.
                val window = popupWindow
                animateOut { if (popupWindow === window) dismissWindow() }
            } else {
                AndroidActionLogger.debug(
                    "NotificationDisplayMgr",
                    "DISMISS",
                    "Dismissing notification without animation",
                    loggingEnabled
                )
                dismissWindow()
            }
        } else {
            // Drops leftover references when the window is no longer showing, for example after
            // show() returned early with notificationView already set.
            popupWindow = null
            notificationView = null
        }
    }
    
    /**
     * Check if notification is currently showing
     */
    val isShowing: Boolean
        get() = popupWindow?.isShowing == true
    
    /**
     * Calculate the position for the notification modal
     */
    private fun calculatePosition(coordinates: AnchorBounds, modalView: View): Pair<Int, Int> {
        // Example: a button at x=500 with a 300 px modal gives modalX=200. A button at x=200 gives
        // -100, which is clamped to 16 px. modalY is always the button's y.
        val buttonX = coordinates.x
        val buttonY = coordinates.y
        
        // Get modal dimensions
        val modalWidth = if (modalView.width > 0) {
            modalView.width
        } else {
            modalView.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED),
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED)
            )
            modalView.measuredWidth
        }
        
        // Calculate notification position: right edge at button x, at least 16px from the left
        val modalX = (buttonX - modalWidth).coerceAtLeast(16)
        
        // Top-aligned with button (0px offset) for notification modal
        val modalY = buttonY
        
        AndroidActionLogger.debug(
            "NotificationDisplayMgr",
            "POS_CALC",
            "Notification animation position: ($modalX, $modalY), modalWidth: $modalWidth",
            loggingEnabled
        )
        
        return Pair(modalX, modalY)
    }
    
    /**
     * Animate the notification modal in
     */
    private fun animateIn(view: View, targetX: Int, targetY: Int) {
        // 10 dp in pixels, e.g. 20 px at density 2.0.
        val offsetY = (10 * context.resources.displayMetrics.density).toInt() // 10dp in pixels
        
        // Enable hardware acceleration for smooth animation
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        
        // Offset position (lower)
        val startY = targetY + offsetY
        
        // Set initial alpha
        view.alpha = 0f
        
        // Create position animator using window-based movement
        val positionAnimator = ValueAnimator.ofInt(targetY, startY)
        // The window itself is moved, not the view. -1 for width and height keeps the popup's
        // current size.
        positionAnimator.addUpdateListener { animation ->
            val currentY = animation.animatedValue as Int
            // Update popup window position instead of view translation
            popupWindow?.update(targetX, currentY, -1, -1)
        }
        
        // Create fade animator
        val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        
        // Play animations together
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(positionAnimator, alphaAnimator)
        
        // Set duration
        animatorSet.duration = 400L
        
        // The hardware layer is used only for the duration of the animation.
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Reset layer type after animation
                view.setLayerType(View.LAYER_TYPE_NONE, null)
            }
        })
        
        animatorSet.start()
    }
    
    /**
     * Animate the notification modal out
     */
    private fun animateOut(onComplete: () -> Unit) {
        val view = notificationView
        val window = popupWindow
        // With no view or no bounds there is nothing to animate, but onComplete still runs so the
        // window gets dismissed.
        if (view == null) {
            onComplete()
            return
        }
        
        // Get current window position
        val coordinates = ContinuityButtonHolder.getCallback()
        if (coordinates == null) {
            onComplete()
            return
        }
        
        val offsetY = (10 * context.resources.displayMetrics.density).toInt() // 10dp in pixels
        
        // Enable hardware acceleration for smooth animation
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        
        // Get current position (should be original position)
        val (currentX, currentY) = calculatePosition(coordinates, view)
        
        // Offset position (lower)
        val endY = currentY + offsetY
        
        // Create position animator using window-based movement
        val positionAnimator = ValueAnimator.ofInt(endY, currentY)
        positionAnimator.addUpdateListener { animation ->
            val animatedY = animation.animatedValue as Int
            // Update popup window position instead of view translation
            window?.update(currentX, animatedY, -1, -1)
        }
        
        // Create fade animator
        val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
        
        // Play animations together
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(positionAnimator, alphaAnimator)
        
        // Set duration
        animatorSet.duration = 400L
        
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Reset layer type after animation
                view.setLayerType(View.LAYER_TYPE_NONE, null)
                // onAnimationEnd also fires on cancel, so the window is dismissed either way.
                onComplete()
            }
        })
        
        animatorSet.start()
    }
    
    /**
     * Actually dismiss the popup window without animation
     */
    private fun dismissWindow() {
        popupWindow?.let { window ->
            if (window.isShowing) {
                // Exceptions from dismiss are logged and swallowed. The fields below are cleared
                // regardless.
                try {
                    window.dismiss()
                    AndroidActionLogger.debug(
                        "NotificationDisplayMgr",
                        "DISMISS",
                        "Notification dismissed without animation",
                        loggingEnabled
                    )
                } catch (e: Exception) {
                    AndroidActionLogger.error(
                        "NotificationDisplayMgr",
                        "DISMISS",
                        "Error dismissing notification",
                        e,
                        loggingEnabled
                    )
                }
            }
        }
        popupWindow = null
        notificationView = null
    }
    
    /**
     * Values of zero or less schedule nothing.
     */
    private fun scheduleAutoDismiss(timeoutMs: Int) {
        if (timeoutMs <= 0) return
        
        // The main looper makes dismiss() run on the UI thread, whatever thread scheduled it.
        handler = Handler(Looper.getMainLooper())
        timeoutRunnable = Runnable {
            AndroidActionLogger.debug(
                "NotificationDisplayMgr",
                "TIMEOUT",
                "Auto-dismissing notification after ${timeoutMs}ms",
                loggingEnabled
            )
            dismiss()
        }
        
        // timeoutRunnable was assigned just above.
        handler?.postDelayed(timeoutRunnable!!, timeoutMs.toLong())
    }
    
    private fun cancelAutoDismiss() {
        timeoutRunnable?.let {
            handler?.removeCallbacks(it)
        }
        timeoutRunnable = null
        // A new Handler is created for each schedule, so both references are dropped here.
        handler = null
    }

    companion object
}
