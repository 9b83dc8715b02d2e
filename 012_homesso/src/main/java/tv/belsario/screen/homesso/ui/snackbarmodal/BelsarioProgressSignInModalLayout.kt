/*
 * Styles a sign-in snackbar view whose icon loops a frame animation beside a title and a
 * description. The constructor resolves text appearances, image style, icon spacing, background,
 * margins and padding from a fixed default style into private fields, with module resources as
 * fallbacks. onFinishInflate builds and starts the icon animation, then applies the stored values
 * to child views found by id, through the helpers applyImageStyle, setTextLeftMargin and
 * limitDescriptionWidth. The id-based getters resolve only after the layout XML has been inflated
 * into this view.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import tv.belsario.screen.homesso.R
import tv.belsario.utils.Logger

class BelsarioProgressSignInModalLayout : SignInModalLayout {

    /**
     * These initializers run before the constructor body, which then overwrites them with the
     * resolved style values.
     */
    private var background: Drawable? = null

    private var marginRight: Int = 0
    private var marginBottom: Int = 0

    private var paddingHorizontal: Int = 0

    private var paddingVertical: Int = 0

    private var titleTextAppearance = 0

    private var descriptionTextAppearance = 0

    private var imageStyle = 0

    override var iconToTextSpace: Int = 0
        private set

    /**
     * Each getter's second argument is the fallback used when the style omits that attribute.
     * Values are only stored here, and onFinishInflate applies them.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(
        context,
        attributeSet
    ) {
        // Values are read from the default style only, not from the XML attribute set
        val typedArray = context.obtainStyledAttributes(
            null,
            R.styleable.BelsarioProgressSignInModalLayout,
            0,
            R.style.BelsarioHomeSSO_BelsarioSignInModalLayout_Progress
        )

        titleTextAppearance = typedArray.getResourceId(
            R.styleable.BelsarioProgressSignInModalLayout_vzb_titleTextAppearance,
            R.style.BelsarioHomeSSO_TextAppearance_Title_SignInModal
        )

        descriptionTextAppearance = typedArray.getResourceId(
            R.styleable.BelsarioProgressSignInModalLayout_vzb_descriptionTextAppearance,
            R.style.BelsarioHomeSSO_TextAppearance_Description_SignInModal
        )

        imageStyle = typedArray.getResourceId(
            R.styleable.BelsarioProgressSignInModalLayout_vzb_imageStyle,
            R.style.BelsarioHomeSSO_ImageStyle_SignInModal
        )

        iconToTextSpace = typedArray.getDimensionPixelOffset(
            R.styleable.BelsarioProgressSignInModalLayout_vzb_iconToTitleSpace,
            context.resources.getDimensionPixelOffset(R.dimen.sign_in_modal_icon_to_text_space),
        )

        // There is no fallback here, so a style without a background leaves this null and the
        // content layout keeps the background it was inflated with.
        background =
            typedArray.getDrawable(R.styleable.BelsarioProgressSignInModalLayout_vzb_background)

        marginRight = typedArray.getDimensionPixelOffset(
            R.styleable.BelsarioProgressSignInModalLayout_vzb_signInModalMarginRight,
            context.resources.getDimensionPixelOffset(R.dimen.sign_in_modal_margin_horizontal)
        )
        marginBottom = typedArray.getDimensionPixelOffset(
            R.styleable.BelsarioProgressSignInModalLayout_vzb_signInModalMarginBottom,
            context.resources.getDimensionPixelOffset(R.dimen.sign_in_modal_margin_vertical)
        )
        paddingHorizontal = typedArray.getDimensionPixelOffset(
            R.styleable.BelsarioProgressSignInModalLayout_vzb_signInModalPaddingHorizontal,
            context.resources.getDimensionPixelOffset(R.dimen.sign_in_modal_padding_horizontal)
        )
        paddingVertical = typedArray.getDimensionPixelOffset(
            R.styleable.BelsarioProgressSignInModalLayout_vzb_signInModalPaddingVertical,
            context.resources.getDimensionPixelOffset(R.dimen.sign_in_modal_padding_vertical)
        )
        // Recycling must follow every read, because any call on the TypedArray after this throws.
        typedArray.recycle()
    }

    /**
     * Builds a looping animation of frames 0, 1, 2, 1, each shown for 500 ms, so one full cycle
     * takes 4 × 500 = 2000 ms and steps up and back down. A frame whose drawable fails to load is
     * skipped, which shortens the cycle by 500 ms. The animation is installed on imageView before
     * it is returned, so the caller only needs to start it.
     */
    private fun createAnimation(imageView: ImageView): AnimationDrawable {
        val frame0: Drawable?
        val frame1: Drawable?
        val frame2: Drawable?
        val frame3: Drawable?
        val animation = AnimationDrawable()
        animation.isOneShot = false
        frame0 = ContextCompat.getDrawable(context, R.drawable.vzb_connection_progress_0)
        if (frame0 != null) {
            animation.addFrame(frame0, 500)
        }
        frame1 = ContextCompat.getDrawable(context, R.drawable.vzb_connection_progress_1)
        if (frame1 != null) {
            animation.addFrame(frame1, 500)
        }
        frame2 = ContextCompat.getDrawable(context, R.drawable.vzb_connection_progress_2)
        if (frame2 != null) {
            animation.addFrame(frame2, 500)
        }
        // Reuses progress_1 so that the sequence steps back down before it wraps to frame 0.
        frame3 = ContextCompat.getDrawable(context, R.drawable.vzb_connection_progress_1)
        if (frame3 != null) {
            animation.addFrame(frame3, 500)
        }
        imageView.setImageDrawable(animation)
        return animation
    }

    /**
     * The view is looked up again on every access, and the !! throws if the inflated layout lacks
     * this id, so these getters work only after inflation.
     */
    override val imageView: AppCompatImageView get() {
        return findViewById(R.id.progress_snack_bar_cast_image_view)!!
    }

    override val contentLayout: ConstraintLayout get() {
        return findViewById(R.id.progress_snack_bar_content_layout)!!
    }

    override val titleTextView: AppCompatTextView get() {
        return findViewById(R.id.progress_snack_bar_title_text_view)!!
    }

    override val descriptionTextView: AppCompatTextView get() {
        return findViewById(R.id.progress_snack_bar_desc_text_view)!!
    }


    /**
     * The animation is created and set on the image before applyImageStyle runs, so the style is
     * applied to the view that already holds the animated drawable.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        val imageView = imageView

        val animation = createAnimation(imageView)

        applyImageStyle(imageView, imageView.context, imageStyle)

        // Calling start on an AnimationDrawable that is already running does nothing, so stopping
        // it first makes it restart from the first frame. A failure is only logged as a warning,
        // and inflation continues.
        animation.stop()
        try {
            animation.start()
        } catch (e: Exception) {
            Logger.w(TAG3, "Drawable animation exception $e")
        }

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

        // The cast assumes the content layout's parent is a FrameLayout and throws
        // ClassCastException otherwise. Only the right and bottom margins are set, and the left
        // and top margins are reset to 0.
        val layoutParams = contentLayout.layoutParams as FrameLayout.LayoutParams
        layoutParams.setMargins(0, 0, marginRight, marginBottom)
    }

    companion object {
        const val TAG3: String = "BelsarioProgressSignInModalLayout"
    }

}
