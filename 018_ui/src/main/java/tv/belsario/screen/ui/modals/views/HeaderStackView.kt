package tv.belsario.screen.ui.modals.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import tv.belsario.screen.ui.R
import tv.belsario.screen.ui.modals.utils.StyleResHelper

/**
 * Custom layout component for displaying a title and description text views in a vertical stack.
 * Supports customizable text styles and spacing.
 * This view extends [LinearLayout] and provides functions to set the title and description texts.
 */
class HeaderStackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_tv_headerStackViewStyle
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Public and assigned once in init, so callers can restyle these views directly beyond
     * setTitle and setDescription.
     */
    val titleTextView: TextView
    val descriptionTextView: TextView

    init {
        orientation = VERTICAL
        // Centers each child horizontally within the vertical stack.
        gravity = Gravity.CENTER_HORIZONTAL

        // Obtain custom attributes from XML.
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTVHeaderStackView,
            defStyleAttr,
            0
        )
        // The TypedArray is only read for the spacing. Both text styles come through
        // StyleResHelper with the same attrs and defStyleAttr.
        try {
            val titleTextStyleResId = StyleResHelper.getStyleResource(
                R.styleable.VZBTVHeaderStackView_vzb_tv_titleTextStyle,
                context,
                attrs,
                R.styleable.VZBTVHeaderStackView,
                defStyleAttr
            )

            val descriptionTextStyleResId = StyleResHelper.getStyleResource(
                R.styleable.VZBTVHeaderStackView_vzb_tv_descriptionTextStyle,
                context,
                attrs,
                R.styleable.VZBTVHeaderStackView,
                defStyleAttr
            )

            // Initialize and configure the title TextView.
            titleTextView = TextView(context).apply {
                // API 23 and later take the single-argument overload. Older versions need the
                // Context overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setTextAppearance(titleTextStyleResId)
                } else {
                    setTextAppearance(context, titleTextStyleResId)
                }
                gravity = Gravity.CENTER_HORIZONTAL
        }
        addView(titleTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

            // Initialize and configure the description TextView.
            descriptionTextView = TextView(context).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setTextAppearance(descriptionTextStyleResId)
                } else {
                    setTextAppearance(context, descriptionTextStyleResId)
                }
                gravity = Gravity.CENTER_HORIZONTAL
                // A 1.25 multiplier with no extra spacing, so a 20px line height becomes 25px.
                setLineSpacing(0f, 1.25f)
            }
        addView(descriptionTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

            // Adjust spacing between title and description.
            val titleDescriptionSpacing = a.getDimensionPixelSize(
                R.styleable.VZBTVHeaderStackView_vzb_tv_titleDescriptionSpacing,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_text_description_spacing)
            )
            // The cast holds because the view was added with LinearLayout.LayoutParams.
            // Reassigning layoutParams requests a new layout so the margin applies.
            val titleLayoutParams = titleTextView.layoutParams as LayoutParams
            // Spacing goes on the title's bottom margin, so it appears only between the title and
            // the description.
            titleLayoutParams.bottomMargin = titleDescriptionSpacing
            titleTextView.layoutParams = titleLayoutParams
        } finally {
            a.recycle()
        }
    }

    /**
     * Sets the title text for the header.
     * @param title The title text to be displayed.
     */
    fun setTitle(title: String) {
        titleTextView.text = title
    }

    /**
     * Sets the description text for the header.
     * @param description The description text to be displayed.
     */
    fun setDescription(description: String) {
        descriptionTextView.text = description
    }
}
