/*
 * Builds a fixed-size phone-frame graphic from styled attributes and stacks three children in one
 * FrameLayout: a full-size frame image, an app icon centred near the top, and a circular badge at
 * the top end that holds a cast icon. All sizes, margins and colours are read once in the
 * constructor. onMeasure then forces the stored frame size whatever the parent offers. Both
 * overlays start hidden and become visible only through their setters. setCastIcon also re-tints
 * its drawable each time with the colour resolved at construction.
 */
package tv.belsario.screen.ui.modals.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import tv.belsario.screen.ui.R
import tv.belsario.screen.ui.utils.LogUtils

/**
 * MobileFrameView displays a customizable mobile device frame image.
 * Supports dynamic drawable, icon, app icon, and size configurations.
 */
class MobileFrameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_tv_mobileFrameViewStyle
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Added first, so it is drawn beneath the app icon and the cast badge, which FrameLayout draws
     * in the order they were added.
     */
    private val mobileFrameImageView: AppCompatImageView
    private var mobileAppIconImageView: AppCompatImageView? = null
    /**
     * Written only in init, and read by onMeasure as the exact size of the view.
     */
    private var totalWidth: Int = 0
    private var totalHeight: Int = 0
    // Cast icon overlay (top-right)
    private var castIconImageView: AppCompatImageView? = null
    /**
     * The container owns the circular background, so showing or hiding the badge toggles this
     * container rather than the inner image.
     */
    private var castIconContainer: FrameLayout? = null

    // Cast icon color
    private var castIconColor: Int = 0

    init {
        // Each value below is taken from the XML attributes first, then from the theme style named
        // by defStyleAttr, and otherwise from the fallback passed to each getter.
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTVMobileFrameView,
            defStyleAttr,
            0
        )
        // The finally block recycles the TypedArray even if a resource lookup throws part-way
        // through.
        try {
            mobileFrameImageView = AppCompatImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = context.getString(R.string.vzb_tv_cast_mobile_frame)
            }
            // Mobile frame image (dynamic)
            val frameSrc = typedArray.getResourceId(
                R.styleable.VZBTVMobileFrameView_vzb_tv_mobileFrameSrc, R.drawable.vzb_mobile_frame_not_connected

            )

            mobileFrameImageView.setImageResource(frameSrc)

            // Width and height
            val width = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_mobileFrameWidth,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_mobile_frame_width)
            )

            // Width and height are read separately, so a style may override just one of them and
            // keep the dimen default for the other.
            val height = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_mobileFrameHeight,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_mobile_frame_height)
            )

            // Store sizes for use in onMeasure
            totalWidth = width
            totalHeight = height




            // Set layout params for the root
            layoutParams = layoutParams?.apply {
                // Existing params are resized in place; otherwise new ones are created. Either way
                // onMeasure still enforces totalWidth and totalHeight.
                this.width = width
                this.height = height
            } ?: LayoutParams(width, height)

            // Add main mobile frame
            addView(
                mobileFrameImageView,
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            )

            // Add mobile app icon overlay
            mobileAppIconImageView = AppCompatImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }

            val appIconWidth = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_mobileAppIconWidth,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_mobile_app_icon_width)
            )

            val appIconHeight = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_mobileAppIconHeight,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_mobile_app_icon_height)
            )

            val appIconMarginTop = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_mobileAppIconMarginTop,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_mobile_app_icon_margin_top)
            )

            val appIconLp = LayoutParams(
                appIconWidth,
                appIconHeight
            ).apply {
                // The icon is centred horizontally with its top edge appIconMarginTop pixels below
                // the frame's top. For example, a 60 px margin puts the icon's top at y = 60.
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                topMargin = appIconMarginTop
            }

            // Added after the frame image, so the icon draws over it.
            addView(
                mobileAppIconImageView,
                appIconLp
            )

            // Initially hide the app icon
            mobileAppIconImageView?.visibility = View.GONE

            // --- Cast icon overlay initialization ---
            castIconImageView = AppCompatImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // Read cast icon styling attributes
            val castIconSize = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_castIconSize,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_cast_icon_size)
            )
            val castIconBgSize = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_castIconBackgroundSize,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_cast_icon_bg_size)
            )
            val castIconBgColor = typedArray.getColor(
                R.styleable.VZBTVMobileFrameView_vzb_tv_castIconBackgroundColor,
                ContextCompat.getColor(context, R.color.vzb_tv_cast_icon_background_color)
            )
            val castIconMarginTop = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_castIconMarginTop,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_cast_icon_margin_top)
            )
            val castIconMarginRight = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_castIconMarginRight,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_cast_icon_margin_right)
            )

            // Create background drawable
            val bgDrawable = GradientDrawable().apply {
                // The container uses castIconBgSize for both width and height, so this oval draws
                // as a circle.
                shape = GradientDrawable.OVAL
                setColor(castIconBgColor)
            }
            
            castIconContainer = FrameLayout(context).apply {
                background = bgDrawable
                layoutParams = LayoutParams(castIconBgSize, castIconBgSize).apply {
                    gravity = Gravity.TOP or Gravity.END
                    // With setMargins(left, top, right, bottom), only the top and right offsets
                    // are nonzero, which pushes the badge down and in from the top-end corner.
                    setMargins(0, castIconMarginTop, castIconMarginRight, 0)
                }
                
                // Add cast icon to container
                addView(castIconImageView, LayoutParams(castIconSize, castIconSize).apply {
                    gravity = Gravity.CENTER
                })
            }
            
            // No params are passed here, so the container keeps the layoutParams set inside its
            // apply block. Being added last, it draws on top of the other children.
            addView(castIconContainer)
            castIconContainer?.visibility = View.GONE
            // Read cast icon color from style attributes, with fallback to resolved color
            val castIconColorResId = typedArray.getResourceId(
                R.styleable.VZBTVMobileFrameView_vzb_tv_castIconColor,
                R.color.vzb_tv_tertiary_color // fallback color
            )
            // The colour is resolved once here. A theme or colour change after construction does
            // not reach setCastIcon.
            castIconColor = ContextCompat.getColor(context, castIconColorResId)
        } finally {
            typedArray.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both specs are EXACTLY, so the parent's constraints are discarded. For example,
        // totalWidth 300 yields a measured width of 300 even when the parent offers AT_MOST 200,
        // and the MATCH_PARENT frame image then fills 300 × totalHeight.
        val finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY)
        val finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY)
        super.onMeasure(finalWidthMeasureSpec, finalHeightMeasureSpec)
    }

    /**
     * Update the mobile frame image at runtime.
     */
    fun setMobileFrameImage(@DrawableRes drawableRes: Int) {
        // Only the frame drawable changes; the overlays keep their current image and visibility.
        mobileFrameImageView.setImageResource(drawableRes)
    }

    /**
     * Update the mobile app icon at runtime and make it visible.
     */
    fun setMobileAppIcon(@DrawableRes drawableRes: Int) {
        // The visibility change comes after the image is set, so the icon appears with its new
        // drawable. None of these methods hides it again.
        mobileAppIconImageView?.setImageResource(drawableRes)
        mobileAppIconImageView?.visibility = VISIBLE // Make it visible
    }

    /**
     * Update the cast icon overlay at runtime and make it visible.
     */
    fun setCastIcon(@DrawableRes drawableRes: Int) {
        LogUtils.d("MobileFrameView", "setCastIcon", " drawableRes: $drawableRes, castIconImageView: $castIconImageView")
        // The tint applied below acts on whichever drawable is current, so it has to follow
        // setImageResource. mutate() gives this view its own drawable state, so the SRC_ATOP
        // filter, which paints castIconColor over the opaque pixels, does not leak to other users
        // of the same resource.
        castIconImageView?.setImageResource(drawableRes)
        castIconContainer?.visibility = View.VISIBLE
        
        // Apply color tint to the cast icon
        castIconImageView?.drawable?.mutate()?.setColorFilter(castIconColor, PorterDuff.Mode.SRC_ATOP)
    }
}
