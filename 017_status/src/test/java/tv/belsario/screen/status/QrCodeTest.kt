package tv.belsario.screen.status

import android.graphics.drawable.BitmapDrawable
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.belsario.screen.status.StatusTestEnvironment.Companion.idleMain
import tv.belsario.screen.status.StatusTestEnvironment.Companion.waitFor
import tv.belsario.screen.status.api.BelsarioContinuityStatusManager
import tv.belsario.screen.status.api.config.BelsarioContinuityStatusConfig
import tv.belsario.screen.status.api.ui.BelsarioStatusActivity
import tv.belsario.screen.status.repackaged.QrModalContent
import tv.belsario.utils.NetworkUtils

/**
 * J22: the QR codes of the mobile-app link are fetched from the QR service when the status manager
 * starts, and the QR modal shows the image the service returned.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class QrCodeTest {

    private lateinit var env: StatusTestEnvironment

    @Before
    fun setUp() {
        env = StatusTestEnvironment(JSONObject(ContinuityStatusManagerTest.FEATURES))
    }

    @After
    fun tearDown() {
        env.close()
    }

    @Test
    fun qrOfTheMobileAppLinkIsFetchedAndShown() {
        BelsarioContinuityStatusManager.instance.initialize(BelsarioContinuityStatusConfig(emptyList()))
        waitFor { env.qrRequests.size == 2 }
        val ip = NetworkUtils().getIPV4Address() ?: ""
        assertEquals(
            listOf("connect", "connect_and_search").map {
                "https://m.example/app?referrer=" + java.net.URLEncoder.encode("src=firetv&context=$it&device_ip=$ip", "UTF-8")
            }.toSet(),
            env.qrRequests.toSet()
        )

        val app = Robolectric.buildActivity(StatusHostActivity::class.java).setup().get()
        idleMain()
        app.button.performClick()
        val intent = org.robolectric.Shadows.shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(BelsarioStatusActivity::class.java, intent)
        controller.get().setTheme(R.style.Theme_BelsarioTV_Status_Translucent)
        controller.setup()
        idleMain()
        val qr = findView<QrModalContent>(controller.get().contentRoot())!!.qrView
        val bitmap = (qr.drawable as BitmapDrawable).bitmap
        assertEquals(StatusTestEnvironment.QR_SIZE, bitmap.width)
        // The prefetched code was shown: no second request
        assertEquals(2, env.qrRequests.size)
    }
}
