package tv.belsario.screen.x.api

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.BelsarioOptions
import tv.belsario.screen.api.adapter.BelsarioAppAdapter
import tv.belsario.screen.api.adapter.IAppAdapter
import tv.belsario.screen.api.session.SessionStateListener
import tv.belsario.screen.controller.ScreenController
import tv.belsario.screen.init.delegate.ScreenInitDelegate
import tv.belsario.screen.init.state.InitState
import tv.belsario.screen.json.SyncController
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.screen.x.api.model.state.BelsarioXState
import tv.belsario.sync.SyncMessages
import tv.belsario.sync.channel.model.PresenceEvent
import tv.belsario.sync.channel.model.PresenceEventResult
import tv.belsario.sync.member.MemberInfo
import tv.belsario.utils.BelsarioError
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.UtilsManager

/**
 * J11: BelsarioX over the bicast session that Belsario builds on the sync controller. The test plays
 * the sync channel: it reports the session state, the members and their presence, and hands message
 * bodies to the controller as the header processor does; it records what the controller is asked to send.
 */
@RunWith(RobolectricTestRunner::class)
class BelsarioXTest {

    private class ChannelSyncController : SyncController(false) {
        private val listeners = mutableListOf<SessionStateListener>()
        private val channelMembers = mutableListOf<MemberInfo>()
        private var state = 1
        val sent = mutableListOf<String>()

        override fun addSessionStateListener(listener: SessionStateListener) {
            super.addSessionStateListener(listener)
            listeners.add(listener)
        }

        override fun getSessionState(): Int = state

        override fun getMembers(): List<MemberInfo> = ArrayList(channelMembers)

        override fun sendMessage(messageObject: JSONObject, namespace: String, callback: ICommandCallback<Boolean>?) {
            sent.add("$namespace $messageObject")
            callback?.onSuccess(true)
        }

        fun changeState(newState: Int) {
            state = newState
            listeners.forEach { it.onSessionStateChanged(newState) }
        }

        fun presence(event: PresenceEvent, deviceId: String) {
            val result = PresenceEventResult(event, MemberInfo(deviceId, null))
            result.applyTo(channelMembers)
            presenceCallback?.onPresenceChanged(result)
        }
    }

    private class AppInit : ScreenInitDelegate(InitState()) {
        override fun prepare(application: Application) {}
        override fun getAppAdapter(): IAppAdapter? = null
        override fun initialize(application: Application, appId: String, appAdapter: IAppAdapter,
                                options: BelsarioOptions, callback: ICommandCallback<Void>) {
            callback.onSuccess(null)
        }
    }

    private fun messageBody(namespace: String, payload: JSONObject, senderId: String): JSONObject =
        SyncMessages.createBodyWithCmd(namespace, "x", "req", "NONE")
            .put("payload", payload)
            .put("remoteinfo", JSONObject().put("REMOTE_DEVICE_ID", senderId).put("REMOTE_FRIENDLY_NAME", "phone"))

    @Test
    fun namespacedConnectionOverTheBicastSession() {
        val app = RuntimeEnvironment.getApplication()
        UtilsManager.init(app)
        val channel = ChannelSyncController()
        ScreenController.getInstance().syncController = channel
        Belsario.getInstance().setCore(AppInit())
        Belsario.getInstance().init(app, "app-id", BelsarioAppAdapter(), BelsarioOptions.Builder().build())
        channel.presence(PresenceEvent.JOIN, "phone-a")

        val events = mutableListOf<String>()
        fun describe(event: BelsarioXConnectionEvent, info: BelsarioXConnectionEventInfo) =
            "$event ${info.device?.deviceId} ${info.members?.map { it.deviceId }} ${info.error?.message}"
        val belsarioX = BelsarioX()
        belsarioX.connect(BelsarioXConnectionType.BICAST, "com.example.game") { e, i -> events.add(describe(e, i)) }
        val received = mutableListOf<String>()
        belsarioX.receive { received.add("${it.sender?.deviceId} ${it.payload}") }
        val results = mutableListOf<String>()
        val callback = object : ICommandCallback<Unit> {
            override fun onSuccess(t: Unit) { results.add("ok") }
            override fun onFailure(error: BelsarioError?) { results.add("failed: ${error?.message}") }
        }

        // Not connected yet: no event, and the state guard refuses to send.
        belsarioX.send(BelsarioXMessage.create(JSONObject().put("move", "e2")), callback)
        channel.changeState(3)
        assertEquals(BelsarioXState.READY, belsarioX.state)

        channel.processMessageBody(messageBody("com.example.game", JSONObject().put("move", "e4"), "phone-a"))
        channel.processMessageBody(messageBody("com.example.other", JSONObject().put("move", "d4"), "phone-a"))
        belsarioX.send(BelsarioXMessage.create(JSONObject().put("move", "e5")), callback)
        channel.presence(PresenceEvent.JOIN, "phone-b")
        channel.presence(PresenceEvent.LEAVE, "phone-a")
        assertEquals(listOf("phone-b"), belsarioX.members.map { it.deviceId })
        channel.changeState(1)
        belsarioX.send(BelsarioXMessage.create(JSONObject().put("move", "f5")), callback)

        assertEquals(listOf(
            "READY null [phone-a] null",
            "DEVICE_CONNECTED phone-b [phone-a, phone-b] null",
            "DEVICE_DISCONNECTED phone-a [phone-b] null",
            "NOT_READY null null null"), events)
        assertEquals(listOf("phone-a {\"move\":\"e4\"}"), received)
        assertEquals(listOf("com.example.game {\"move\":\"e5\"}"), channel.sent)
        assertEquals(listOf("failed: Not Connected!", "ok", "failed: Not Connected!"), results)

        // The sign-in namespace is refused, and a second connect on one instance too.
        val refused = mutableListOf<String>()
        BelsarioX().connect(BelsarioXConnectionType.BICAST, "tv.belsario.homesso.signin") { e, i -> refused.add(describe(e, i)) }
        belsarioX.connect(BelsarioXConnectionType.BICAST, "com.example.game") { e, i -> refused.add(describe(e, i)) }
        assertEquals(listOf(
            "ERROR null null Not allowed to connect to this namespace!",
            "ERROR null null Connect is already called"), refused)

        // A reconnect builds a new session with new clients: messages and presence reach the connection again.
        channel.changeState(3)
        channel.processMessageBody(messageBody("com.example.game", JSONObject().put("move", "c4"), "phone-b"))
        channel.presence(PresenceEvent.JOIN, "phone-c")
        assertEquals("phone-b {\"move\":\"c4\"}", received.last())
        assertEquals("DEVICE_CONNECTED phone-c [phone-b, phone-c] null", events.last())
    }
}
