package tv.belsario.screen.router

import org.json.JSONObject
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.event.BelsarioEventHandler
import tv.belsario.screen.api.messages.CustomEvent
import tv.belsario.screen.router.api.BelsarioContinuityRouter
import tv.belsario.screen.router.api.constants.RouteConstants
import tv.belsario.screen.router.api.model.factory.BelsarioModalFactory
import tv.belsario.screen.router.api.model.factory.BelsarioNotificationFactory
import tv.belsario.screen.router.registry.ModalRegistry
import tv.belsario.screen.router.util.ExtendedRouteBuilder
import tv.belsario.screen.router.util.RouteNormalizer
import tv.belsario.screen.state.api.BelsarioContinuityStateManager
import tv.belsario.screen.state.api.model.BelsarioContinuityState
import tv.belsario.utils.Logger

/**
 * TV-side implementation of BelsarioContinuityRouter.
 *
 * Manages two routes:
 * - App Route: What the user is viewing (reported by app developer)
 * - Extended Route: app Route + continuity state (managed internally)
 *
 * DESIGN:
 * - App developer reports only app-level route (e.g., "/login", "/home", "/detail/123")
 * - Continuity state is combined automatically via State Manager
 * - Extended Route is what developers use to register modals and handle state
 * - Uses ModalRegistry to maintain route-to-modal mappings
 * - Singleton shared across components
 */
class BelsarioContinuityRouterImpl private constructor() : BelsarioContinuityRouter {

    companion object {
        private const val TAG = "ContinuityRouter"

        // Event-based communication with mobile
        private const val EVENT_ROUTE = "tv.belsario.route"
        private const val KEY_ROUTE = "route"

        // Log actions
        private const val ACTION_INIT = "INIT"
        private const val ACTION_UPD_ROUTE = "UPD-ROUTE"
        private const val ACTION_SEND_ROUTE = "SEND-ROUTE"
        private const val ACTION_RCV_ROUTE = "RCV-ROUTE"
        private const val ACTION_UPD_EXT = "UPD-EXT"
        private const val ACTION_CLEAR = "CLEAR"

        @Volatile
        private var INSTANCE: BelsarioContinuityRouterImpl? = null

        /**
         * Double-checked locking: the unlocked read of the volatile INSTANCE skips the lock once
         * the router exists, and the second check inside synchronized stops two threads from each
         * building one.
         */
        fun getInstance(): BelsarioContinuityRouterImpl {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: BelsarioContinuityRouterImpl().also { INSTANCE = it }
            }
        }
    }

    private var appRoute: String = "/home"  // Current app route (what app reported)
    private var extendedRoute: String = RouteConstants.homeNotConnectedRoute  // app Route + continuity state

    private val modalRegistry = ModalRegistry()
    private val routeChangeListeners = mutableListOf<(String) -> Unit>()
    private val extendedRouteChangeListeners = mutableListOf<(String, BelsarioModalFactory?, BelsarioNotificationFactory?) -> Unit>()
    private var sessionDismissalListener: (() -> Unit)? = null
    private var isSessionActive = false

    // Continuity state manager for combining state
    private val stateManager = BelsarioContinuityStateManager.getInstance()

    /**
     * Runs once, because the constructor is private and getInstance creates only one instance. If
     * the event manager is null at this point, route events from mobile are never registered for
     * later.
     */
    init {
        Logger.d(TAG, ACTION_INIT, "")
        registerForRouteChangesFromMobile()

        // Listen to state changes to update extended route
        stateManager.addContinuityStateChangeListener { state ->
            handleStateChange(state)
        }

        // Recomputes from "/home" plus the current continuity state. Listeners are called only if
        // the result differs from the starting value, and none can be registered yet during
        // construction.
        updateExtendedRoute()
    }

    /**
     * Returns the current Extended Route.
     * This is what developers use to know which modal to show.
     */
    override fun getExtendedRoute(): String = extendedRoute

    override fun addExtendedRouteChangeListener(listener: (String, BelsarioModalFactory?, BelsarioNotificationFactory?) -> Unit) {
        // Duplicates are detected by equals. For lambdas this normally means the same instance, so
        // callers must keep the reference to pass to remove.
        if (!extendedRouteChangeListeners.contains(listener)) {
            extendedRouteChangeListeners.add(listener)
        }
    }

    override fun removeExtendedRouteChangeListener(listener: (String, BelsarioModalFactory?, BelsarioNotificationFactory?) -> Unit) {
        extendedRouteChangeListeners.remove(listener)
    }


    /**
     * Returns the modal factory for the current extended route.
     * Convenience method that looks up the factory in ModalRegistry.
     */
    override fun getModalFactory(): BelsarioModalFactory? {
        // Looks up the current extended route, so the result changes whenever the app route or the
        // continuity state changes. A factory found here starts a modal session, which the next
        // app route update clears.
        return modalRegistry.findModalFactory(extendedRoute)?.also { isSessionActive = true }
    }

    /**
     * Returns the notification factory for the current extended route.
     * Convenience method that looks up the factory in ModalRegistry.
     */
    override fun getNotificationFactory(): BelsarioNotificationFactory? {
        return modalRegistry.findNotificationFactory(extendedRoute)
    }

    /**
     * Registers a modal factory for a specific extended route.
     */
    override fun registerModalFactory(extendedRoute: String, factory: BelsarioModalFactory) {
        modalRegistry.registerModalFactory(extendedRoute, factory)
    }

    /**
     * Registers a notification factory for a specific extended route.
     */
    override fun registerNotificationFactory(extendedRoute: String, factory: BelsarioNotificationFactory) {
        modalRegistry.registerNotificationFactory(extendedRoute, factory)
    }

    /**
     * Updates the app route.
     * Extended route will be automatically recalculated (app Route + state).
     */
    override fun updateRoute(route: String) {
        Logger.d(TAG, ACTION_UPD_ROUTE, route)
        var normalizedRoute = RouteNormalizer.normalize(route)
        appRoute = normalizedRoute

        // Update extended route with new app route + current state
        updateExtendedRoute()

        // Clear session if active and notify the dismissal listener
        if (isSessionActive) {
            // The flag is cleared before the dismissal listener runs, so the listener already sees
            // no active session.
            clearSession()
            sessionDismissalListener?.let { it() }
        }
        // Only routes reported on the TV are sent. A route received from mobile goes through
        // handleRouteFromMobile, which never calls this, so it is not echoed back.
        sendRouteToMobile(normalizedRoute)
    }

    /**
     * Clears the current session without navigating.
     */
    override fun clearSession() {
        Logger.d(TAG, ACTION_CLEAR, "")
        isSessionActive = false
    }

    /**
     * Sets a listener that fires when session should be dismissed.
     */
    override fun setSessionDismissalListener(listener: () -> Unit) {
        sessionDismissalListener = listener
    }

    /**
     * Updates the extended route by combining app route + continuity state.
     * Called when app route or continuity state changes.
     */
    private fun updateExtendedRoute() {
        val state = stateManager.getContinuityState()
        val newExtendedRoute = ExtendedRouteBuilder.build(appRoute, state)

        // Listeners fire only when the route actually changes. A state change or route update that
        // rebuilds the same string produces no notification.
        if (newExtendedRoute != extendedRoute) {
            Logger.d(TAG, ACTION_UPD_EXT, "$extendedRoute -> $newExtendedRoute")
            extendedRoute = newExtendedRoute
            notifyExtendedRouteChangeListeners()
        }
    }

    /**
     * Handles state changes from BelsarioContinuityStateManager.
     * Recalculates extended route when continuity state changes.
     */
    private fun handleStateChange(state: BelsarioContinuityState) {
        // The passed state is ignored. The route is rebuilt from
        // stateManager.getContinuityState(), so both update paths read state the same way.
        updateExtendedRoute()
    }

    /**
     * Notifies the registered listeners whenever extended route changes.
     * Triggers with modal/notification factories looked up from the ModalRegistry.
     *
     * DESIGN:
     * - Iterates over a copy so a listener may remove itself (or another
     *   listener) during emission without a ConcurrentModificationException.
     * - Each listener is wrapped in try/catch so a failing listener does not
     *   stop the others from being notified.
     */
    private fun notifyExtendedRouteChangeListeners() {
        // Look up factories ONCE so all listeners receive consistent values
        val modalFactory = modalRegistry.findModalFactory(extendedRoute)
        // Looked up once, before the loop, so a registration made by a listener during
        // notification does not change what later listeners receive.
        val notificationFactory = modalRegistry.findNotificationFactory(extendedRoute)

        // Copy to a local list so listeners may safely remove themselves
        // (or any other listener) during iteration.
        val listenersCopy = ArrayList(extendedRouteChangeListeners)
        for (listener in listenersCopy) {
            try {
                listener(extendedRoute, modalFactory, notificationFactory)
            } catch (e: Exception) {
                Logger.e(TAG, "NOTIFY-EXT", e.message ?: "")
            }
        }
    }

    /**
     * TV-only: Sends app route to mobile via event-based system
     *
     * @param route App route to send to mobile (what user is viewing)
     */
    private fun sendRouteToMobile(route: String) {
        try {
            val routeData = JSONObject()
            routeData.put(KEY_ROUTE, route)

            // Send route via Belsario Event Manager
            val eventManager = Belsario.getInstance().eventManager
            // When the event manager is null, nothing is sent, yet the line below still logs
            // SEND-ROUTE.
            eventManager?.sendEventWithName(EVENT_ROUTE, routeData)

            Logger.d(TAG, ACTION_SEND_ROUTE, route)
        } catch (e: Exception) {
            Logger.e(TAG, ACTION_SEND_ROUTE, e.message ?: "")
        }
    }

    /**
     * TV-only - Registers for incoming route updates from mobile via the event manager
     */
    private fun registerForRouteChangesFromMobile() {
        try {
            // Register for route change events via Belsario Event Manager
            val eventManager = Belsario.getInstance().eventManager
            if (eventManager != null) {
                eventManager.registerForEvent(
                    EVENT_ROUTE,
                    object : BelsarioEventHandler {
                        override fun onEvent(event: CustomEvent) {
                            // The type is checked again, so only EVENT_ROUTE payloads reach
                            // handleRouteFromMobile.
                            if (event.eventType == EVENT_ROUTE) {
                                handleRouteFromMobile(event.eventData)
                            }
                        }
                    }
                )
            }
        } catch (e: Exception) {
            Logger.e(TAG, "REG-ROUTE", e.message ?: "")
        }
    }

    /**
     * Handles route updates received from mobile device.
     * Updates the app route and triggers extended route recalculation.
     *
     * @param routeData JSON containing the route key
     */
    private fun handleRouteFromMobile(routeData: JSONObject) {
        try {
            // A payload with no "route" key is treated as "/home".
            val route = routeData.optString(KEY_ROUTE, "/home")
            Logger.d(TAG, ACTION_RCV_ROUTE, route)
            var normalizedRoute = RouteNormalizer.normalize(route)
            appRoute = normalizedRoute

            // Update extended route
            updateExtendedRoute()
            // Unlike updateRoute, this path leaves the session flag and dismissal listener alone.
            // Only plain route listeners are told about the mobile route.
            notifyRouteChangeListeners(normalizedRoute)
        } catch (e: Exception) {
            Logger.e(TAG, ACTION_RCV_ROUTE, e.message ?: "")
        }
    }

    override fun addRouteChangeListener(listener: (String) -> Unit) {
        // Same rule as for extended-route listeners: adding the same lambda instance twice
        // registers it once.
        if (!routeChangeListeners.contains(listener)) {
            routeChangeListeners.add(listener)
        }
    }

    override fun removeRouteChangeListener(listener: (String) -> Unit) {
        routeChangeListeners.remove(listener)
    }

    /**
     * Notifies all registered route change listeners
     */
    private fun notifyRouteChangeListeners(route: String) {
        for (listener in ArrayList(routeChangeListeners)) {
            try {
                listener(route)
            } catch (e: Exception) {
                Logger.e(TAG, "NOTIFY", e.message ?: "")
            }
        }
    }

}
