package tv.belsario.screen.status.api.model

/**
 * Base class for status information objects.
 *
 * @property timestamp Time in milliseconds, defaults to when the status was created
 * @property metadata Optional additional data
 */
open class StatusInfo(
    val timestamp: Long = System.currentTimeMillis(),
    val metadata: Map<String, Any> = emptyMap()
)
