/*
 * Turns a content URL into a QR code image by asking a remote QR service to render it, downloading
 * the image through AsyncHttp and decoding it into a Bitmap. The service address comes from a
 * system property, or from a built-in default when that property is not set. Results go back only
 * through QRGeneratorCallback. A missing body, an undecodable image or a transport error each end
 * in onQRGenerationFailed with a readable message.
 */
package tv.belsario.screen.ui.modals.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.InputStream
import java.util.concurrent.Future
import tv.belsario.screen.ui.utils.Logger
import tv.belsario.utils.Async.AsyncHttp
import tv.belsario.utils.Async.Header
import tv.belsario.utils.Async.IAsyncHttpResponseHandler

/**
 * Holds no state between calls, so one instance can serve any number of independent requests.
 */
class QRGenerator {

    companion object {
        private const val TAG = "QRGenerator"

        private const val QR_SERVICE_BASE_URL = "https://qr-code.provider.example/generate"

        /** System property that replaces QR_SERVICE_BASE_URL when set. */
        const val QR_SERVICE_URL_PROPERTY = "tv.belsario.qr.serviceUrl"
    }

    interface QRGeneratorCallback {
        fun onQRGenerated(bitmap: Bitmap)
        fun onQRGenerationFailed(error: String)
    }

    fun generateQRCode(contentUrl: String, callback: QRGeneratorCallback): Future<*> {
        val encodedContentUrl = Uri.encode(contentUrl)
        // The property is read on every call, so setting it at runtime redirects the next request.
        // Uri.encode percent-encodes the content URL so its own ?, & and = travel as one url value
        // instead of splitting the service's query.
        val qrServiceUrl = "${System.getProperty(QR_SERVICE_URL_PROPERTY, QR_SERVICE_BASE_URL)}?url=$encodedContentUrl"

        // Taken before the request starts, so both handlers log the full round trip including
        // download time.
        val startTime = System.currentTimeMillis()

        Logger.debug(
            TAG,
            "GEN_REQ",
            "Generating and downloading QR for URL: $contentUrl"
        )


        // The returned Future is the only way to cancel the download. QRManager ignores it.
        return AsyncHttp.getInstance().getFast(qrServiceUrl, object : IAsyncHttpResponseHandler {

            override fun processResponseBody(responseBodyStream: InputStream?, contentLength: Int): ByteArray? {
                // Buffers the whole body in memory. A null stream yields a null body, which the
                // success handler reports as "Empty response body".
                return responseBodyStream?.readBytes()
            }


            override fun sendSuccessMessage(
                statusCode: Int,
                headers: Array<Header?>?,
                responseBody: ByteArray?
            ) {
                val duration = System.currentTimeMillis() - startTime
                Logger.debug(
                    TAG,
                    "GEN_SUCCESS",
                    "QR downloaded in ${duration}ms"
                )

                if (responseBody != null) {
                    // Separates decode errors from exceptions raised after decoding, including
                    // ones thrown from inside the callback. Only decode errors become
                    // onQRGenerationFailed; later ones propagate, so a failure callback never
                    // follows a success callback.
                    var decoded = false
                    try {
                        val bitmap = BitmapFactory.decodeByteArray(
                            responseBody, 0, responseBody.size
                        )
                        decoded = true

                        // decodeByteArray returns null when the bytes are not a supported image,
                        // for example an error page served with a success status.
                        if (bitmap != null) {
                            Logger.debug(
                                TAG,
                                "BITMAP_SUCCESS",
                                "Bitmap decoded successfully"
                            )
                            callback.onQRGenerated(bitmap)
                        } else {
                            callback.onQRGenerationFailed("Failed to decode QR image")
                        }
                    } catch (e: Exception) {
                        if (decoded) throw e
                        Logger.error(
                            TAG,
                            "DECODE_ERROR",
                            "Error decoding QR image",
                            e
                        )
                        callback.onQRGenerationFailed("Error decoding image: ${e.message}")
                    }
                } else {
                    callback.onQRGenerationFailed("Empty response body")
                }
            }


            override fun sendFailureMessage(
                statusCode: Int,
                headers: Array<Header?>?,
                responseBody: ByteArray?,
                error: Throwable?
            ) {
                val duration = System.currentTimeMillis() - startTime
                // With a null error and status 404, the message becomes "QR generation failed with
                // status: 404".
                val errorMessage = error?.message ?: "QR generation failed with status: $statusCode"
                Logger.error(
                    TAG,
                    "GEN_FAILED",
                    "QR generation failed in ${duration}ms - $errorMessage",
                    error
                )
                callback.onQRGenerationFailed(errorMessage)
            }
        })
    }
}
