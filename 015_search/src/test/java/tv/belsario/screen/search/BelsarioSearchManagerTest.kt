package tv.belsario.screen.search

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.belsario.screen.SdkTestHarness
import tv.belsario.screen.search.api.BelsarioSearchAdapter
import tv.belsario.screen.search.api.BelsarioSearchManager
import tv.belsario.screen.status.api.BelsarioContinuityStatusManager
import tv.belsario.screen.status.api.model.BelsarioSmartPromptOptions
import tv.belsario.screen.status.api.types.BelsarioModalSize
import tv.belsario.screen.status.startWithStatus

/**
 * The search screen, started after the SDK and the status manager as the example does, plugs
 * its statuses into the status manager while it is shown, and they follow the phone's presence on
 * the TV's channel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class BelsarioSearchManagerTest {

    @get:Rule
    val sdk = SdkTestHarness()

    @Test
    fun searchScreenShowsTheSearchStatuses() {
        val search = BelsarioSearchManager.getInstance()
        val app = sdk.startWithStatus {
            search.initialize(object : BelsarioSearchAdapter {
                override fun onStartSearch() {}
            })
        }
        val statusManager = BelsarioContinuityStatusManager.instance
        fun current() = statusManager.getCurrentStatus()!!.statusName

        search.onSearchScreenEntered()
        assertEquals("Mobile Search Inactive & Not Connected", current())
        // Its smart prompt opens the status activity
        statusManager.requestSmartPrompt(
            BelsarioSmartPromptOptions(listOf(BelsarioSearchManager.STATUS_CATEGORY_SEARCH), false, BelsarioModalSize.LARGE, 0L), app)
        assertEquals("SMART_PROMPT", shadowOf(app).nextStartedActivity.getStringExtra("modal_entry_point"))

        // The phone joins: the connected search status; it leaves: back to the QR status
        sdk.phonePresence(SdkTestHarness.CHANNEL, "join", "phone-1",
            JSONObject().put("REMOTE_FRIENDLY_NAME", "Pixel Phone").put("REMOTE_DEVICE_TYPE", "ios"))
        sdk.until { current() == "Mobile Search Inactive & Connected" }
        sdk.phonePresence(SdkTestHarness.CHANNEL, "leave", "phone-1", null)
        sdk.until { current() == "Mobile Search Inactive & Not Connected" }

        // Leaving the search screen returns to the connection status
        search.onSearchScreenExited()
        assertEquals("NOT_CONNECTED", current())
    }
}
