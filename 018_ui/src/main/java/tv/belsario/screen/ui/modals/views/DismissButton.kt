package tv.belsario.screen.ui.modals.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import tv.belsario.screen.ui.R

/**
 * A customizable dismiss button with a background animation during the
 * auto-dismiss timeout. The entire button fills progressively from start to
 * end.
 */
class DismissButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    // Paints
    private var fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Colors
    private var staticBackgroundColor = 0
    private var animationBackgroundColor = 0

    // Animation properties
    private var fillProgress = 0f
    private var cornerRadius = 0f

    // Animator
    private var fillAnimator: ValueAnimator? = null

    init {
        // Obtain attributes with default style
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTVDismissButton,
            defStyleAttr,
            R.style.Widget_BelsarioTV_Status_DismissButton
        )

        try {
            // Static background color (when not auto-dismissing)
            staticBackgroundColor = a.getColor(
                R.styleable.VZBTVDismissButton_vzb_tv_dismissButtonStaticBackgroundColor,
                ContextCompat.getColor(context, R.color.vzb_tv_secondary_color)
            )

            // Animation background color (during auto-dismiss timeout)
            animationBackgroundColor = a.getColor(
                R.styleable.VZBTVDismissButton_vzb_tv_dismissButtonAnimationBackgroundColor,
                ContextCompat.getColor(context, R.color.vzb_tv_lighter_secondary_color)
            )

            // Fill color (progress indicator)
            val fillColor = a.getColor(
                R.styleable.VZBTVDismissButton_vzb_tv_dismissButtonFillColor,
                ContextCompat.getColor(context, R.color.vzb_tv_secondary_color)
            )
            fillPaint.color = fillColor

            val textAppearanceResId = a.getResourceId(
                R.styleable.VZBTVDismissButton_vzb_tv_dismissButtonTextStyle,
                R.style.Widget_BelsarioTV_Status_DismissButton_Text
            )
            // getResourceId falls back to the default style, so this skips only when the attribute
            // resolves to 0.
            if (textAppearanceResId != 0) {
                setTextAppearance(context, textAppearanceResId)
            }

            // Start with static background color
            backgroundPaint.color = staticBackgroundColor

            // Corner radius
            cornerRadius = a.getDimension(
                R.styleable.VZBTVDismissButton_vzb_tv_dismissButtonCornerRadius,
                resources.getDimension(R.dimen.vzb_tv_dismiss_button_corner_radius)
            )

            // Padding
            val paddingHorizontal = a.getDimensionPixelSize(
                R.styleable.VZBTVDismissButton_vzb_tv_dismissButtonPaddingHorizontal,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_dismiss_button_padding_horizontal)
            )
            val paddingVertical = a.getDimensionPixelSize(
                R.styleable.VZBTVDismissButton_vzb_tv_dismissButtonPaddingVertical,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_dismiss_button_padding_vertical)
            )
            // This replaces any padding set through the standard XML padding attributes.
            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)

            // Set default text if none provided
            if (text.isNullOrEmpty()) {
                text = context.getString(R.string.vzb_tv_dismiss)
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle()
        }

        // Enable custom drawing
        setWillNotDraw(false)
    }

    /**
     * Order matters: background first, then the fill, then super.onDraw so the text stays on top
     * of both layers.
     */
    override fun onDraw(canvas: Canvas) {
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())

        // 1. Draw background (static or animation)
        // Background color is set by startTimeoutAnimation/stopTimeoutAnimation
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, backgroundPaint)

        // 2. Draw fill effect (filling from left to right)
        if (fillProgress > 0) {
            // Save and restore so the rounded clip applies only to the fill and does not clip the
            // text drawn by super.onDraw.
            val saveCount = canvas.save()

            // Create a rounded path for clipping
            val path = Path()
            path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
            // The clip keeps the fill inside the button's rounded outline, so a partial fill never
            // pokes past the corners.
            canvas.clipPath(path)

            // Draw the fill rect from left side
            val fillWidth = width * fillProgress
            val fillRect = RectF(0f, 0f, fillWidth, height.toFloat())
            canvas.drawRoundRect(fillRect, cornerRadius, cornerRadius, fillPaint)

            canvas.restoreToCount(saveCount)
        }

        // 3. Draw text (via super call)
        super.onDraw(canvas)
    }

    /**
     * Start auto-dismiss timeout animation (background fill effect)
     * @param durationMs Animation duration in milliseconds
     */
    fun startTimeoutAnimation(durationMs: Long) {
        // Stop any existing animation first
        stopTimeoutAnimation()

        // Change to animation background color
        backgroundPaint.color = animationBackgroundColor
        invalidate() // Redraw with new background

        Log.d("DismissButton", "Starting timeout animation for $durationMs ms")

        // Start new animation
        fillAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            // ValueAnimator rejects a negative duration with IllegalArgumentException. A duration
            // of zero jumps straight to full.
            duration = durationMs
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                fillProgress = animation.animatedValue as Float
                invalidate()
            }

            // Log animation lifecycle events
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    Log.d("DismissButton", "Animation started")
                }

                // On end, fillProgress stays at 1 and the animation color stays until
                // stopTimeoutAnimation is called.
                override fun onAnimationEnd(animation: Animator) {
                    Log.d("DismissButton", "Animation ended")
                }

                override fun onAnimationCancel(animation: Animator) {
                    Log.d("DismissButton", "Animation cancelled")
                }

                override fun onAnimationRepeat(animation: Animator) {}
            })
        }

        // Start the animator from the view's message queue
        post {
            fillAnimator?.start()
            Log.d("DismissButton", "Animation posted and started")
        }
    }

    /**
     * Stop timeout animation and reset to initial state
     */
    fun stopTimeoutAnimation() {
        Log.d("DismissButton", "Stopping timeout animation")

        // A posted animator that has not started yet is not running, so it is not cancelled.
        // Nulling the field below is what stops it from starting.
        fillAnimator?.let { animator ->
            if (animator.isRunning) {
                Log.d("DismissButton", "Cancelling running animator")
                animator.cancel()
            }
        }
        // Cancelling does not reset fillProgress or the color, so both are reset below.
        fillAnimator = null

        // Reset progress
        fillProgress = 0f

        // Reset to static background color
        backgroundPaint.color = staticBackgroundColor
        invalidate()
    }

    override fun onDetachedFromWindow() {
        // Stops a running animator from invalidating a detached view and resets its state for any
        // later reattach.
        stopTimeoutAnimation()
        super.onDetachedFromWindow()
    }
}
