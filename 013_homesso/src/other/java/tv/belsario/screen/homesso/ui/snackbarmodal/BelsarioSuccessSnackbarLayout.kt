/*
 * A FrameLayout that reads colours, a background, padding and a profile icon from the
 * BelsarioHomeSSO_BelsarioSuccessSnackbarLayout default style when it is constructed. Once its
 * children are inflated, it applies those values to its text view, content row and image view. The
 * values are read in init, while the children do not exist yet; onFinishInflate is the first point
 * where findViewById can reach them.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import tv.belsario.screen.homesso.R

class BelsarioSuccessSnackbarLayout constructor(
    context: Context,
    attrs: AttributeSet,
) : FrameLayout(context, attrs) {

    /**
     * The text and icon tint default to white, and the padding defaults to the
     * snackbar_horizontal_padding and snackbar_vertical_padding dimensions, when the style leaves
     * those attributes unset.
     */
    private val textColor: Int
    /**
     * Null when the style sets no background; the content layout then keeps the background it was
     * inflated with.
     */
    private val background: Drawable?
    private val horizontalPadding: Int
    private val verticalPadding: Int
    private val profileIconTint: Int
    /**
     * Null when the style sets no icon; setImageDrawable then leaves the image view empty.
     */
    private val profileIcon: Drawable?

    init {
        val typedArray = context.obtainStyledAttributes(
            null,
            R.styleable.BelsarioSuccessSnackbarLayout,
            0,
            R.style.BelsarioHomeSSO_BelsarioSuccessSnackbarLayout,
        )

        textColor = typedArray.getColor(
            R.styleable.BelsarioSuccessSnackbarLayout_vzb_textColor,
            ContextCompat.getColor(context, android.R.color.white),
        )

        background = typedArray.getDrawable(R.styleable.BelsarioSuccessSnackbarLayout_vzb_background)

        horizontalPadding = typedArray.getDimensionPixelOffset(
            R.styleable.BelsarioSuccessSnackbarLayout_vzb_snackbarPaddingHorizontal,
            context.resources.getDimensionPixelOffset(R.dimen.snackbar_horizontal_padding),
        )

        verticalPadding = typedArray.getDimensionPixelOffset(
            R.styleable.BelsarioSuccessSnackbarLayout_vzb_snackbarPaddingVertical,
            context.resources.getDimensionPixelOffset(R.dimen.snackbar_vertical_padding),
        )

        profileIcon = typedArray.getDrawable(R.styleable.BelsarioSuccessSnackbarLayout_vzb_profileIcon)

        profileIconTint = typedArray.getColor(
            R.styleable.BelsarioSuccessSnackbarLayout_vzb_profileIconTint,
            ContextCompat.getColor(context, android.R.color.white),
        )

        // The TypedArray has to be recycled after the last read and must not be used afterwards.
        typedArray.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val textView = findViewById<TextView>(R.id.success_snackbar_text_view)
        textView.setTextColor(textColor)

        val linearLayout = findViewById<LinearLayout>(R.id.success_snack_bar_content_layout)
        background?.let { linearLayout.background = it }
        // The same horizontal value goes to left and right, and the same vertical value to top and
        // bottom.
        linearLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

        val imageView = findViewById<ImageView>(R.id.success_snack_bar_image_view)
        imageView.setImageDrawable(profileIcon)
        // SRC_IN keeps the icon's alpha but replaces its colours with the tint, so it shows as a
        // single-colour silhouette.
        imageView.setColorFilter(profileIconTint, PorterDuff.Mode.SRC_IN)
    }
}
