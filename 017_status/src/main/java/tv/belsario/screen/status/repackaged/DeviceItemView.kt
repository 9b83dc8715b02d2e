/*
 * Builds a device row once in the constructor and fills it with one device's data each time
 * bindDevice is called. The child tree is a vertical root holding one horizontal row; the row
 * holds the icon and a weighted column with the name and description. Every size, style, drawable
 * and colour is read from the styled attributes, and each falls back to a module resource when the
 * style leaves it unset. bindDevice sets the text and picks an icon; until it runs, the icon is
 * empty and both text views are blank.
 */
package tv.belsario.screen.status.repackaged

import android.content.Context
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
import tv.belsario.screen.status.R

/**
 * Custom view for displaying a device item in a list
 */
class DeviceItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_tv_deviceItemViewStyle
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Built under the icon style theme when one is given; its image is set only by bindDevice.
     */
    private val iconView: AppCompatImageView
    private val nameView: AppCompatTextView
    private val descriptionView: AppCompatTextView

    // Icons for the different device types, resolved from the style
    private val appleIconRes: Int
    /**
     * Used for every device type other than IOS, including any type added later.
     */
    private val androidIconRes: Int

    /**
     * The val fields are assigned inside the try block, which Kotlin accepts because each
     * assignment runs at most once; if an attribute lookup throws, the array is still recycled and
     * construction fails.
     */
    init {
        // Configure layout
        orientation = VERTICAL
        // Only matters when the root is taller than its single content row, which is then centred
        // vertically.
        gravity = Gravity.CENTER_VERTICAL

        // Load attributes from style if provided
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTVDeviceItemView,
            defStyleAttr,
            0
        )

        try {
            // Get padding from style
            val padding = a.getDimensionPixelSize(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceItemPadding,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_component_spacing_small)
            )
            setPadding(padding, padding, padding, padding)

            // Create horizontal container for icon + text
            val contentContainer = LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

            // Icon style, if specified
            val iconStyleResourceId = a.getResourceId(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceIconStyle,
                0
            )
            // A resource id of 0 means the attribute was absent. The theme wrapper applies only to
            // the icon view, never to the text views.
            val iconContext = if (iconStyleResourceId != 0) {
                ContextThemeWrapper(context, iconStyleResourceId)
            } else {
                context
            }

            // Create icon view
            iconView = AppCompatImageView(iconContext).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }

            // getDimensionPixelSize rounds to whole pixels, so the icon box size is always an
            // integer.
            val iconWidth = a.getDimensionPixelSize(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceIconWidth,
                    resources.getDimensionPixelSize(R.dimen.vzb_tv_device_icon_width)
            )
            val iconHeight = a.getDimensionPixelSize(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceIconHeight,
                    resources.getDimensionPixelSize(R.dimen.vzb_tv_device_icon_height)
            )
            val iconSpacing = a.getDimensionPixelSize(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceIconToTextSpacing,
                    resources.getDimensionPixelSize(R.dimen.vzb_tv_component_spacing_small)
            )

            // LayoutParams resolves to LinearLayout.LayoutParams, inherited from the enclosing
            // class. marginEnd follows layout direction, so in right-to-left layouts the gap sits
            // on the icon's left.
            val iconParams = LayoutParams(iconWidth, iconHeight).apply {
                marginEnd = iconSpacing
            }
            contentContainer.addView(iconView, iconParams)

            // Get icon drawable resources from style
            appleIconRes = a.getResourceId(
                R.styleable.VZBTVDeviceItemView_vzb_tv_appleDeviceIcon,
                R.drawable.vzb_ic_apple_phone
            )
            // getResourceId returns the bundled drawable when the style gives none, so both icon
            // ids are non-zero unless a style sets them to 0.
            androidIconRes = a.getResourceId(
                R.styleable.VZBTVDeviceItemView_vzb_tv_androidDeviceIcon,
                R.drawable.vzb_ic_android_phone
            )


            // Create vertical container for name + description
            val textContainer = LinearLayout(context).apply {
                orientation = VERTICAL
            }

            // Create name view
            nameView = AppCompatTextView(context).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }

            // Apply style to name view
            val nameStyleResourceId = a.getResourceId(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceNameStyle,
                    0
            )
            // A custom appearance replaces the default entirely; the two are never layered.
            if (nameStyleResourceId != 0) {
                // Apply custom style
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // API 23 and later take the single-argument overload; older versions need the
                    // deprecated Context form below.
                    nameView.setTextAppearance(nameStyleResourceId)
                } else {
                    @Suppress("DEPRECATION")
                    nameView.setTextAppearance(context, nameStyleResourceId)
                }
            } else {
                // Apply default style
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    nameView.setTextAppearance(R.style.TextAppearance_BelsarioTV_Status_Title)
                } else {
                    @Suppress("DEPRECATION")
                    nameView.setTextAppearance(context, R.style.TextAppearance_BelsarioTV_Status_Title)
                }
            }

            // A bounded width is what lets maxLines and ellipsize truncate the name instead of
            // letting it grow.
            textContainer.addView(
                nameView,
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )
            )

            // Create description view
            descriptionView = AppCompatTextView(context).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }

            // Apply style to description view
            val descriptionStyleResourceId = a.getResourceId(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceDescriptionStyle,
                0
            )
            if (descriptionStyleResourceId != 0) {
                // Apply custom style
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    descriptionView.setTextAppearance(descriptionStyleResourceId)
                } else {
                    @Suppress("DEPRECATION")
                    descriptionView.setTextAppearance(context, descriptionStyleResourceId)
                }
            } else {
                // Apply default style
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    descriptionView.setTextAppearance(R.style.TextAppearance_BelsarioTV_Status_Description)
                } else {
                    @Suppress("DEPRECATION")
                    descriptionView.setTextAppearance(context, R.style.TextAppearance_BelsarioTV_Status_Description)
                }
            }

            textContainer.addView(
                descriptionView,
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )
            )

            // A width of 0 with weight 1 gives the text column whatever width the icon and its
            // margin leave. For example, a 300px row with a 40px icon and an 8px margin leaves
            // 252px for the column, so long names get ellipsized rather than pushing the icon out.
            contentContainer.addView(
                textContainer,
                LayoutParams(
                    0,
                    LayoutParams.WRAP_CONTENT,
                    1.0f
                )
            )

            addView(contentContainer, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ))

            // Apply item view style (backgrounds and other styling)
            val backgroundColor = a.getColor(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceItemBackgroundColor,
                    ContextCompat.getColor(context, R.color.vzb_tv_device_list_item_background_color)
            )

            // getDimension returns an unrounded float, which setCornerRadius accepts directly.
            val cornerRadius = a.getDimension(
                R.styleable.VZBTVDeviceItemView_vzb_tv_deviceItemCornerRadius,
                    resources.getDimension(R.dimen.vzb_tv_device_list_item_corner_radius)
            )

            // Create a drawable for the background
            val backgroundDrawable = android.graphics.drawable.GradientDrawable().apply {
                // A rectangle with the same radius on all four corners, filled with one solid
                // colour.
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                setCornerRadius(cornerRadius)
                setColor(backgroundColor)
            }

            // Assigned after the super constructor has run, so it replaces any background the
            // theme or style set on this view.
            background = backgroundDrawable

        } finally {
            // Releases the TypedArray whether or not the block threw; `a` must not be read after
            // this.
            a.recycle()
        }
    }

    /**
     * Set the device to display in this view
     * @param device The BelsarioDevice to display
     * @param description The description to show for this device
     */
    fun bindDevice(device: BelsarioDevice, description: String) {
        // Set the device name
        nameView.text = device.friendlyName

        // Set the description
        descriptionView.text = description

        // Set the appropriate icon based on device type
        val iconRes = when (device.deviceType) {
            // Only IOS maps to the apple icon; every other value of deviceType, whatever it is,
            // falls through to the android icon.
            BelsarioDeviceType.IOS -> appleIconRes
            else -> androidIconRes
        }

        // All three children are overwritten on every call, so a reused view never shows the
        // previous device's name, description or icon.
        iconView.setImageResource(iconRes)
    }
}
