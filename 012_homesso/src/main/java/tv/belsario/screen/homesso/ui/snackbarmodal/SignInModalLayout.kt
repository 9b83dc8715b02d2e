/*
 * Holds the behaviour shared by the sign-in modal views. Subclasses supply the icon, title,
 * description, content container and icon-to-text spacing, and the helpers here style the icon,
 * set margins, cap the description width and place the text. setContent rewires the description's
 * constraints according to whether a title is present.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import tv.belsario.screen.homesso.R
import tv.belsario.utils.Logger

abstract class SignInModalLayout(context: Context, attributeSet: AttributeSet): FrameLayout(context, attributeSet) {
    abstract val imageView: AppCompatImageView
    abstract val titleTextView: AppCompatTextView
    abstract val descriptionTextView: AppCompatTextView
    abstract val contentLayout: ConstraintLayout
    abstract val iconToTextSpace: Int

    /**
     * Reads width, height and tint from the given style resource, falling back to wrap_content and
     * the tertiary color. The image view must already hold a drawable, since that drawable is
     * wrapped and tinted.
     */
    fun applyImageStyle(imageView: AppCompatImageView, context: Context, style: Int) {
        val attrs = intArrayOf(android.R.attr.layout_width, android.R.attr.layout_height, android.R.attr.tint)
        val array = context.obtainStyledAttributes(style, attrs)

        try {
            // Typed-array indices follow the order of attrs, so each index is looked up in that
            // array instead of being assumed.
            val widthIndex = attrs.indexOf(android.R.attr.layout_width)
            val heightIndex = attrs.indexOf(android.R.attr.layout_height)
            val tintIndex = attrs.indexOf(android.R.attr.tint)
            val imageViewWidth = array.getLayoutDimension(widthIndex, ViewGroup.LayoutParams.WRAP_CONTENT)
            val imageViewHeight = array.getLayoutDimension(heightIndex, ViewGroup.LayoutParams.WRAP_CONTENT)

            imageView.layoutParams.width = imageViewWidth
            imageView.layoutParams.height = imageViewHeight
            val tint = array.getColor(tintIndex, ContextCompat.getColor(context, R.color.vzb_tertiary_color))

            val drawable = DrawableCompat.wrap(imageView.drawable)
            DrawableCompat.setTint(drawable,tint)
            imageView.setImageDrawable(drawable)
        } finally {
            // Recycled in finally so the typed array is released even if styling throws.
            array.recycle()
        }
    }

    /**
     * Reassigning the params makes the view lay itself out again with the new start margin.
     */
    fun setTextLeftMargin(textView: AppCompatTextView, leftMargin: Int) {
        val params = textView.layoutParams as ViewGroup.MarginLayoutParams
        params.leftMargin = leftMargin
        textView.layoutParams = params
    }

    /**
     * Both the first cap and the layout-change listener in limitDescriptionWidth compute the width
     * through this method.
     */
    fun computeTextMaxWidth(context: Context, horizontalPadding: Int, imageWidth: Int, iconToTextSpace: Int): Int {
        return SnackbarSizing.maxWidth(context, horizontalPadding, imageWidth, iconToTextSpace)
    }

    /**
     * Limits the description's width beside the icon, and again whenever the icon's width changes:
     * the icon has no size until it is laid out, so its measured width reads 0 before that.
     */
    fun limitDescriptionWidth(horizontalPadding: Int) {
        val descriptionTextView = descriptionTextView
        descriptionTextView.maxWidth = computeTextMaxWidth(descriptionTextView.context, horizontalPadding, imageView.measuredWidth, iconToTextSpace)
        // The listener compares old and new widths, for example 0 before layout and 48 after, so
        // it recomputes only when the width changes and not when the icon just moves. Each call
        // registers one more listener.
        imageView.addOnLayoutChangeListener { view, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) {
                descriptionTextView.maxWidth = computeTextMaxWidth(descriptionTextView.context, horizontalPadding, view.measuredWidth, iconToTextSpace)
            }
        }
    }

    /**
     * Sets both texts, then moves the description. Without a title it sits beside the icon and is
     * centred vertically on it; with a title it sits under the title, aligned to the title's
     * start.
     */
    fun setContent(title: String, description: String) {
        val titleTextView = titleTextView
        val descriptionTextView = descriptionTextView

        titleTextView.text = title
        descriptionTextView.text = description

        val contentLayout = contentLayout
        val iconId = imageView.id

        // hide title
        if (title == "") {
            titleTextView.visibility = View.GONE
            val constraintSet = ConstraintSet()
            constraintSet.clone(contentLayout)
            constraintSet.clear(descriptionTextView.id, ConstraintSet.START)
            constraintSet.clear(descriptionTextView.id, ConstraintSet.TOP)
            constraintSet.clear(descriptionTextView.id, ConstraintSet.BOTTOM)
            constraintSet.connect(descriptionTextView.id, ConstraintSet.START, iconId, ConstraintSet.END)
            constraintSet.connect(descriptionTextView.id, ConstraintSet.TOP, iconId, ConstraintSet.TOP)
            constraintSet.connect(descriptionTextView.id, ConstraintSet.BOTTOM, iconId, ConstraintSet.BOTTOM)
            constraintSet.applyTo(contentLayout)
            // The margin is three quarters of the spacing, truncated: an iconToTextSpace of 18
            // gives 13.5, which becomes a margin of 13.
            setTextLeftMargin(descriptionTextView, (iconToTextSpace * 0.75).toInt())
        } else {
            titleTextView.visibility = View.VISIBLE
            val constraintSet = ConstraintSet()
            constraintSet.clone(contentLayout)
            constraintSet.clear(descriptionTextView.id, ConstraintSet.START)
            constraintSet.clear(descriptionTextView.id, ConstraintSet.TOP)
            constraintSet.clear(descriptionTextView.id, ConstraintSet.BOTTOM)
            // Bottom stays unconstrained, so the description hangs below the title. Its margin is
            // reset to 0 because it already lines up with the title's start.
            constraintSet.connect(descriptionTextView.id, ConstraintSet.START, titleTextView.id, ConstraintSet.START)
            constraintSet.connect(descriptionTextView.id, ConstraintSet.TOP, titleTextView.id, ConstraintSet.BOTTOM)
            constraintSet.applyTo(contentLayout)
            setTextLeftMargin(descriptionTextView, 0)
        }
    }

    companion object {
        const val TAG = "SignInModalLayout"
    }
}
