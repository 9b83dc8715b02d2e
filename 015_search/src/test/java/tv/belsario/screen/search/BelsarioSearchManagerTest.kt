package tv.belsario.screen.search

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.belsario.screen.search.api.BelsarioSearchAdapter
import tv.belsario.screen.search.api.BelsarioSearchManager
import tv.belsario.screen.status.ContinuityStatusManagerTest
import tv.belsario.screen.status.StatusHostActivity
import tv.belsario.screen.status.StatusTestEnvironment
import tv.belsario.screen.status.StatusTestEnvironment.Companion.idleMain
import tv.belsario.screen.status.api.BelsarioContinuityStatusManager
import tv.belsario.screen.status.api.config.BelsarioContinuityStatusConfig
import tv.belsario.screen.status.api.model.BelsarioSmartPromptOptions
import tv.belsario.screen.status.api.types.BelsarioModalSize
import tv.belsario.screen.status.repackaged.UISessionManager

/**
 * J18: the search screen plugs its statuses into the continuity status manager while it is shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class BelsarioSearchManagerTest {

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
    fun searchScreenShowsTheSearchStatuses() {
        val statusManager = BelsarioContinuityStatusManager.instance
        statusManager.initialize(BelsarioContinuityStatusConfig(emptyList()))
        val search = BelsarioSearchManager.getInstance()
        search.initialize(object : BelsarioSearchAdapter {
            override fun onStartSearch() {}
        })
        val app = Robolectric.buildActivity(StatusHostActivity::class.java).setup().get()
        idleMain()

        search.onSearchScreenEntered()
        assertEquals("Mobile Search Inactive & Not Connected", statusManager.getCurrentStatus()!!.statusName)
        // Its smart prompt shows the search QR code
        statusManager.requestSmartPrompt(
            BelsarioSmartPromptOptions(listOf(BelsarioSearchManager.STATUS_CATEGORY_SEARCH), false, BelsarioModalSize.LARGE, 0L), app)
        assertEquals("SMART_PROMPT", shadowOf(app).nextStartedActivity.getStringExtra("modal_entry_point"))

        // A phone joins: the connected search status, with a notification
        env.sync.changeSessionState(3)
        env.sync.presence("join", "phone-1", "Pixel Phone")
        idleMain(200)
        assertEquals("Mobile Search Inactive & Connected", statusManager.getCurrentStatus()!!.statusName)
        assertTrue(UISessionManager.getInstance().isNotificationShowing())

        // Leaving the search screen returns to the connection status
        search.onSearchScreenExited()
        assertEquals("CONNECTED", statusManager.getCurrentStatus()!!.statusName)
    }
}
