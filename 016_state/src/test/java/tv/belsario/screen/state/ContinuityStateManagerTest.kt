package tv.belsario.screen.state

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.belsario.screen.state.api.BelsarioContinuityStateManager
import tv.belsario.screen.state.api.model.BelsarioConnectionState.CONNECTED
import tv.belsario.screen.state.api.model.BelsarioConnectionState.NOT_CONNECTED
import tv.belsario.screen.state.api.model.BelsarioContinuityState
import tv.belsario.screen.state.connection.model.BelsarioConnectionStatusInfo

/**
 * The continuity state follows the phones present in the bicast session, and the UI state travels
 * to and from the phone as tv.belsario.uistate events.
 */
@RunWith(RobolectricTestRunner::class)
class ContinuityStateManagerTest {

    private lateinit var sync: RecordingSyncController

    @Before
    fun setUp() {
        sync = ContinuityTestSupport.freshSdk(RuntimeEnvironment.getApplication())
    }

    private fun devices(state: BelsarioContinuityState) =
        (state.statusInfo as BelsarioConnectionStatusInfo).connectedDevices.map { it.device.friendlyName }

    @Test
    fun stateFollowsJoinLeaveAndDisconnect() {
        val manager = BelsarioContinuityStateManager.getInstance()
        val states = mutableListOf<BelsarioContinuityState>()
        manager.addContinuityStateChangeListener { states.add(it) }
        sync.changeSessionState(3)

        sync.presence("join", "p1", "Ann's phone")
        sync.presence("join", "p2", "Bob's phone", "android_mobile")
        var state = manager.getContinuityState()
        assertEquals(CONNECTED, state.connectionState)
        assertEquals(listOf("Ann's phone", "Bob's phone"), devices(state))
        assertEquals("Bob's phone", (state.statusInfo as BelsarioConnectionStatusInfo).newlyConnectedDevice!!.device.friendlyName)

        sync.presence("leave", "p1")
        state = manager.getContinuityState()
        assertEquals(CONNECTED, state.connectionState)
        assertEquals(listOf("Bob's phone"), devices(state))
        assertNull((state.statusInfo as BelsarioConnectionStatusInfo).newlyConnectedDevice)

        sync.presence("leave", "p2")
        assertEquals(NOT_CONNECTED, manager.getContinuityState().connectionState)

        // A phone joins again, then the session goes away: not connected, and the old session's
        // presence no longer reaches the state.
        sync.presence("join", "p1", "Ann's phone")
        assertEquals(CONNECTED, manager.getContinuityState().connectionState)
        sync.changeSessionState(1)
        assertEquals(NOT_CONNECTED, manager.getContinuityState().connectionState)
        val seen = states.size
        sync.presence("join", "p2", "Bob's phone")
        assertEquals(seen, states.size)
        assertEquals(NOT_CONNECTED, manager.getContinuityState().connectionState)
    }

    @Test
    fun uiStateGoesToThePhoneAndComesBack() {
        val manager = BelsarioContinuityStateManager.getInstance()
        val received = mutableListOf<JSONObject>()
        manager.addUIStateListener { received.add(it) }

        manager.updateUIState(JSONObject().put("modal", "qr"))
        assertEquals(listOf("tv.belsario.uistate"), sync.sentEvents.map { it.first })
        assertEquals("qr", sync.sentEvents[0].second.getString("modal"))
        assertEquals(0, received.size)

        sync.receiveEvent("tv.belsario.uistate", JSONObject().put("modal", "devices"))
        assertEquals(1, received.size)
        assertEquals("devices", manager.getUIState().getString("modal"))
        assertEquals(1, sync.sentEvents.size)
    }
}
