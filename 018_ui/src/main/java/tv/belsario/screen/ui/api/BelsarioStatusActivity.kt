package tv.belsario.screen.ui.api

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlin.ranges.coerceAtLeast

import org.json.JSONObject

import tv.belsario.metrics.MetricsEvent
import tv.belsario.metrics.MetricsProperties
import tv.belsario.metrics.BelsarioMetricsProvider
import tv.belsario.screen.router.api.BelsarioContinuityRouter
import tv.belsario.screen.router.api.model.BelsarioModal
import tv.belsario.screen.router.api.model.factory.BelsarioModalFactory
import tv.belsario.screen.router.api.model.factory.BelsarioNotificationFactory
import tv.belsario.screen.ui.R
import tv.belsario.screen.ui.api.model.DismissReason
import tv.belsario.screen.ui.button.ButtonCoordinates
import tv.belsario.screen.ui.button.ContinuityButtonRegistry
import tv.belsario.screen.ui.modals.LargeModalView
import tv.belsario.screen.ui.session.UISessionManager
import tv.belsario.screen.ui.utils.LogUtils

class BelsarioStatusActivity : AppCompatActivity() {

    private val TAG = "BelsarioStatusActivity"

    private val EXTRA_OVERRIDE_TIMEOUT = "override_timeout"
    private val EXTRA_MODAL_ENTRY_POINT = "modal_entry_point"

    private var rootLayout: RelativeLayout? = null
    private var currentLargeModalView: LargeModalView? = null

    private val routeChangeCallback: (
            route: String,
            modalFactory: BelsarioModalFactory?,
            notificationFactory: BelsarioNotificationFactory?
        ) -> Unit = { _, modalFactory, _ ->
        Log.d(TAG, "Route changed, updating modal")
        modalFactory?.let { factory ->
            val modal = factory.createModal(this@BelsarioStatusActivity)
            showModal(modal, false)
        }
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "Received broadcast: ${intent.action}")
            when (intent.action) {
                "ACTION_CLEAR_UI" -> {
                    Log.d(TAG, "Received clear UI broadcast")
                    // finish leads to onDestroy, which does all cleanup.
                    finish()
                }
            }
        }
    }

    companion object {
        /**
         * Creates an intent to show the casting modal.
         *
         * @param context Application or activity context.
         * @param autoDismissTimeoutMs Optional timeout override in milliseconds.
         * @param entryPoint Source of the modal trigger (e.g. CAST_ICON).
         * @return Configured Intent ready to launch BelsarioStatusActivity.
         */
        fun createModalIntent(
            context: Context,
            autoDismissTimeoutMs: Long = 0L,
            entryPoint: String
        ): Intent {
            val intent = Intent(context, BelsarioStatusActivity::class.java)
            // A zero or negative timeout leaves the extra unset, so the modal's own timeoutMs is
            // used.
            if (autoDismissTimeoutMs > 0) {
                // Stored as Int because startTimerIfNeeded reads it with getIntExtra. Values above
                // Int.MAX_VALUE wrap when narrowed.
                intent.putExtra("override_timeout", autoDismissTimeoutMs.toInt())
            }
            // These keys must match EXTRA_OVERRIDE_TIMEOUT and EXTRA_MODAL_ENTRY_POINT.
            intent.putExtra("modal_entry_point", entryPoint)
            return intent
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LogUtils.d(TAG, "CREATE", "")

        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Dims whatever is behind this transparent window to 60 %.
        window.attributes.dimAmount = 0.6f

        rootLayout = RelativeLayout(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }

        setContentView(rootLayout)

        // Show modal based on current route
        showModalBasedOnCurrentRoute()
        // Registered after the first modal is shown. Later routes replace it without the override
        // timeout.
        listenToRouteChange()

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(receiver, IntentFilter("ACTION_CLEAR_UI"))

        // Register with UI session manager
        UISessionManager.getInstance().registerModalActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy called")

        // Unregistering stops the router from calling into a destroyed activity.
        BelsarioContinuityRouter.getInstance().removeExtendedRouteChangeListener(routeChangeCallback)

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        // Stopping the timer keeps the countdown from running on after destroy.
        currentLargeModalView?.stopTimer()
        UISessionManager.getInstance().unregisterModalActivity(this)

        currentLargeModalView?.let { rootLayout?.removeView(it) }
    }

    override fun onBackPressed() {
        Log.d(TAG, "onBackPressed called")
        // Dismiss modal with back button press reason
        currentLargeModalView?.dismiss(DismissReason.BACK_PRESSED)
        // Only call super if no modal is showing
        if (currentLargeModalView == null) {
            // When a modal exists, its BACK_PRESSED dismiss runs the exit animation and then calls
            // super.onBackPressed from the listener.
            super.onBackPressed()
        }
    }

    private fun showModalBasedOnCurrentRoute() {
        // Get current route from router
        val route = BelsarioContinuityRouter.getInstance().getExtendedRoute()
        val modalFactory = BelsarioContinuityRouter.getInstance().getModalFactory()

        Log.d(TAG, "Showing modal for current extended route: $route")

        modalFactory?.let { factory ->
            val modal = factory.createModal(this)
            showModal(modal, true)
        } ?: run {
            // If no modal factory found for route, finish activity
            Log.w(TAG, "No modal factory for route: $route")
            // With no factory there is nothing to show, so the activity closes at once.
            finish()
        }
    }

    private fun listenToRouteChange() {
        BelsarioContinuityRouter.getInstance()
                .addExtendedRouteChangeListener(routeChangeCallback)
    }

    private fun showModal(modal: BelsarioModal, considerOverrideTimeout: Boolean) {
        // Below Lollipop, and for any modal that is not a LargeModal, nothing is added, so the
        // activity stays open with only the dimmed background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (modal is BelsarioModal.LargeModal) {
                showLargeModal(modal, considerOverrideTimeout)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun showLargeModal(modal: BelsarioModal.LargeModal, considerOverrideTimeout: Boolean) {
        // Track if this is the first show
        val isFirstShow = currentLargeModalView == null

        // Remove existing modal if any
        currentLargeModalView?.let {
            // The old view's listener only logs for NEW_STATUS_ARRIVED, so replacing a modal never
            // finishes the activity.
            it.dismiss(DismissReason.NEW_STATUS_ARRIVED)
            rootLayout?.removeView(it)
        }

        // Use the modal's view as the large modal
        val newLargeModalView = modal.view as LargeModalView

        currentLargeModalView = newLargeModalView

        // Set dismiss callback
        newLargeModalView.setOnDismissListener { reason ->
            Log.d(TAG, "Modal dismissed with reason: $reason")
            when (reason) {
                DismissReason.DISMISS_SELECTED -> {
                    Log.d(TAG, "User clicked dismiss button")
                    // isFirstShow was captured when this view was shown and tells the exit
                    // animation whether translationY is currently at the slid-down offset.
                    animateModalExit(isFirstShow) { finish() }
                }
                DismissReason.TIMED_OUT -> {
                    Log.d(TAG, "Modal timed out")
                    animateModalExit(isFirstShow) { finish() }
                }
                DismissReason.BACK_PRESSED -> {
                    Log.d(TAG, "Modal dismissed by back press")
                    animateModalExit(isFirstShow) { super.onBackPressed() }
                }
                DismissReason.NEW_STATUS_ARRIVED -> {
                    Log.d(TAG, "Modal dismissed externally (new status)")
                }
            }
        }

        // Get button coordinates and position modal dynamically
        val coordinates = ContinuityButtonRegistry.currentCoordinates
        // Without button coordinates the modal cannot be placed, so the activity closes.
        if (coordinates == null) {
            Log.w(TAG, "No button coordinates available")
            finish()
            return
        }

        LogUtils.d(TAG, "SHOW_MODAL", "Coordinates: $coordinates")

        // addView gives the view RelativeLayout.LayoutParams, which both positioning methods cast
        // to. It must come before them.
        rootLayout?.addView(newLargeModalView)

        // Retrieve modal entry point and track metrics event
        val modalEntryPoint = intent.getStringExtra(EXTRA_MODAL_ENTRY_POINT)
        BelsarioMetricsProvider.getBelsarioMetrics().log(
            MetricsEvent.SCREEN_CAST_QR_CODE_SHOWN.name,
            JSONObject().apply {
                put(MetricsProperties.Key.SCREEN_MODAL_ENTRY_POINT.name, modalEntryPoint)
                // The route label is derived only from modal.hasQR.
                put(MetricsProperties.Key.SCREEN_ROUTE.name, if (modal.hasQR) "content-browsing" else "search")
            }
        )

        // Set initial position based on whether it's first show or status update
        if (isFirstShow) {
            // Position at the button for the enter animation
            positionModalForAnimation(newLargeModalView, coordinates)
        } else {
            // Normal positioning for status updates
            positionModal(newLargeModalView, coordinates)
        }

        Log.d(TAG, "Checking if first show: $isFirstShow")
        if (isFirstShow) {
            animateModalEnter(newLargeModalView, coordinates, modal, considerOverrideTimeout, modalEntryPoint, isFirstShow)
        } else {
            // For status updates, show modal immediately without animation
            Log.d(TAG, "Skipping animation for status update")
            startTimerIfNeeded(modal, considerOverrideTimeout, modalEntryPoint, isFirstShow)
        }
    }

    private fun positionModalForAnimation(modalView: View, coordinates: ButtonCoordinates) {
        // Calculate button position (same logic as normal positioning)
        val buttonRightX = coordinates.rightX
        val buttonTopY = coordinates.y

        // Calculate modal width
        val actualModalWidth = if (modalView.width > 0) modalView.width else resources.getDimensionPixelSize(R.dimen.vzb_tv_modal_width)

        // Calculate modal position (right-aligned)
        val modalX = buttonRightX - actualModalWidth
        // 16 is raw pixels. Example: rightX 300 and width 400 give -100, which is clamped to 16.
        val finalModalX = modalX.coerceAtLeast(16) // Keep X at least 16px from the left edge

        val params = modalView.layoutParams as RelativeLayout.LayoutParams
        params.leftMargin = finalModalX
        // The modal starts at the button's top, and the enter animation moves it down by height
        // plus margin. When bottomY equals y plus height, it ends where positionModal places it.
        // Example: y 40, height 60, density 2 gives a margin of 20 and a slide of 80, so the final
        // top is 120.
        params.topMargin = buttonTopY // Top of modal aligns with top of button in TV UI
        modalView.layoutParams = params

        Log.d(TAG, "Modal positioned for animation at: X=$finalModalX, Y=$buttonTopY")
    }

    private fun animateModalEnter(modalView: LargeModalView, coordinates: ButtonCoordinates, modal: BelsarioModal.LargeModal, considerOverrideTimeout: Boolean, modalEntryPoint: String?, isFirstShow: Boolean) {
        // Slide distance: button height plus margin (same margin as positionModal)
        val marginBottom = (10 * resources.displayMetrics.density).toInt()
        val finalY = (coordinates.height + marginBottom).toFloat()

        // Create slide and fade in animations
        val slideUpAnimator = ObjectAnimator.ofFloat(modalView, "translationY", 0f, finalY)
        val fadeInAnimator = ObjectAnimator.ofFloat(modalView, "alpha", 0.4f, 1f)

        // Combine animations
        val animatorSet = AnimatorSet()
        // A hardware layer is used only while animating and is dropped in onAnimationEnd.
        modalView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Alpha and translation are set before start so the first frame matches the animators'
        // start values.
        modalView.setAlpha(0.4f) // Start partially transparent (will animate to 1.0)
        modalView.setTranslationY(0f) // Start from current position
        animatorSet.playTogether(slideUpAnimator, fadeInAnimator)
        animatorSet.duration = 500
        animatorSet.addListener(object : android.animation.AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: android.animation.Animator) {
                // Drop the hardware layer
                modalView.setLayerType(View.LAYER_TYPE_NONE, null)

                // Start timer after animation completes, only if this view is still shown
                if (currentLargeModalView === modalView && !isDestroyed) {
                    startTimerIfNeeded(modal, considerOverrideTimeout, modalEntryPoint, isFirstShow)
                }
            }
        })
        animatorSet.start()
    }

    /**
     * On first show from the CAST_ICON entry point no timer is started, so the modal stays until
     * it is dismissed some other way. Later status updates always get a timer.
     */
    private fun startTimerIfNeeded(modal: BelsarioModal.LargeModal, considerOverrideTimeout: Boolean, modalEntryPoint: String?, isFirstShow: Boolean) {
        // Suppress timer for CAST_ICON entry point on first show
        if (modalEntryPoint != "CAST_ICON" || !isFirstShow) {
            // Setup modal timeout with override support
            val overrideTimeout = intent.getIntExtra(EXTRA_OVERRIDE_TIMEOUT, 0)
            // The override applies only to the modal shown from onCreate, because route-change
            // updates pass false. A missing extra reads as 0, which falls back to modal.timeoutMs.
            val timeoutMs = if (considerOverrideTimeout && overrideTimeout > 0) {
                overrideTimeout.toLong()
            } else {
                modal.timeoutMs.toLong()
            }
            Log.d(TAG, "Modal timeout set to: ${timeoutMs} ms, override: $overrideTimeout, modal timeout: ${modal.timeoutMs}")
            currentLargeModalView?.startTimer(timeoutMs)
        }
    }

    private fun animateModalExit(wasAnimated: Boolean, onComplete: () -> Unit) {
        val modalView = currentLargeModalView
        if (modalView == null) {
            // With no modal, the completion runs at once so finish or back navigation still
            // happens.
            onComplete()
            return
        }

        // Slide distance: button height plus margin (same margin as positionModal)
        val currentCoordinates = ContinuityButtonRegistry.currentCoordinates
        // Without coordinates the slide is only the margin.
        val buttonHeight = currentCoordinates?.height ?: 0
        val marginBottom = (10 * resources.displayMetrics.density).toInt()
        // With wasAnimated the view sits at finalY and slides back to 0. Otherwise it starts at 0
        // and moves up by the same distance.
        val finalY = (buttonHeight + marginBottom).toFloat()

        // Create slide up and fade out animations
        val slideDownAnimator = if (wasAnimated) {
            // If animation was played, slide from final
            // position back to original position
            ObjectAnimator.ofFloat(modalView, "translationY", finalY, 0f)
        } else {
            // If animation was skipped, slide up by the same distance
            ObjectAnimator.ofFloat(modalView, "translationY", 0f, -finalY)
        }

        val fadeOutAnimator = ObjectAnimator.ofFloat(modalView, "alpha", 1f, 0f)

        // Combine animations
        val animatorSet = AnimatorSet()
        modalView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        animatorSet.playTogether(slideDownAnimator, fadeOutAnimator)
        animatorSet.duration = 500
        animatorSet.addListener(object : android.animation.AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: android.animation.Animator) {
                // Drop the hardware layer
                modalView.setLayerType(View.LAYER_TYPE_NONE, null)
                // Finish or back navigation runs only after the fade, so the modal is visible
                // until it is gone.
                onComplete()
            }
        })
        animatorSet.start()
    }

    private fun positionModal(modalView: View, coordinates: ButtonCoordinates) {
        val marginBottom = (10 * resources.displayMetrics.density).toInt()

        // Button coordinates
        val buttonRightX = coordinates.rightX
        val buttonBottomY = coordinates.bottomY

        // Modal dimensions (after inflation) in px
        var actualModalWidth = modalView.width
        var modalHeight = modalView.height

        if (actualModalWidth <= 0) {
            Log.w(TAG, "actualModalWidth is negative or zero, adjusting to default width")
            actualModalWidth = resources.getDimensionPixelSize(R.dimen.vzb_tv_modal_width)
        }

        if (modalHeight <= 0) {
            Log.w(TAG, "modalHeight is negative or zero, adjusting to default height")
            modalHeight = resources.getDimensionPixelSize(R.dimen.vzb_tv_modal_height)
        }

        // Default to right-aligned positioning
        val modalX = buttonRightX - actualModalWidth
        // Default to below button positioning
        val modalY = buttonBottomY + marginBottom

        val finalModalX = modalX.coerceAtLeast(16) // Keep X at least 16px from the left edge
        val params = modalView.layoutParams as RelativeLayout.LayoutParams
        params.leftMargin = finalModalX
        params.topMargin = modalY
        modalView.layoutParams = params
        Log.d(TAG, "Modal positioned at: X=$finalModalX, Y=$modalY (modal size: ${actualModalWidth}x${modalHeight}, button right: $buttonRightX)")
    }
}
