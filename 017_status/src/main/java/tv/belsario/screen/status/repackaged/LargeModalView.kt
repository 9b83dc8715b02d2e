/*
 * Shows a fixed-size modal with caller-supplied content above a dismiss button centred at the
 * bottom, and can dismiss itself after a timeout. Size, padding and background come from styled
 * attributes in init, and onMeasure enforces that size. The dismiss listener receives
 * DISMISS_SELECTED on a button click and TIMED_OUT when the timer from startAutoDismiss runs out.
 * While the timer runs, the button's fill animation covers the same duration.
 */
package tv.belsario.screen.status.repackaged

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import tv.belsario.screen.status.R
import tv.belsario.screen.status.api.model.DismissReason

/**
 * Modal view with a content area above a dismiss button and an optional auto-dismiss timeout
 */
class LargeModalView @JvmOverloads constructor(
    context: Context, 
    attrs: AttributeSet? = null, 
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val dismissButton = DismissButton(context)
    private var contentView: View? = null
    /**
     * Receives the reason on each dismissal; while null, dismissals go unreported.
     */
    private var onDismissListener: ((DismissReason) -> Unit)? = null
    private var handler: Handler? = null
    private var timeoutRunnable: Runnable? = null
    /**
     * Styled modal size in pixels, kept for onMeasure.
     */
    private var modalWidth = 0
    private var modalHeight = 0

    init {
        context.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTVLargeModalView,
            defStyleAttr,
            R.style.Widget_BelsarioTV_Status_LargeModalView
        ).apply {
            try {
                val width = getDimensionPixelSize(
                    R.styleable.VZBTVLargeModalView_vzb_tv_modalWidth,
                    this@LargeModalView.resources.getDimensionPixelSize(R.dimen.vzb_tv_modal_width)
                )
                val height = getDimensionPixelSize(
                    R.styleable.VZBTVLargeModalView_vzb_tv_modalHeight,
                    this@LargeModalView.resources.getDimensionPixelSize(R.dimen.vzb_tv_modal_height)
                )
                
                modalWidth = width
                modalHeight = height

                // Any layout params already present get the styled size; otherwise new
                // ConstraintLayout params are made with it.
                val currentParams = this@LargeModalView.layoutParams
                val params = if (currentParams != null) {
                    currentParams.width = width
                    currentParams.height = height
                    currentParams
                } else {
                    LayoutParams(width, height)
                }
                this@LargeModalView.layoutParams = params

                val padding = getDimensionPixelSize(
                    R.styleable.VZBTVLargeModalView_vzb_tv_modalPadding,
                    this@LargeModalView.resources.getDimensionPixelSize(R.dimen.vzb_tv_modal_padding)
                )
                setPadding(padding, padding, padding, padding)

                setBackgroundResource(R.drawable.tv_modal_bg)

                // A generated id lets the content view's constraints refer to the button.
                dismissButton.id = generateViewId()
                dismissButton.setOnClickListener {
                    Log.d(TAG_LOG, "Dismiss button clicked")
                    // Goes through dismiss so a pending auto-dismiss timer is cancelled before the
                    // listener hears DISMISS_SELECTED.
                    this@LargeModalView.dismiss(DismissReason.DISMISS_SELECTED)
                }
                val dismissParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomToBottom = LayoutParams.PARENT_ID
                    startToStart = LayoutParams.PARENT_ID
                    endToEnd = LayoutParams.PARENT_ID
                }
                addView(dismissButton, dismissParams)
            } finally {
                recycle()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Gives the dismiss button focus once the modal is attached.
        dismissButton.requestFocus()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measured size always comes from the styled modal size, whatever the parent passes.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(modalWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(modalHeight, MeasureSpec.EXACTLY)
        )
    }

    fun setContentView(view: View) {
        // Only one content view is kept: any earlier one is removed before the new one is added.
        contentView?.let { removeView(it) }
        contentView = view
        view.id = generateViewId()
        // A height of 0, with the top tied to the parent and the bottom to the dismiss button,
        // makes the content fill the space above the button.
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            0
        ).apply {
            topToTop = LayoutParams.PARENT_ID
            bottomToTop = dismissButton.id
            startToStart = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
        }
        addView(view, params)
    }

    fun setOnDismissListener(listener: (DismissReason) -> Unit) {
        this.onDismissListener = listener
    }

    fun startAutoDismiss(duration: Long) {
        // Clearing any earlier timer first means a second call restarts the countdown instead of
        // adding another. A duration of 0 or less only cancels.
        cancelAutoDismiss()
        
        if (duration > 0) {
            dismissButton.startTimeout(duration)
            
            handler = Handler(Looper.getMainLooper())
            // With 5000 ms, for example, the button fill and this callback both finish about 5
            // seconds later on the main thread. The callback calls the listener directly, not
            // dismiss.
            timeoutRunnable = Runnable {
                Log.d(TAG_LOG, "Timer expired, dismissing")
                onDismissListener?.invoke(DismissReason.TIMED_OUT)
            }
            
            handler?.postDelayed(timeoutRunnable!!, duration)
        }
    }

    fun cancelAutoDismiss() {
        dismissButton.stopTimeout()
        // Removes the pending timeout so it cannot fire after cancelling.
        timeoutRunnable?.let { r ->
            handler?.removeCallbacks(r)
        }
        handler = null
        timeoutRunnable = null
    }

    fun dismiss(dismissReason: DismissReason) {
        // Cancelling first keeps a pending timeout from also reporting TIMED_OUT after this
        // dismissal.
        cancelAutoDismiss()
        onDismissListener?.invoke(dismissReason)
    }

    companion object {
        private const val TAG_LOG = "LargeModalView"
    }
}
