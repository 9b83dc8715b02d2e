/*
 * Styles a sign-in snackbar view that shows a fixed unconnected icon beside a title and a
 * description. The constructor resolves text appearances, image style, icon spacing, background,
 * margins and padding from a fixed default style into private fields, with module resources as
 * fallbacks. onFinishInflate then applies those values to child views found by id, through the
 * helpers setTextLeftMargin, applyImageStyle and limitDescriptionWidth. The child getters work
 * only after the layout XML that holds those ids has been inflated into this view.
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

class BelsarioInformationSignInModalLayout : SignInModalLayout {

    /**
     * Each getter's second argument is the value used when the style leaves that attribute
     * undefined, so a style entry overrides the module default. The resolved values are only
     * stored here and are applied later in onFinishInflate.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(
        context,
        attributeSet
    ) {
        // Values are read from the default style only, not from the XML attribute set
        val typedArray = context.obtainStyledAttributes(
            null,
            R.styleable.BelsarioInformationSignInModalLayout,
            0,
            R.style.BelsarioHomeSSO_BelsarioSignInModalLayout_Information
        )

        titleTextAppearance = typedArray.getResourceId(
            R.styleable.BelsarioInformationSignInModalLayout_vzb_titleTextAppearance,
            R.style.BelsarioHomeSSO_TextAppearance_Title_SignInModal
        )

        descriptionTextAppearance = typedArray.getResourceId(
            R.styleable.BelsarioInformationSignInModalLayout_vzb_descriptionTextAppearance,
            R.style.BelsarioHomeSSO_TextAppearance_Description_SignInModal
        )

        imageStyle = typedArray.getResourceId(
            R.styleable.BelsarioInformationSignInModalLayout_vzb_imageStyle,
            R.style.BelsarioHomeSSO_ImageStyle_SignInModal
        )

        // Readable through the overridden property but settable only inside this class;
        // onFinishInflate uses it as the gap between the icon and the title.
        iconToTextSpace = typedArray.getDimensionPixelOffset(
            R.styleable.BelsarioInformationSignInModalLayout_vzb_iconToTitleSpace,
            context.resources.getDimensionPixelOffset(R.dimen.sign_in_modal_icon_to_text_space),
        )

        // There is no fallback here, so a style without a background leaves this null and the
        // content layout keeps the background it was inflated with.
        background =
            typedArray.getDrawable(R.styleable.BelsarioInformationSignInModalLayout_vzb_background)

        marginRight = typedArray.getDimensionPixelOffset(
            R.styleable.BelsarioInformationSignInModalLayout_vzb_signInModalMarginRight,
            context.resources.getDimensionPixelOffset(R.dimen.sign_in_modal_margin_horizontal)
        )
        marginBottom = typedArray.getDimensionPixelOffset(
            R.styleable.BelsarioInformationSignInModalLayout_vzb_signInModalMarginBottom,
            context.resources.getDimensionPixelOffset(R.dimen.sign_in_modal_margin_vertical)
        )
        paddingHorizontal = typedArray.getDimensionPixelOffset(
            R.styleable.BelsarioInformationSignInModalLayout_vzb_signInModalPaddingHorizontal,
            context.resources.getDimensionPixelOffset(R.dimen.sign_in_modal_padding_horizontal)
        )
        paddingVertical = typedArray.getDimensionPixelOffset(
            R.styleable.BelsarioInformationSignInModalLayout_vzb_signInModalPaddingVertical,
            context.resources.getDimensionPixelOffset(R.dimen.sign_in_modal_padding_vertical)
        )
        // Recycling must come after every read, because any call on the TypedArray after this
        // throws.
        typedArray.recycle()
    }

    /**
     * These initializers run before the constructor body even though they are declared after it,
     * so the constructor's assignments overwrite them rather than the reverse.
     */
    private var background: Drawable? = null

    private var marginRight: Int = 0
    private var marginBottom: Int = 0

    private var paddingHorizontal: Int = 0

    private var paddingVertical: Int = 0

    private var titleTextAppearance = 0

    private var descriptionTextAppearance = 0

    override var iconToTextSpace = 0
        private set

    private var imageStyle = 0

    /**
     * The view is looked up again on every access, and the !! throws if the inflated layout lacks
     * this id, so these getters are usable only after inflation.
     */
    override val imageView: AppCompatImageView get() {
        return findViewById(R.id.information_snack_bar_cast_image_view)!!
    }

    override val contentLayout: ConstraintLayout get() {
        return findViewById(R.id.information_snack_bar_content_layout)!!
    }

    override val titleTextView: AppCompatTextView get() {
        return findViewById(R.id.information_snack_bar_title_text_view)!!
    }

    override val descriptionTextView: AppCompatTextView get() {
        return findViewById(R.id.information_snack_bar_desc_text_view)!!
    }

    /**
     * This runs once the children exist, which is the earliest point at which the id-based getters
     * succeed; the style values it uses were already resolved in the constructor.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        val imageView = imageView
        imageView.setImageResource(R.drawable.vzb_unconnected)
        applyImageStyle(imageView, imageView.context, imageStyle)

        val titleTextView = titleTextView
        // The single-argument setTextAppearance exists only from API 23, so older devices use the
        // deprecated overload that takes a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleTextView.setTextAppearance(titleTextAppearance)
        } else {
            titleTextView.setTextAppearance(titleTextView.context, titleTextAppearance)
        }

        setTextLeftMargin(titleTextView, iconToTextSpace)

        val descriptionTextView = descriptionTextView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            descriptionTextView.setTextAppearance(descriptionTextAppearance)
        } else {
            descriptionTextView.setTextAppearance(
                descriptionTextView.context,
                descriptionTextAppearance
            )
        }

        limitDescriptionWidth(paddingHorizontal)

        val contentLayout = contentLayout
        background?.let {
            contentLayout.background = it
        }
        contentLayout.setPadding(
            paddingHorizontal,
            paddingVertical,
            paddingHorizontal,
            paddingVertical
        )

        // The cast assumes the content layout sits directly inside a FrameLayout and throws
        // ClassCastException otherwise. The margins are written into the existing params, so the
        // box is offset from the right and bottom edges only.
        val layoutParams = contentLayout.layoutParams as FrameLayout.LayoutParams
        layoutParams.setMargins(0, 0, marginRight, marginBottom)


    }

    companion object {
        const val TAG2: String = "BelsarioInformationSignInModalLayout"
    }
}
