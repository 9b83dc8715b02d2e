/*
 * Builds a fixed-size phone-frame composite: a frame image filling the view, an app icon centred
 * near the top, and a cast icon inside a circular coloured badge in the top-end corner. The init
 * block reads every size, colour and the starting frame drawable from styled attributes, with
 * resource defaults as fallbacks. Both overlays start GONE and appear only when setMobileAppIcon
 * or setCastIcon is called. onMeasure locks the view to the configured frame size, whatever size
 * the parent offers.
 */
package tv.belsario.screen.status.repackaged

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import tv.belsario.screen.status.R

/**
 * Custom view that displays a mobile frame with app icon overlay and cast icon
 */
class MobileFrameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_tv_mobileFrameViewStyle
) : FrameLayout(context, attrs, defStyleAttr) {
    
    /**
     * Assigned inside the try block of init. Its drawable can be replaced later through
     * setMobileFrameImage.
     */
    private val frameImage: AppCompatImageView
    private var appIconView: AppCompatImageView? = null
    private var castIconView: AppCompatImageView? = null
    private var castIconContainer: FrameLayout? = null
    /**
     * Resolved once in init and applied by setCastIcon to every cast drawable it sets. It holds 0
     * until init reaches the end of the try block.
     */
    private var castIconColor: Int = 0
    
    /**
     * frameWidth and frameHeight are set once in init and are the only sizes onMeasure uses. Any
     * width or height from the layout is ignored.
     */
    private var frameWidth: Int = 0
    private var frameHeight: Int = 0
    
    init {
        // Retrieve styleable attributes
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTVMobileFrameView,
            defStyleAttr,
            0
        )
        
        // The try/finally makes sure the TypedArray is recycled even if a resource lookup throws.
        // Every attribute read therefore has to happen inside this block, before recycle.
        try {
            // Create the frame image view
            frameImage = AppCompatImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = context.getString(R.string.vzb_tv_cast_mobile_frame)

                // Set default frame image
                val frameRes = a.getResourceId(
                    R.styleable.VZBTVMobileFrameView_vzb_tv_mobileFrameSrc,
                    R.drawable.vzb_mobile_frame_not_connected
                )
                // Without the attribute, the frame shows the not-connected drawable until
                // setMobileFrameImage swaps it.
                setImageResource(frameRes)
            }
            
            // Get and set dimensions
            frameWidth = a.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_mobileFrameWidth,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_mobile_frame_width)
            )
            frameHeight = a.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_mobileFrameHeight,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_mobile_frame_height)
            )
            
            // Set layout params
            layoutParams = (layoutParams ?: LayoutParams(frameWidth, frameHeight)).apply {
                // If no params exist yet, new ones are created; existing params are resized in
                // place. A parent can still replace them later, so onMeasure enforces the frame
                // size again.
                width = frameWidth
                height = frameHeight
            }
            
            // Add views to container
            addView(frameImage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            
            // Create and setup app icon view
            appIconView = AppCompatImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            
            // Set app icon dimensions
            val appIconWidth = a.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_mobileAppIconWidth,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_mobile_app_icon_width)
            )
            val appIconHeight = a.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_mobileAppIconHeight,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_mobile_app_icon_height)
            )
            val appIconMarginTop = a.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_mobileAppIconMarginTop,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_mobile_app_icon_margin_top)
            )
            
            val appIconParams = LayoutParams(appIconWidth, appIconHeight).apply {
                // The icon is placed against the frame's top edge, pushed down by appIconMarginTop
                // and centred horizontally.
                gravity = android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.TOP
                topMargin = appIconMarginTop
            }
            addView(appIconView, appIconParams)
            // Stays hidden until setMobileAppIcon gives it an image.
            appIconView?.visibility = View.GONE
            
            // Create and setup cast icon view
            castIconView = AppCompatImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            
            // Get cast icon configuration
            val castIconWidth = a.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_castIconSize,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_cast_icon_size)
            )
            // The badge uses this one value for both width and height, so the OVAL drawable comes
            // out as a circle. For example, a 40 px background size gives a 40×40 circle with the
            // smaller cast icon centred inside it.
            val castIconBackgroundWidth = a.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_castIconBackgroundSize,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_cast_icon_bg_size)
            )
            val castIconBackgroundColor = a.getColor(
                R.styleable.VZBTVMobileFrameView_vzb_tv_castIconBackgroundColor,
                ContextCompat.getColor(context, R.color.vzb_tv_cast_icon_background_color)
            )
            val castIconMarginTop = a.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_castIconMarginTop,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_cast_icon_margin_top)
            )
            val castIconMarginRight = a.getDimensionPixelSize(
                R.styleable.VZBTVMobileFrameView_vzb_tv_castIconMarginRight,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_cast_icon_margin_right)
            )
            
            // Create circular background
            val circularBackground = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(castIconBackgroundColor)
            }
            
            // Create container for cast icon with circular background
            castIconContainer = FrameLayout(context).apply {
                background = circularBackground
                // These params are set on the container itself, so the plain addView call keeps
                // them. The badge sits at the top-end corner, offset by the top and right margins.
                layoutParams = LayoutParams(castIconBackgroundWidth, castIconBackgroundWidth).apply {
                    gravity = android.view.Gravity.TOP or android.view.Gravity.END
                    setMargins(0, castIconMarginTop, castIconMarginRight, 0)
                }
                
                // Add the cast icon view with centered layout params
                val iconParams = LayoutParams(castIconWidth, castIconWidth).apply {
                    // The icon is centred in the badge, so the badge ring is (background size −
                    // icon size)/2 on each side.
                    gravity = android.view.Gravity.CENTER
                }
                addView(castIconView, iconParams)
            }
            
            // Add the circular background container to main frame
            addView(castIconContainer)
            // Hidden until setCastIcon is called, along with the cast icon inside it.
            castIconContainer?.visibility = View.GONE
            
            // Store the default cast icon color
            castIconColor = ContextCompat.getColor(context,
                a.getResourceId(
                    R.styleable.VZBTVMobileFrameView_vzb_tv_castIconColor,
                    R.color.vzb_tv_tertiary_color
                )
            )
            
        } finally {
            // Returns the TypedArray. No attribute can be read from it after this line.
            a.recycle()
        }
    }
    
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Force exact frame dimensions
        val exactWidthSpec = MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.EXACTLY)
        val exactHeightSpec = MeasureSpec.makeMeasureSpec(frameHeight, MeasureSpec.EXACTLY)
        // EXACTLY specs make the MATCH_PARENT frame image resolve to the frame size. For example,
        // with a frame of 120×240 and a parent offering 1000 px AT_MOST, the view still measures
        // 120×240.
        super.onMeasure(exactWidthSpec, exactHeightSpec)
    }
    
    /**
     * Set the mobile frame image
     */
    fun setMobileFrameImage(drawableRes: Int) {
        // Only the frame image changes; the visibility of both overlays is left as it was.
        frameImage.setImageResource(drawableRes)
    }
    
    /**
     * Set the app icon to display on the mobile frame
     */
    fun setMobileAppIcon(drawableRes: Int) {
        appIconView?.setImageResource(drawableRes)
        // Showing the view here means the first icon set also makes the overlay appear.
        appIconView?.visibility = View.VISIBLE
    }
    
    /**
     * Set the cast icon with appropriate color filter
     */
    fun setCastIcon(drawableRes: Int) {
        // The log includes the cast view's string form next to the resource id.
        TaggedActionLogger.debug(
            "MobileFrameView",
            "setCastIcon",
            " drawableRes: " + drawableRes + ", castIconImageView: " + castIconView
        )
        castIconView?.setImageResource(drawableRes)
        // The colour filter is applied after setImageResource because it acts on whatever drawable
        // is current at that moment. The mutate call keeps the tint on this view's own copy, so
        // other users of the same drawable resource are not tinted.
        castIconContainer?.visibility = View.VISIBLE
        
        // Apply the color filter to the cast icon
        castIconView?.drawable?.mutate()?.setColorFilter(castIconColor, PorterDuff.Mode.SRC_ATOP)
    }
}
