package tv.belsario.screen.ui.modals.views

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import tv.belsario.screen.ui.R
import tv.belsario.screen.ui.utils.LogUtils

/**
 * QRCodeView encapsulates a QR code image with loading indicator support,
 * dynamic image source, size, and loading indicator color configuration.
 */
class QRCodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_tv_qrCodeViewStyle
) : FrameLayout(context, attrs, defStyleAttr) {

    private val imageView: AppCompatImageView
    private val progressBar: ProgressBar
    private var qrCodeImageSize: Int = 0

    init {
        // Read custom attributes
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTVQRCodeView,
            defStyleAttr,
            0
        )
        try {
            // Initialize the QR code image view
            imageView = AppCompatImageView(context).apply {
                // The placeholder stays until one of the setQRCodeImage overloads replaces it.
                setImageResource(R.drawable.vzb_qr_placeholder)
            }

            // Initialize the loading indicator
            progressBar = ProgressBar(context).apply {
                // The spinner is visible from construction, overlaying the placeholder until a
                // setQRCodeImage call hides it.
                isIndeterminate = true
                visibility = VISIBLE // Set to visible by default
            }

            // Set loading indicator color
            val loadingIndicatorColor = typedArray.getColor(
                R.styleable.VZBTVQRCodeView_vzb_tv_qrCodeLoadingIndicatorColor,
                resources.getColor(R.color.vzb_tv_primary_color)
            )
            // SRC_IN keeps the spinner's shape and alpha but replaces its colour with
            // loadingIndicatorColor.
            progressBar.indeterminateDrawable.colorFilter =
                PorterDuffColorFilter(loadingIndicatorColor, PorterDuff.Mode.SRC_IN)

            // Get QR code size
            qrCodeImageSize = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVQRCodeView_vzb_tv_qrCodeImageSize,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_qr_size)
            )

            // Set size and add the QR code image view
            addView(imageView, LayoutParams(qrCodeImageSize, qrCodeImageSize).apply {
                gravity = Gravity.CENTER
            })

            // Set size and add the progress bar
            val loadingIndicatorSize = resources.getDimensionPixelSize(R.dimen.vzb_tv_qr_code_progress_bar_size)
            // This is added after imageView, so the spinner draws on top of the QR image. Its size
            // is fixed by a dimension resource, not by an attribute.
            addView(progressBar, LayoutParams(loadingIndicatorSize, loadingIndicatorSize).apply {
                gravity = Gravity.CENTER
            })

            // Set accessibility description for the QR code image
            imageView.contentDescription = context.getString(R.string.vzb_tv_cast_not_connected_qr)
        } finally {
            // Recycling in finally frees the TypedArray even when a lookup throws.
            typedArray.recycle()
        }
    }

    // Ensure the view is measured as a square
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both dimensions use qrCodeImageSize, so the view is always square at that size, whatever
        // the parent asks for.
        val finalMeasureSpec = MeasureSpec.makeMeasureSpec(qrCodeImageSize, MeasureSpec.EXACTLY)
        super.onMeasure(finalMeasureSpec, finalMeasureSpec)
    }

    /**
     * Starts loading the QR code image from a URL using Glide. The progress indicator is shown
     * while the request is issued and hidden right after. Uses a placeholder and error image for fallback.
     *
     * @param imageUrl The URL of the QR code image
     */
    fun setQRCodeImage(imageUrl: String) {
        LogUtils.i(TAG, "setQRCodeImage", "Loading QR code image from URL: $imageUrl")
        
        val context = getContext()
        if (context == null) {
            LogUtils.e(TAG, "QR-LD-FAIL", "Context is null, cannot load QR image")
            return
        }
        
        // Defensive check for destroyed context (Activity)
        if (context is Activity) {
            // Glide rejects loads started for a destroyed Activity. Returning early leaves the
            // placeholder or previous image in place.
            if (context.isFinishing) {
                Log.w(TAG, "Activity is destroyed, skipping Glide load")
                return
            }
            if (context.isDestroyed) {
                Log.w(TAG, "Activity is destroyed, skipping Glide load")
                return
            }
        }
        
        progressBar.visibility = VISIBLE
        // Glide shows the placeholder while the request is pending and the fallback drawable if
        // the URL fails to load.
        Glide.with(getContext())
            .load(imageUrl)
            .placeholder(R.drawable.vzb_qr_placeholder)
            .error(R.drawable.vzb_qr_fallback_demoflix)
            .into(imageView)
        
        progressBar.visibility = GONE
    }

    /**
     * Loads the QR code image from a Bitmap, displaying a progress indicator and hiding it upon completion.
     *
     * @param bitmap The Bitmap object to display in the ImageView
     */
    fun setQRCodeImage(bitmap: Bitmap) {
        LogUtils.i(TAG, "setQRCodeImage", "Loading QR code image from Bitmap")
        
        val context = getContext()
        if (context == null) {
            LogUtils.e(TAG, "QR-LD-FAIL", "Context is null, cannot load QR image")
            return
        }
        
        // Defensive check for destroyed context (Activity)
        if (context is Activity) {
            // No Glide call is made here, yet the same lifecycle guard applies. A bitmap passed
            // while the Activity is finishing or destroyed is dropped.
            if (context.isFinishing) {
                Log.w(TAG, "Activity is destroyed, skipping Glide load")
                return
            }
            if (context.isDestroyed) {
                Log.w(TAG, "Activity is destroyed, skipping Glide load")
                return
            }
        }
        
        progressBar.visibility = VISIBLE
        imageView.setImageBitmap(bitmap)
        progressBar.visibility = GONE
    }

    companion object {
        private const val TAG = "QRCodeView"
    }
}
