/*
 * Starts the SDK through SdkTestHarness with fresh continuity singletons before each test, then
 * drives BelsarioContinuityRouter from both sides: app calls to updateRoute, and phone presence
 * and route events injected by the harness. Tests read what the TV sent with awaitTvEvent and
 * tvMessages. Phone-side input arrives asynchronously, so tests wait on listener lists with until.
 */
package tv.belsario.screen.router

import android.view.View
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.belsario.screen.SdkTestHarness
import tv.belsario.screen.api.adapter.BelsarioAppAdapter
import tv.belsario.screen.router.api.BelsarioContinuityRouter
import tv.belsario.screen.router.api.model.BelsarioModal
import tv.belsario.screen.router.api.model.BelsarioNotification
import tv.belsario.screen.router.api.model.factory.BelsarioModalFactory
import tv.belsario.screen.router.api.model.factory.BelsarioNotificationFactory
import tv.belsario.screen.state.ContinuityTestSupport
import tv.belsario.screen.state.api.BelsarioContinuityStateManager
import tv.belsario.screen.state.api.model.BelsarioConnectionState
import tv.belsario.screen.state.api.model.BelsarioContinuityState
import tv.belsario.screen.ui.api.BelsarioContinuityUIManager

/**
 * App routes are normalized, extended with the connection state, matched to the registered
 * factories and exchanged with the phone as tv.belsario.route events.
 */
@RunWith(RobolectricTestRunner::class)
class ContinuityRouterTest {

    @get:Rule
    val sdk = SdkTestHarness()
    private lateinit var router: BelsarioContinuityRouter
    /**
     * Three distinct factory instances let assertSame and the Triple comparisons tell which
     * registration the router matched.
     */
    private val playerModal = BelsarioModalFactory { BelsarioModal.LargeModal(View(it)) }
    private val connectedPlayerModal = BelsarioModalFactory { BelsarioModal.LargeModal(View(it), hasQR = true) }
    private val connectedNotification = BelsarioNotificationFactory { BelsarioNotification(View(it)) }

    @Before
    fun setUp() {
        // resetContinuity runs before initialize because the cleared singletons take the bicast
        // session manager of the start that creates them.
        ContinuityTestSupport.resetContinuity()
        sdk.initialize(BelsarioAppAdapter())
        BelsarioContinuityUIManager.instance.init(RuntimeEnvironment.getApplication())
        sdk.startActivity()
        sdk.awaitActive()
        router = BelsarioContinuityRouter.getInstance()
    }

    /**
     * Waits for the next tv.belsario.route event the TV sends and returns its route field.
     */
    private fun sentRoute() = sdk.awaitTvEvent("tv.belsario.route").getString("route")

    @Test
    fun routeIsNormalizedAndExtendedWithTheConnectionState() {
        router.registerModalFactory("/player", playerModal)
        router.registerModalFactory("/player/connectionState=connected", connectedPlayerModal)
        router.registerNotificationFactory("/player/connectionState=connected", connectedNotification)
        val changes = CopyOnWriteArrayList<Triple<String, BelsarioModalFactory?, BelsarioNotificationFactory?>>()
        router.addExtendedRouteChangeListener { route, modal, notification -> changes.add(Triple(route, modal, notification)) }
        assertEquals("/home/connectionState=not_connected", router.getExtendedRoute())

        // A route with no registered factory is sent as /home and fires no extended-route change.
        router.updateRoute("/detail/123")
        assertEquals("/home", sentRoute())
        assertEquals(0, changes.size)
        router.updateRoute("/player")
        assertEquals("/player", sentRoute())
        // With no phone joined, the extended route ends in connectionState=not_connected and
        // matches only the plain /player modal factory, with no notification factory.
        assertEquals(Triple("/player/connectionState=not_connected", playerModal, null), changes.last())

        sdk.phonePresence(SdkTestHarness.CHANNEL, "join", "p1",
            JSONObject().put("REMOTE_FRIENDLY_NAME", "Ann's phone").put("REMOTE_DEVICE_TYPE", "ios"))
        // The join reaches the router asynchronously, so the test waits for a second change before
        // checking that the connected factories were picked.
        sdk.until { changes.size == 2 }
        assertEquals(Triple("/player/connectionState=connected", connectedPlayerModal, connectedNotification), changes.last())

        // Setting an extended state appends /extendedState=casting and counts as a third change.
        // The modal factory still resolves to the connected /player one.
        BelsarioContinuityStateManager.getInstance()
            .updateContinuityState(BelsarioContinuityState(BelsarioConnectionState.CONNECTED, "casting"))
        assertEquals("/player/connectionState=connected/extendedState=casting", router.getExtendedRoute())
        assertSame(connectedPlayerModal, router.getModalFactory())
        assertEquals(3, changes.size)
    }

    @Test
    fun routeFromThePhoneReachesRouteListenersWithoutEcho() {
        val routes = CopyOnWriteArrayList<String>()
        router.addRouteChangeListener { routes.add(it) }

        sdk.phoneEvent("tv.belsario.route", JSONObject().put("route", "/search"))
        sdk.until { routes.size == 1 }
        // A route from the phone updates the extended route. /Player is then delivered to
        // listeners as /home, the same fallback /detail/123 took above.
        assertEquals("/search/connectionState=not_connected", router.getExtendedRoute())
        sdk.phoneEvent("tv.belsario.route", JSONObject().put("route", "/Player"))
        sdk.until { routes.size == 2 }
        assertEquals(listOf("/search", "/home"), routes)
        // After idling, no tv.belsario.route event has been sent, so routes from the phone are not
        // echoed back.
        sdk.idle(500)
        assertEquals(0, sdk.tvMessages.count { SdkTestHarness.event("tv.belsario.route").test(it) })
    }

    @Test
    fun routeFromThePhoneReachesAllListenersWhenOneRemovesItself() {
        val routes = CopyOnWriteArrayList<String>()
        // An object rather than a lambda, so the listener can pass itself as this to
        // removeRouteChangeListener during its own call.
        val once = object : (String) -> Unit {
            override fun invoke(route: String) { routes.add("once $route"); router.removeRouteChangeListener(this) }
        }
        router.addRouteChangeListener(once)
        router.addRouteChangeListener { routes.add("all $it") }

        sdk.phoneEvent("tv.belsario.route", JSONObject().put("route", "/search"))
        sdk.until { routes.size == 2 }
        // The second listener still gets the route even though the first removed itself during
        // delivery.
        assertEquals(listOf("once /search", "all /search"), routes)
    }

    @Test
    fun appRouteChangeEndsTheModalSession() {
        var dismissed = 0
        router.setSessionDismissalListener { dismissed++ }
        router.registerModalFactory("/home", playerModal)

        // Entering a route that has a modal factory dismisses nothing. Leaving it for /search
        // dismisses once, and coming back does not dismiss again.
        router.updateRoute("/home")
        assertEquals(0, dismissed)
        assertNotNull(router.getModalFactory())
        router.updateRoute("/search")
        assertEquals(1, dismissed)
        router.updateRoute("/home")
        assertEquals(1, dismissed)
    }
}
