package tv.belsario.screen.homesso

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.belsario.screen.SdkTestHarness
import tv.belsario.screen.api.adapter.BelsarioAppAdapter
import tv.belsario.screen.homesso.model.BelsarioSenderSignInInfo
import tv.belsario.screen.homesso.model.BelsarioSignInInfo
import tv.belsario.screen.homesso.model.BelsarioSignInStatus
import tv.belsario.utils.ICommandCallback

/**
 * Sign-in from the phone, started as the host app starts it after the SDK: the phone's start_sign_in
 * event reaches the host's adapter, and each status the host reports goes back to the phone as a
 * sign_in_status event and shows its modal.
 */
@RunWith(RobolectricTestRunner::class)
class BelsarioHomeSSOManagerTest {

    @get:Rule
    val sdk = SdkTestHarness()

    /** The host's home SSO adapter: the TV is signed out for "mvpd"; sign-in requests are kept. */
    private class HostAdapter : IBelsarioHomeSSOAdapter {
        @Volatile var signInInfo: BelsarioSenderSignInInfo? = null
        var statusCallback: BelsarioSignInStatusCallback? = null

        override fun getSignInInfo(callback: ICommandCallback<List<BelsarioSignInInfo>>) {
            callback.onSuccess(listOf(BelsarioSignInInfo("mvpd", false)))
        }

        override fun onStartSignIn(senderSignInInfo: BelsarioSenderSignInInfo, callback: BelsarioSignInStatusCallback) {
            statusCallback = callback
            signInInfo = senderSignInInfo
        }
    }

    /** The state of the next sign_in_status event the TV sends to the phone. */
    private fun sentState(): String {
        val data = sdk.awaitTvEvent("tv.belsario.homesso.signin")
        assertEquals("sign_in_status", data.getString("sub_type"))
        return data.getJSONObject("sstatus").getString("sstate")
    }

    @Test
    fun phoneSignInDrivesAdapterAndModals() {
        sdk.initialize(BelsarioAppAdapter())
        val adapter = HostAdapter()
        BelsarioHomeSSOManager.initialize(RuntimeEnvironment.getApplication(), adapter)
        val activity = sdk.startActivity(HomeSsoTestActivity::class.java)
        sdk.awaitActive()

        sdk.phoneEvent("tv.belsario.homesso.signin", JSONObject("""{"sub_type":"start_sign_in",
            "sinfo":{"stype":"mvpd","is_signed_in":true,"custom_data":{"code":"42"}}}"""))
        sdk.until { adapter.signInInfo != null }
        val signInInfo = adapter.signInInfo!!
        assertEquals("mvpd", signInInfo.signInType)
        assertEquals(true, signInInfo.isSignedIn)
        assertEquals("42", signInInfo.customData.getString("code"))
        assertEquals(SdkTestHarness.PHONE, signInInfo.senderInfo?.deviceId)

        // The phone is signed in, so progress shows "Signing In"
        adapter.statusCallback!!.onProgress(BelsarioSignInStatus.Progress("mvpd", JSONObject()))
        assertEquals("in_progress", sentState())
        idleMain()
        assertEquals("Signing In", activity.shownTitle(R.id.progress_snack_bar_title_text_view))

        adapter.statusCallback!!.onSuccess(BelsarioSignInStatus.Success("mvpd", "user-1"))
        assertEquals("completed", sentState())
        idleMain()
        assertNull(activity.shownTitle(R.id.progress_snack_bar_title_text_view))
        assertEquals("Mobile Sign In Successful!", activity.shownTitle(R.id.success_snack_bar_title_text_view))
        // The success modal goes after its 5 s
        idleMain(5000)
        assertNull(activity.shownTitle(R.id.success_snack_bar_title_text_view))

        adapter.statusCallback!!.onFailure(BelsarioSignInStatus.Failure("mvpd", "declined", false))
        assertEquals("failed", sentState())
    }
}
