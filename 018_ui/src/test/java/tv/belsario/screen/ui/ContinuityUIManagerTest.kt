package tv.belsario.screen.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowChoreographer
import tv.belsario.screen.SdkTestHarness
import tv.belsario.screen.api.adapter.BelsarioAppAdapter
import tv.belsario.screen.router.api.BelsarioContinuityRouter
import tv.belsario.screen.router.api.model.BelsarioModal
import tv.belsario.screen.state.ContinuityTestSupport
import tv.belsario.screen.ui.api.BelsarioContinuityButton
import tv.belsario.screen.ui.api.BelsarioContinuityUIManager
import tv.belsario.screen.ui.api.BelsarioStatusActivity
import tv.belsario.screen.ui.api.model.BelsarioModalSize
import tv.belsario.screen.ui.api.model.BelsarioSmartPromptOptions
import tv.belsario.screen.ui.connection.ConnectionUINotificationFactory
import tv.belsario.screen.ui.modals.NotificationWithDeviceStatus
import tv.belsario.screen.ui.modals.content.DeviceListModalContentView
import tv.belsario.screen.ui.modals.content.QRModalContentView
import tv.belsario.screen.ui.modals.views.HeaderStackView
import tv.belsario.screen.ui.modals.views.QRCodeView
import tv.belsario.screen.ui.session.UISessionManager

/**
 * The continuity UI on the SDK's real start: the button shows the connection state of the phone on
 * the TV's channel, its click opens the status activity with the modal of the current route, a
 * joining phone brings a notification, smart prompts follow the config, and the QR code comes from
 * the QR service.
 */
@RunWith(RobolectricTestRunner::class)
class ContinuityUIManagerTest {

    @get:Rule
    val sdk = SdkTestHarness()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: Activity
    private lateinit var button: BelsarioContinuityButton

    @Before
    fun setUp() {
        ContinuityTestSupport.resetContinuity()
    }

    /** The SDK with these status features, the UI manager and a host screen with the button, as the example app starts them. */
    private fun start(status: JSONObject = JSONObject(), beforeActive: () -> Unit = {}) {
        sdk.features.put("status", status)
        sdk.initialize(BelsarioAppAdapter())
        BelsarioContinuityUIManager.instance.init(app)
        host = sdk.startActivity()
        button = BelsarioContinuityButton(host)
        host.setContentView(FrameLayout(host).apply { addView(button, FrameLayout.LayoutParams(120, 60)) })
        sdk.idle(100)
        beforeActive()
        sdk.awaitActive()
    }

    private fun iconColor() =
        (button.findViewById<ImageView>(R.id.belsario_continuity_icon)!!.drawable as GradientDrawable).color!!.defaultColor

    private fun <T : View> find(view: View?, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString())
        else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()

    private fun startStatusActivity(intent: Intent) =
        Robolectric.buildActivity(BelsarioStatusActivity::class.java, intent).setup().get().also { sdk.idle(600) }

    @Test
    fun buttonModalsAndNotificationFollowTheConnection() {
        start()
        assertEquals(0xFF9E9E9E.toInt(), iconColor())

        // A phone joins: the button turns to connected and a notification names the phone.
        sdk.phonePresence(SdkTestHarness.CHANNEL, "join", "p1",
            JSONObject().put("REMOTE_FRIENDLY_NAME", "Ann's phone").put("REMOTE_DEVICE_TYPE", "ios"))
        sdk.until { iconColor() == 0xFF00C853.toInt() }
        assertTrue(UISessionManager.getInstance().hasActiveNotification())
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.contentView is NotificationWithDeviceStatus)
        assertTrue(texts(popup.contentView).contains("Ann's phone"))

        // The click opens the status activity (with the manifest's theme, which styles the modal)
        // with the device list of the connected route.
        button.performClick()
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(BelsarioStatusActivity::class.java.name, intent.component!!.className)
        assertEquals("CAST_ICON", intent.getStringExtra("modal_entry_point"))
        val status = startStatusActivity(intent)
        assertFalse(UISessionManager.getInstance().hasActiveNotification())
        val root = status.findViewById<ViewGroup>(android.R.id.content)!!
        assertEquals(Typeface.BOLD, find(root, HeaderStackView::class.java)!!.titleTextView.typeface.style)
        val deviceList = find(root, DeviceListModalContentView::class.java)!!
        assertEquals(1, find(deviceList, RecyclerView::class.java)!!.adapter!!.itemCount)

        // The phone leaves: the modal is rebuilt for the not-connected route, with the QR code.
        sdk.phonePresence(SdkTestHarness.CHANNEL, "leave", "p1", null)
        sdk.until { iconColor() == 0xFF9E9E9E.toInt() }
        assertNull(find(root, DeviceListModalContentView::class.java))
        assertNotNull(find(root, QRModalContentView::class.java))
        assertFalse(status.isFinishing)

        // The app moves on: the modal session ends and the activity closes.
        BelsarioContinuityRouter.getInstance().updateRoute("/search")
        sdk.until { status.isFinishing }
    }

    @Test
    fun aNotificationShownWhileTheLastFadesOutStays() {
        start(JSONObject().put("modal", JSONObject().put("behaviour", JSONObject().put("connection",
            JSONObject().put("statuses", JSONObject().put("connected", JSONObject().put("timeoutInSeconds", 1)))))))
        sdk.phonePresence(SdkTestHarness.CHANNEL, "join", "p1",
            JSONObject().put("REMOTE_FRIENDLY_NAME", "Ann's phone").put("REMOTE_DEVICE_TYPE", "ios"))
        // Frames follow the looper's clock, so the fades take their 400 ms.
        ShadowChoreographer.setPaused(true)
        sdk.until { UISessionManager.getInstance().hasActiveNotification() }
        val first = shadowOf(app).latestPopupWindow
        sdk.until { first.contentView.alpha == 1f }

        // After its second the notification fades out; a new one arrives meanwhile and stays.
        sdk.until { first.contentView.alpha < 1f }
        BelsarioContinuityUIManager.instance.showNotification(ConnectionUINotificationFactory())
        val second = shadowOf(app).latestPopupWindow
        assertTrue(second !== first && second.isShowing)
        sdk.idle(600)
        assertFalse(first.isShowing)
        assertTrue(second.isShowing)
        ShadowChoreographer.setPaused(false)
    }

    @Test
    fun qrCodeComesFromTheQrServiceOnceTheConfigIsActive() {
        start(JSONObject().put("mobileAppUrl", "https://m.example/app"))
        sdk.until { sdk.qrRequests.size == 2 }
        assertTrue(sdk.qrRequests.all { it.startsWith("https://m.example/app?referrer=") })
        assertEquals(setOf("connect", "connect_and_search"), sdk.qrRequests.map {
            Uri.parse("http://x/?" + Uri.parse(it).getQueryParameter("referrer")).getQueryParameter("context")
        }.toSet())

        // The modal's QR image is the one fetched at the start.
        val modal = BelsarioContinuityRouter.getInstance().getModalFactory()!!.createModal(host) as BelsarioModal.LargeModal
        val qrImage = find(find(modal.view, QRCodeView::class.java), ImageView::class.java)!!
        sdk.until { qrImage.drawable is BitmapDrawable }
        assertEquals(SdkTestHarness.QR_SIZE, (qrImage.drawable as BitmapDrawable).bitmap.width)
        assertEquals(2, sdk.qrRequests.size)
    }

    @Test
    fun smartPromptOpensTheStatusActivityWhenTheConfigAllows() {
        val options = BelsarioSmartPromptOptions(false, BelsarioModalSize.LARGE, 5000)
        // The TV starts offline, so without a config no prompt shows, until the LAN comes up.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val lan = connectivity.activeNetworkInfo
        val network = shadowOf(connectivity)
        network.setActiveNetworkInfo(null)
        start(JSONObject().put("modal", JSONObject().put("behaviour", JSONObject().put("connection",
            JSONObject().put("triggers", JSONObject().put("smartPrompt", JSONObject().put("enable", true).put("minimumGapInDays", 1))))))) {
            BelsarioContinuityUIManager.instance.requestSmartPrompt(options, host)
            assertNull(shadowOf(host).nextStartedActivity)
            network.setActiveNetworkInfo(lan)
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        }
        BelsarioContinuityUIManager.instance.requestSmartPrompt(options, host)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals("SMART_PROMPT", intent.getStringExtra("modal_entry_point"))
        assertEquals(5000, intent.getIntExtra("override_timeout", 0))

        // Shown once: the minimum gap holds the next prompt back, unless it is forced.
        BelsarioContinuityUIManager.instance.requestSmartPrompt(options, host)
        assertNull(shadowOf(host).nextStartedActivity)
        BelsarioContinuityUIManager.instance.requestSmartPrompt(options.copy(forceShow = true), host)
        assertNotNull(shadowOf(host).nextStartedActivity)

        // The prompt's modal closes by itself after its timeout.
        val shown = SystemClock.uptimeMillis()
        val prompted = startStatusActivity(intent)
        sdk.until { prompted.isFinishing }
        assertTrue(SystemClock.uptimeMillis() - shown >= 5000)
    }
}
