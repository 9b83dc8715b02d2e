/*
 * Tests a broadcast session on the channel "room-1", which is requested through connect before the
 * activity starts and so before the SDK is active. The connect callback, the session-state
 * listener and the hello on the room all come after the SDK goes active. onRoom picks the room's
 * messages out of everything the TV published by matching their channel index, and cmdOf reduces a
 * body to its command's name and type. With those two, the test checks the hello, an incoming
 * message, an outgoing send, join and leave presence, and finally the olleh and the session's
 * removal on disconnect.
 */
package tv.belsario.screen.api.session.broadcast

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
 * A broadcast session on its own channel, asked for before the SDK has its config: it opens once the
 * SDK's sync channel is up, says hello on it, carries messages both ways and reports the phone's presence.
 */
@RunWith(RobolectricTestRunner::class)
class BroadcastSessionTest {

    @get:Rule
    val sdk = SdkTestHarness()

    /** The bodies the TV published on ROOM, as "name type" of their command. */
    private fun onRoom(): List<JSONObject> =
        sdk.tvChannels.indices.filter { sdk.tvChannels[it] == ROOM }.map { sdk.tvMessages[it].getJSONObject("b") }

    /**
     * optString yields an empty string for a missing field, so a body without a name gives " type"
     * instead of throwing.
     */
    private fun cmdOf(body: JSONObject) = body.getJSONObject("cmd").let { "${it.optString("name")} ${it.optString("type")}" }

    /**
     * One callback shape serves both connect and send, appending "ok" or "failed" to the given
     * list.
     */
    private fun callback(results: MutableList<String>) = object : ICommandCallback<Unit> {
        override fun onSuccess(t: Unit) { results.add("ok") }
        override fun onFailure(error: BelsarioError?) { results.add("failed") }
    }

    @Test
    fun channelCarriesHellosMessagesAndPresence() {
        sdk.features.put("syncModule", JSONObject().put("shouldUseSyncMessageX", true))
        sdk.initialize(BelsarioAppAdapter())
        val manager = Belsario.getInstance().broadcastSessionsManager!!
        val states = CopyOnWriteArrayList<Int>()
        // Attached before connect, so the listener records every state of the room's session,
        // including the last one after disconnect.
        manager.addSessionStateListener(ROOM) { states.add(it) }
        val connects = CopyOnWriteArrayList<String>()
        // The SDK is not yet active, so the result can only arrive after startActivity, and the
        // test waits for it after awaitActive.
        manager.connect(ROOM, callback(connects))
        sdk.startActivity()
        sdk.awaitActive()
        sdk.until { connects.isNotEmpty() }
        assertEquals(listOf("ok"), connects)
        sdk.until { onRoom().isNotEmpty() }
        // The first message the TV publishes on the room must be a hello request.
        assertEquals("hello req", cmdOf(onRoom()[0]))

        val session = manager.getSession(ROOM)!!
        val presence = CopyOnWriteArrayList<String>()
        session.memberPresenceClient.setPresenceCallback {
            presence.add("${it.event} ${it.device.deviceId} ${it.device.friendlyName}")
        }
        val received = CopyOnWriteArrayList<String>()
        // This receiver takes no namespace. The phone's message below uses "_default.namespace"
        // and is delivered to it.
        session.messagingClient.addReceiver { payload, device -> received.add("$payload ${device.deviceId}") }

        sdk.phonePresence(ROOM, "join", JSONObject().put("REMOTE_FRIENDLY_NAME", "Test Phone"))
        sdk.phone(ROOM, "_default.namespace", "x", "req", "NONE", JSONObject().put("payload", JSONObject().put("n", 1)))
        sdk.until { received.isNotEmpty() && presence.isNotEmpty() }
        assertEquals(listOf("{\"n\":1} ${SdkTestHarness.PHONE}"), received)
        assertEquals(listOf(SdkTestHarness.PHONE), session.memberPresenceClient.members.map { it.deviceId })

        val sends = CopyOnWriteArrayList<String>()
        session.messagingClient.send(JSONObject().put("n", 2), callback(sends))
        sdk.until { sends.isNotEmpty() }
        // The latest room message is taken to be the send just confirmed by the callback.
        val sent = onRoom().last()
        // The expected string combines command name and type, namespace, and payload n: "x req",
        // "_default.namespace" and 2.
        assertEquals("x req _default.namespace 2",
            "${cmdOf(sent)} ${sent.getJSONObject("cmd").getString("ns")} ${sent.getJSONObject("payload").getInt("n")}")

        // The leave has no extra info, yet the assertion below expects the name from the join.
        sdk.phonePresence(ROOM, "leave", null)
        sdk.until { presence.size == 2 }
        assertEquals(listOf("JOIN phone-1 Test Phone", "LEAVE phone-1 Test Phone"), presence)

        // Disconnecting says olleh on the channel and forgets the session.
        manager.disconnect(ROOM)
        // The last message on the room must start with "olleh" before the session is checked as
        // gone.
        sdk.until { cmdOf(onRoom().last()).startsWith("olleh") }
        assertNull(manager.getSession(ROOM))
        // The three recorded states are 1, then 3 while connected, then 1 after disconnect.
        assertEquals(listOf(1, 3, 1), states)
    }

    companion object {
        /**
         * This is the channel name that onRoom matches against tvChannels to separate the room's
         * traffic from the sync channel's.
         */
        private const val ROOM = "room-1"
    }
}
