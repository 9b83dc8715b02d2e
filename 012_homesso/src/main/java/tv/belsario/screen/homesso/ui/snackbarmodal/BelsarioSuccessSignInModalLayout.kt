/*
 * Styles the success variant of the sign-in modal in two phases. The constructor reads style
 * values into fields, and onFinishInflate applies them to the child views once those views exist.
 * The children are found by id through the getters the base class declares, so the base class's
 * shared helpers act on this layout's views.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import tv.belsario.screen.homesso.R

class BelsarioSuccessSignInModalLayout(context: Context, attributeSet: AttributeSet): SignInModalLayout(context, attributeSet) {

    private var titleTextAppearance = 0
    private var descriptionTextAppearance = 0
    private var imageStyle = 0
    private var marginRight = 0
    private var marginBottom = 0
    private var paddingHorizontal = 0
    private var paddingVertical = 0
    /**
     * This is null when the style sets no background, and onFinishInflate then leaves the content
     * layout's own background unchanged.
     */
    private var backgroundDrawable: Drawable? = null

    /**
     * Overrides the base property so that setContent and limitDescriptionWidth use the styled
     * spacing, and only this class can set it.
     */
    override var iconToTextSpace: Int = 0
        private set

    init {
        // The attribute set is passed as null, so attributes written on this view's XML tag are
        // not read. Values come from the default style resource given last and from the fallbacks
        // below.
        val array = context.obtainStyledAttributes(null, R.styleable.BelsarioSuccessSignInModalLayout, 0, R.style.BelsarioHomeSSO_BelsarioSignInModalLayout_Success)

        titleTextAppearance = array.getResourceId(R.styleable.BelsarioSuccessSignInModalLayout_vzb_titleTextAppearance, R.style.BelsarioHomeSSO_TextAppearance_Title_SignInModal)
        descriptionTextAppearance = array.getResourceId(R.styleable.BelsarioSuccessSignInModalLayout_vzb_descriptionTextAppearance, R.style.BelsarioHomeSSO_TextAppearance_Description_SignInModal)
        imageStyle = array.getResourceId(R.styleable.BelsarioSuccessSignInModalLayout_vzb_imageStyle, R.style.BelsarioHomeSSO_ImageStyle_SignInModal)
        iconToTextSpace = array.getDimensionPixelOffset(R.styleable.BelsarioSuccessSignInModalLayout_vzb_iconToTitleSpace, context.resources.getDimensionPixelOffset(R.dimen.sign_in_modal_icon_to_text_space))
        backgroundDrawable = array.getDrawable(R.styleable.BelsarioSuccessSignInModalLayout_vzb_background)
        marginRight = array.getDimensionPixelOffset(R.styleable.BelsarioSuccessSignInModalLayout_vzb_signInModalMarginRight, context.resources.getDimensionPixelOffset(R.dimen.sign_in_modal_margin_horizontal))
        marginBottom = array.getDimensionPixelOffset(R.styleable.BelsarioSuccessSignInModalLayout_vzb_signInModalMarginBottom, context.resources.getDimensionPixelOffset(R.dimen.sign_in_modal_margin_vertical))
        paddingHorizontal = array.getDimensionPixelOffset(R.styleable.BelsarioSuccessSignInModalLayout_vzb_signInModalPaddingHorizontal, context.resources.getDimensionPixelOffset(R.dimen.sign_in_modal_padding_horizontal))
        paddingVertical = array.getDimensionPixelOffset(R.styleable.BelsarioSuccessSignInModalLayout_vzb_signInModalPaddingVertical, context.resources.getDimensionPixelOffset(R.dimen.sign_in_modal_padding_vertical))

        array.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Children exist only once inflation finishes, which is why styling happens here and not
        // in init.
        val imageView = imageView

        // The image must be set before applyImageStyle, because that method wraps and tints
        // whatever drawable the view holds at that moment.
        imageView.setImageResource(R.drawable.vzb_connected)
        applyImageStyle(imageView, imageView.context, imageStyle)

        val textView = titleTextView

        // The single-argument setTextAppearance exists only from API 23. Older devices use the
        // deprecated overload that takes a context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAppearance(titleTextAppearance)
        } else {
            @Suppress("DEPRECATION")
            textView.setTextAppearance(textView.context, titleTextAppearance)
        }

        setTextLeftMargin(textView, iconToTextSpace)

        val descriptionTextView = descriptionTextView

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            descriptionTextView.setTextAppearance(descriptionTextAppearance)
        } else {
            @Suppress("DEPRECATION")
            descriptionTextView.setTextAppearance(descriptionTextView.context, descriptionTextAppearance)
        }

        // Passes the same horizontal padding that is applied to the content layout below, so the
        // width cap is computed from the padding actually used.
        limitDescriptionWidth(paddingHorizontal)

        val contentLayout = contentLayout

        if (backgroundDrawable != null) {
            contentLayout.background = backgroundDrawable
        }
        // Padding is equal on both sides of each axis. The cast that follows requires the content
        // layout's layout params to be FrameLayout params, and the margins offset it only from the
        // right and bottom.
        contentLayout.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)

        (contentLayout.layoutParams as FrameLayout.LayoutParams).setMargins(0, 0, marginRight, marginBottom)
    }

    /**
     * Each getter calls findViewById on every access and throws if the id is missing from the
     * inflated layout.
     */
    override val contentLayout: ConstraintLayout
        get() = findViewById(R.id.success_snack_bar_content_layout)!!

    override val imageView: AppCompatImageView
        get() = findViewById(R.id.success_snack_bar_cast_image_view)!!
    override val titleTextView: AppCompatTextView
        get() = findViewById(R.id.success_snack_bar_title_text_view)!!

    override val descriptionTextView: AppCompatTextView
        get() = findViewById(R.id.success_snack_bar_desc_text_view)!!

    companion object {
        const val TAG = "BelsarioSuccessSignInModalLayout"
    }
}
