package tv.belsario.screen.status

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import tv.belsario.screen.SdkTestHarness
import tv.belsario.screen.state.ContinuityTestSupport
import tv.belsario.screen.status.api.BelsarioContinuityStatus
import tv.belsario.screen.status.api.BelsarioContinuityStatusManager
import tv.belsario.screen.status.api.BelsarioContinuityStatusProvider
import tv.belsario.screen.status.api.builders.BelsarioContinuityStatusBuilder
import tv.belsario.screen.status.api.model.BelsarioSmartPromptOptions
import tv.belsario.screen.status.api.rules.BelsarioContinuityStatusRule
import tv.belsario.screen.status.api.types.BelsarioConnectionStatus
import tv.belsario.screen.status.api.types.BelsarioModalSize
import tv.belsario.screen.status.api.ui.BelsarioStatusActivity
import tv.belsario.screen.status.repackaged.DeviceListModalContent
import tv.belsario.screen.status.repackaged.QrModalContent
import tv.belsario.screen.status.repackaged.UISessionManager

/**
 * The status manager started after the SDK as the example does; the connection status follows
 * the phone's presence on the TV's channel (the bicast session), the button, its status activity
 * (with the manifest's theme), the notification, clearUI, route and UI state events on the channel,
 * the status rules and the smart prompt's gates.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class ContinuityStatusManagerTest {

    @get:Rule
    val sdk = SdkTestHarness()
    private val manager get() = BelsarioContinuityStatusManager.instance

    @Before
    fun setUp() {
        ContinuityTestSupport.resetContinuity()
    }

    private fun iconOf(activity: StatusHostActivity): Int =
        shadowOf((activity.button.getChildAt(0) as ImageView).drawable).createdFromResId

    /** Starts the status activity of [intent] as the system would. */
    private fun statusActivity(intent: Intent): ActivityController<BelsarioStatusActivity> =
        Robolectric.buildActivity(BelsarioStatusActivity::class.java, intent).setup().also { idleMain() }

    private fun startedStatusIntent(from: StatusHostActivity): Intent? =
        shadowOf(from).nextStartedActivity?.takeIf { it.component?.className == BelsarioStatusActivity::class.java.name }

    private fun phone(action: String) = sdk.phonePresence(SdkTestHarness.CHANNEL, action, "phone-1",
        JSONObject().put("REMOTE_FRIENDLY_NAME", "Pixel Phone").put("REMOTE_DEVICE_TYPE", "ios"))

    @Test
    fun buttonActivityAndNotificationFollowThePhonesPresence() {
        val app = sdk.startWithStatus()
        assertEquals(R.drawable.vzb_cast_icon_not_connected, iconOf(app))

        // No phone: the click opens the status activity with the QR modal
        app.button.performClick()
        val qrIntent = startedStatusIntent(app)!!
        assertEquals("CAST_ICON", qrIntent.getStringExtra("modal_entry_point"))
        val qrModal = statusActivity(qrIntent)
        assertNotNull(findView<QrModalContent>(qrModal.get().contentRoot()))
        qrModal.get().onBackPressed()
        idleMain()
        assertTrue(qrModal.get().isFinishing)
        qrModal.destroy()

        // The phone joins the TV's channel: connected icon and a notification beside the button
        phone("join")
        sdk.until { iconOf(app) == R.drawable.vzb_cast_icon_connected }
        idleMain(200)
        assertTrue(UISessionManager.getInstance().isNotificationShowing())
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(shownTexts(popup.contentView).contains("Pixel Phone"))

        // The click now opens the device list; it turns to the QR modal when the phone leaves
        app.button.performClick()
        val modal = statusActivity(startedStatusIntent(app)!!)
        assertFalse(UISessionManager.getInstance().isNotificationShowing())
        assertNotNull(findView<DeviceListModalContent>(modal.get().contentRoot()))
        assertTrue(shownTexts(modal.get().contentRoot()).contains("Pixel Phone"))
        sdk.phonePresence(SdkTestHarness.CHANNEL, "leave", "phone-1", null)
        sdk.until { findView<QrModalContent>(modal.get().contentRoot()) != null }
        assertNull(findView<DeviceListModalContent>(modal.get().contentRoot()))
        assertEquals(R.drawable.vzb_cast_icon_not_connected, iconOf(app))

        // clearUI closes the status activity
        manager.clearUI(app)
        idleMain()
        assertTrue(modal.get().isFinishing)
    }

    @Test
    fun buttonAttachedAgainStillFollowsThePhone() {
        val app = sdk.startWithStatus()
        val children = app.button.childCount
        // The app moves the button out of its layout and back, as a list or a tab switch does
        val root = app.button.parent as ViewGroup
        val params = app.button.layoutParams
        root.removeView(app.button)
        root.addView(app.button, params)
        idleMain()

        phone("join")
        sdk.until { iconOf(app) == R.drawable.vzb_cast_icon_connected }
        assertEquals(children, app.button.childCount)
    }

    @Test
    fun notificationShownDuringTheFadeOutOfThePreviousOneStays() {
        val app = sdk.startWithStatus()
        phone("join")
        sdk.until { iconOf(app) == R.drawable.vzb_cast_icon_connected }
        idleMain(200)
        assertTrue(UISessionManager.getInstance().isNotificationShowing())
        val joined = manager.getCurrentStatus()!!

        // A notifying status without a notification fades the shown one out; the phone's status,
        // posted again meanwhile, shows its notification for its full timeout
        manager.post(BelsarioContinuityStatusBuilder().setConnectionStatus(BelsarioConnectionStatus.CONNECTED)
            .setShouldNotify(true).build())
        manager.post(joined)
        idleMain(1000)
        assertTrue(UISessionManager.getInstance().isNotificationShowing())
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(shownTexts(popup.contentView).contains("Pixel Phone"))
    }

    @Test
    fun routeAndUiStateTravelBothWays() {
        sdk.startWithStatus()
        manager.updateRoute("search")
        manager.updateRoute("search")
        manager.updateUIState(JSONObject().put("query", "cats"))
        assertEquals("search", sdk.awaitTvEvent("tv.belsario.route").getString("route_name"))
        assertEquals("cats", sdk.awaitTvEvent("tv.belsario.uistate").getString("query"))
        assertEquals(1, sdk.tvMessages.count(SdkTestHarness.event("tv.belsario.route")::test))
        assertEquals("search", manager.getRoute())

        val received = CopyOnWriteArrayList<JSONObject>()
        manager.subscribeToUIStateChanges { received.add(it) }
        sdk.phoneEvent("tv.belsario.uistate", JSONObject().put("query", "dogs"))
        sdk.until { received.isNotEmpty() }
        assertEquals("dogs", manager.getUIState().getString("query"))
        assertEquals(listOf("dogs"), received.map { it.getString("query") })
    }

    @Test
    fun rulesDecideWhichStatusIsKept() {
        // A not-connected status never replaces a connected one
        val keepConnected = object : BelsarioContinuityStatusRule {
            override fun canResolve(currentStatus: BelsarioContinuityStatus?, newStatus: BelsarioContinuityStatus) =
                currentStatus?.connectionStatus == BelsarioConnectionStatus.CONNECTED &&
                    newStatus.connectionStatus == BelsarioConnectionStatus.NOT_CONNECTED
            override fun resolve(currentStatus: BelsarioContinuityStatus?, newStatus: BelsarioContinuityStatus) = currentStatus!!
        }
        sdk.startWithStatus(listOf(keepConnected))
        val seen = mutableListOf<String>()
        manager.subscribe { seen.add(it.statusName) }

        val connected = status(BelsarioConnectionStatus.CONNECTED)
        manager.post(connected)
        manager.post(status(BelsarioConnectionStatus.NOT_CONNECTED))
        assertEquals(connected, manager.getCurrentStatus())

        // A terminal status is delivered once, then its reset status is the current one
        val reset = status(BelsarioConnectionStatus.CONNECTING)
        val terminal = BelsarioContinuityStatusBuilder().setConnectionStatus(BelsarioConnectionStatus.CONNECTED)
            .setStatusName("done").setTerminal(true).setResetStatus(reset).build()
        manager.post(terminal)
        assertEquals(reset, manager.getCurrentStatus())

        // A scoped status holds only inside its scope
        manager.startScope()
        val scoped = BelsarioContinuityStatusBuilder().setConnectionStatus(BelsarioConnectionStatus.NOT_CONNECTED)
            .setStatusName("scoped").setScopedStatus(true).build()
        manager.post(scoped)
        assertEquals(scoped, manager.getCurrentStatus())
        manager.stopScope()
        assertEquals(reset, manager.getCurrentStatus())

        // Each status is named by its own connection status unless named otherwise
        assertEquals(listOf("NOT_CONNECTED", "CONNECTED", "done", "scoped"), seen)
    }

    @Test
    fun smartPromptOpensTheQrModalOnlyPastItsGates() {
        val app = sdk.startWithStatus()
        fun prompt(category: String, force: Boolean = false): Intent? {
            manager.requestSmartPrompt(BelsarioSmartPromptOptions(listOf(category), force, BelsarioModalSize.LARGE, 0L), app)
            return startedStatusIntent(app)
        }
        val other = object : BelsarioContinuityStatusProvider {
            override fun getCurrentStatus() = status(BelsarioConnectionStatus.NOT_CONNECTED)
            override fun handleSmartPromptRequest() = getCurrentStatus()
        }
        manager.createCategory("other", other)

        // Enabled and never shown: the status activity opens with the QR modal; while it is open
        // no other prompt opens, even forced
        val intent = prompt("connection")!!
        assertEquals("SMART_PROMPT", intent.getStringExtra("modal_entry_point"))
        val modal = statusActivity(intent)
        assertNotNull(findView<QrModalContent>(modal.get().contentRoot()))
        assertNull(prompt("connection", force = true))
        modal.get().finish()
        modal.destroy()

        // Shown today, the minimum gap of a day is not met; forceShow skips it
        assertNull(prompt("connection"))
        assertNotNull(prompt("connection", force = true))
        // Not enabled in the config, no provider for the category
        assertNull(prompt("other"))
        assertNotNull(prompt("other", force = true))
        assertNull(prompt("unknown", force = true))

        // A hidden button blocks it
        app.button.visibility = View.GONE
        assertNull(prompt("connection", force = true))
        app.button.visibility = View.VISIBLE
        idleMain()

        // With the phone connected there is nothing to prompt for
        phone("join")
        sdk.until { manager.getCurrentStatus()!!.connectionStatus == BelsarioConnectionStatus.CONNECTED }
        assertNull(prompt("connection", force = true))
    }

    private fun status(connection: BelsarioConnectionStatus) =
        BelsarioContinuityStatusBuilder().setConnectionStatus(connection).build()
}
