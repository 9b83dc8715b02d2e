package tv.belsario.screen.status.repackaged

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import tv.belsario.screen.status.R

/**
 * Modal content for the QR Modal
 * Contains the text, the QR code to scan and the mobile frame to be displayed inside the modal
 */
class QrModalContent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val headerStackView = HeaderStackView(context).apply {
        id = View.generateViewId()
    }

    /**
     * QrCallback puts the fetched QR code into this view.
     */
    val qrView = QRCodeView(context).apply {
        id = View.generateViewId()
    }

    private val mobileFrameView = MobileFrameView(context).apply {
        id = View.generateViewId()
    }

    init {
        val spacing = resources.getDimensionPixelSize(R.dimen.vzb_tv_component_spacing_small)

        val headerParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            topToTop = LayoutParams.PARENT_ID
            startToStart = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
        }
        addView(headerStackView, headerParams)

        // The QR code and the mobile frame stand side by side below the header, centred as a pair.
        val qrParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            topToBottom = headerStackView.id
            startToStart = LayoutParams.PARENT_ID
            endToStart = mobileFrameView.id
            horizontalChainStyle = LayoutParams.CHAIN_PACKED
            topMargin = spacing
        }
        addView(qrView, qrParams)

        val mobileFrameParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            topToBottom = headerStackView.id
            startToEnd = qrView.id
            endToEnd = LayoutParams.PARENT_ID
            topMargin = spacing
            marginStart = spacing * 2
        }
        addView(mobileFrameView, mobileFrameParams)
    }

    /**
     * Set the title and description in the header
     */
    fun setHeader(title: String, description: String) {
        headerStackView.setTitle(title)
        headerStackView.setDescription(description)
    }

    /**
     * Request the QR code of the given context; it is shown once QRManager has it.
     */
    fun setQRCodeContext(qrCodeContext: String) {
        QRManager.getInstance().requestQRCode(qrCodeContext, QrCallback(qrCodeContext, this))
    }

    /**
     * Set the mobile app icon in the frame view
     */
    fun setMobileAppIcon(resId: Int) {
        mobileFrameView.setMobileAppIcon(resId)
    }

    /**
     * Set the cast icon in the frame view
     */
    fun setCastIcon(resId: Int) {
        mobileFrameView.setCastIcon(resId)
    }

    /**
     * Set the mobile frame image
     */
    fun setMobileFrameImage(resId: Int) {
        mobileFrameView.setMobileFrameImage(resId)
    }
}
