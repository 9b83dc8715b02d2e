/*
 * Turns the HTTP response for a QR request into a callback result. processResponseBody reads the
 * whole stream into bytes. sendSuccessMessage decodes those bytes into a Bitmap and calls
 * onBitmapReady, or calls onError on a null body or a failed decode. sendFailureMessage reports
 * the request error through onError. Both paths log the time elapsed since the startTime that
 * QRGenerator.generate recorded.
 */
package tv.belsario.screen.status.repackaged

import android.graphics.BitmapFactory
import java.io.InputStream
import tv.belsario.utils.Async.Header
import tv.belsario.utils.Async.IAsyncHttpResponseHandler

/**
 * @class QRDownloadHandler
 * @brief QRDownloadHandler used to fetch the QR codes from the server
 * @details This class is used to fetch the QR codes from the server
 * and return the bitmap to the callback
 */
class QRDownloadHandler(
    private val startTime: Long,
    private val callback: QRGenerator.Callback,
) : IAsyncHttpResponseHandler {
    override fun sendSuccessMessage(
        statusCode: Int,
        headers: Array<Header>?,
        binary: ByteArray?,
    ) {
        val endTime = System.currentTimeMillis()
        // Measured from the caller's timestamp: a start of 1000 and an end of 1350 log 350ms.
        val totalDuration = endTime - startTime

        AndroidActionLogger
            .debug("QRGenerator", "GEN_SUCCESS", "QR downloaded in ${totalDuration}ms")

        // Only a null body is reported as empty; a non-null array, even one of length zero, still
        // goes through decoding.
        binary?.let { data ->
            var decoded = false
            try {
                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                // decoded records that BitmapFactory returned, so only exceptions raised by
                // decoding become decode errors; an exception thrown afterwards by the callback is
                // rethrown to the caller.
                decoded = true
                if (bitmap != null) {
                    AndroidActionLogger
                        .debug("QRGenerator", "BITMAP_SUCCESS", "Bitmap decoded successfully")
                    callback.onBitmapReady(bitmap)
                } else {
                    // BitmapFactory returns null rather than throwing when the bytes are not a
                    // decodable image.
                    callback.onError("Failed to decode QR image")
                }
            } catch (e: Exception) {
                if (decoded) throw e
                AndroidActionLogger
                    .error("QRGenerator", "DECODE_ERROR", "Error decoding QR image", e)
                callback.onError("Error decoding image: ${e.message}")
            }
        } ?: callback.onError("Empty response body")
    }

    override fun sendFailureMessage(
        statusCode: Int,
        headers: Array<out Header>?,
        errorBinary: ByteArray?,
        throwable: Throwable?,
    ) {
        val endTime = System.currentTimeMillis()
        val totalDuration = endTime - startTime
        // The throwable's message takes priority; without one, status 503 gives "QR generation
        // failed with status: 503".
        val errorMsg = throwable?.message ?: "QR generation failed with status: $statusCode"

        AndroidActionLogger
            .error("QRGenerator", "GEN_FAILED", "QR generation failed in ${totalDuration}ms - $errorMsg", throwable)
        callback.onError(errorMsg)
    }

    /**
     * Reads the whole stream into memory whatever contentLength says; a null stream gives a null
     * result.
     */
    override fun processResponseBody(
        stream: InputStream?,
        contentLength: Int,
    ): ByteArray? = stream?.readBytes()
}
