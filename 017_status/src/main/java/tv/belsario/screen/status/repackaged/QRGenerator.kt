package tv.belsario.screen.status.repackaged

import android.graphics.Bitmap
import android.net.Uri
import java.util.concurrent.Future
import tv.belsario.utils.Async.AsyncHttp

/**
 * QR fetches the QR codes from the server directly
 * and returns the bitmap to the callback
 */
class QRGenerator {
    /**
     * QRDownloadHandler calls this from its success and failure paths.
     */
    interface Callback {
        fun onBitmapReady(bitmap: Bitmap)
        fun onError(error: String)
    }

    companion object {
        /** System property that replaces the QR service address (https://images.example/generate) when set. */
        const val QR_SERVICE_URL_PROPERTY = "tv.belsario.qr.serviceUrl"
    }

    fun generate(
        contentUrl: String,
        callback: Callback,
    ): Future<*> {
        // The whole content URL is percent-encoded so its own ?, & and = stay inside the url
        // parameter. For example, "a?b=1" becomes "a%3Fb%3D1".
        val url = "${System.getProperty(QR_SERVICE_URL_PROPERTY, "https://images.example/generate")}?url=${Uri.encode(contentUrl)}"
        val startTime = System.currentTimeMillis()

        AndroidActionLogger
            .debug("QRGenerator", "GEN_REQ", "Generating and downloading QR for URL: $contentUrl")

        val handler = QRDownloadHandler(startTime, callback)
        // The returned Future is the request handle. QRManager does not keep it.
        return AsyncHttp.getInstance().getFast(url, handler)
    }
}
