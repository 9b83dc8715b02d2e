/*
 * Draws a rounded button whose background fills from left to right over a given time, as a visible
 * countdown. Colours, corner radius, padding, text style and a default label are read once from
 * styled attributes in init. startTimeout switches to the animation background and runs a linear
 * animator. The animator's value is stored in progress and painted by onDraw. stopTimeout cancels
 * the animator and restores the static look, and detaching from the window calls it, so no
 * animator outlives the view's attachment.
 */
package tv.belsario.screen.status.repackaged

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
import tv.belsario.screen.status.R

/**
 * TextView customization with timeout animation
 */
internal class DismissButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Its colour switches between the static and animation colours, and onDraw paints the whole
     * rounded shape with it.
     */
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var staticBackgroundColor: Int = 0
    private var animationBackgroundColor: Int = 0
    /**
     * Fraction of the width covered by the fill, from 0 to 1; at 0 no fill is drawn.
     */
    private var progress: Float = 0f
    private var cornerRadius: Float = 0f
    /**
     * Kept so a later start or stop can cancel it; null when no countdown is set up.
     */
    private var animator: ValueAnimator? = null

    init {
        // The last argument is the default style, used for any attribute that neither the layout
        // nor the theme sets; recycle in finally frees the array even if a lookup throws.
        context.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTVDismissButton,
            defStyleAttr,
            R.style.Widget_BelsarioTV_Status_DismissButton
        ).apply {
            try {
                staticBackgroundColor = getColor(
                    R.styleable.VZBTVDismissButton_vzb_tv_dismissButtonStaticBackgroundColor,
                    ContextCompat.getColor(context, R.color.vzb_tv_secondary_color)
                )

                animationBackgroundColor = getColor(
                    R.styleable.VZBTVDismissButton_vzb_tv_dismissButtonAnimationBackgroundColor,
                    ContextCompat.getColor(context, R.color.vzb_tv_lighter_secondary_color)
                )

                fillPaint.color = getColor(
                    R.styleable.VZBTVDismissButton_vzb_tv_dismissButtonFillColor,
                    ContextCompat.getColor(context, R.color.vzb_tv_secondary_color)
                )

                val textStyleResId = getResourceId(
                    R.styleable.VZBTVDismissButton_vzb_tv_dismissButtonTextStyle,
                    R.style.Widget_BelsarioTV_Status_DismissButton_Text
                )

                // A resource id of 0 means none, so a text appearance is applied only for a real
                // style.
                if (textStyleResId != 0) {
                    setTextAppearance(context, textStyleResId)
                }

                backgroundPaint.color = staticBackgroundColor

                cornerRadius = getDimension(
                    R.styleable.VZBTVDismissButton_vzb_tv_dismissButtonCornerRadius,
                    this@DismissButton.resources.getDimension(R.dimen.vzb_tv_dismiss_button_corner_radius)
                )

                val paddingH = getDimensionPixelSize(
                    R.styleable.VZBTVDismissButton_vzb_tv_dismissButtonPaddingHorizontal,
                    this@DismissButton.resources.getDimensionPixelSize(R.dimen.vzb_tv_dismiss_button_padding_horizontal)
                )
                val paddingV = getDimensionPixelSize(
                    R.styleable.VZBTVDismissButton_vzb_tv_dismissButtonPaddingVertical,
                    this@DismissButton.resources.getDimensionPixelSize(R.dimen.vzb_tv_dismiss_button_padding_vertical)
                )
                setPadding(paddingH, paddingV, paddingH, paddingV)

                // Text set from the layout is kept; only an empty label gets the default string.
                if (text.isNullOrEmpty()) {
                    setText(context.getString(R.string.vzb_tv_dismiss))
                }
            } finally {
                recycle()
            }
        }
        // Keeps onDraw running so the custom background and fill are painted.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(
            bounds,
            cornerRadius, cornerRadius,
            backgroundPaint
        )

        // The clip keeps the fill inside the rounded outline. For example, with a width of 200 and
        // progress 0.25, the fill covers the left 50 pixels.
        if (progress > 0f) {
            val clipSave = canvas.save()
            val path = Path().apply {
                addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW)
            }
            canvas.clipPath(path)

            canvas.drawRoundRect(
                RectF(0f, 0f, width * progress, height.toFloat()),
                cornerRadius, cornerRadius,
                fillPaint
            )

            canvas.restoreToCount(clipSave)
        }

        // Called last so the text is drawn over the background and fill.
        super.onDraw(canvas)
    }

    fun startTimeout(duration: Long) {
        // Clears any earlier animator and progress first, so only one countdown runs at a time.
        stopTimeout()
        backgroundPaint.color = animationBackgroundColor
        invalidate()

        Log.d(TAG, "Starting timeout animation for $duration ms")
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            interpolator = LinearInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            addListener(AnimationLogListener())
        }

        // The start is posted to the view's message queue. If stopTimeout runs before then,
        // animator is null and nothing starts.
        post {
            animator?.start()
            Log.d(TAG, "Animation posted and started")
        }
    }

    fun stopTimeout() {
        Log.d(TAG, "Stopping timeout animation")
        // Only a running animator is cancelled; one that was posted but has not started is dropped
        // when the field is nulled.
        animator?.let {
            if (it.isRunning) {
                Log.d(TAG, "Cancelling running animator")
                it.cancel()
            }
        }
        animator = null
        progress = 0f
        backgroundPaint.color = staticBackgroundColor
        invalidate()
    }

    override fun onDetachedFromWindow() {
        // Stops the animator before detaching so it no longer invalidates a detached view.
        stopTimeout()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val TAG = "DismissButton"
    }
}
