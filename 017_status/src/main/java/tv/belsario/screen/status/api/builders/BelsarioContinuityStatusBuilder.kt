/*
 * Gathers every part of a continuity status through chainable setters and fixes it into a private
 * read-only implementation on build. Modal and notification content is not made here: the builder
 * stores factory lambdas, keyed by modal size for modals, and the built status runs them only when
 * getModal or getNotification is called, passing the activity Context given at that moment. Views
 * are therefore created per call against whatever Context the caller supplies. One builder can be
 * built again; each build takes the values current at that time, and a later addModalBuilder does
 * not reach an already built status because it replaces the map instead of changing it.
 */
package tv.belsario.screen.status.api.builders

import android.content.Context
import tv.belsario.screen.status.api.BelsarioContinuityStatus
import tv.belsario.screen.status.api.model.BelsarioContinuityButtonAppearance
import tv.belsario.screen.status.api.model.BelsarioModal
import tv.belsario.screen.status.api.model.BelsarioNotification
import tv.belsario.screen.status.api.model.BelsarioStatusInfo
import tv.belsario.screen.status.api.types.BelsarioConnectionStatus
import tv.belsario.screen.status.api.types.BelsarioIconMode
import tv.belsario.screen.status.api.types.BelsarioModalSize

/**
 * Builder for creating BelsarioContinuityStatus instances
 */
class BelsarioContinuityStatusBuilder {
    private var connectionStatus: BelsarioConnectionStatus = BelsarioConnectionStatus.NOT_CONNECTED
    private var extendedStatus: String = ""
    private var statusInfo: BelsarioStatusInfo = BelsarioStatusInfo()
    /**
     * The other appearance fields are left to their constructor defaults.
     */
    private var buttonAppearance: BelsarioContinuityButtonAppearance = BelsarioContinuityButtonAppearance(mode = BelsarioIconMode.Simple)
    /**
     * Read-only map, swapped for a new one on each addModalBuilder call; a size with no entry has
     * no modal.
     */
    private var modalBuilders: Map<BelsarioModalSize, (activityContext: Context) -> BelsarioModal> = mapOf()
    /**
     * Null makes the built status answer getNotification with null.
     */
    private var notificationBuilder: ((activityContext: Context) -> BelsarioNotification)? = null
    /**
     * Null until setStatusName is called; build then names the status by its connection status.
     */
    private var statusName: String? = null
    private var statusCategory: String = ""
    private var isScopedStatus: Boolean = false
    private var shouldNotify: Boolean = false
    private var isTerminal: Boolean = false
    private var resetStatus: BelsarioContinuityStatus? = null

    fun setConnectionStatus(status: BelsarioConnectionStatus) = apply { this.connectionStatus = status }
    fun setExtendedStatus(status: String) = apply { this.extendedStatus = status }
    fun setStatusInfo(info: BelsarioStatusInfo) = apply { this.statusInfo = info }
    fun setButtonAppearance(appearance: BelsarioContinuityButtonAppearance) = apply { this.buttonAppearance = appearance }
    fun addModalBuilder(
        size: BelsarioModalSize,
        builder: (activityContext: Context) -> BelsarioModal
    ) = apply {
        // Map plus pair overwrites an existing key, so two calls with the same size leave one
        // entry holding the second lambda.
        this.modalBuilders = this.modalBuilders + (size to builder)
    }
    /**
     * Only one notification factory is kept; a later call replaces the earlier one.
     */
    fun addNotificationBuilder(builder: (activityContext: Context) -> BelsarioNotification) =
        apply { this.notificationBuilder = builder }
    fun setStatusName(name: String) = apply { this.statusName = name }
    fun setStatusCategory(category: String) = apply { this.statusCategory = category }
    fun setScopedStatus(scoped: Boolean) = apply { this.isScopedStatus = scoped }
    fun setShouldNotify(notify: Boolean) = apply { this.shouldNotify = notify }
    fun setTerminal(terminal: Boolean) = apply { this.isTerminal = terminal }
    /**
     * Takes null, so an earlier reset status can be cleared.
     */
    fun setResetStatus(resetStatus: BelsarioContinuityStatus?) = apply { this.resetStatus = resetStatus }

    /**
     * With no setStatusName and the default NOT_CONNECTED, the name becomes "NOT_CONNECTED"; a
     * name that was set is kept even if setConnectionStatus is called after it.
     */
    fun build(): BelsarioContinuityStatus {
        return BelsarioContinuityStatusImpl(
            connectionStatus = connectionStatus,
            extendedStatus = extendedStatus,
            statusInfo = statusInfo,
            buttonAppearance = buttonAppearance,
            modalBuilders = modalBuilders,
            notificationBuilder = notificationBuilder,
            statusName = statusName ?: connectionStatus.name,
            statusCategory = statusCategory,
            isScoped = isScopedStatus,
            shouldNotify = shouldNotify,
            isTerminal = isTerminal,
            resetStatus = resetStatus
        )
    }

    /**
     * Private, so code outside the builder sees it only through BelsarioContinuityStatus and build
     * is the only way to get one.
     */
    private class BelsarioContinuityStatusImpl(
        override val connectionStatus: BelsarioConnectionStatus,
        override val extendedStatus: String,
        override val statusInfo: BelsarioStatusInfo,
        override val buttonAppearance: BelsarioContinuityButtonAppearance,
        private val modalBuilders: Map<BelsarioModalSize, (activityContext: Context) -> BelsarioModal>,
        private val notificationBuilder: ((activityContext: Context) -> BelsarioNotification)?,
        override val statusName: String = connectionStatus.name,
        override val statusCategory: String,
        override val isScoped: Boolean,
        override val shouldNotify: Boolean,
        override val isTerminal: Boolean,
        override val resetStatus: BelsarioContinuityStatus?
    ) : BelsarioContinuityStatus {

        /**
         * Null for a size with no factory; otherwise the factory runs on each call, so two calls
         * give two separate modals.
         */
        override fun getModal(size: BelsarioModalSize, activityContext: Context): BelsarioModal? {
            return modalBuilders[size]?.invoke(activityContext)
        }

        /**
         * Same rule as getModal: null when no factory was added, a fresh notification on every
         * call otherwise.
         */
        override fun getNotification(activityContext: Context): BelsarioNotification? {
            return notificationBuilder?.invoke(activityContext)
        }

        /**
         * Shows only the identifying text fields; the factories, flags and reset status are left
         * out.
         */
        override fun toString(): String {
            return "BelsarioContinuityStatus(" +
                    "connectionStatus=$connectionStatus, " +
                    "extendedStatus='$extendedStatus', " +
                    "statusName='$statusName' " +
                    "statusCategory='$statusCategory')"
        }
    }
}
