/*
 * Declares the router contract: a plain route string with change listeners, an extended route
 * whose listeners also receive the modal and notification factories, factory registration keyed by
 * extended route, and session clearing with a dismissal listener. Callers obtain it through the
 * companion's getInstance, which delegates to BelsarioContinuityRouterImpl.
 */
package tv.belsario.screen.router.api

import tv.belsario.screen.router.BelsarioContinuityRouterImpl
import tv.belsario.screen.router.api.model.factory.BelsarioModalFactory
import tv.belsario.screen.router.api.model.factory.BelsarioNotificationFactory

interface BelsarioContinuityRouter {

    fun updateRoute(route: String)
    fun addRouteChangeListener(listener: (String) -> Unit)
    fun removeRouteChangeListener(listener: (String) -> Unit)

    fun getExtendedRoute(): String
    /**
     * Listeners take the extended route together with a modal factory and a notification factory,
     * either of which may be null.
     */
    fun addExtendedRouteChangeListener(listener: (String, BelsarioModalFactory?, BelsarioNotificationFactory?) -> Unit)
    fun removeExtendedRouteChangeListener(listener: (String, BelsarioModalFactory?, BelsarioNotificationFactory?) -> Unit)

    fun getModalFactory(): BelsarioModalFactory?
    fun getNotificationFactory(): BelsarioNotificationFactory?
    fun registerModalFactory(extendedRoute: String, factory: BelsarioModalFactory)
    fun registerNotificationFactory(extendedRoute: String, factory: BelsarioNotificationFactory)

    fun clearSession()
    fun setSessionDismissalListener(listener: () -> Unit)

    companion object {
        // Each call returns whatever BelsarioContinuityRouterImpl.getInstance() holds at that
        // moment.
        fun getInstance(): BelsarioContinuityRouter = BelsarioContinuityRouterImpl.getInstance()
    }
}
