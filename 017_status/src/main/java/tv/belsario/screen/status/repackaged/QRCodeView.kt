package tv.belsario.screen.status.repackaged

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import tv.belsario.screen.status.R

/**
 * A custom view that will be used for displaying a QR code
 * @constructor
 * Constructor that is injected with the context to which the QR code view belongs
 * @param defStyleAttr Default style to be used for rendering the QR code view
 */
class QRCodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_tv_qrCodeViewStyle,
) : AppCompatImageView(context, attrs, defStyleAttr) {
    /**
     * Side length in pixels for both width and height. onMeasure reads it, so it stays 0 until
     * init assigns it.
     */
    private var imageSize: Int = 0

    init {
        // This outer TypedArray must reach the recycle in the finally below, even if a later step
        // throws.
        val a = context.obtainStyledAttributes(attrs, R.styleable.VZBTVQRCodeView, defStyleAttr, 0)

        try {
            // View attributes
            val styleResId =
                StyleResolver.getResourceIdFromAttrs(
                    R.styleable.VZBTVQRCodeView_vzb_tv_qrCodeImageStyle,
                    context,
                    attrs,
                    R.styleable.VZBTVQRCodeView,
                    defStyleAttr,
                )

            // A result of 0 means no image style resolved, so scaleType keeps its default.
            if (styleResId != 0) {
                // Get style attributes from specified style
                val a =
                    ContextThemeWrapper(context, styleResId).obtainStyledAttributes(
                        styleResId,
                        intArrayOf(
                            android.R.attr.scaleType,
                            android.R.attr.contentDescription,
                        ),
                    )
                try {
                    // Index 0 is scaleType because it comes first in the intArrayOf above. -1
                    // means the style does not set it.
                    val tmpInt = a.getInt(0, -1)
                    if (tmpInt > -1) {
                        // This relies on the attribute's enum values matching ScaleType's
                        // declaration order. A value past the end throws.
                        scaleType = ScaleType.values()[tmpInt]
                    }
                } finally {
                    // This recycles the inner array, which shadows the outer `a`. The outer one is
                    // recycled in the outer finally.
                    a.recycle()
                }
            }

            // The placeholder is shown until setQRCodeImage supplies a real image.
            setImageResource(R.drawable.vzb_qr_placeholder)

            // Get the QR code image size from dimens
            imageSize =
                a.getDimensionPixelSize(
                    R.styleable.VZBTVQRCodeView_vzb_tv_qrCodeImageSize,
                    resources.getDimensionPixelSize(R.dimen.vzb_tv_qr_size),
                )

            // The size falls back to R.dimen.vzb_tv_qr_size when the style does not set
            // vzb_tv_qrCodeImageSize.
            Log.d("QRCodeView", "QR Code Image Size: $imageSize")

            // Assign the layout params that holds the LayoutParams that defines the size
            // of the image.
            val lp: ViewGroup.LayoutParams =
                layoutParams?.apply {
                    // Existing params are resized in place. Otherwise new square params are
                    // created.
                    width = imageSize
                    height = imageSize
                } ?: ViewGroup.LayoutParams(imageSize, imageSize)

            layoutParams = lp
            contentDescription = context.getString(R.string.vzb_tv_cast_not_connected_qr)
        } finally {
            a.recycle()
        }
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        // Both specs ignore what the parent offers. With imageSize 200 the view measures 200x200
        // whether laid out as wrap_content or match_parent.
        val iw = MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY)
        val ih = MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY)

        super.onMeasure(iw, ih)
    }

    /**
     * Method that will handle the logic to display the QR code image
     * @param imageUrl the url of the QR code image
     */
    fun setQRCodeImage(imageUrl: String) {
        TaggedActionLogger
            .info("QRCodeView", "setQRCodeImage", "Loading QR code image from URL: $imageUrl")

        if (context == null) {
            TaggedActionLogger
                .error("QRCodeView", "QR-LD-FAIL", "Context is null, cannot load QR image")
            return
        }

        // Skip loading when the hosting activity is finishing or destroyed
        if (context is Activity) {
            if ((context as Activity).isFinishing) {
                Log.w("QRCodeView", "Activity is destroyed, skipping Glide load")
                return
            }
            if ((context as Activity).isDestroyed) {
                Log.w("QRCodeView", "Activity is destroyed, skipping Glide load")
                return
            }
        }

        // Load the QR code image with the Glide image library, set a default/placeholder image
        // while the QR code is being fetched, and a different image if loading fails.
        Glide.with(context)
            .load(imageUrl)
            .placeholder(R.drawable.vzb_qr_placeholder)
            .error(R.drawable.vzb_qr_fallback_demoflix)
            .into(this)
    }

    /**
     * Method that will handle displaying a QR code image from a bitmap
     * @param bitmap the bitmap of the QR code image
     */
    fun setQRCodeImage(bitmap: Bitmap) {
        TaggedActionLogger.info("QRCodeView", "setQRCodeImage", "Loading QR code image from Bitmap")

        if (context == null) {
            TaggedActionLogger
                .error("QRCodeView", "QR-LD-FAIL", "Context is null, cannot load QR image")
            return
        }

        // Skip loading when the hosting activity is finishing or destroyed
        if (context is Activity) {
            if ((context as Activity).isFinishing) {
                Log.w("QRCodeView", "Activity is destroyed, skipping Glide load")
                return
            }
            if ((context as Activity).isDestroyed) {
                Log.w("QRCodeView", "Activity is destroyed, skipping Glide load")
                return
            }
        }

        // Directly set the bitmap on the image view
        setImageBitmap(bitmap)
    }

    companion object {
    }
}
