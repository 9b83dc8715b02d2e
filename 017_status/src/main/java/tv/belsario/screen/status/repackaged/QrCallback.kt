/*
 * Receives the result of a QR generation request for one named context. A ready bitmap is handed
 * to the owner's qrView, while an error is only logged, both to Logcat and to the module logger,
 * tagged with the context name.
 */
package tv.belsario.screen.status.repackaged

import android.graphics.Bitmap
import android.util.Log

class QrCallback(
    private val contextName: String,
    private val owner: QrModalContent
) : QRManager.ResultCallback {
    override fun onBitmapReady(bitmap: Bitmap) {
        Log.d("QRModalContentView", "=> QR ready for context: $contextName")
        log.debug("QRModalContentView", "QR_READY", "QR ready for context: $contextName")
        owner.qrView.setQRCodeImage(bitmap)
    }

    override fun onError(error: String) {
        Log.e("QRModalContentView", "=> QR error for context: $contextName - Error: $error")
        log.error(
                "QRModalContentView",
                "QR_ERROR",
                "QR failed for context: $contextName - $error",
                null
        )
    }
}
