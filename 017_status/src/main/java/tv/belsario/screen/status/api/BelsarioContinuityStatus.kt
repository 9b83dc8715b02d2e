package tv.belsario.screen.status.api

import android.content.Context
import tv.belsario.screen.status.api.model.BelsarioContinuityButtonAppearance
import tv.belsario.screen.status.api.model.BelsarioModal
import tv.belsario.screen.status.api.model.BelsarioNotification
import tv.belsario.screen.status.api.model.BelsarioStatusInfo
import tv.belsario.screen.status.api.types.BelsarioConnectionStatus
import tv.belsario.screen.status.api.types.BelsarioModalSize

/**
 * ## Continuity Status
 */
interface BelsarioContinuityStatus {

    // region Tracing

    /**
     * Basic connection status information from BelsarioConnectionStatus
     */
    val connectionStatus: BelsarioConnectionStatus

    /**
     * Extended status information
     */
    val extendedStatus: String

    /**
     * Smart prompt related information
     */
    val statusInfo: BelsarioStatusInfo

    // endregion

    // region UI

    /**
     * Customized BelsarioButton appearance type with settings
     */
    val buttonAppearance: BelsarioContinuityButtonAppearance

    /**
     * Get modal for size
     */
    fun getModal(size: BelsarioModalSize, activityContext: Context): BelsarioModal?

    /**
     * Get notification
     */
    fun getNotification(activityContext: Context): BelsarioNotification?

    // endregion

    // region Lifecycle

    /**
     * Name of this status. Defaulted to the connection status name.
     */
    val statusName: String

    /**
     * Optional category for this status
     */
    val statusCategory: String

    /**
     * Whether this is a scoped status
     */
    val isScoped: Boolean

    /**
     * Whether notification should be shown
     */
    val shouldNotify: Boolean

    /**
     * Whether this status is terminal
     */
    val isTerminal: Boolean

    /**
     * Optional status to reset to
     */
    val resetStatus: BelsarioContinuityStatus?

    // endregion
}
