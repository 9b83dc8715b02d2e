package tv.belsario.screen.status.api.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import org.json.JSONObject

import tv.belsario.metrics.MetricsEvent
import tv.belsario.metrics.MetricsProperties
import tv.belsario.metrics.BelsarioMetricsProvider
import tv.belsario.screen.status.R
import tv.belsario.screen.status.api.BelsarioContinuityStatus
import tv.belsario.screen.status.api.BelsarioContinuityStatusManager
import tv.belsario.screen.status.api.model.DismissReason
import tv.belsario.screen.status.api.model.BelsarioModal
import tv.belsario.screen.status.api.types.BelsarioModalSize
import tv.belsario.screen.status.repackaged.AnchorBounds
import tv.belsario.screen.status.repackaged.ContinuityButtonHolder
import tv.belsario.screen.status.repackaged.LargeModalView
import tv.belsario.screen.status.repackaged.TaggedActionLogger
import tv.belsario.screen.status.repackaged.UISessionManager

class BelsarioStatusActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "BelsarioStatusActivity"
        private const val EXTRA_MODAL_SIZE = "modal_size"
        private const val EXTRA_OVERRIDE_TIMEOUT = "override_timeout"
        private const val EXTRA_MODAL_ENTRY_POINT = "modal_entry_point"

        /**
         * Creates an intent to launch the modal with optional override of auto-dismiss timeout
         */
        fun createModalIntent(
            context: Context,
            modalSize: BelsarioModalSize = BelsarioModalSize.LARGE,
            autoDismissTimeoutMs: Long = 0,
            entryPoint: String
        ): Intent {
            return Intent(context, BelsarioStatusActivity::class.java).apply {
                putExtra(EXTRA_MODAL_SIZE, modalSize.name)
                // Only set timeout if positive (otherwise the modal default is used)
                if (autoDismissTimeoutMs > 0) {
                    // Stored as Int because it is read back with getIntExtra. A Long above
                    // Int.MAX_VALUE keeps only its low 32 bits.
                    putExtra(EXTRA_OVERRIDE_TIMEOUT, autoDismissTimeoutMs.toInt())
                }
                
                putExtra(EXTRA_MODAL_ENTRY_POINT, entryPoint)
            }
        }
    }

    // ------------
    // Member vars
    // ------------
    private var modalSize = BelsarioModalSize.LARGE
    private var rootLayout: RelativeLayout? = null
    private var currentLargeModalView: LargeModalView? = null
    private var monitorHandler: android.os.Handler? = null
    private var monitorRunnable: Runnable? = null

    // ------------------
    // Broadcast receiver
    // ------------------
    private val receiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                android.util.Log
                    .d(TAG, "Received broadcast: ${intent.action}")
                // Must match the IntentFilter action registered in onCreate. LocalBroadcastManager
                // delivers only within this process.
                if (intent.action == "ACTION_CLEAR_UI") {
                    android.util.Log.d(TAG, "Received clear UI broadcast")
                    finish()
                }
            }
        }

    // ----------
    // Overrides
    // ----------
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        TaggedActionLogger.debug(TAG, "CREATE", "")

        // The name written by createModalIntent is parsed back with valueOf, which throws on an
        // unknown name. A missing extra falls back to LARGE.
        modalSize =
            intent
                .getStringExtra(EXTRA_MODAL_SIZE)
                ?.let { BelsarioModalSize.valueOf(it) }
                ?: BelsarioModalSize.LARGE

        // Set a semi-transparent overlay
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes.dimAmount = 0.6f

        // Use transparent background so we only see the modal and
        // any client provided background
        val layout = RelativeLayout(this)
        layout.setBackgroundColor(Color.TRANSPARENT)
        rootLayout = layout

        // The layout is set before the modal is shown, so rootLayout is attached when views are
        // added to it.
        setContentView(layout)

        // Show modal based on current status rather than requiring updateWithStatus
        showModalBasedOnCurrentStatus()

        // Listen for clear UI broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(
            receiver,
            IntentFilter("ACTION_CLEAR_UI"),
        )

        // Register this modal with UISessionManager
        UISessionManager.getInstance().registerModal(this)

        // Start main thread monitoring to detect blocking
        startMainThreadMonitoring()
    }

    private fun startMainThreadMonitoring() {
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        val checkRunnable =
            object : Runnable {
                override fun run() {
                    val startTime = System.nanoTime()
                    handler.post {
                        // Time the posted task waited in the main queue, in ms. For example,
                        // 20_000_000 ns becomes 20, which is over the 16 ms frame budget.
                        val blockTime = (System.nanoTime() - startTime) / 1_000_000
                        if (blockTime > 16) {
                            // ~60 FPS threshold
                            android.util.Log
                                .w(TAG, "Main thread blocked for ${blockTime}ms")
                        }
                    }
                    // This re-posts itself every 100 ms until it is removed in onDestroy.
                    handler.postDelayed(this, 100)
                }
            }
        monitorHandler = handler
        monitorRunnable = checkRunnable
        handler.post(checkRunnable)
    }

    private fun showModalBasedOnCurrentStatus() {
        // Get current status from BelsarioContinuityStatusManager
        val currentStatus = BelsarioContinuityStatusManager.instance.getCurrentStatus()
        // With no status yet, nothing is shown and the activity keeps its empty transparent
        // layout.
        if (currentStatus != null) {
            // Check if status is terminal - if so, finish activity
            if (currentStatus.isTerminal) {
                android.util.Log.d(TAG, "Status is terminal, finishing activity")
                finish()
                return
            }

            // Show modal for current status, honouring any override timeout
            showModalForStatus(currentStatus, true)
        }
    }

    private fun showModalForStatus(status: BelsarioContinuityStatus, considerOverrideTimeout: Boolean) {
        // Get the appropriate modal based on size
        val modal = status.getModal(modalSize, this)

        if (modal == null) {
            android.util.Log.w(TAG, "No modal available for size: $modalSize")
            finish()
            return
        }

        // Replace existing modal/UI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop no modal is shown, and the activity stays open.
            showModal(modal, considerOverrideTimeout)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        android.util.Log.d(TAG, "onDestroy called")
        // Stop listening for clear UI broadcasts
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        // Clean up auto-dismiss timer
        currentLargeModalView?.cancelAutoDismiss()
        monitorRunnable?.let { monitorHandler?.removeCallbacks(it) }
        // Unregister this modal from UISessionManager
        UISessionManager.getInstance().unregisterModal(this)
    }

    // ----------------
    // Private methods
    // ----------------
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun showModal(
        modal: BelsarioModal,
        considerOverrideTimeout: Boolean,
    ) {
        when (modal) {
            is BelsarioModal.LargeModal -> showLargeModal(modal, considerOverrideTimeout)
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun showLargeModal(
        modal: BelsarioModal.LargeModal,
        considerOverrideTimeout: Boolean,
    ) {
        // First show when no modal is currently displayed
        val isInitialShow = currentLargeModalView == null

        // Remove existing modal if any
        currentLargeModalView?.let {
            // Dismissing with NEW_STATUS_ARRIVED hits the listener branch that does nothing, so
            // replacing a modal never finishes the activity.
            it.dismiss(DismissReason.NEW_STATUS_ARRIVED)
            rootLayout?.removeView(it)
        }

        // Get the view from the modal
        val newModalView = modal.view
        // This is set before the bounds check, so onDestroy can still cancel the timer on it if
        // the activity finishes here.
        currentLargeModalView = newModalView

        // Set up dismiss listener
        newModalView.setOnDismissListener { reason -> 
            android.util.Log.d(TAG, "Modal dismissed with reason: $reason")
            when (reason) {
                DismissReason.DISMISS_SELECTED -> {
                    // User clicked, exiting
                    android.util.Log.d(TAG, "User clicked dismiss button")
                    // isInitialShow is captured when the listener is set, so the exit animation
                    // reverses the entry only for a view that was animated in.
                    animateModalExit(isInitialShow) { finish() }
                }
                DismissReason.TIMED_OUT -> {
                    // Timed out, exiting
                    android.util.Log.d(TAG, "Modal timed out")
                    animateModalExit(isInitialShow) { finish() }
                }
                DismissReason.BACK_PRESSED -> {
                    // Back press, exiting
                    android.util.Log.d(TAG, "Modal dismissed by back press")
                    // This calls the superclass directly, skipping this activity's onBackPressed
                    // override, so the back press is not routed into dismiss a second time.
                    animateModalExit(isInitialShow) { super.onBackPressed() }
                }
                DismissReason.NEW_STATUS_ARRIVED -> {
                    // New status arrived, adding new modal
                    android.util.Log.d(TAG, "Modal dismissed externally (new status)")
                    // Do nothing - new modal will be added
                }
            }
        }

        // Get button coordinates
        val coordinates = ContinuityButtonHolder.getCallback()
        // Without button bounds the modal cannot be placed, so the activity closes before the view
        // is added.
        if (coordinates == null) {
            android.util.Log.w(TAG, "No button coordinates available")
            finish()
            return
        }

        val logMessage = "Coordinates: ${coordinates.toString()}"
        TaggedActionLogger.debug(TAG, "SHOW_MODAL", logMessage)
        
        // The view is added before positioning: addView gives it RelativeLayout params, which the
        // casts in positionModalForAnimation and positionModal rely on.
        rootLayout?.addView(newModalView)
        val modalEntryPoint = intent.getStringExtra(EXTRA_MODAL_ENTRY_POINT)
        BelsarioMetricsProvider.getBelsarioMetrics().log(
            MetricsEvent.SCREEN_CAST_QR_CODE_SHOWN.name, JSONObject().apply {
                this.put(MetricsProperties.Key.SCREEN_MODAL_ENTRY_POINT.name, modalEntryPoint)
                // The route is "content-browsing" when the modal has a QR code, otherwise
                // "search".
                this.put(MetricsProperties.Key.SCREEN_ROUTE.name, if (modal.hasQR) "content-browsing" else "search")
            }
        )
        
        

        // For status updates, position the modal but don't animate
        if (isInitialShow) {
            // Position modal off-screen but in final position for animation
            positionModalForAnimation(newModalView, coordinates)
        } else {
            // Position normally for updates
            positionModal(newModalView, coordinates)
        }

        // Animate modal appearance or start timer based on context
        val shouldAnimate = isInitialShow

        android.util.Log.d(TAG, "Checking if first show: $shouldAnimate")

        // First show: animate, then start the timer. Update: already positioned, so the timer
        // starts now.
        if (shouldAnimate) {
            animateModalEnter(newModalView, coordinates, modal, considerOverrideTimeout, modalEntryPoint, isInitialShow)
        } else {
            // Start auto-dismiss timer immediately for status updates
            android.util.Log.d(TAG, "Skipping animation for status update")
            startTimerIfNeeded(modal, considerOverrideTimeout, modalEntryPoint, isInitialShow)
        }
    }

    private fun positionModalForAnimation(
        modalView: View,
        coordinates: AnchorBounds,
    ) {
        // Calculate modal anchor point - align with button's right edge
        val modalAnchorX = coordinates.right()
        val modalAnchorY = coordinates.top()

        // Use actual modal width if available, otherwise use default
        val actualModalWidth = if (modalView.width > 0) modalView.width else resources.getDimensionPixelSize(R.dimen.vzb_tv_modal_width)
        // Right-align with the button, clamped to at least 16 px. For example, right 300 and width
        // 400 gives -100, clamped to 16.
        val modalX = (modalAnchorX - actualModalWidth).coerceAtLeast(16)
        // The animated path anchors at the button's top, then translates down by height() plus
        // 10dp. This ends where positionModal puts it (bottom() plus 10dp) when height() equals
        // bottom() minus top().
        val modalY = modalAnchorY

        val layoutParams = modalView.layoutParams as RelativeLayout.LayoutParams
        layoutParams.leftMargin = modalX
        layoutParams.topMargin = modalY
        modalView.layoutParams = layoutParams

        android.util.Log.d(TAG, "Modal positioned for animation at: X=$modalX, Y=$modalY")
    }

    private fun animateModalEnter(
        modalView: LargeModalView,
        coordinates: AnchorBounds,
        modal: BelsarioModal.LargeModal,
        considerOverrideTimeout: Boolean,
        modalEntryPoint: String?,
        isFirstShow: Boolean
    ) {
        // Calculate ending offset (just below the button)
        val marginTop = (10 * resources.displayMetrics.density).toInt() // 10dp margin
        val startY = 0f
        // Example: a 60 px button at density 1.5 gives a 15 px margin, so endY = 75f.
        val endY = (coordinates.height() + marginTop).toFloat()

        // Create animations using translationY for smooth, tween-like animation
        val translateAnimator =
            ObjectAnimator.ofFloat(modalView, "translationY", startY, endY)
        val alphaAnimator = ObjectAnimator.ofFloat(modalView, "alpha", 0.4f, 1f)

        // Combine animations
        val animatorSet = AnimatorSet()

        // Enable hardware acceleration for smooth animation
        modalView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Set initial alpha slightly transparent for smoother transition
        modalView.alpha = 0.4f
        modalView.translationY = startY

        animatorSet.playTogether(translateAnimator, alphaAnimator)
        animatorSet.duration = 500

        animatorSet.addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Disable hardware acceleration after animation
                    modalView.setLayerType(View.LAYER_TYPE_NONE, null)
                    
                    // The timer starts only after the 500 ms entry animation, so the full timeout
                    // runs with the modal fully visible.
                    if (currentLargeModalView === modalView && !isDestroyed) {
                        startTimerIfNeeded(modal, considerOverrideTimeout, modalEntryPoint, isFirstShow)
                    }
                }
            }
        )
        animatorSet.start()
    }

    private fun startTimerIfNeeded(modal: BelsarioModal.LargeModal, considerOverrideTimeout: Boolean, modalEntryPoint: String?, isFirstShow: Boolean) {
        
        // On the first show from CAST_ICON no timer starts, so the modal stays until dismissed or
        // replaced. Later status updates still get a timer.
        if (modalEntryPoint == "CAST_ICON" && isFirstShow) {
            // No auto-dismiss on first show from the cast icon
        } else {
            // Set auto-dismiss timeout with override if provided
            val overrideTimeout = intent.getIntExtra(EXTRA_OVERRIDE_TIMEOUT, 0)
            // 0 is the getIntExtra default and means "no override". The override applies only when
            // the caller allows it, which is the first modal from onCreate; updates pass false.
            val timeout = if (considerOverrideTimeout && overrideTimeout > 0) {
                overrideTimeout.toLong()
            } else {
                modal.timeoutMs.toLong()
            }

            android.util.Log.d(
                TAG,
                "Modal timeout set to: $timeout ms, override: $overrideTimeout, modal timeout: ${modal.timeoutMs}"
            )
            currentLargeModalView?.startAutoDismiss(timeout)
        }

    }

    /**
     * wasAnimated true runs translationY from endY back to 0, reversing the entry. False moves
     * from 0 up to -endY. Both fade alpha from 1 to 0 over 500 ms.
     */
    private fun animateModalExit(wasAnimated: Boolean, onComplete: () -> Unit) {
        val modalView = currentLargeModalView
        // With no modal there is nothing to animate, so the completion action runs at once.
        if (modalView == null) {
            onComplete()
            return
        }

        // Calculate offset (just below the button)
        val coordinates = ContinuityButtonHolder.getCallback()
        // With no anchor, only the 10dp margin is used as the travel distance.
        val buttonHeight = coordinates?.height() ?: 0
        val marginTop = (10 * resources.displayMetrics.density).toInt() // 10dp margin
        val startY = 0f
        val endY = (buttonHeight + marginTop).toFloat()

        // Create animations from current position
        val translateAnimator =
            if (wasAnimated) ObjectAnimator.ofFloat(
                modalView,
                "translationY",
                endY,
                0f
            ) else ObjectAnimator.ofFloat(modalView, "translationY", startY, -endY)
        val alphaAnimator = ObjectAnimator.ofFloat(modalView, "alpha", 1f, 0f)

        // Combine animations
        val animatorSet = AnimatorSet()

        // Enable hardware acceleration for smooth animation
        modalView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        animatorSet.playTogether(translateAnimator, alphaAnimator)
        animatorSet.duration = 500

        animatorSet.addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Disable hardware acceleration after animation
                    modalView.setLayerType(View.LAYER_TYPE_NONE, null)
                    onComplete()
                }
            }
        )
        animatorSet.start()
    }

    private fun positionModal(
        modalView: View,
        coordinates: AnchorBounds,
    ) {
        // Add spacing between button and modal
        val spacing = (10 * resources.displayMetrics.density).toInt() // Convert dp to pixels

        // Calculate modal anchor point - align with button's right edge
        val modalAnchorX = coordinates.right()
        // Updates are placed directly 10dp below the button, with no translation.
        val modalAnchorY = coordinates.bottom() + spacing

        // Use actual modal dimensions if available
        var actualModalWidth = modalView.width
        var actualModalHeight = modalView.height
        
        // A view not yet laid out reports 0, so the dimension resource is used instead.
        if (actualModalWidth <= 0) {
            android.util.Log.w(TAG, "actualModalWidth is negative or zero, adjusting to default width")
            actualModalWidth = resources.getDimensionPixelSize(R.dimen.vzb_tv_modal_width)
        }
        if (actualModalHeight <= 0) {
            android.util.Log.w(TAG, "modalHeight is negative or zero, adjusting to default height")
            actualModalHeight = resources.getDimensionPixelSize(R.dimen.vzb_tv_modal_height)
        }

        // Calculate final position
        var x = modalAnchorX - actualModalWidth
        val y = modalAnchorY

        // Ensure the modal doesn't go off screen horizontally
        x = x.coerceAtLeast(16) // Keep at least 16px from left edge

        // Set layout params
        val layoutParams = modalView.layoutParams as RelativeLayout.LayoutParams
        layoutParams.leftMargin = x
        layoutParams.topMargin = y
        modalView.layoutParams = layoutParams

        android.util.Log.d(
            TAG,
            "Modal positioned at: X=$x, Y=$y (modal size: ${actualModalWidth}x${actualModalHeight}, button right: $modalAnchorX)",
        )
    }

    /**
     * Updates the modal with the given status
     */
    fun updateWithStatus(status: BelsarioContinuityStatus) {
        // Callers may be off the main thread. runOnUiThread runs immediately when already on it.
        runOnUiThread {
            // Replace the modal, ignoring any override timeout
            showModalForStatus(status, false)
        }
    }

    override fun onBackPressed() {
        // Handle back pressed - notify current modal
        android.util.Log.d(TAG, "onBackPressed called")
        // When a modal is shown, back is turned into a dismiss; the BACK_PRESSED branch of its
        // listener calls super.onBackPressed after the exit animation. With no modal, back behaves
        // as default.
        currentLargeModalView?.dismiss(DismissReason.BACK_PRESSED)

        if (currentLargeModalView == null) {
            super.onBackPressed()
        }
    }
}
