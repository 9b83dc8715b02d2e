package tv.belsario.screen.status

import android.graphics.drawable.BitmapDrawable
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.belsario.screen.SdkTestHarness
import tv.belsario.screen.status.api.ui.BelsarioStatusActivity
import tv.belsario.screen.status.repackaged.QrModalContent
import tv.belsario.utils.NetworkUtils

/**
 * The QR codes of the config's mobile-app link are fetched from the QR service when the status
 * manager starts, and the QR modal shows the image the service returned.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class QrCodeTest {

    @get:Rule
    val sdk = SdkTestHarness()

    @Test
    fun qrOfTheMobileAppLinkIsFetchedAndShown() {
        val app = sdk.startWithStatus()
        sdk.until { sdk.qrRequests.size == 2 }
        val ip = NetworkUtils().getIPV4Address() ?: ""
        assertEquals(
            listOf("connect", "connect_and_search").map {
                "https://m.example/app?referrer=" + java.net.URLEncoder.encode("src=firetv&context=$it&device_ip=$ip", "UTF-8")
            }.toSet(),
            sdk.qrRequests.toSet()
        )

        app.button.performClick()
        val controller = Robolectric.buildActivity(BelsarioStatusActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        idleMain()
        val qr = findView<QrModalContent>(controller.get().contentRoot())!!.qrView
        assertEquals(SdkTestHarness.QR_SIZE, (qr.drawable as BitmapDrawable).bitmap.width)
        // The prefetched code was shown: no second request
        assertEquals(2, sdk.qrRequests.size)
    }
}
