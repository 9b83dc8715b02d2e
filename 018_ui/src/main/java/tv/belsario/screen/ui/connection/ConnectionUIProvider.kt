package tv.belsario.screen.ui.connection

import android.content.Context
import tv.belsario.screen.router.api.BelsarioContinuityRouter
import tv.belsario.screen.router.api.constants.RouteConstants
import tv.belsario.screen.router.api.model.factory.BelsarioModalFactory
import tv.belsario.screen.router.api.model.factory.BelsarioNotificationFactory
import tv.belsario.screen.state.api.BelsarioContinuityStateManager
import tv.belsario.screen.state.connection.model.BelsarioConnectionStatusInfo
import tv.belsario.screen.ui.api.BelsarioContinuityUIManager
import tv.belsario.utils.Logger

/**
 * ConnectionUIProvider - Provides all UI components for device connection flows.
 *
 * This class is responsible for:
 * - Registering modal factories with the router (created once in init)
 * - Registering notification factories with the router (created once in init)
 * - Auto-triggering UI based on connection status state changes via route changes
 */
class ConnectionUIProvider(private val context: Context) {

    companion object {
        private const val TAG = "ConnectionUIProvider"
        private const val ACTION_INIT = "INIT"
        private const val ACTION_REG = "REG"
    }

    // region Instance Variables

    private val uiManager: BelsarioContinuityUIManager
    private val stateManager: BelsarioContinuityStateManager
    private val router: BelsarioContinuityRouter

    // Cached route constants
    private val routeNotConnected: String
    private val routeConnected: String

    /** Registered extended route change listener */
    private var extendedRouteChangeListener: ((String, BelsarioModalFactory?, BelsarioNotificationFactory?) -> Unit)? = null

    // endregion

    // region Initialization

    init {
        // These must be assigned before the registration calls and the listener below, which use
        // router, stateManager and uiManager.
        this.uiManager = BelsarioContinuityUIManager.instance
        this.stateManager = BelsarioContinuityStateManager.getInstance()
        this.router = BelsarioContinuityRouter.getInstance()

        // The route strings are read once. The same values key both the modal and the notification
        // registrations, so they stay consistent.
        this.routeNotConnected = RouteConstants.homeNotConnectedRoute
        this.routeConnected = RouteConstants.homeConnectedRoute

        Logger.d(TAG, ACTION_INIT, "")

        // Both factories are registered before the listener is attached, and all fields it reads
        // are already set by then.
        registerModalFactories()
        registerNotificationFactories()

        // Listen to extended route changes
        // Only auto-push notification when router continues with it (notificationFactory != null).
        this.extendedRouteChangeListener = { extendedRoute: String, _: BelsarioModalFactory?, notificationFactory: BelsarioNotificationFactory? ->
            handleExtendedRouteChange(extendedRoute, notificationFactory)
        }.also { router.addExtendedRouteChangeListener(it) }
    }

    // endregion

    // region Modal Factory Registration

    private fun registerModalFactories() {
        // Register not connected modal factory
        val notConnectedFactory = ConnectionUIModalFactory(isConnected = false)
        // Each route needs its own instance, because the connected flag of a factory cannot change
        // after construction.
        router.registerModalFactory(routeNotConnected, notConnectedFactory)
        Logger.d(TAG, ACTION_REG, "modal factory: $routeNotConnected")

        // Register connected modal factory
        val connectedFactory = ConnectionUIModalFactory(isConnected = true)
        router.registerModalFactory(routeConnected, connectedFactory)
        Logger.d(TAG, ACTION_REG, "modal factory: $routeConnected")
    }

    // endregion

    // region Notification Factory Registration

    private fun registerNotificationFactories() {
        // Only the connected route gets a notification factory here. The not-connected route has
        // none registered by this class.
        val connectedNotificationFactory = ConnectionUINotificationFactory()
        router.registerNotificationFactory(
            routeConnected,
            connectedNotificationFactory
        )
        Logger.d(
            TAG,
            ACTION_REG,
            "notification factory: $routeConnected"
        )
    }

    // endregion

    // region Routing Logic

    /**
     * Handles extended route changes from the router.
     *
     * The modal factory parameter is ignored here. Only notifications are
     * auto-pushed based on the notification factory: factory != null = push, null = dismiss.
     */
    private fun handleExtendedRouteChange(extendedRoute: String, notificationFactory: BelsarioNotificationFactory?) {
        Logger.d(TAG, "ROUTE-CHG", extendedRoute)

        // A null factory dismisses whatever notification is showing. A non-null factory shows one
        // only for a newly connected device; otherwise the current notification is left as it is.
        if (notificationFactory != null) {
            // Only push notification when a device has newly connected
            if (shouldShowNotification()) {
                uiManager.showNotification(notificationFactory)
            }
        } else {
            // No notification for this route — dismiss any stale notifications
            uiManager.dismissNotification()
        }
    }

    // endregion

    // region Helper Methods

    /**
     * Checks if notification should be shown, i.e. a device has newly connected.
     */
    private fun shouldShowNotification(): Boolean {
        // Any status info that is not a BelsarioConnectionStatusInfo, including null, returns false,
        // so other states never trigger the notification.
        val state = stateManager.getContinuityState()
        val statusInfo = state.statusInfo
        if (statusInfo is BelsarioConnectionStatusInfo) {
            // Only whether newlyConnectedDevice is present matters here; its contents are not
            // inspected.
            val hasNewDevice = statusInfo.newlyConnectedDevice != null
            Logger.d(TAG, "SHOULD-SHOW", "newDevice: $hasNewDevice")
            return hasNewDevice
        }
        return false
    }

    // endregion
}
