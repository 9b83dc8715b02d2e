/*
 * Finishes one QRManager generation for a single cache key. On success it stores the bitmap in the
 * manager's cache, clears the in-flight mark and passes the bitmap to every callback queued under
 * that key. On error it does the same steps without caching and passes the error text on instead.
 */
package tv.belsario.screen.status.repackaged

import android.graphics.Bitmap

/**
 * GenerationCallback
 * Class used to handle the callback when QR generation is complete
 */
class GenerationCallback(
    private val contextName: String,
    private val manager: QRManager,
    private val key: String,
) : QRGenerator.Callback {
    /**
     * The cache write happens before the in-flight mark is cleared, so a request that arrives in
     * between is served from the cache rather than starting a second generation.
     */
    override fun onBitmapReady(bitmap: Bitmap) {
        AndroidActionLogger
            .info("QRManager", "GEN_SUCCESS", "QR generated for context: $contextName")

        // Cache the result
        manager.cache[key] = QRManager.QRCacheEntry(bitmap)

        // Remove from in-flight
        manager.inFlight.remove(key)

        // Notify all waiting callbacks
        val callbacks = manager.waitingCallbacks.remove(key) ?: emptyList()
        AndroidActionLogger
            .debug("QRManager", "GEN_NOTIFY", "Notifying ${callbacks.size} waiting callbacks for context: $contextName")

        callbacks.forEach { callback ->
            callback.onBitmapReady(bitmap)
        }
    }

    /**
     * Nothing is cached on failure, so the next request or prefetch for this key finds neither a
     * cache entry nor an in-flight mark and starts a fresh generation.
     */
    override fun onError(error: String) {
        AndroidActionLogger
            .error("QRManager", "GEN_FAILED", "QR generation failed for context: $contextName - $error", null)

        // Remove from in-flight
        manager.inFlight.remove(key)

        // Notify all waiting callbacks
        val callbacks = manager.waitingCallbacks.remove(key) ?: emptyList()
        AndroidActionLogger
            .debug("QRManager", "GEN_ERROR_NOTIFY", "Notifying ${callbacks.size} waiting callbacks of error for context: $contextName")

        callbacks.forEach { callback ->
            callback.onError(error)
        }
    }
}
