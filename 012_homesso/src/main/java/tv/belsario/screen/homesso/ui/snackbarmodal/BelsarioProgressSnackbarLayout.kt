/*
 * Styles a progress snackbar whose icon loops a four-frame animation. Construction resolves
 * colors, a background, padding, fonts, text sizes and a tint from the default style and theme
 * into fields. onFinishInflate applies these values to the title, the description and the content
 * layout, then builds the animation. setupAnimationFrames collects the frames and hands them to
 * startAnimation, which tints and sizes the drawable, attaches it to the icon view and starts it.
 */
package tv.belsario.screen.homesso.ui.snackbarmodal

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.AnimationDrawable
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

class BelsarioProgressSnackbarLayout(context: Context, attributeSet: AttributeSet) :
    FrameLayout(context, attributeSet) {

    /**
     * Filled in init, which runs after these declarations because it comes later in the class
     * body, and read in onFinishInflate.
     */
    private var titleTextColor = 0
    private var descTextColor = 0
    private var backgroundDrawable: Drawable? = null
    private var horizontalPadding = 0
    private var verticalPadding = 0
    private var progressBarTint = 0
    private var titleFont = 0
    private var descriptionFont = 0
    private var titleTextSize = 0.0f
    private var descriptionTextSize = 0.0f

    companion object {
        const val TAG = "BelsarioProgressSnackbarLayout"
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Locate the TextViews and set style
        (findViewById<View>(R.id.progress_snack_bar_title_text_view) as TextView).run {
            setTextColor(titleTextColor)
            try {
                // A font that cannot be loaded is logged, and the text view keeps its inflated
                // typeface.
                typeface = ResourcesCompat.getFont(this.context, titleFont)
            } catch (ex: Exception) {
                Logger.e(TAG, "Exception while attempting to get the titleFont", ex)
            }
            textSize = titleTextSize
        }
        (findViewById<View>(R.id.progress_snack_bar_desc_text_view) as TextView).run {
            setTextColor(descTextColor)
            try {
                typeface = ResourcesCompat.getFont(this.context, descriptionFont)
            } catch (ex: Exception) {
                Logger.e(TAG, "Exception while attempting to get the descriptionFont", ex)
            }
            textSize = descriptionTextSize
            maxWidth = SnackbarSizing.maxWidth(this.context, horizontalPadding)
        }

        // Set background and padding for the content layout
        (findViewById<View>(R.id.progress_snack_bar_content_layout) as LinearLayout).run {
            // A null drawable means the style set no background, so the inflated background stays.
            backgroundDrawable?.let {
                background = it
            }
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        }

        // Must come after the children exist, because startAnimation looks up the icon view and
        // its !! throws if that view is absent.
        setupAnimationFrames()
    }

    private fun setupAnimationFrames() {
        // Milliseconds per frame. With four frames, one full cycle lasts 2000 ms.
        val frameDuration = 500

        val animationDrawable = AnimationDrawable()
        // With isOneShot false, the sequence repeats until it is stopped instead of halting on its
        // last frame.
        animationDrawable.isOneShot = false
        // Each !! throws if the drawable resource cannot be loaded, so every frame resource must
        // exist.
        animationDrawable.addFrame(
            ContextCompat.getDrawable(
                context,
                R.drawable.vzb_ic_media_route_on_0_mono_dark
            )!!,
            frameDuration
        )
        animationDrawable.addFrame(
            ContextCompat.getDrawable(
                context,
                R.drawable.vzb_ic_media_route_on_1_mono_dark
            )!!,
            frameDuration
        )
        animationDrawable.addFrame(
            ContextCompat.getDrawable(
                context,
                R.drawable.vzb_ic_media_route_on_2_mono_dark
            )!!,
            frameDuration
        )
        // Frame 1 is added a second time, so the loop runs 0, 1, 2, 1 and back to 0. The icon
        // steps up and down rather than jumping from 2 to 0.
        animationDrawable.addFrame(
            ContextCompat.getDrawable(
                context,
                R.drawable.vzb_ic_media_route_on_1_mono_dark
            )!!,
            frameDuration
        )

        startAnimation(animationDrawable)
    }

    private fun startAnimation(animationDrawable: AnimationDrawable) {
        animationDrawable.run {
            val size = context.resources.getDimensionPixelSize(R.dimen.snackbar_image_size)
            // mutate() gives this drawable its own state before the filter is set. SRC_ATOP draws
            // progressBarTint only over the opaque pixels of each frame.
            mutate().setColorFilter(progressBarTint, PorterDuff.Mode.SRC_ATOP)
            // Sets an explicit square box of snackbar_image_size pixels on each side.
            setBounds(0, 0, size, size)
            val imageView = findViewById<ImageView>(R.id.progress_snack_bar_cast_image_view)!!
            imageView.setImageDrawable(this)
            // An AnimationDrawable ignores start() while it is already running, so stopping it
            // first makes the next call restart from frame 0.
            stop()

            try {
                // A failure here is logged as a warning and not rethrown, so inflation still
                // completes.
                this.start()
            } catch (e: Exception) {
                Logger.w(TAG, "Drawable animation exception $e")
            }
        }
    }

    init {
        // The attribute set is null, so values come only from the named default style and the
        // theme. Each getter's second argument covers attributes the style omits.
        context.obtainStyledAttributes(
            null,
            R.styleable.BelsarioProgressSnackbarLayout,
            0,
            R.style.BelsarioHomeSSO_BelsarioProgressSnackbarLayout
        ).run {
            // Text color for title
            titleTextColor = getColor(
                R.styleable.BelsarioProgressSnackbarLayout_vzb_titleTextColor,
                ContextCompat.getColor(context, android.R.color.white)
            )

            // Text color for description
            descTextColor = getColor(
                R.styleable.BelsarioProgressSnackbarLayout_vzb_descTextColor,
                ContextCompat.getColor(context, R.color.snack_bar_desc_color)
            )

            // Background for the snack bar
            backgroundDrawable = getDrawable(R.styleable.BelsarioProgressSnackbarLayout_vzb_background)

            // Padding
            horizontalPadding = getDimensionPixelOffset(
                R.styleable.BelsarioProgressSnackbarLayout_vzb_snackbarPaddingHorizontal,
                context.resources.getDimensionPixelOffset(R.dimen.snackbar_horizontal_padding)
            )
            verticalPadding = getDimensionPixelOffset(
                R.styleable.BelsarioProgressSnackbarLayout_vzb_snackbarPaddingVertical,
                context.resources.getDimensionPixelOffset(R.dimen.snackbar_vertical_padding)
            )

            // Applied to the animation frames in startAnimation, not to the ImageView.
            progressBarTint = getColor(
                R.styleable.BelsarioProgressSnackbarLayout_vzb_progressBarTint,
                ContextCompat.getColor(context, R.color.snack_bar_progress_bar_tint)
            )

            titleFont = getResourceId(
                R.styleable.BelsarioProgressSnackbarLayout_vzb_titleFont,
                R.font.sf_pro_medium
            )

            descriptionFont =
                getResourceId(
                    R.styleable.BelsarioProgressSnackbarLayout_vzb_descriptionFont,
                    R.font.sf_pro_regular
                )

            // Converts pixels back to sp, because the textSize setter expects sp. For example,
            // 14sp at a scaledDensity of 3.0 reads as 42px and is stored as 14.
            titleTextSize = getDimension(
                R.styleable.BelsarioProgressSnackbarLayout_vzb_titleTextSize,
                context.resources.getDimension(R.dimen.snackbar_title_text_size)
            ) / context.resources.displayMetrics.scaledDensity
            descriptionTextSize = getDimension(
                R.styleable.BelsarioProgressSnackbarLayout_vzb_descriptionTextSize,
                context.resources.getDimension(R.dimen.snackbar_desc_text_size)
            ) / context.resources.displayMetrics.scaledDensity
            // Frees the TypedArray, and nothing may read from it afterwards.
            recycle()
        }
    }
}
