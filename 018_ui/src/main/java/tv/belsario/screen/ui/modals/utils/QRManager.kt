/*
 * Manages QR code bitmaps per screen context for the whole process, and deduplicates the network
 * work behind them. A context's key is the context plus the device's IPv4 address, so an IP change
 * yields a fresh QR. A request is served from the cache, parked until ConfigManager reports active
 * mode, attached to a generation already in flight, or used to start a new one. Listeners parked
 * in waitingForConfig move to waitingForGeneration once config succeeds. startGeneration's
 * QRGenerator callbacks empty that list, caching the bitmap on success.
 */
package tv.belsario.screen.ui.modals.utils

import android.graphics.Bitmap
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import tv.belsario.config.api.ConfigManager
import tv.belsario.config.api.SDKMode
import tv.belsario.screen.ui.utils.Logger
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.NetworkUtils
import tv.belsario.utils.BelsarioError

class QRManager private constructor() {

    companion object {
        private const val TAG = "QRManager"
        private const val CONFIG_PATH_STATUS_MOBILE_APP_URL = "status.mobileAppUrl"

        @Volatile
        private var INSTANCE: QRManager? = null

        fun getInstance(): QRManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: QRManager().also { INSTANCE = it }
            }
        }
    }

    interface QRCallback {
        fun onQRReady(bitmap: Bitmap)
        fun onQRError(error: String)
    }

    private val qrGenerator = QRGenerator()
    private val qrCache = ConcurrentHashMap<String, QRCacheEntry>()
    /**
     * Only the presence of a key matters. It is set just before a request goes out and removed in
     * both generator callbacks.
     */
    private val activeGenerations = ConcurrentHashMap<String, Boolean>() // Track active generations by cache key

    /**
     * Keyed by the raw context rather than the cache key. The IP-dependent key is computed only
     * when config arrives, using the address at that moment. An empty list marks a prefetch that
     * has no listeners.
     */
    private val waitingForConfig = ConcurrentHashMap<String, MutableList<QRCallback>>() // Contexts waiting for config
    private val waitingForGeneration =
        ConcurrentHashMap<String, MutableList<QRCallback>>() // Callbacks waiting for active generations

    private val networkUtils = NetworkUtils()

    /**
     * On failure nothing is drained. Parked contexts stay queued and are handled only if onSuccess
     * is invoked later.
     */
    private val configFetchCallback = object : ICommandCallback<SDKMode> {
        override fun onSuccess(mode: SDKMode) {
            Logger.info(TAG, "CONFIG_READY", "Config fetch success, processing waiting requests")
            processWaitingForConfig()
        }

        override fun onFailure(error: BelsarioError) {
            Logger.warning(TAG, "CONFIG_FAILED", "Config fetch failed: ${error.message}")
        }
    }

    /**
     * Nothing in this class removes entries, so a cached bitmap is served for as long as the
     * singleton lives.
     */
    data class QRCacheEntry(
        val bitmap: Bitmap,
        val timestamp: Long = System.currentTimeMillis(),
    )

    /**
     * The callback is registered before prefetching, so config becoming ready while prefetches are
     * being parked still triggers processWaitingForConfig.
     */
    fun initialize(contexts: List<String>) {
        Logger.info(TAG, "INIT", "Initializing QR manager with contexts: $contexts")

        ConfigManager.getInstance().addConfigFetchCallback(configFetchCallback)

        contexts.forEach { context ->
            prefetchQR(context)
        }
    }

    /**
     * On a cache hit the callback runs synchronously on the caller's thread. Otherwise it runs
     * later, from the generator's response handling.
     */
    fun fetchQR(context: String, callback: QRCallback) {
        val cacheKey = getCacheKey(context)
        val cachedEntry = qrCache[cacheKey]

        if (cachedEntry != null) {
            Logger.debug(TAG, "CACHE_HIT", "QR found in cache for context: $context")
            callback.onQRReady(cachedEntry.bitmap)
            return
        }

        Logger.debug(TAG, "CACHE_MISS", "QR not in cache for context: $context")

        if (!isConfigAvailable()) {
            Logger.debug(
                TAG,
                "CONFIG_WAIT",
                "Config not ready, adding to waiting list for context: $context"
            )
            // Two fetches for "home" before config is ready leave one "home" entry holding both
            // callbacks.
            waitingForConfig.getOrPut(context) { mutableListOf() }.add(callback)
            return
        }

        if (activeGenerations.containsKey(cacheKey)) {
            Logger.debug(
                TAG,
                "GEN_WAIT",
                "QR generation in progress, adding to waiting list for context: $context"
            )
            waitingForGeneration.getOrPut(cacheKey) { mutableListOf() }.add(callback)
            return
        }

        // The callback is queued before starting, so a synchronous failure in startGeneration,
        // such as a missing base URL, still reaches it.
        waitingForGeneration.getOrPut(cacheKey) { mutableListOf() }.add(callback)
        startGeneration(context, cacheKey)
    }

    private fun prefetchQR(context: String) {
        val cacheKey = getCacheKey(context)
        if (qrCache.containsKey(cacheKey)) {
            Logger.debug(TAG, "PREFETCH_SKIP", "QR already cached for context: $context")
            return
        }

        if (activeGenerations.containsKey(cacheKey)) {
            Logger.debug(
                TAG,
                "PREFETCH_SKIP",
                "QR generation already in progress for context: $context"
            )
            return
        }

        if (!isConfigAvailable()) {
            Logger.debug(
                TAG,
                "PREFETCH_WAIT",
                "Config not ready, adding prefetch to waiting list for context: $context"
            )
            // putIfAbsent keeps callbacks that fetchQR may already have parked for this context.
            waitingForConfig.putIfAbsent(context, mutableListOf())
            return
        }

        Logger.info(TAG, "PREFETCH_START", "Starting prefetch for context: $context")
        startGeneration(context, cacheKey)
    }

    private fun processWaitingForConfig() {
        if (waitingForConfig.isEmpty()) return

        Logger.info(
            TAG,
            "PROCESS_CONFIG_WAIT",
            "Processing ${waitingForConfig.size} contexts waiting for config"
        )

        // Iterates over a snapshot of the keys, and each context is removed as it is handled.
        // Contexts parked meanwhile stay for the next config success.
        val contexts = waitingForConfig.keys.toList()
        contexts.forEach { context ->
            val callbacks = waitingForConfig.remove(context) ?: emptyList()
            val cacheKey = getCacheKey(context)

            if (activeGenerations.containsKey(cacheKey)) {
                Logger.debug(
                    TAG,
                    "CONFIG_WAIT_GEN_ACTIVE",
                    "QR generation active while waiting for context: $context"
                )
                waitingForGeneration.getOrPut(cacheKey) { mutableListOf() }.addAll(callbacks)
            } else {
                // Both branches queue the callbacks. The only difference is whether a new request
                // must be started.
                waitingForGeneration.getOrPut(cacheKey) { mutableListOf() }.addAll(callbacks)
                startGeneration(context, cacheKey)
            }
        }
    }

    private fun startGeneration(context: String, cacheKey: String) {
        val baseUrl =
            ConfigManager.getInstance().getFeatureStringConfig(CONFIG_PATH_STATUS_MOBILE_APP_URL, "")
        // An empty base URL fails every waiting callback without marking the key active, so a
        // later fetch tries again.
        if (baseUrl.isEmpty()) {
            Logger.error(TAG, "GEN_NO_URL", "Base URL not available for context: $context", null)
            val callbacks = waitingForGeneration.remove(cacheKey) ?: emptyList()
            callbacks.forEach { it.onQRError("Base URL not available") }
            return
        }

        // A missing address becomes an empty device_ip here, while getCacheKey uses "unknown" for
        // the same case.
        val deviceIP = networkUtils.getIPV4Address() ?: ""
        val referrerData = "src=firetv&context=$context&device_ip=$deviceIP"
        // The whole referrer string is encoded as one value, so its & and = stay inside the
        // referrer parameter of the outer URL.
        val encodedReferrer = URLEncoder.encode(referrerData, "UTF-8")

        val contentUrl = "$baseUrl?referrer=$encodedReferrer"

        activeGenerations[cacheKey] = true
        Logger.info(
            TAG,
            "GEN_START",
            "Starting QR generation for context: $context, IP: $deviceIP"
        )

        qrGenerator.generateQRCode(contentUrl, object : QRGenerator.QRGeneratorCallback {
            override fun onQRGenerated(bitmap: Bitmap) {
                Logger.info(TAG, "GEN_SUCCESS", "QR generated for context: $context")

                // The cache is written before the active marker is removed. A fetchQR arriving in
                // between therefore gets a cache hit instead of starting a duplicate generation.
                qrCache[cacheKey] = QRCacheEntry(bitmap)

                activeGenerations.remove(cacheKey)

                val callbacks = waitingForGeneration.remove(cacheKey) ?: emptyList()
                Logger.debug(
                    TAG,
                    "GEN_NOTIFY",
                    "Notifying ${callbacks.size} waiting callbacks for context: $context"
                )
                callbacks.forEach { it.onQRReady(bitmap) }
            }

            override fun onQRGenerationFailed(error: String) {
                Logger.error(
                    TAG,
                    "GEN_FAILED",
                    "QR generation failed for context: $context - $error",
                    null
                )

                // Nothing is cached on failure, so the next fetch or prefetch for this key starts
                // a new attempt.
                activeGenerations.remove(cacheKey)

                val callbacks = waitingForGeneration.remove(cacheKey) ?: emptyList()
                Logger.debug(
                    TAG,
                    "GEN_ERROR_NOTIFY",
                    "Notifying ${callbacks.size} waiting callbacks of error for context: $context"
                )
                callbacks.forEach { it.onQRError(error) }
            }
        })
    }

    private fun isConfigAvailable(): Boolean {
        return ConfigManager.getInstance().isActiveMode()
    }

    private fun getCacheKey(context: String): String {
        val deviceIP = networkUtils.getIPV4Address() ?: "unknown"
        return "${context}_${deviceIP}"
    }
}
