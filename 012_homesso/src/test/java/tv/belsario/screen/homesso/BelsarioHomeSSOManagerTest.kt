package tv.belsario.screen.homesso

import android.app.Activity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.adapter.IAppAdapter
import tv.belsario.screen.api.messages.CustomEvent
import tv.belsario.screen.api.messages.SenderInfo
import tv.belsario.screen.api.messages.VideoInfo
import tv.belsario.screen.controller.ScreenController
import tv.belsario.screen.homesso.model.BelsarioSenderSignInInfo
import tv.belsario.screen.homesso.model.BelsarioSignInInfo
import tv.belsario.screen.homesso.model.BelsarioSignInStatus
import tv.belsario.utils.ICommandCallback

@RunWith(RobolectricTestRunner::class)
class BelsarioHomeSSOManagerTest {

    /** The host's home SSO adapter: the TV is signed out for "mvpd"; sign-in requests are kept. */
    private class HostAdapter : IBelsarioHomeSSOAdapter {
        var signInInfo: BelsarioSenderSignInInfo? = null
        var statusCallback: BelsarioSignInStatusCallback? = null

        override fun getSignInInfo(callback: ICommandCallback<List<BelsarioSignInInfo>>) {
            callback.onSuccess(listOf(BelsarioSignInInfo("mvpd", false)))
        }

        override fun onStartSignIn(senderSignInInfo: BelsarioSenderSignInInfo, callback: BelsarioSignInStatusCallback) {
            signInInfo = senderSignInInfo
            statusCallback = callback
        }
    }

    private class HostAppAdapter : IAppAdapter {
        override fun onSendersActive() {}
        override fun onSendersInactive() {}
        override fun start(activity: Activity?, video: VideoInfo?, position: Int) {}
        override fun onStart(videoInfo: VideoInfo, resumeMs: Long) {}
        override fun onEvent(customEvent: CustomEvent) {}
    }

    @Test
    fun phoneSignInDrivesAdapterAndModals() {
        val application = RuntimeEnvironment.getApplication()
        Belsario.getInstance().init(application, "homesso-test-app", HostAppAdapter())
        val activity = Robolectric.buildActivity(HomeSsoTestActivity::class.java).setup().get()

        val adapter = HostAdapter()
        BelsarioHomeSSOManager.initialize(application, adapter)

        // The phone's start_sign_in event, as the sync channel hands it to the screen controller
        val event = CustomEvent()
        event.eventType = "tv.belsario.homesso.signin"
        event.eventData = JSONObject("""{"sub_type":"start_sign_in",
            "sinfo":{"stype":"mvpd","is_signed_in":true,"custom_data":{"code":"42"}}}""")
        event.senderInfo = SenderInfo("Phone", "device-1", "android", "session-1")
        ScreenController.getInstance().onCustomEvent(event)

        val signInInfo = adapter.signInInfo
        assertNotNull("onStartSignIn not called", signInInfo)
        assertEquals("mvpd", signInInfo!!.signInType)
        assertEquals(true, signInInfo.isSignedIn)
        assertEquals("42", signInInfo.customData.getString("code"))
        assertEquals("device-1", signInInfo.senderInfo?.deviceId)

        // The phone is signed in, so progress shows "Signing In"
        adapter.statusCallback!!.onProgress(BelsarioSignInStatus.Progress("mvpd", JSONObject()))
        idleMain()
        assertEquals("Signing In", activity.shownTitle(R.id.progress_snack_bar_title_text_view))

        adapter.statusCallback!!.onSuccess(BelsarioSignInStatus.Success("mvpd", "user-1"))
        idleMain()
        assertNull(activity.shownTitle(R.id.progress_snack_bar_title_text_view))
        assertEquals("Mobile Sign In Successful!", activity.shownTitle(R.id.success_snack_bar_title_text_view))

        // The success modal goes after its 5 s
        idleMain(5000)
        assertNull(activity.shownTitle(R.id.success_snack_bar_title_text_view))
    }
}
