package tv.belsario.screen.ui.modals

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import tv.belsario.screen.ui.R
import tv.belsario.screen.ui.api.model.DismissReason
import tv.belsario.screen.ui.modals.views.DismissButton

/*
 * LargeModalView is a fixed-size modal with a content area above a dismiss button and an optional dismiss timer.
 */
internal class LargeModalView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val dismissButton: DismissButton
    private var contentView: View? = null
    private var onDismissListener: ((DismissReason) -> Unit)? = null
    private var dismissTimer: Handler? = null
    private var dismissRunnable: Runnable? = null
    private var modalWidth = 0
    private var modalHeight = 0

    init {

        // Read modal attributes from the style
        val array = context.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTVLargeModalView,
            defStyleAttr,
            R.style.Widget_BelsarioTV_Status_LargeModalView
        )

        try {
            // Parse modal dimensions from attributes
            val width = array.getDimensionPixelSize(
                R.styleable.VZBTVLargeModalView_vzb_tv_modalWidth,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_modal_width)
            )

            val height = array.getDimensionPixelSize(
                R.styleable.VZBTVLargeModalView_vzb_tv_modalHeight,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_modal_height)
            )

            modalWidth = width
            modalHeight = height

            // Set layout params
            val existingParams = layoutParams
            // The view has no parent yet during construction, so existing params are usually null
            // and fresh ConstraintLayout params of the styled size are created.
            val layoutParams = existingParams?.apply {
                this.width = width
                this.height = height
            } ?: LayoutParams(width, height)

            setLayoutParams(layoutParams)

            // Parse padding from attributes
            val padding = array.getDimensionPixelSize(
                R.styleable.VZBTVLargeModalView_vzb_tv_modalPadding,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_modal_padding)
            )

            setPadding(padding, padding, padding, padding)
            setBackgroundResource(R.drawable.tv_modal_bg)

            // Setup dismiss button
            dismissButton = DismissButton(context).apply {
                id = generateViewId()
                setOnClickListener {
                    Log.d("LargeModalView", "Dismiss button clicked")
                    this@LargeModalView.dismiss(DismissReason.DISMISS_SELECTED)
                }
            }

            val buttonParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            ).apply {
                // The button is pinned to the bottom and centred horizontally; the content view is
                // constrained to sit above it.
                bottomToBottom = LayoutParams.PARENT_ID
                startToStart = LayoutParams.PARENT_ID
                endToEnd = LayoutParams.PARENT_ID
            }
            addView(dismissButton, buttonParams)

        } finally {
            // Recycled in finally so the TypedArray is released even if reading attributes or
            // building the button throws.
            array.recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Request focus for the dismiss button when the view is attached to window
        dismissButton.requestFocus()
    }

    /*
     * Measures the modal with the styled modal dimensions.
     * Overrides any size set in layout XML.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // EXACTLY ignores the parent's spec, so a 600px styled width measures 600px even
        // inside a smaller parent.
        val newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(modalWidth, MeasureSpec.EXACTLY)
        val newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(modalHeight, MeasureSpec.EXACTLY)

        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec)
    }

    /*
     * Sets the content view for the modal.
     * @param view The view to be added as content.
     */
    fun setContentView(view: View) {
        // Only one content view is kept; the previous one is removed before the new one is added.
        contentView?.let { removeView(it) }
        contentView = view.apply {
            id = generateViewId()
            // Height 0 is match-constraint: the content stretches from the parent top down to the
            // top of the dismiss button.
            val params = LayoutParams(
                LayoutParams.MATCH_PARENT, 0
            ).apply {
                topToTop = LayoutParams.PARENT_ID
                bottomToTop = dismissButton.id
                startToStart = LayoutParams.PARENT_ID
                endToEnd = LayoutParams.PARENT_ID
            }
            addView(this, params)
        }
    }

    /*
     * Sets the listener for dismiss events.
     * @param listener Callback for when the modal is dismissed.
     */
    fun setOnDismissListener(listener: (DismissReason) -> Unit) {
        onDismissListener = listener
    }

    /*
     * Starts the dismiss timer with the specified timeout.
     * @param timeoutMs Timeout in milliseconds.
     */
    fun startTimer(timeoutMs: Long) {
        // Cancelling first means repeated calls never leave two pending runnables; a timeout of
        // zero or less only cancels.
        stopTimer() // Clear existing timer

        if (timeoutMs > 0) {
            dismissButton.startTimeoutAnimation(timeoutMs)

            dismissTimer = Handler(Looper.getMainLooper())
            dismissRunnable = Runnable {
                Log.d("LargeModalView", "Timer expired, dismissing")
                onDismissListener?.invoke(DismissReason.TIMED_OUT)
            }

            // The runnable runs on the main looper, so the listener is invoked on the UI thread.
            dismissTimer?.postDelayed(dismissRunnable!!, timeoutMs)
        }
    }

    /*
     * Stops the dismiss timer.
     */
    fun stopTimer() {
        dismissButton.stopTimeoutAnimation()
        // Callbacks must be removed before the references are cleared, or a pending runnable could
        // no longer be cancelled and would still fire.
        dismissRunnable?.let { dismissTimer?.removeCallbacks(it) }
        dismissTimer = null
        dismissRunnable = null
    }

    /*
     * Dismisses the modal and triggers the dismiss listener.
     * @param dismissReason The reason for dismissal.
     */
    fun dismiss(dismissReason: DismissReason) {
        // Stopping the timer first keeps a pending timeout from invoking the listener a second
        // time with TIMED_OUT.
        stopTimer()
        onDismissListener?.invoke(dismissReason)
    }

}
