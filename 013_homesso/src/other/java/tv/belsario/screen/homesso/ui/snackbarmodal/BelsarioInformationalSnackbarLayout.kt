/*
 * A FrameLayout that reads colours, a background and padding from the
 * BelsarioHomeSSO_BelsarioInformationalSnackbarLayout default style when it is constructed. Once
 * its children are inflated, it applies those values to its text view, content row and progress
 * bar. The values are read in init, while the children do not exist yet; onFinishInflate is the
 * first point where findViewById can reach them.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import tv.belsario.screen.homesso.R

class BelsarioInformationalSnackbarLayout constructor(
    context: Context,
    attrs: AttributeSet,
) : FrameLayout(context, attrs) {

    /**
     * Each value falls back to a default when the style leaves its attribute unset: white text,
     * the snackbar_horizontal_padding and snackbar_vertical_padding dimensions, and the
     * informational_progress_bar_tint colour.
     */
    private val textColor: Int
    /**
     * Null when the style sets no background; the content layout then keeps the background it was
     * inflated with.
     */
    private val background: Drawable?
    private val horizontalPadding: Int
    private val verticalPadding: Int
    private val progressBarTint: Int

    init {
        val typedArray = context.obtainStyledAttributes(
            null,
            R.styleable.BelsarioInformationalSnackbarLayout,
            0,
            R.style.BelsarioHomeSSO_BelsarioInformationalSnackbarLayout,
        )

        textColor = typedArray.getColor(
            R.styleable.BelsarioInformationalSnackbarLayout_vzb_textColor,
            ContextCompat.getColor(context, android.R.color.white),
        )

        background = typedArray.getDrawable(R.styleable.BelsarioInformationalSnackbarLayout_vzb_background)

        horizontalPadding = typedArray.getDimensionPixelOffset(
            R.styleable.BelsarioInformationalSnackbarLayout_vzb_snackbarPaddingHorizontal,
            context.resources.getDimensionPixelOffset(R.dimen.snackbar_horizontal_padding),
        )

        verticalPadding = typedArray.getDimensionPixelOffset(
            R.styleable.BelsarioInformationalSnackbarLayout_vzb_snackbarPaddingVertical,
            context.resources.getDimensionPixelOffset(R.dimen.snackbar_vertical_padding),
        )

        progressBarTint = typedArray.getColor(
            R.styleable.BelsarioInformationalSnackbarLayout_vzb_progressBarTint,
            ContextCompat.getColor(context, R.color.informational_progress_bar_tint),
        )

        // The TypedArray has to be recycled after the last read and must not be used afterwards.
        typedArray.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val textView = findViewById<TextView>(R.id.informational_snackbar_text_view)
        textView.setTextColor(textColor)

        val linearLayout = findViewById<LinearLayout>(R.id.informational_snack_bar_content_layout)
        background?.let { linearLayout.background = it }
        // The same horizontal value goes to left and right, and the same vertical value to top and
        // bottom.
        linearLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

        val progressBar = findViewById<ProgressBar>(R.id.informational_snack_bar_progress_bar)
        var progressBarDrawable = progressBar.progressDrawable
        // Falls back to the indeterminate drawable when the progress bar has no progress drawable.
        if (progressBarDrawable == null) {
            progressBarDrawable = progressBar.indeterminateDrawable
        }
        // SRC_ATOP tints only the drawable's opaque pixels, so its shape is kept.
        progressBarDrawable?.setColorFilter(progressBarTint, PorterDuff.Mode.SRC_ATOP)
        progressBarDrawable?.let { progressBar.indeterminateDrawable = it }
    }
}
