/*
 * A process-wide singleton that prefetches and serves QR bitmaps per app context, keyed by the
 * context name plus the device's current IPv4 address. Each request is answered from the cache,
 * parked in waitingForConfig until the config reports active mode, joined to a generation already
 * running, or starts a new one. startGeneration builds the referral URL and passes it to
 * QRGenerator together with a GenerationCallback, which fills the cache and drains
 * waitingCallbacks. Calling init registers the config callback that releases parked requests.
 */
package tv.belsario.screen.status.repackaged

import android.graphics.Bitmap
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import tv.belsario.config.api.ConfigManager
import tv.belsario.config.api.SDKMode
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.NetworkUtils
import tv.belsario.utils.BelsarioError

/**
 * QRManager used to prefetch all the QR codes in various app contexts
 * and returns the bitmap to the callback on request
 */

class QRManager private constructor() {
    private val generator = QRGenerator()
    /**
     * Written by GenerationCallback on success, keyed by buildCacheKey.
     */
    internal val cache = ConcurrentHashMap<String, QRCacheEntry>()
    /**
     * Only the presence of a key matters: it is set in startGeneration just before the request and
     * cleared by GenerationCallback on either outcome.
     */
    internal val inFlight = ConcurrentHashMap<String, Boolean>()

    // Queue for managing pending requests
    private val waitingForConfig = ConcurrentHashMap<String, MutableList<ResultCallback>>()
    /**
     * Keyed by cache key, whereas waitingForConfig is keyed by bare context name, because the IP
     * part of the key is resolved again when parked contexts are released.
     */
    internal val waitingCallbacks = ConcurrentHashMap<String, MutableList<ResultCallback>>()

    private val networkUtils = NetworkUtils()

    data class QRCacheEntry(val bitmap: Bitmap, val timestamp: Long = System.currentTimeMillis())

    interface ResultCallback {
        fun onBitmapReady(bitmap: Bitmap)
        fun onError(error: String)
    }

    companion object {
        @Volatile
        private var INSTANCE: QRManager? = null

        /**
         * The volatile field plus a second check inside synchronized ensure that two threads
         * racing on the first call get the same instance.
         */
        fun getInstance(): QRManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: QRManager().also { INSTANCE = it }
            }
        }
    }

    /**
     * Success releases every parked context; failure only logs, so parked requests stay queued
     * until a later successful fetch.
     */
    private val configCallback = object : ICommandCallback<SDKMode> {
        override fun onSuccess(mode: SDKMode) {
            AndroidActionLogger
                .info("QRManager", "CONFIG_READY", "Config fetch success, processing waiting requests")
            processWaitingForConfig()
        }

        override fun onFailure(error: BelsarioError) {
            AndroidActionLogger
                .warning("QRManager", "CONFIG_FAILED", "Config fetch failed: ${error.message}")
        }
    }

    /**
     * The callback is registered before prefetching, so contexts parked because the config is not
     * ready are released on the next successful config fetch.
     */
    fun init(contexts: List<String>) {
        AndroidActionLogger
            .info("QRManager", "INIT", "Initializing QR manager with contexts: $contexts")

        ConfigManager.getInstance().addConfigFetchCallback(configCallback)

        contexts.forEach { context -> prefetch(context) }
    }

    /**
     * Callbacks run synchronously on a cache hit, otherwise later through GenerationCallback; the
     * cache is checked before config readiness, so cached bitmaps are served even before the
     * config is active.
     */
    fun requestQRCode(
        context: String,
        callback: ResultCallback,
    ) {
        val key = buildCacheKey(context)

        // Check cache first - instant return if available
        cache[key]?.let { entry ->
            AndroidActionLogger
                .debug("QRManager", "CACHE_HIT", "QR found in cache for context: $context")
            callback.onBitmapReady(entry.bitmap)
            return
        }

        AndroidActionLogger
            .debug("QRManager", "CACHE_MISS", "QR not in cache for context: $context")

        // If config is not ready, add to waiting list
        if (!isConfigReady()) {
            AndroidActionLogger
                .debug("QRManager", "CONFIG_WAIT", "Config not ready, adding to waiting list for context: $context")
            // The callback keeps its place here and is moved to waitingCallbacks under a freshly
            // built key by processWaitingForConfig.
            waitingForConfig.getOrPut(context) { mutableListOf() }.add(callback)
            return
        }

        // If currently generating, queue the request
        if (inFlight.containsKey(key)) {
            AndroidActionLogger
                .debug("QRManager", "GEN_WAIT", "QR generation in progress, adding to waiting list for context: $context")
            waitingCallbacks.getOrPut(key) { mutableListOf() }.add(callback)
            return
        }

        // Start new generation
        waitingCallbacks.getOrPut(key) { mutableListOf() }.add(callback)
        // The callback is queued before generation starts, so it still receives the error when
        // startGeneration fails at once on an empty base URL.
        startGeneration(context, key)
    }

    /**
     * Unlike requestQRCode, this registers no callback; the result only lands in the cache.
     */
    private fun prefetch(contextName: String) {
        val key = buildCacheKey(contextName)

        // Skip if already cached
        if (cache.containsKey(key)) {
            AndroidActionLogger
                .debug("QRManager", "PREFETCH_SKIP", "QR already cached for context: $contextName")
            return
        }

        // Skip if already generating
        if (inFlight.containsKey(key)) {
            AndroidActionLogger
                .debug("QRManager", "PREFETCH_SKIP", "QR generation already in progress for context: $contextName")
            return
        }

        // If config isn't ready yet, park the prefetch in the wait queue
        if (!isConfigReady()) {
            AndroidActionLogger
                .debug("QRManager", "PREFETCH_WAIT", "Config not ready, adding prefetch to waiting list for context: $contextName")
            // An empty list is enough to make processWaitingForConfig generate this context later;
            // putIfAbsent keeps any callbacks that requests have already parked.
            waitingForConfig.putIfAbsent(contextName, mutableListOf())
            return
        }

        AndroidActionLogger
            .info("QRManager", "PREFETCH_START", "Starting prefetch for context: $contextName")

        // Start generation
        startGeneration(contextName, key)
    }

    private fun processWaitingForConfig() {
        if (waitingForConfig.isEmpty()) return

        AndroidActionLogger
            .info("QRManager", "PROCESS_CONFIG_WAIT", "Processing ${waitingForConfig.size} contexts waiting for config")

        // The keys are copied first, so each context is removed and handled once even while the
        // map changes.
        waitingForConfig.keys.toList().forEach { contextName ->
            val callbacks = waitingForConfig.remove(contextName) ?: emptyList()
            val key = buildCacheKey(contextName)

            // If already generating for this context, just add callbacks
            if (inFlight.containsKey(key)) {
                AndroidActionLogger
                    .debug("QRManager", "CONFIG_WAIT_GEN_ACTIVE", "QR generation active while waiting for context: $contextName")
                // Both branches queue the callbacks, but only the else branch starts a generation;
                // the cache is not consulted here.
                waitingCallbacks.getOrPut(key) { mutableListOf() }.addAll(callbacks)
            } else {
                // Add callbacks to queue and start generation
                waitingCallbacks.getOrPut(key) { mutableListOf() }.addAll(callbacks)
                startGeneration(contextName, key)
            }
        }
    }

    /**
     * Callers check inFlight first. With an empty base URL, the waiters receive "Base URL not
     * available" and inFlight is never set, so a later request tries again.
     */
    private fun startGeneration(
        contextName: String,
        key: String,
    ) {
        val baseURL = ConfigManager.getInstance().getFeatureStringConfig("status.mobileAppUrl", "")
        if (baseURL.isEmpty()) {
            AndroidActionLogger
                .error("QRManager", "GEN_NO_URL", "Base URL not available for context: $contextName", null)
            waitingCallbacks.remove(key)?.forEach { callback ->
                callback.onError("Base URL not available")
            }
            return
        }

        // A missing address becomes an empty device_ip here, while buildCacheKey uses "unknown".
        val ipAddress = networkUtils.getIPV4Address() ?: ""
        val referrerString = "src=firetv&context=$contextName&device_ip=$ipAddress"
        val urlToEncode = "$baseURL?referrer=${URLEncoder.encode(referrerString, "UTF-8")}"

        // The mark is set before the asynchronous call, so requests arriving meanwhile queue up
        // instead of starting a duplicate; the returned Future is not kept.
        inFlight[key] = true

        AndroidActionLogger
            .info("QRManager", "GEN_START", "Starting QR generation for context: $contextName, IP: $ipAddress")

        generator.generate(
            urlToEncode,
            GenerationCallback(contextName, this, key),
        )
    }

    private fun isConfigReady(): Boolean {
        return ConfigManager.getInstance().isActiveMode()
    }

    private fun buildCacheKey(contextName: String): String {
        val ipAddress = networkUtils.getIPV4Address() ?: "unknown"
        return "${contextName}_$ipAddress"
    }
}
