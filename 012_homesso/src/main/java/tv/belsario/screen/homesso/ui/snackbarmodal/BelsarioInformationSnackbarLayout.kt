/*
 * Styles an information snackbar in two steps. During construction, init reads colors, a
 * background, padding, fonts, text sizes and an icon tint from the default style and theme into
 * private fields. After the inflater has attached the children, onFinishInflate pushes those
 * values onto the title and description text views, the content layout and the icon. Construction
 * always comes before inflation finishes, so the fields are filled before they are read.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import tv.belsario.screen.homesso.R
import tv.belsario.utils.Logger

class BelsarioInformationSnackbarLayout(context: Context, attributeSet: AttributeSet) :
    FrameLayout(context, attributeSet) {

    /**
     * Each field starts at zero here and is overwritten in init. These declarations sit above init
     * in the class body, so Kotlin runs them first and the styled values are the ones that remain.
     */
    private var titleTextColor = 0
    private var descTextColor = 0
    private var backgroundDrawable: Drawable? = null
    private var horizontalPadding = 0
    private var verticalPadding = 0
    private var titleFont = 0
    private var descriptionFont = 0
    /**
     * Held in sp rather than pixels, because the TextView textSize setter reads its argument as
     * sp.
     */
    private var titleTextSize: Float = 0.0f
    private var descriptionTextSize: Float = 0.0f
    private var infoIconTint = 0

    companion object {
        const val TAG = "BelsarioInformationSnackbarLayout"
    }


    override fun onFinishInflate() {
        super.onFinishInflate()
        // For the title text view
        (findViewById<View>(R.id.information_snack_bar_title_text_view) as TextView).run {
            setTextColor(titleTextColor)
            try {
                // If the font ID cannot be resolved, the exception is only logged and the view
                // keeps its inflated typeface.
                typeface = ResourcesCompat.getFont(this.context, titleFont)
            } catch (ex: Exception) {
                Logger.e(TAG, "Exception while attempting to get the titleFont", ex)
            }
            textSize = titleTextSize
        }
        // For the description text view
        (findViewById<View>(R.id.information_snack_bar_desc_text_view) as TextView).run {
            setTextColor(descTextColor)
            try {
                typeface = ResourcesCompat.getFont(this.context, descriptionFont)
            } catch (ex: Exception) {
                Logger.e(TAG, "Exception while attempting to get the descriptionFont", ex)
            }
            textSize = descriptionTextSize
            maxWidth = SnackbarSizing.maxWidth(this.context, horizontalPadding)
        }

        (findViewById<View>(R.id.information_snack_bar_content_layout) as LinearLayout).run {
            // getDrawable gives null when the style defines no background, and then the layout
            // keeps the background it was inflated with.
            backgroundDrawable?.let {
                background = it
            }
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        }
        // Apply the tint to the cast icon
        (findViewById<View>(R.id.information_snack_bar_cast_image_view) as ImageView).run {
            // SRC_IN keeps the icon's alpha shape but replaces its colors with infoIconTint, so an
            // icon of any color draws solid in the tint.
            setColorFilter(infoIconTint, PorterDuff.Mode.SRC_IN)
        }
    }

    init {
        // Passing null instead of attributeSet means values come from the named default style and
        // the theme, not from attributes on this view's XML tag. Any attribute the style leaves
        // out falls back to the second argument of each getter.
        context.obtainStyledAttributes(
            null,
            R.styleable.BelsarioInformationSnackbarLayout,
            0,
            R.style.BelsarioHomeSSO_BelsarioInformationSnackbarLayout
        ).run {
            // Text color for title
            titleTextColor = getColor(
                R.styleable.BelsarioInformationSnackbarLayout_vzb_titleTextColor,
                ContextCompat.getColor(context, android.R.color.white)
            )
            // Text color for description
            descTextColor = getColor(
                R.styleable.BelsarioInformationSnackbarLayout_vzb_descTextColor,
                ContextCompat.getColor(context, R.color.snack_bar_desc_color)
            )
            // Background for the snack bar
            backgroundDrawable = getDrawable(R.styleable.BelsarioInformationSnackbarLayout_vzb_background)

            // Padding
            horizontalPadding =
                getDimensionPixelOffset(
                    R.styleable.BelsarioInformationSnackbarLayout_vzb_snackbarPaddingHorizontal,
                    context.resources.getDimensionPixelOffset(R.dimen.snackbar_horizontal_padding)
                )
            verticalPadding =
                getDimensionPixelOffset(
                    R.styleable.BelsarioInformationSnackbarLayout_vzb_snackbarPaddingVertical,
                    context.resources.getDimensionPixelOffset(R.dimen.snackbar_vertical_padding)
                )

            titleFont = getResourceId(
                R.styleable.BelsarioInformationSnackbarLayout_vzb_titleFont,
                R.font.sf_pro_medium
            )

            descriptionFont =
                getResourceId(
                    R.styleable.BelsarioInformationSnackbarLayout_vzb_descriptionFont,
                    R.font.sf_pro_regular
                )

            // getDimension returns pixels, and dividing by scaledDensity turns that back into sp
            // for the setter. For example, 16sp at a scaledDensity of 2.0 reads as 32px and is
            // stored as 16.
            titleTextSize = getDimension(
                R.styleable.BelsarioInformationSnackbarLayout_vzb_titleTextSize,
                context.resources.getDimension(R.dimen.snackbar_title_text_size)
            ) / context.resources.displayMetrics.scaledDensity

            descriptionTextSize = getDimension(
                R.styleable.BelsarioInformationSnackbarLayout_vzb_descriptionTextSize,
                context.resources.getDimension(R.dimen.snackbar_desc_text_size)
            ) / context.resources.displayMetrics.scaledDensity

            infoIconTint = getColor(
                R.styleable.BelsarioInformationSnackbarLayout_vzb_infoIconTint,
                ContextCompat.getColor(context, android.R.color.white)
            )
            // Releases the TypedArray, which must not be read after this call.
            recycle()
        }
    }
}
