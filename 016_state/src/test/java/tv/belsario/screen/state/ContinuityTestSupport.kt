package tv.belsario.screen.state

import org.json.JSONObject
import tv.belsario.config.api.ConfigManager
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.event.BelsarioEventManager
import tv.belsario.screen.api.session.SessionStateListener
import tv.belsario.screen.api.session.bicast.BelsarioBicastSessionManager
import tv.belsario.screen.controller.ScreenController
import tv.belsario.screen.json.SyncController
import tv.belsario.sync.SyncMessages
import tv.belsario.sync.channel.model.PresenceEventResult
import tv.belsario.sync.member.MemberInfo

/**
 * The sync channel of a test: what the TV sends is recorded, and a phone's presence, the session
 * state and a phone's events are fed in as the channel would deliver them.
 */
class RecordingSyncController : SyncController(false) {
    val sentEvents = java.util.concurrent.CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private val channelMembers = mutableListOf<MemberInfo>()
    private val stateListeners = mutableListOf<SessionStateListener>()

    override fun sendEvent(eventType: String, eventData: JSONObject) {
        sentEvents.add(eventType to eventData)
    }

    override fun getMembers(): List<MemberInfo> = ArrayList(channelMembers)

    override fun addSessionStateListener(listener: SessionStateListener) {
        super.addSessionStateListener(listener)
        stateListeners.add(listener)
    }

    fun changeSessionState(state: Int) {
        stateListeners.forEach { it.onSessionStateChanged(state) }
    }

    /** A PubNub presence message ("join" or "leave") of a phone. */
    fun presence(action: String, deviceId: String, name: String = deviceId, type: String = "ios") {
        val message = JSONObject().put("action", action).put("uuid", deviceId)
            .put("data", JSONObject().put("REMOTE_FRIENDLY_NAME", name).put("REMOTE_DEVICE_TYPE", type))
        val result = PresenceEventResult.fromPresenceMessage(message, "tv")
        result.applyTo(channelMembers)
        presenceCallback?.onPresenceChanged(result)
    }

    /** A custom event sent by a phone, as the channel hands its message body over. */
    fun receiveEvent(type: String, data: JSONObject) {
        val body = SyncMessages.createBodyWithCmd("video", "event", "req", "NONE")
        body.put("einfo", JSONObject().put("type", type).put("data", data))
        body.put("remoteinfo", JSONObject().put("REMOTE_DEVICE_ID", "p1"))
        processMessageBody(body)
    }
}

object ContinuityTestSupport {

    /**
     * A started SDK without network: a config not fetched yet, Belsario with its event manager and a bicast session manager
     * over a recording sync controller, and fresh continuity singletons.
     */
    fun freshSdk(application: android.app.Application): RecordingSyncController {
        setStatic(Belsario::class.java, "instance", null)
        setStatic(ScreenController::class.java, "instance", null)
        ConfigManager.removeInstance()
        ConfigManager.getInstance().initWithoutFetch(application, "test-app", false, false)
        val sync = attachRecordingSync(application)
        for (name in listOf(
            "tv.belsario.screen.state.BelsarioContinuityStateManagerImpl",
            "tv.belsario.screen.router.BelsarioContinuityRouterImpl",
            "tv.belsario.screen.ui.BelsarioContinuityUIManagerImpl",
            "tv.belsario.screen.ui.modals.utils.QRManager"
        )) {
            setStatic(Class.forName(name), "INSTANCE", null)
        }
        setStatic(Class.forName("tv.belsario.screen.ui.session.UISessionManager"), "instance", null)
        return sync
    }

    /**
     * Belsario with its event manager and a bicast session manager over a new recording sync
     * controller, which the screen controller holds as an active SDK's.
     */
    fun attachRecordingSync(application: android.app.Application): RecordingSyncController {
        val belsario = Belsario.getInstance()
        belsario.application = application
        val sync = RecordingSyncController()
        val screenController = ScreenController.getInstance()
        screenController.syncController = sync
        setField(screenController, "sdkActive", true)
        val sessionManager = BelsarioBicastSessionManager()
        sessionManager.initialize(sync)
        setField(belsario, "bicastSessionManager", sessionManager)
        setField(belsario, "eventManager", BelsarioEventManager())
        return sync
    }

    fun setStatic(type: Class<*>, name: String, value: Any?) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    private fun setField(target: Any, name: String, value: Any?) {
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
    }
}
