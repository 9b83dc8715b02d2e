package tv.belsario.screen.ui

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.belsario.config.api.ConfigManager
import tv.belsario.config.api.URLMode
import tv.belsario.screen.router.api.BelsarioContinuityRouter
import tv.belsario.screen.router.api.model.BelsarioModal
import tv.belsario.screen.state.ContinuityTestSupport
import tv.belsario.screen.state.RecordingSyncController
import tv.belsario.screen.ui.api.BelsarioContinuityButton
import tv.belsario.screen.ui.api.BelsarioContinuityUIManager
import tv.belsario.screen.ui.api.BelsarioStatusActivity
import tv.belsario.screen.ui.api.model.BelsarioModalSize
import tv.belsario.screen.ui.api.model.BelsarioSmartPromptOptions
import tv.belsario.screen.ui.modals.NotificationWithDeviceStatus
import tv.belsario.screen.ui.modals.content.DeviceListModalContentView
import tv.belsario.screen.ui.modals.content.QRModalContentView
import tv.belsario.screen.ui.modals.utils.QRGenerator
import tv.belsario.screen.ui.modals.views.QRCodeView
import tv.belsario.screen.ui.session.UISessionManager

/**
 * The continuity UI from its start: the button shows the connection state, its click opens the
 * status activity with the modal of the current route, a joining phone brings a notification,
 * smart prompts follow the config, and the QR code comes from the QR service.
 */
@RunWith(RobolectricTestRunner::class)
class ContinuityUIManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var sync: RecordingSyncController
    private lateinit var host: Activity
    private lateinit var button: BelsarioContinuityButton
    private var server: HttpServer? = null
    private val qrRequests = mutableListOf<String>()

    @Before
    fun setUp() {
        sync = ContinuityTestSupport.freshSdk(app)
    }

    @After
    fun tearDown() {
        server?.stop(0)
        System.clearProperty(QRGenerator.QR_SERVICE_URL_PROPERTY)
        ConfigManager.removeInstance()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))

    private fun startHostWithButton() {
        BelsarioContinuityUIManager.instance.init(app)
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        button = BelsarioContinuityButton(host)
        host.setContentView(FrameLayout(host).apply { addView(button, FrameLayout.LayoutParams(120, 60)) })
        idle()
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

    private fun startStatusActivity(intent: android.content.Intent): BelsarioStatusActivity {
        val controller = Robolectric.buildActivity(BelsarioStatusActivity::class.java, intent)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar)
        return controller.setup().get().also { idle() }
    }

    @Test
    fun buttonModalsAndNotificationFollowTheConnection() {
        startHostWithButton()
        assertEquals(0xFF9E9E9E.toInt(), iconColor())

        // A phone joins: the button turns to connected and a notification names the phone.
        sync.changeSessionState(3)
        sync.presence("join", "p1", "Ann's phone")
        idle()
        assertEquals(0xFF00C853.toInt(), iconColor())
        assertTrue(UISessionManager.getInstance().hasActiveNotification())
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.contentView is NotificationWithDeviceStatus)
        assertTrue(texts(popup.contentView).contains("Ann's phone"))

        // The click opens the status activity with the device list of the connected route.
        button.performClick()
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(BelsarioStatusActivity::class.java.name, intent.component!!.className)
        assertEquals("CAST_ICON", intent.getStringExtra("modal_entry_point"))
        val status = startStatusActivity(intent)
        assertFalse(UISessionManager.getInstance().hasActiveNotification())
        val root = status.findViewById<ViewGroup>(android.R.id.content)!!
        val deviceList = find(root, DeviceListModalContentView::class.java)!!
        assertEquals(1, find(deviceList, RecyclerView::class.java)!!.adapter!!.itemCount)

        // The phone leaves: the modal is rebuilt for the not-connected route, with the QR code.
        sync.presence("leave", "p1")
        idle()
        assertEquals(0xFF9E9E9E.toInt(), iconColor())
        assertNull(find(root, DeviceListModalContentView::class.java))
        assertNotNull(find(root, QRModalContentView::class.java))
        assertFalse(status.isFinishing)

        // The app moves on: the modal session ends and the activity closes.
        BelsarioContinuityRouter.getInstance().updateRoute("/search")
        idle()
        assertTrue(status.isFinishing)
    }

    private fun startServices(features: JSONObject) {
        val png = ByteArrayOutputStream().also {
            ImageIO.write(java.awt.image.BufferedImage(33, 33, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        val config = JSONObject().put("data", JSONObject().put("isActive", true).put("features", features)).toString().toByteArray()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/config/") { it.sendResponseHeaders(200, config.size.toLong()); it.responseBody.use { out -> out.write(config) } }
            createContext("/ipv4") { val b = "{\"ip\":\"203.0.113.7\"}".toByteArray(); it.sendResponseHeaders(200, b.size.toLong()); it.responseBody.use { out -> out.write(b) } }
            createContext("/generate") {
                synchronized(qrRequests) { qrRequests.add(Uri.parse("http://x/?" + it.requestURI.rawQuery).getQueryParameter("url")!!) }
                it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) }
            }
            start()
        }
        val address = "http://127.0.0.1:${server!!.address.port}"
        System.setProperty(QRGenerator.QR_SERVICE_URL_PROPERTY, "$address/generate")
        ConfigManager.getInstance().initWithoutFetch(app, "test-app", false, false, URLMode.PROXY_HOST, address)
    }

    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 500) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun qrCodeComesFromTheQrServiceOnceTheConfigIsActive() {
        startServices(JSONObject().put("status", JSONObject().put("mobileAppUrl", "https://m.example/app")))
        startHostWithButton()
        assertEquals(0, qrRequests.size)

        ConfigManager.getInstance().fetchConfigInfo(null)
        waitFor { synchronized(qrRequests) { qrRequests.size == 2 } }
        val urls = synchronized(qrRequests) { qrRequests.toList() }
        assertTrue(urls.all { it.startsWith("https://m.example/app?referrer=") })
        assertEquals(setOf("connect", "connect_and_search"),
            urls.map { Uri.parse("http://x/?" + Uri.parse(it).getQueryParameter("referrer")).getQueryParameter("context") }.toSet())

        val modal = BelsarioContinuityRouter.getInstance().getModalFactory()!!.createModal(host) as BelsarioModal.LargeModal
        val qrImage = find(find(modal.view, QRCodeView::class.java), ImageView::class.java)!!
        waitFor { qrImage.drawable is BitmapDrawable }
        assertEquals(33, (qrImage.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun smartPromptOpensTheStatusActivityWhenTheConfigAllows() {
        startServices(JSONObject().put("status", JSONObject().put("modal", JSONObject().put("behaviour",
            JSONObject().put("connection", JSONObject().put("triggers", JSONObject().put("smartPrompt",
                JSONObject().put("enable", true).put("minimumGapInDays", 1))))))))
        startHostWithButton()
        val options = BelsarioSmartPromptOptions(false, BelsarioModalSize.LARGE, 5000)
        val ui = BelsarioContinuityUIManager.instance

        ui.requestSmartPrompt(options, host)
        assertNull(shadowOf(host).nextStartedActivity)

        var done = false
        ConfigManager.getInstance().fetchConfigInfo(object : tv.belsario.utils.ICommandCallback<tv.belsario.config.api.SDKMode> {
            override fun onSuccess(mode: tv.belsario.config.api.SDKMode) { done = true }
            override fun onFailure(error: tv.belsario.utils.BelsarioError) { done = true }
        })
        waitFor { done }
        ui.requestSmartPrompt(options, host)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals("SMART_PROMPT", intent.getStringExtra("modal_entry_point"))
        assertEquals(5000, intent.getIntExtra("override_timeout", 0))

        // Shown once: the minimum gap holds the next prompt back, unless it is forced.
        ui.requestSmartPrompt(options, host)
        assertNull(shadowOf(host).nextStartedActivity)
        ui.requestSmartPrompt(options.copy(forceShow = true), host)
        assertNotNull(shadowOf(host).nextStartedActivity)

        // The prompt's modal closes by itself after its timeout; clearUI closes one at once.
        val prompted = startStatusActivity(intent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000))
        assertTrue(prompted.isFinishing)
        val status = startStatusActivity(BelsarioStatusActivity.createModalIntent(host, entryPoint = "CAST_ICON"))
        assertFalse(status.isFinishing)
        ui.clearUI(host)
        idle()
        assertTrue(status.isFinishing)
    }
}
