package tv.belsario.screen.router

import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.belsario.screen.router.api.BelsarioContinuityRouter
import tv.belsario.screen.router.api.model.BelsarioModal
import tv.belsario.screen.router.api.model.BelsarioNotification
import tv.belsario.screen.router.api.model.factory.BelsarioModalFactory
import tv.belsario.screen.router.api.model.factory.BelsarioNotificationFactory
import tv.belsario.screen.state.ContinuityTestSupport
import tv.belsario.screen.state.RecordingSyncController
import tv.belsario.screen.state.api.BelsarioContinuityStateManager
import tv.belsario.screen.state.api.model.BelsarioConnectionState
import tv.belsario.screen.state.api.model.BelsarioContinuityState

/**
 * App routes are normalized, extended with the connection state, matched to the registered
 * factories and exchanged with the phone as tv.belsario.route events.
 */
@RunWith(RobolectricTestRunner::class)
class ContinuityRouterTest {

    private lateinit var sync: RecordingSyncController
    private lateinit var router: BelsarioContinuityRouter
    private val playerModal = BelsarioModalFactory { BelsarioModal.LargeModal(View(it)) }
    private val connectedPlayerModal = BelsarioModalFactory { BelsarioModal.LargeModal(View(it), hasQR = true) }
    private val connectedNotification = BelsarioNotificationFactory { BelsarioNotification(View(it)) }

    @Before
    fun setUp() {
        sync = ContinuityTestSupport.freshSdk(RuntimeEnvironment.getApplication())
        router = BelsarioContinuityRouter.getInstance()
    }

    private fun sentRoutes() = sync.sentEvents.filter { it.first == "tv.belsario.route" }.map { it.second.getString("route") }

    @Test
    fun routeIsNormalizedAndExtendedWithTheConnectionState() {
        router.registerModalFactory("/player", playerModal)
        router.registerModalFactory("/player/connectionState=connected", connectedPlayerModal)
        router.registerNotificationFactory("/player/connectionState=connected", connectedNotification)
        val changes = mutableListOf<Triple<String, BelsarioModalFactory?, BelsarioNotificationFactory?>>()
        router.addExtendedRouteChangeListener { route, modal, notification -> changes.add(Triple(route, modal, notification)) }
        assertEquals("/home/connectionState=not_connected", router.getExtendedRoute())

        router.updateRoute("/detail/123")
        assertEquals("/home/connectionState=not_connected", router.getExtendedRoute())
        assertEquals(0, changes.size)

        router.updateRoute("/player")
        assertEquals(Triple("/player/connectionState=not_connected", playerModal, null), changes.last())

        val stateManager = BelsarioContinuityStateManager.getInstance()
        stateManager.updateContinuityState(BelsarioContinuityState(BelsarioConnectionState.CONNECTED))
        assertEquals(Triple("/player/connectionState=connected", connectedPlayerModal, connectedNotification), changes.last())

        stateManager.updateContinuityState(BelsarioContinuityState(BelsarioConnectionState.CONNECTED, "casting"))
        assertEquals("/player/connectionState=connected/extendedState=casting", router.getExtendedRoute())
        assertSame(connectedPlayerModal, router.getModalFactory())
        assertEquals(3, changes.size)

        assertEquals(listOf("/home", "/player"), sentRoutes())
    }

    @Test
    fun routeFromThePhoneReachesRouteListenersWithoutEcho() {
        val routes = mutableListOf<String>()
        router.addRouteChangeListener { routes.add(it) }

        sync.receiveEvent("tv.belsario.route", JSONObject().put("route", "/search"))
        assertEquals(listOf("/search"), routes)
        assertEquals("/search/connectionState=not_connected", router.getExtendedRoute())

        sync.receiveEvent("tv.belsario.route", JSONObject().put("route", "/Player"))
        assertEquals(listOf("/search", "/home"), routes)
        assertEquals(0, sentRoutes().size)
    }

    @Test
    fun appRouteChangeEndsTheModalSession() {
        var dismissed = 0
        router.setSessionDismissalListener { dismissed++ }
        router.registerModalFactory("/home", playerModal)

        router.updateRoute("/home")
        assertEquals(0, dismissed)
        assertNotNull(router.getModalFactory())
        router.updateRoute("/search")
        assertEquals(1, dismissed)
        router.updateRoute("/home")
        assertEquals(1, dismissed)
    }
}
