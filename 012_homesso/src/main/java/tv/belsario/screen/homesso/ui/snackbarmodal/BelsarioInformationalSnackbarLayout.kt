/*
 * Styles a snackbar view group by reading colours, a background drawable, padding and font ids
 * once at construction, then applying them to child views when inflation completes. The
 * constructor only caches values. onFinishInflate applies them to the title and description text
 * views, the content LinearLayout and the Lottie progress indicator, so all four children must
 * exist in the inflated layout under their ids. Nothing is reapplied later, so these values take
 * effect only at inflation.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import tv.belsario.screen.homesso.R
import tv.belsario.utils.Logger

class BelsarioInformationalSnackbarLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet) : FrameLayout(context, attributeSet) {

    companion object {
        const val TAG = "BelsarioInformationalSnackbarLayout"
    }

    /**
     * These fields are filled in init and read only in onFinishInflate. The zero and null
     * initialisers are placeholders until init runs.
     */
    private var titleTextColor: Int = 0
    private var descTextColor: Int = 0
    private var background: Drawable? = null
    private var paddingHorizontal: Int = 0
    private var paddingVertical: Int = 0
    private var progressBarTint: Int = 0
    private var titleFontId = 0
    private var descriptionFontId = 0

    init {


        // Because the AttributeSet passed here is null, attributes written on this view in XML are
        // not read. Each value comes from the given default style resource or, if that style lacks
        // it, from the fallback passed to the getter.
        val styledAttributes = context.obtainStyledAttributes(null, R.styleable.BelsarioInformationalSnackbarLayout, 0, R.style.BelsarioHomeSSO_BelsarioInformationalSnackbarLayout)
        titleTextColor = styledAttributes.getColor(R.styleable.BelsarioInformationalSnackbarLayout_vzb_titleTextColor, ContextCompat.getColor(context, android.R.color.white))
        descTextColor = styledAttributes.getColor(R.styleable.BelsarioInformationalSnackbarLayout_vzb_descTextColor, ContextCompat.getColor(context, R.color.snack_bar_desc_color))
        background = styledAttributes.getDrawable(R.styleable.BelsarioInformationalSnackbarLayout_vzb_background)
        paddingHorizontal = styledAttributes.getDimensionPixelOffset(R.styleable.BelsarioInformationalSnackbarLayout_vzb_snackbarPaddingHorizontal, context.resources.getDimensionPixelOffset(R.dimen.snackbar_horizontal_padding))
        paddingVertical = styledAttributes.getDimensionPixelOffset(R.styleable.BelsarioInformationalSnackbarLayout_vzb_snackbarPaddingVertical, context.resources.getDimensionPixelOffset(R.dimen.snackbar_vertical_padding))
        progressBarTint = styledAttributes.getColor(R.styleable.BelsarioInformationalSnackbarLayout_vzb_progressBarTint, ContextCompat.getColor(context, R.color.informational_progress_bar_tint))
        titleFontId =  styledAttributes.getResourceId(R.styleable.BelsarioInformationalSnackbarLayout_vzb_titleFont, R.font.sf_pro_medium)
        descriptionFontId = styledAttributes.getResourceId(R.styleable.BelsarioInformationalSnackbarLayout_vzb_descriptionFont, R.font.sf_pro_regular)
        // The TypedArray is recycled only after every value has been copied out, because it must
        // not be read once recycled.
        styledAttributes.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The !! makes inflation fail with a NullPointerException if the layout has no child with
        // this id. The same holds for the three lookups below.
        val titleTextView = findViewById<TextView>(R.id.informational_snack_bar_title_text_view)!!
        titleTextView.setTextColor(titleTextColor)

        // If the font cannot be loaded, the exception is logged and the TextView keeps the
        // typeface it already had.
        try {
            titleTextView.typeface = ResourcesCompat.getFont(titleTextView.context, titleFontId)
        } catch (e: Exception) {
            Logger.e(TAG,"Exception while attempting to get the titleFont", e)
        }

        val descTextView = findViewById<TextView>(R.id.informational_snack_bar_desc_text_view)!!
        descTextView.setTextColor(descTextColor)

        try {
            descTextView.typeface = ResourcesCompat.getFont(descTextView.context, descriptionFontId)
        } catch (e: Exception) {
            Logger.e(TAG,"Exception while attempting to get the descriptionFont", e)
        }
        val layout = findViewById<LinearLayout>(R.id.informational_snack_bar_content_layout)!!
        // When the style supplies no background, the content layout keeps its own background.
        background?.let {
            layout.background = it
        }
        // Padding is set on the inner content layout, not on this FrameLayout, with the same
        // horizontal value used on the left and right.
        layout.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)

        // Tint every layer of the progress animation
        val progressIndicator = findViewById<LottieAnimationView>(R.id.informational_snack_bar_progress_indicator)!!
        // The KeyPath "**" matches every layer in the composition, and the colour filter replaces
        // their colours with progressBarTint.
        progressIndicator.addValueCallback(
            KeyPath("**"), LottieProperty.COLOR_FILTER,
            LottieValueCallback(SimpleColorFilter(progressBarTint))
        )
    }
}
