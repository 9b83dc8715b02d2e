/*
 * Builds a header, a QR code clipped inside a rounded CardView, and a mobile frame, stacked top to
 * bottom with ConstraintLayout constraints and each styled through a theme overlay taken from this
 * view's styled attributes. The QR image is not passed in directly: setQRCodeContext hands a
 * context string to the shared QRManager, and the bitmap it returns through a callback is placed
 * into the QR view. A failed fetch is only logged, so the QR view keeps whatever image it had
 * before. The other public setters pass their values straight to the header and mobile frame
 * children.
 */
package tv.belsario.screen.ui.modals.content

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import tv.belsario.screen.ui.R
import tv.belsario.screen.ui.modals.utils.QRManager
import tv.belsario.screen.ui.modals.utils.StyleResHelper
import tv.belsario.screen.ui.modals.views.HeaderStackView
import tv.belsario.screen.ui.modals.views.MobileFrameView
import tv.belsario.screen.ui.modals.views.QRCodeView
import tv.belsario.screen.ui.utils.Logger

/**
 * QR Modal content view with styled attributes support
 */
class QRModalContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    
    companion object {
        /**
         * Used as the tag for both Android logcat calls and the Logger calls in setQRCodeContext.
         */
        private const val TAG = "QRModalContentView"
    }
    
    /**
     * These children are private, so outside code changes them only through the setters at the end
     * of the class.
     */
    private lateinit var headerStackView: HeaderStackView

    private lateinit var qrCodeView: QRCodeView

    private lateinit var mobileFrameView: MobileFrameView
    
    /**
     * Fetched once when the view is constructed; every QR request from this view goes through this
     * shared instance.
     */
    private val qrManager = QRManager.getInstance()

    /**
     * The order of creation matters: the card constrains itself to headerStackView.id, and the
     * mobile frame constrains itself to qrCardView.id, so each must exist before the view placed
     * below it.
     */
    init {
        // Get styled attributes
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTVQRModalContent,
            defStyleAttr,
            R.style.Widget_BelsarioTV_Status_QRModalContent
        )
        
        // The finally block recycles the typed array even if a child view's constructor throws.
        try {
            // Resolve the style resource of each child view
            val headerStackViewStyleRes = StyleResHelper.getStyleResource(
                R.styleable.VZBTVQRModalContent_vzb_tv_headerStackViewStyle,
                context, attrs, R.styleable.VZBTVQRModalContent, defStyleAttr
            )
            val qrCodeViewStyleRes = StyleResHelper.getStyleResource(
                R.styleable.VZBTVQRModalContent_vzb_tv_qrCodeViewStyle,
                context, attrs, R.styleable.VZBTVQRModalContent, defStyleAttr
            )
            val mobileFrameViewStyleRes = StyleResHelper.getStyleResource(
                R.styleable.VZBTVQRModalContent_vzb_tv_mobileFrameViewStyle,
                context, attrs, R.styleable.VZBTVQRModalContent, defStyleAttr
            )
            
            // Create HeaderStackView with its style applied through a themed context
            val headerContext = if (headerStackViewStyleRes != 0) ContextThemeWrapper(context, headerStackViewStyleRes) else context
            
            // The header is pinned to the parent's top and stretched across the full width.
            headerStackView = HeaderStackView(headerContext).apply {
                id = View.generateViewId()
                val headerParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    topToTop = LayoutParams.PARENT_ID
                    startToStart = LayoutParams.PARENT_ID
                    endToEnd = LayoutParams.PARENT_ID
                }
                this@QRModalContentView.addView(this, headerParams)
            }
            
            // Create CardView wrapper for QR code with styled corner radius
            val qrCornerRadius = resources.getDimensionPixelSize(R.dimen.vzb_tv_qr_code_corner_radius)
            // The card's corner radius clips the QR image to rounded corners. With zero elevation
            // no shadow is drawn, and the card is built with the plain context rather than a
            // themed one.
            val qrCardView = CardView(context).apply {
                radius = qrCornerRadius.toFloat()
                cardElevation = 0f // No shadow, just clipping
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            }
            
            // Create QRCodeView with its style applied through a themed context
            val qrCodeContext = if (qrCodeViewStyleRes != 0) ContextThemeWrapper(context, qrCodeViewStyleRes) else context
            
            // The QR view is placed inside the card. The card receives the generated id here,
            // because the mobile frame's constraint refers to the card, not to the QR view.
            qrCodeView = QRCodeView(qrCodeContext).apply {
                qrCardView.id = View.generateViewId()
                qrCardView.addView(this)
            }
            
            // Add QRCode to layout
            val headerToQrSpacing = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVQRModalContent_vzb_tv_headerToQrSpacing, 
                resources.getDimensionPixelSize(R.dimen.vzb_tv_header_to_qr_spacing)
            )
            // The card, not the QR view, is the direct child of this layout. It is centred
            // horizontally under the header, with a gap taken from the styled attribute or the
            // dimen fallback.
            val qrCardParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                topToBottom = headerStackView.id
                startToStart = LayoutParams.PARENT_ID
                endToEnd = LayoutParams.PARENT_ID
                topMargin = headerToQrSpacing
            }
            addView(qrCardView, qrCardParams)
            
            // Create MobileFrameView with its style applied through a themed context
            val mobileFrameContext = if (mobileFrameViewStyleRes != 0) ContextThemeWrapper(context, mobileFrameViewStyleRes) else context
            
            // The mobile frame wraps its content and sits below the card, centred, with its own
            // configurable gap.
            mobileFrameView = MobileFrameView(mobileFrameContext).apply {
                id = View.generateViewId()
                
                val qrToMobileFrameSpacing = typedArray.getDimensionPixelSize(
                    R.styleable.VZBTVQRModalContent_vzb_tv_qrToMobileFrameSpacing, 
                    resources.getDimensionPixelSize(R.dimen.vzb_tv_qr_to_mobile_frame_spacing)
                )
                val mobileFrameParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    topToBottom = qrCardView.id
                    startToStart = LayoutParams.PARENT_ID
                    endToEnd = LayoutParams.PARENT_ID
                    topMargin = qrToMobileFrameSpacing
                }
                this@QRModalContentView.addView(this, mobileFrameParams)
            }
            
        } finally {
            // The typed array is recycled only after both spacing values have been read from it.
            typedArray.recycle()
        }
    }
    
    
    /**
     * Set QR code context - handles all callback complexity internally
     */
    fun setQRCodeContext(qrCodeContext: String) {
        // Each step is logged twice, once to logcat and once through Logger, under the same tag.
        Log.d(TAG, "=> Setting QR context: $qrCodeContext")
        Logger.debug(TAG,"SET_QR", "Setting QR context: $qrCodeContext")
        
        // Each call starts a separate fetch. The callback captures qrCodeContext so that its log
        // lines name the request that produced them.
        qrManager.fetchQR(qrCodeContext, object : QRManager.QRCallback {
            override fun onQRReady(bitmap: Bitmap) {
                Log.d(TAG, "=> QR ready for context: $qrCodeContext")
                Logger.debug(TAG,"QR_READY", "QR ready for context: $qrCodeContext")
                // The bitmap replaces the QR view's current image; the card resizes around it
                // because it wraps its content.
                qrCodeView.setQRCodeImage(bitmap)
            }

            // Errors are only logged, under both logcat and Logger, and the QR view is left
            // unchanged.
            override fun onQRError(error: String) {
                Log.e(TAG, "=> QR error for context: $qrCodeContext - Error: $error")
                Logger.error(TAG,"QR_ERROR", "QR failed for context: $qrCodeContext - $error", null)
            }
        })
    }

    /**
     * Set title and description using HeaderStackView
     */
    fun setText(title: String, description: String) {
        // The title and description are set one after the other on the header.
        headerStackView.setTitle(title)
        headerStackView.setDescription(description)
    }
    
    /**
     * Set mobile app icon
     */
    fun setMobileAppIcon(drawableRes: Int) {
        // This and the two setters below pass a drawable resource id straight to the mobile frame.
        mobileFrameView.setMobileAppIcon(drawableRes)
    }
    
    /**
     * Set cast icon
     */
    fun setCastIcon(drawableRes: Int) {
        mobileFrameView.setCastIcon(drawableRes)
    }
    
    /**
     * Set mobile frame image
     */
    fun setMobileFrameImage(drawableRes: Int) {
        mobileFrameView.setMobileFrameImage(drawableRes)
    }
}
