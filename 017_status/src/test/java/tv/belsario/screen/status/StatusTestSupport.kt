package tv.belsario.screen.status

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tv.belsario.config.api.ConfigManager
import tv.belsario.config.api.SDKMode
import tv.belsario.config.api.URLMode
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.controller.ScreenController
import tv.belsario.screen.state.ContinuityTestSupport
import tv.belsario.screen.state.RecordingSyncController
import tv.belsario.screen.status.api.ui.BelsarioContinuityButton
import tv.belsario.screen.status.repackaged.QRGenerator
import tv.belsario.utils.BelsarioError
import tv.belsario.utils.ICommandCallback

/**
 * The app's screen: an AppCompat activity whose layout holds the continuity button at the top
 * right, as an app's layout file would place it.
 */
class StatusHostActivity : AppCompatActivity() {
    lateinit var button: BelsarioContinuityButton

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        button = BelsarioContinuityButton(this, Robolectric.buildAttributeSet().build())
        root.addView(button, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END
        ).apply { topMargin = 24; rightMargin = 48 })
        setContentView(root)
    }
}

/**
 * Local stand-ins of the config service and the QR image service, and a started SDK without
 * network.
 */
class StatusTestEnvironment(features: JSONObject) : AutoCloseable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The `url` parameter of each QR image request. */
    val qrRequests = CopyOnWriteArrayList<String>()
    val sync: RecordingSyncController

    init {
        val config = JSONObject().put("data", JSONObject().put("isActive", true).put("features", features))
        server.createContext("/config/") { respond(it, config.toString().toByteArray(), "application/json") }
        server.createContext("/ipv4") { respond(it, "{\"ip\":\"203.0.113.7\"}".toByteArray(), "application/json") }
        server.createContext("/generate") { exchange ->
            val query = exchange.requestURI.rawQuery
            qrRequests.add(URLDecoder.decode(query.substringAfter("url="), "UTF-8"))
            respond(exchange, png(QR_SIZE), "image/png")
        }
        server.start()
        System.setProperty(QRGenerator.QR_SERVICE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/generate")

        val application = org.robolectric.RuntimeEnvironment.getApplication()
        resetSingletons()
        ConfigManager.getInstance().initWithoutFetch(application, "app-1", false, false,
            URLMode.PROXY_HOST, "http://127.0.0.1:${server.address.port}")
        var fetched: Any? = null
        ConfigManager.getInstance().fetchConfigInfo(object : ICommandCallback<SDKMode> {
            override fun onSuccess(value: SDKMode) { fetched = value }
            override fun onFailure(error: BelsarioError) { fetched = error }
        })
        waitFor { fetched != null }
        check(fetched == SDKMode.ACTIVE) { "config fetch: $fetched" }

        sync = ContinuityTestSupport.attachRecordingSync(application)
    }

    override fun close() {
        server.stop(0)
        System.clearProperty(QRGenerator.QR_SERVICE_URL_PROPERTY)
        ConfigManager.removeInstance()
    }

    companion object {
        const val QR_SIZE = 29

        /** Runs the main looper until [done] holds, for at most 5 s of real time. */
        fun waitFor(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 5000
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            check(done()) { "timed out" }
        }

        /** Runs the main looper for [millis] ms of its clock, so posted work and animations end. */
        fun idleMain(millis: Long = 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        }

        private fun respond(exchange: HttpExchange, body: ByteArray, type: String) {
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }

        private fun png(size: Int): ByteArray {
            val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
            val out = ByteArrayOutputStream()
            ImageIO.write(image, "png", out)
            return out.toByteArray()
        }

        private fun resetSingletons() {
            ConfigManager.removeInstance()
            ContinuityTestSupport.setStatic(Belsario::class.java, "instance", null)
            ContinuityTestSupport.setStatic(ScreenController::class.java, "instance", null)
            for ((name, field) in listOf(
                "tv.belsario.screen.status.repackaged.ContinuityStatusManagerImpl" to "instance",
                "tv.belsario.screen.status.repackaged.UISessionManager" to "instance",
                "tv.belsario.screen.status.repackaged.QRManager" to "INSTANCE",
                "tv.belsario.screen.status.repackaged.ContinuityButtonHolder" to "buttonRef",
                "tv.belsario.screen.status.repackaged.ContinuityButtonHolder" to "callback",
                "tv.belsario.screen.status.repackaged.SmartPromptPrefs" to "prefs",
                "tv.belsario.screen.status.repackaged.SmartPromptPrefs" to "editor",
                "tv.belsario.screen.search.repackaged.SearchManagerImpl" to "instance"
            )) {
                ContinuityTestSupport.setStatic(Class.forName(name), field, null)
            }
        }

    }
}

/** The texts of the shown text views under [view]. */
fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The first view of type [T] under [view], or null. */
inline fun <reified T : View> findView(view: View): T? = findView(view, T::class.java)

fun <T : View> findView(view: View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findView(view.getChildAt(it), type) }.firstOrNull()
    else -> null
}

fun Activity.contentRoot(): View = window.decorView
