/*
 * Builds a rounded card that shows one device as an icon beside a name and a description, creating
 * every child in code instead of inflating a layout. The constructor reads sizes, spacing, text
 * appearances, colour, corner radius and icon drawables from the VZBTVDeviceItemView styleable,
 * and uses library dimens, styles and drawables for any attribute that is unset. It recycles the
 * TypedArray once the child views and the background exist. setDevice can then be called
 * repeatedly on the same instance, for example by a recycling list, to swap the text and choose an
 * icon by device type.
 */
package tv.belsario.screen.ui.modals.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.api.session.model.device.BelsarioDeviceType
import tv.belsario.screen.ui.R

class DeviceItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_tv_deviceItemViewStyle
) : LinearLayout(context, attrs, defStyleAttr) {

    private val deviceIcon: AppCompatImageView
    private val deviceName: AppCompatTextView
    private val deviceDescription: AppCompatTextView
    /**
     * Drawable IDs resolved once at construction, so setDevice only chooses between them; a theme
     * change after construction does not affect them.
     */
    private val appleIcon: Int
    private val androidIcon: Int

    init {
        // Main vertical layout with clear vertical centering
        orientation = VERTICAL
        // Centers the single inner row vertically whenever the view is given more height than its
        // content needs.
        gravity = Gravity.CENTER_VERTICAL

        // Values set directly in attrs win over the style referenced by defStyleAttr, and
        // defStyleRes 0 means there is no further fallback style.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.VZBTVDeviceItemView, defStyleAttr, 0)

        try {
            // Get padding
            val padding = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceItemPadding,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_component_spacing_small)
            )
            // One value is applied to all four edges; for example, with the attribute unset, each
            // side gets vzb_tv_component_spacing_small.
            setPadding(padding, padding, padding, padding)

            // Create inner container for horizontal alignment of icon and text
            val innerLayout = LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

            // Create device icon, themed with the configured icon style when one is set
            val deviceIconStyle = typedArray.getResourceId(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceIconStyle,
                0
            )
            // A style ID of 0 means the attribute is unset, so the plain context is used;
            // otherwise the style is layered over the theme for the icon only.
            val deviceIconContext = if (deviceIconStyle != 0) {
                ContextThemeWrapper(context, deviceIconStyle)
            } else {
                context
            }
            deviceIcon = AppCompatImageView(deviceIconContext).apply {
                // FIT_CENTER keeps the drawable's aspect ratio and centers it inside the fixed
                // icon box.
                scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
                
            }

            // Add device icon with size from the styleable
            val deviceIconWidth = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceIconWidth,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_device_icon_width)
            )
            
            val deviceIconHeight = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceIconHeight,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_device_icon_height)
            )
            
            val deviceIconMarginEnd = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceIconToTextSpacing,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_component_spacing_small)
            )
            
            // Because the width and height are explicit pixel sizes, every row's icon occupies the
            // same box whatever the drawable's intrinsic size.
            val deviceIconLayoutParams = LayoutParams(deviceIconWidth, deviceIconHeight).apply {
                marginEnd = deviceIconMarginEnd
            }
            innerLayout.addView(deviceIcon, deviceIconLayoutParams)

            // Get device type icons from attributes
            appleIcon = typedArray.getResourceId(
                R.styleable.VZBTVDeviceItemView_vzb_tv_appleDeviceIcon,
                R.drawable.vzb_ic_apple_phone
            )
            androidIcon = typedArray.getResourceId(
                R.styleable.VZBTVDeviceItemView_vzb_tv_androidDeviceIcon,
                R.drawable.vzb_ic_android_phone
            )

            // Create text container
            val textContainer = LinearLayout(context).apply {
                orientation = VERTICAL
            }

            // Device name with style from attrs
            deviceName = AppCompatTextView(context).apply {
                // One line plus END ellipsizing truncates long names with an ellipsis, which keeps
                // every row the same height.
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                
                // Apply text style if available
                val deviceNameStyle = typedArray.getResourceId(
                    R.styleable.VZBTVDeviceItemView_vzb_tv_deviceNameStyle,
                    0
                )
                if (deviceNameStyle != 0) {
                    // The int-only setTextAppearance exists from API 23, so older devices need the
                    // deprecated overload that takes a context.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        setTextAppearance(deviceNameStyle)
                    } else {
                        setTextAppearance(context, deviceNameStyle)
                    }
                } else {
                    // Default style if none provided
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        setTextAppearance(R.style.TextAppearance_BelsarioTV_Status_Title)
                    } else {
                        setTextAppearance(context, R.style.TextAppearance_BelsarioTV_Status_Title)
                    }
                }
            }

            // LayoutParams here resolves to LinearLayout.LayoutParams because the class extends
            // LinearLayout.
            textContainer.addView(deviceName, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ))

            // Device description with style from attrs
            deviceDescription = AppCompatTextView(context).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                
                // Apply text style if available
                val deviceDescStyle = typedArray.getResourceId(
                    R.styleable.VZBTVDeviceItemView_vzb_tv_deviceDescriptionStyle,
                    0
                )
                if (deviceDescStyle != 0) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        setTextAppearance(deviceDescStyle)
                    } else {
                        setTextAppearance(context, deviceDescStyle)
                    }
                } else {
                    // Default style if none provided
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        setTextAppearance(R.style.TextAppearance_BelsarioTV_Status_Description)
                    } else {
                        setTextAppearance(context, R.style.TextAppearance_BelsarioTV_Status_Description)
                    }
                }
            }

            textContainer.addView(deviceDescription, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ))

            // Add text container to inner layout with proper weight
            val textLayoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT).apply {
                weight = 1f
            }
            innerLayout.addView(textContainer, textLayoutParams)

            // Add inner layout to main container with WRAP_CONTENT height
            // This ensures the view is only as tall as its content
            addView(innerLayout, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ))

            // Get background color from attributes
            val backgroundColor = typedArray.getColor(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceItemBackgroundColor,
                ContextCompat.getColor(context, R.color.vzb_tv_lighter_primary_color)
            )
            
            // Get corner radius from attributes
            val cornerRadius = typedArray.getDimension(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceItemCornerRadius,
                resources.getDimension(R.dimen.vzb_tv_device_list_item_corner_radius)
            )
            
            // Set background with rounded corners
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setCornerRadius(cornerRadius)
                setColor(backgroundColor)
            }
        } finally {
            // The finally block recycles the TypedArray even if building a child throws; no
            // attribute may be read from it after this point.
            typedArray.recycle()
        }
    }

    /**
     * Callers that omit description get "Connected".
     */
    fun setDevice(device: BelsarioDevice, description: String = "Connected") {
        deviceName.text = device.friendlyName
        deviceDescription.text = description

        // Only IOS maps to the Apple icon; ANDROID_MOBILE and every other type fall back to the
        // Android icon.
        val iconResId = when (device.deviceType) {
            BelsarioDeviceType.IOS -> appleIcon
            BelsarioDeviceType.ANDROID_MOBILE -> androidIcon
            else -> androidIcon
        }

        // The drawable is loaded again on each call, which replaces whatever icon an earlier
        // binding set.
        deviceIcon.setImageResource(iconResId)
    }
}
