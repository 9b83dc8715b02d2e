/*
 * Keeps modal and notification factories in two separate maps keyed by extended route. Each lookup
 * resolves a route to the factory whose key is its longest prefix. Registration and lookup each
 * write a debug log line tagged with an action name.
 */
package tv.belsario.screen.router.registry

import tv.belsario.screen.router.api.model.factory.BelsarioModalFactory
import tv.belsario.screen.router.api.model.factory.BelsarioNotificationFactory
import tv.belsario.utils.Logger

class ModalRegistry {

    companion object {
        private const val TAG = "ModalRegistry"
        /**
         * Action names passed as the second argument to Logger.d.
         */
        private const val ACTION_REG_MOD = "REG-MOD"
        private const val ACTION_REG_NOTIF = "REG-NOTIF"
        private const val ACTION_FIND_MOD = "FIND-MOD"
        private const val ACTION_FIND_NOTIF = "FIND-NOTIF"
    }

    private val modalFactories = mutableMapOf<String, BelsarioModalFactory>()
    private val notificationFactories = mutableMapOf<String, BelsarioNotificationFactory>()

    fun registerModalFactory(extendedRoute: String, factory: BelsarioModalFactory) {
        // Registering the same key again replaces the earlier factory.
        modalFactories[extendedRoute] = factory
        Logger.d(TAG, ACTION_REG_MOD, extendedRoute)
    }

    fun registerNotificationFactory(extendedRoute: String, factory: BelsarioNotificationFactory) {
        notificationFactories[extendedRoute] = factory
        Logger.d(TAG, ACTION_REG_NOTIF, extendedRoute)
    }

    fun findModalFactory(currentExtendedRoute: String): BelsarioModalFactory? {
        // Every key that is a prefix of the route qualifies, and the longest one wins. For
        // example, with keys "/home" and "/home/a" and route "/home/a/b", both match and "/home/a"
        // is chosen. Two different keys of equal length cannot both be prefixes of one route, so
        // ties cannot arise. With no match, the result is null.
        val matchingFactory = modalFactories.entries
            .filter { (key, _) -> currentExtendedRoute.startsWith(key) }
            .maxByOrNull { (key, _) -> key.length }
            ?.value

        // A log line is written in both branches, and the factory or null is returned either way.
        matchingFactory?.let {
            Logger.d(TAG, ACTION_FIND_MOD, "found for $currentExtendedRoute")
        } ?: run {
            Logger.d(TAG, ACTION_FIND_MOD, "not found for $currentExtendedRoute")
        }

        return matchingFactory
    }

    fun findNotificationFactory(currentExtendedRoute: String): BelsarioNotificationFactory? {
        // Applies the same longest-prefix rule as findModalFactory to the notification map.
        val matchingFactory = notificationFactories.entries
            .filter { (key, _) -> currentExtendedRoute.startsWith(key) }
            .maxByOrNull { (key, _) -> key.length }
            ?.value

        matchingFactory?.let {
            Logger.d(TAG, ACTION_FIND_NOTIF, "found for $currentExtendedRoute")
        } ?: run {
            Logger.d(TAG, ACTION_FIND_NOTIF, "not found for $currentExtendedRoute")
        }

        return matchingFactory
    }
}
