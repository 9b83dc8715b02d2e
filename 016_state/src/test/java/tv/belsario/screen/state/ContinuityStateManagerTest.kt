/*
 * Starts the SDK with reset continuity singletons before each test. It then injects phone presence
 * and tv.belsario.uistate events through SdkTestHarness and reads the state of
 * BelsarioContinuityStateManager. Presence handling is asynchronous, so each check waits with
 * until before asserting.
 */
package tv.belsario.screen.state

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.belsario.screen.SdkTestHarness
import tv.belsario.screen.api.adapter.BelsarioAppAdapter
import tv.belsario.screen.state.api.BelsarioContinuityStateManager
import tv.belsario.screen.state.api.model.BelsarioConnectionState.CONNECTED
import tv.belsario.screen.state.api.model.BelsarioConnectionState.NOT_CONNECTED
import tv.belsario.screen.state.connection.model.BelsarioConnectionStatusInfo
import tv.belsario.screen.ui.api.BelsarioContinuityUIManager

/**
 * The continuity state follows the phones present in the bicast session, and the UI state travels
 * to and from the phone as tv.belsario.uistate events.
 */
@RunWith(RobolectricTestRunner::class)
class ContinuityStateManagerTest {

    @get:Rule
    val sdk = SdkTestHarness()

    @Before
    fun setUp() {
        ContinuityTestSupport.resetContinuity()
        sdk.initialize(BelsarioAppAdapter())
        BelsarioContinuityUIManager.instance.init(RuntimeEnvironment.getApplication())
        sdk.startActivity()
        sdk.awaitActive()
    }

    /**
     * With a null name, presence is sent without metadata, as the leave calls do.
     */
    private fun presence(action: String, uuid: String, name: String? = null) = sdk.phonePresence(SdkTestHarness.CHANNEL,
        action, uuid, name?.let { JSONObject().put("REMOTE_FRIENDLY_NAME", it).put("REMOTE_DEVICE_TYPE", "ios") })

    /**
     * The nullable cast gives null when no status info is set, so devices() returns null instead
     * of failing.
     */
    private fun info() = BelsarioContinuityStateManager.getInstance().getContinuityState().statusInfo as BelsarioConnectionStatusInfo?

    private fun devices() = info()?.connectedDevices?.map { it.device.friendlyName }

    @Test
    fun stateFollowsJoinLeaveAndDisconnect() {
        val manager = BelsarioContinuityStateManager.getInstance()
        presence("join", "p1", "Ann's phone")
        sdk.until { devices() == listOf("Ann's phone") }
        presence("join", "p2", "Bob's phone")
        sdk.until { devices()?.size == 2 }
        assertEquals(CONNECTED, manager.getContinuityState().connectionState)
        assertEquals(listOf("Ann's phone", "Bob's phone"), devices())
        // Connected devices keep their join order, and newlyConnectedDevice is the phone that
        // joined last.
        assertEquals("Bob's phone", info()!!.newlyConnectedDevice!!.device.friendlyName)

        presence("leave", "p1")
        sdk.until { devices() == listOf("Bob's phone") }
        assertEquals(CONNECTED, manager.getContinuityState().connectionState)
        // A leave clears newlyConnectedDevice, and the state stays CONNECTED while one phone
        // remains.
        assertNull(info()!!.newlyConnectedDevice)

        presence("leave", "p2")
        // The state drops to NOT_CONNECTED only once the last phone has left.
        sdk.until { manager.getContinuityState().connectionState == NOT_CONNECTED }
    }

    @Test
    fun uiStateGoesToThePhoneAndComesBack() {
        val manager = BelsarioContinuityStateManager.getInstance()
        val received = CopyOnWriteArrayList<JSONObject>()
        manager.addUIStateListener { received.add(it) }

        manager.updateUIState(JSONObject().put("modal", "qr"))
        assertEquals("qr", sdk.awaitTvEvent("tv.belsario.uistate").getString("modal"))
        // The manager's own update reaches the phone but not its own UI state listeners.
        assertEquals(0, received.size)

        sdk.phoneEvent("tv.belsario.uistate", JSONObject().put("modal", "devices"))
        sdk.until { received.isNotEmpty() }
        assertEquals("devices", manager.getUIState().getString("modal"))
        // The phone's event reaches the listener and getUIState. A count of one shows it was not
        // sent back to the phone.
        assertEquals(1, sdk.tvMessages.count { SdkTestHarness.event("tv.belsario.uistate").test(it) })
    }
}
