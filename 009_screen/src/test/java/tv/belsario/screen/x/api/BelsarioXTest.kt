/*
 * Checks a BelsarioX connection through the SDK test harness. Each test turns the sync-message
 * feature on, initializes the SDK, connects before the activity starts, and then drives phone
 * presence and messages on the TV channel. Listener events, received payloads and send results are
 * turned into strings and compared in arrival order.
 */
package tv.belsario.screen.x.api

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.belsario.screen.SdkTestHarness
import tv.belsario.screen.api.adapter.BelsarioAppAdapter
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.utils.BelsarioError
import tv.belsario.utils.ICommandCallback

/**
 * A BelsarioX connection opened as the host app opens it, right after the SDK's start, over the
 * bicast session of the TV's channel: the phone's presence and messages of its namespace reach it, and
 * its echo goes out to the phone.
 */
@RunWith(RobolectricTestRunner::class)
class BelsarioXTest {

    @get:Rule
    val sdk = SdkTestHarness()

    /**
     * Builds a one-line string from an event. Missing fields print as "null" and an empty member
     * list prints as "[]", so READY becomes "READY null [] null".
     */
    private fun describe(event: BelsarioXConnectionEvent, info: BelsarioXConnectionEventInfo) =
        "$event ${info.device?.deviceId} ${info.members?.map { it.deviceId }} ${info.error?.message}"

    @Test
    fun namespacedConnectionOverTheBicastSession() {
        // The feature flag is set before initialize, so the SDK starts with it.
        sdk.features.put("syncModule", JSONObject().put("shouldUseSyncMessageX", true))
        sdk.initialize(BelsarioAppAdapter())
        // These lists are filled from SDK callbacks while the test thread polls their sizes in
        // until, so they accept concurrent adds.
        val events = CopyOnWriteArrayList<String>()
        val received = CopyOnWriteArrayList<String>()
        val results = CopyOnWriteArrayList<String>()
        val callback = object : ICommandCallback<Unit> {
            override fun onSuccess(t: Unit) { results.add("ok") }
            override fun onFailure(error: BelsarioError?) { results.add("failed: ${error?.message}") }
        }
        val belsarioX = BelsarioX()
        // Connect happens before startActivity, so READY arrives only once the SDK is active.
        belsarioX.connect(BelsarioXConnectionType.BICAST, "com.example.game") { e, i -> events.add(describe(e, i)) }
        belsarioX.receive {
            received.add("${it.sender?.deviceId} ${it.payload}")
            // Replies from inside the receive handler, so the echo carries the connection's
            // namespace.
            belsarioX.send(BelsarioXMessage.create(JSONObject().put("echo", it.payload)), callback)
        }
        // Not connected yet: the state guard refuses to send.
        belsarioX.send(BelsarioXMessage.create(JSONObject().put("move", "e2")), callback)
        sdk.startActivity()
        sdk.awaitActive()

        sdk.phonePresence(SdkTestHarness.CHANNEL, "join", JSONObject().put("REMOTE_FRIENDLY_NAME", "Test Phone"))
        // Waits for two events, READY and then DEVICE_CONNECTED for the joining phone.
        sdk.until { events.size == 2 }
        // Only the connection's namespace is delivered; the echo goes out in it.
        for (namespace in listOf("com.example.other", "com.example.game")) {
            // The payload is the namespace length: 17 for "com.example.other" and 16 for
            // "com.example.game". An echo of 16 therefore shows that only the game namespace
            // reached the handler.
            sdk.phone(SdkTestHarness.CHANNEL, namespace, "x", "req", "NONE",
                JSONObject().put("payload", JSONObject().put("move", namespace.length)))
        }
        val echo = sdk.awaitTv(SdkTestHarness.cmd("x", "req")).getJSONObject("b")
        assertEquals("com.example.game", echo.getJSONObject("cmd").getString("ns"))
        assertEquals(16, echo.getJSONObject("payload").getJSONObject("echo").getInt("move"))
        // The two results are the early refused send and the echo's success.
        sdk.until { results.size == 2 }
        sdk.phonePresence("leave")
        sdk.until { events.size == 3 }

        assertEquals(listOf(
            "READY null [] null",
            "DEVICE_CONNECTED phone-1 [phone-1] null",
            "DEVICE_DISCONNECTED phone-1 [] null"), events)
        assertEquals(listOf("phone-1 {\"move\":16}"), received)
        assertEquals(listOf("failed: Not Connected!", "ok"), results)

        // The sign-in namespace is refused, and a second connect on one instance too.
        val refused = mutableListOf<String>()
        // The refusal is reported synchronously, so it is checked without waiting.
        BelsarioX().connect(BelsarioXConnectionType.BICAST, "tv.belsario.homesso.signin") { e, i -> refused.add(describe(e, i)) }
        // A second connect on the instance connected above reports ERROR, not a new READY.
        belsarioX.connect(BelsarioXConnectionType.BICAST, "com.example.game") { e, i -> refused.add(describe(e, i)) }
        assertEquals(listOf(
            "ERROR null null Not allowed to connect to this namespace!",
            "ERROR null null Connect is already called"), refused)
    }

    @Test
    fun noPresenceEventsAfterDisconnect() {
        sdk.features.put("syncModule", JSONObject().put("shouldUseSyncMessageX", true))
        sdk.initialize(BelsarioAppAdapter())
        val events = CopyOnWriteArrayList<String>()
        val belsarioX = BelsarioX()
        belsarioX.connect(BelsarioXConnectionType.BICAST, "com.example.game") { e, i -> events.add(describe(e, i)) }
        sdk.startActivity()
        sdk.awaitActive()
        sdk.until { events.size == 1 }

        belsarioX.disconnect()
        sdk.phonePresence(SdkTestHarness.CHANNEL, "join", JSONObject().put("REMOTE_FRIENDLY_NAME", "Test Phone"))
        // Gives a late presence event time to arrive before checking that none was delivered.
        sdk.idle(2000)
        assertEquals(listOf("READY null [] null"), events)
    }
}
