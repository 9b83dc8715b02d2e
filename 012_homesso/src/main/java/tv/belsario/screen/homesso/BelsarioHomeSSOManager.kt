/*
 * Bridges sign-in requests that arrive through the Belsario event manager to the host app's
 * adapter, and reports the adapter's results back. `initialize` must run before anything else,
 * because it sets the lateinit `adapter` and `metrics` that `onEvent` and the status callbacks
 * read. A "start_sign_in" event runs a `SignInInfoCommand` built on the adapter, and the resulting
 * TV sign-in list decides whether to call the adapter's `onStartSignIn` with this object as its
 * callback. Each progress, success or failure report is then published back under the same event
 * name, passed to the modal handler and logged. The `signedIn` flag links these two phases: it is
 * set from the sender's request and read by every later report.
 */
package tv.belsario.screen.homesso

import android.content.Context
import androidx.annotation.VisibleForTesting
import org.json.JSONObject
import tv.belsario.metrics.BelsarioMetricsProvider
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.event.BelsarioEventHandler
import tv.belsario.screen.api.messages.CustomEvent
import tv.belsario.screen.homesso.command.SignInInfoCommand
import tv.belsario.screen.homesso.metrics.SignInMetricsAdapter
import tv.belsario.screen.homesso.model.BelsarioSenderSignInInfo
import tv.belsario.screen.homesso.model.BelsarioSignInInfo
import tv.belsario.screen.homesso.model.BelsarioSignInStatus
import tv.belsario.screen.homesso.ui.SignInModalHandler
import tv.belsario.screen.homesso.ui.SignInModalManager
import tv.belsario.screen.homesso.ui.BelsarioModalPreferences
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * This class is responsible for managing interactions between Belsario Media framework and the TV SDK.
 */
object BelsarioHomeSSOManager : BelsarioEventHandler, BelsarioSignInStatusCallback {

    private const val logTag = "VZBSSO_BelsarioHomeSSOManager"

    private val modalHandler: SignInModalHandler = SignInModalManager()

    /**
     * Public so the host app can adjust it; the same instance is passed to the modal handler on ad
     * start and on every status report.
     */
    val modalPreferences = BelsarioModalPreferences()

    /**
     * Assigned only by `initialize`, which also creates `metrics` from the same adapter.
     */
    internal lateinit var adapter: IBelsarioHomeSSOAdapter
        private set

    /**
     * Holds the sender's state from the last "start_sign_in" request, not the outcome of the
     * current sign-in, and stays false until one arrives.
     */
    private var signedIn: Boolean = false

    private lateinit var metrics: SignInMetricsAdapter

    /**
     * Test hook; currently has no effect.
     */
    @VisibleForTesting
    @JvmStatic
    fun resetForTesting() {
    }

    /**
     * Initialize the SDK with your app context and adapter.
     *
     * @param context The application context.
     * @param homeSSOAdapter The adapter with callback method.
     */
    fun initialize(context: Context,
                   homeSSOAdapter: IBelsarioHomeSSOAdapter) {
        Logger.i(logTag, "initialize invoked with adapter = $homeSSOAdapter")

        this.adapter = homeSSOAdapter

        // The safe call skips registration when `eventManager` is null, and `initialize` still
        // completes.
        Belsario.getInstance().eventManager?.registerForEvent("tv.belsario.homesso.signin", this)

        this.metrics = SignInMetricsAdapter(context, homeSSOAdapter)
    }

    /**
     * Notify the Belsario SDK that the ad has started playing.
     */
    fun adStarted() {
        Logger.i(logTag, "adStarted invoked")

        modalHandler.onAdStarted(modalPreferences)
    }

    /**
     * Notify the Belsario SDK that the ad has completed playing.
     */
    fun adCompleted() {
        Logger.i(logTag, "adCompleted invoked")

        modalHandler.onAdCompleted()
    }

    /**
     * @suppress
     */
    override fun onProgress(progress: BelsarioSignInStatus.Progress) {
        Logger.i(logTag, "onProgress is invoked")

        publishSignInStatus(progress)

        // `signedIn` is the sender's reported state, so the modal gets both the new state and
        // whether the sender was already signed in.
        modalHandler.updateStatus(progress.state, modalPreferences, signedIn)

        metrics.logSignInStatus(signedIn, progress.state, signInType = progress.signInType)
    }

    /**
     * @suppress
     */
    override fun onSuccess(success: BelsarioSignInStatus.Success) {
        Logger.i(logTag, "onSuccess is invoked")

        publishSignInStatus(success)

        modalHandler.updateStatus(success.state, modalPreferences, signedIn)

        metrics.logSignInStatus(signedIn, success.state, success.userId, success.signInType)
    }

    /**
     * @suppress
     */
    override fun onFailure(failure: BelsarioSignInStatus.Failure) {
        Logger.i(logTag, "onFailure is invoked")

        publishSignInStatus(failure)

        modalHandler.updateStatus(failure.state, modalPreferences, signedIn)

        metrics.logSignInStatus(signedIn, failure.state, signInType = failure.signInType)
    }

    /**
     * A null argument is ignored.
     */
    fun addCustomEventAttributes(customEventAttributes: JSONObject?) {
        if (customEventAttributes != null) {
            BelsarioMetricsProvider.getBelsarioMetrics().addCustomAttributes(customEventAttributes)
        }
    }

    private fun publishSignInStatus(status: BelsarioSignInStatus) {
        val eventData = JSONObject()
        eventData.put("sub_type", "sign_in_status")
        // For example, the published data is {"sub_type":"sign_in_status","sstatus": <serialized
        // status>}.
        eventData.put("sstatus", status.serialize())

        Belsario.getInstance().eventManager?.sendEventWithName("tv.belsario.homesso.signin", eventData)
    }

    /**
     * @suppress
     */
    override fun onEvent(event: CustomEvent) {
        Logger.d(logTag, "onEvent with event = $event")

        if (event.eventType == "tv.belsario.homesso.signin") {

            val eventData = event.eventData
            val msubtype = eventData.optString("sub_type")
            // Events with any other sub_type are ignored.
            if (msubtype == "start_sign_in") {

                val sinfo = eventData.optJSONObject("sinfo")
                // `optString` returns "" for a missing key, so `signInType` is null only when
                // "sinfo" itself is absent.
                val signInType = sinfo?.optString("stype")

                // Stored before the type check, so sender info is kept even when the request is
                // then dropped.
                metrics.senderInfo = event.senderInfo

                if (signInType == null) {
                    Logger.w(logTag, "Received onEvent with an invalid sign in type = $signInType")
                    return
                }
                // The result arrives later through the callback, which keeps the type, payload and
                // event needed to continue.
                val signInInfoCommand = SignInInfoCommand(adapter)
                signInInfoCommand.execute(
                    SignInStatusFetchCallback(
                        signInType,
                        sinfo,
                        event
                    )
                )
            }

        }
    }

    private class SignInStatusFetchCallback
    /**
     * constructor for sign in status fetch callback
     *
     * @param signInType TV's sign in type from the call
     * @param sinfo sender's sign in response from the call
     * @param event actual event
     */
    internal constructor(
        private val signInType: String,
        private val sinfo: JSONObject,
        private val event: CustomEvent
    ) : ICommandCallback<List<BelsarioSignInInfo>> {

        override fun onSuccess(data: List<BelsarioSignInInfo>?) {
            onStatusFetched(data)
        }

        // The request is dropped, and neither the adapter nor metrics are called.
        override fun onFailure(error: BelsarioError?) {
            Logger.e(logTag, "Failure fetching TV's sign in status - ignoring")
        }

        /**
         * Callback after the TV's sign in status is fetched.
         */
        fun onStatusFetched(signInInfoList: List<BelsarioSignInInfo?>?) {
            // Takes the first entry matching the requested type; a null list or no match counts as
            // not signed in.
            val tvStatus = signInInfoList?.firstOrNull { it?.signInType == signInType }

            val isTVSignedIn: Boolean = tvStatus?.isSignedIn ?: false

            Logger.i(logTag, "TV sign in status fetched - is TV signed in = $isTVSignedIn")

            // update sender's sign in status
            signedIn = sinfo.optBoolean("is_signed_in")

            metrics.logSignInReceived(isTVSignedIn, signedIn, signInType)

            // For example, if the TV is already signed in for "stype", only the metrics call above
            // happens.
            if (!isTVSignedIn) {
                val signInInfo = BelsarioSenderSignInInfo(
                    signedIn,
                    signInType,
                    sinfo.optJSONObject("custom_data") ?: JSONObject(),
                    event.senderInfo
                )

                Logger.i(logTag, "Invoking onStartSignIn on adapter with senderSignInInfo = $signInInfo")

                // Passing the manager as the callback sends the adapter's reports to `onProgress`,
                // `onSuccess` and `onFailure`.
                adapter.onStartSignIn(signInInfo, this@BelsarioHomeSSOManager)
            }
        }
    }
}
