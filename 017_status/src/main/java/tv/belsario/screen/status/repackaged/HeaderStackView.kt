/*
 * Builds a vertical, horizontally centred stack with a title above a description; both views are
 * created in code and exposed as public properties. init styles each text view from attributes and
 * adds the title first so it sits on top. It then sets the gap between the two views as the
 * title's bottom margin. setTitle and setDescription only change the text.
 */
package tv.belsario.screen.status.repackaged

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import tv.belsario.screen.status.R

/**
 * LinearLayout that stacks title and description views with customizable spacing
 */
class HeaderStackView @JvmOverloads constructor(
    context: Context, 
    attrs: AttributeSet? = null, 
    defStyleAttr: Int = R.attr.vzb_tv_headerStackViewStyle
) : LinearLayout(context, attrs, defStyleAttr) {

    val titleTextView: TextView = TextView(context)
    val descriptionTextView: TextView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        context.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTVHeaderStackView,
            defStyleAttr,
            0
        ).apply { try {
            val titleStyleId = StyleResolver.getResourceIdFromAttrs(
                R.styleable.VZBTVHeaderStackView_vzb_tv_titleTextStyle,
                context,
                attrs,
                R.styleable.VZBTVHeaderStackView,
                defStyleAttr
            )
            
            val descriptionStyleId = StyleResolver.getResourceIdFromAttrs(
                R.styleable.VZBTVHeaderStackView_vzb_tv_descriptionTextStyle,
                context,
                attrs,
                R.styleable.VZBTVHeaderStackView,
                defStyleAttr
            )

            // The int-only setTextAppearance exists from API 23 (M); older versions need the form
            // that takes a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                titleTextView.setTextAppearance(titleStyleId)
            } else {
                titleTextView.setTextAppearance(context, titleStyleId)
            }

            titleTextView.gravity = Gravity.CENTER_HORIZONTAL
            addView(titleTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                descriptionTextView.setTextAppearance(descriptionStyleId)
            } else {
                descriptionTextView.setTextAppearance(context, descriptionStyleId)
            }

            descriptionTextView.gravity = Gravity.CENTER_HORIZONTAL
            // Adds no extra pixels but multiplies the line height by 1.25, so each description
            // line is 25% taller.
            descriptionTextView.setLineSpacing(0f, 1.25f)
            addView(descriptionTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

            // Falls back to the dimension resource when the styled attribute is not set.
            val spacing = getDimensionPixelSize(
                R.styleable.VZBTVHeaderStackView_vzb_tv_titleDescriptionSpacing,
                this@HeaderStackView.resources.getDimensionPixelSize(R.dimen.vzb_tv_text_description_spacing)
            )

            // The cast holds because the title was added with this layout's LayoutParams;
            // assigning them back applies the margin on the next layout.
            val titleParams = titleTextView.layoutParams as LayoutParams
            titleParams.bottomMargin = spacing
            titleTextView.layoutParams = titleParams
        } finally { recycle() } }
    }

    fun setTitle(title: String) {
        titleTextView.text = title
    }

    fun setDescription(description: String) {
        descriptionTextView.text = description
    }
}
