package tv.belsario.screen.status.api.model

/**
 * Base class for all status information in Belsario
 */
open class BelsarioStatusInfo(
    val timestamp: Long = System.currentTimeMillis(),
    val metadata: Map<String, Any> = mapOf()
)
