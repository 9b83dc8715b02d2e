/*
 * Drives one bicast session on the sync channel through presence, incoming messages, outgoing
 * messages and leave. The session-state listener is attached before the activity starts, so it
 * records the whole change that follows. Only then does the manager expose a session whose clients
 * the test hooks. Each callback appends a flat string to a thread-safe list, and sdk.until polls
 * those lists. Each comparison is then a single equality on a list.
 */
package tv.belsario.screen.api.session.bicast

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.belsario.screen.SdkTestHarness
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.adapter.BelsarioAppAdapter
import tv.belsario.utils.BelsarioError
import tv.belsario.utils.ICommandCallback

/**
 * The bicast session on the TV's sync channel. The phone's presence and namespaced messages go from the
 * channel through SyncHeaderProcessor, SyncController and ScreenController to the session's clients; what the
 * session sends goes out on the channel.
 */
@RunWith(RobolectricTestRunner::class)
class BicastSessionTest {

    @get:Rule
    val sdk = SdkTestHarness()

    @Test
    fun stateMembersAndNamespacedMessagesBothWays() {
        // The syncModule feature flag goes into the harness's features before the SDK is
        // initialized.
        sdk.features.put("syncModule", JSONObject().put("shouldUseSyncMessageX", true))
        sdk.initialize(BelsarioAppAdapter())
        val manager = Belsario.getInstance().bicastSessionManager!!
        val states = CopyOnWriteArrayList<Int>()
        // Registered before startActivity, so the listener sees the state reported when the
        // session comes up. The test expects exactly one value, 3.
        manager.addSessionStateListener { states.add(it) }
        sdk.startActivity()
        sdk.awaitActive()
        assertEquals(listOf(3), states)
        val session = manager.session!!

        val presence = CopyOnWriteArrayList<String>()
        // The callback flattens event, device id, friendly name and device type into one string,
        // so a single list comparison can check a join and its leave.
        session.memberPresenceClient.setPresenceCallback {
            presence.add("${it.event} ${it.device.deviceId} ${it.device.friendlyName} ${it.device.deviceType}")
        }
        val received = CopyOnWriteArrayList<String>()
        // A receiver is added only for "com.example.game". Messages in any other namespace have no
        // receiver here.
        session.messagingClient.addReceiver("com.example.game") { payload, namespace, device ->
            received.add("$namespace $payload ${device.deviceId}")
        }

        // The join carries the friendly name and the device type, and the leave later reuses them.
        sdk.phonePresence(SdkTestHarness.CHANNEL, "join",
            JSONObject().put("REMOTE_FRIENDLY_NAME", "Test Phone").put("REMOTE_DEVICE_TYPE", "ios"))
        sdk.until { presence.isNotEmpty() }
        assertEquals(listOf(SdkTestHarness.PHONE), session.memberPresenceClient.members.map { it.deviceId })

        // Only the namespace with a receiver is delivered.
        for (namespace in listOf("com.example.other", "com.example.game")) {
            // The payload's "move" is the namespace length, so the delivered payload shows which
            // message arrived: "com.example.other" gives 17 and "com.example.game" gives 16.
            sdk.phone(SdkTestHarness.CHANNEL, namespace, "x", "req", "NONE",
                JSONObject().put("payload", JSONObject().put("move", namespace.length)))
        }
        sdk.until { received.isNotEmpty() }
        // Exactly one entry with move 16 means the "com.example.other" message was dropped.
        assertEquals(listOf("com.example.game {\"move\":16} ${SdkTestHarness.PHONE}"), received)

        val results = CopyOnWriteArrayList<String>()
        // The callback records "ok" or "failed", so the outcome of the send can be asserted once
        // it lands.
        session.messagingClient.send(JSONObject().put("move", "e5"), "com.example.game", object : ICommandCallback<Unit> {
            override fun onSuccess(t: Unit) { results.add("ok") }
            override fun onFailure(error: BelsarioError?) { results.add("failed") }
        })
        // The published command must carry the session's namespace in "ns" and the payload
        // unchanged.
        val sent = sdk.awaitTv(SdkTestHarness.cmd("x", "req")).getJSONObject("b")
        assertEquals("com.example.game", sent.getJSONObject("cmd").getString("ns"))
        assertEquals("e5", sent.getJSONObject("payload").getString("move"))
        sdk.until { results.isNotEmpty() }
        assertEquals(listOf("ok"), results)

        // A leave carries no device info: it is reported with the device as it joined.
        sdk.phonePresence("leave")
        // The join and the leave must both have been reported.
        sdk.until { presence.size == 2 }
        // The leave keeps the joined name, and the "ios" device type comes back as "IOS".
        assertEquals(listOf("JOIN phone-1 Test Phone IOS", "LEAVE phone-1 Test Phone IOS"), presence)
        assertEquals(emptyList<Any>(), session.memberPresenceClient.members)
    }
}
