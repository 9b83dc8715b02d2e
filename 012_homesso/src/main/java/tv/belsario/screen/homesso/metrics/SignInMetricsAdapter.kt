/*
 * Feeds home SSO sign-in data into the metrics system in two ways. As an attributes provider,
 * getAttributes runs a SignInInfoCommand against the adapter and turns the returned list into a
 * JSON object that holds a USER_INFO array. A command failure or a conversion exception is
 * reported as a failure through that same callback. logSignInReceived and logSignInStatus build
 * their own events, and each one starts from addCommonAttributes, which adds the SDK version and,
 * when senderInfo has been set, the sender's details. senderInfo is the only mutable state, so it
 * must be assigned before logging for the sender fields to appear.
 */
package tv.belsario.screen.homesso.metrics

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import tv.belsario.metrics.IMetrics
import tv.belsario.metrics.MetricsProperties
import tv.belsario.metrics.BelsarioAttributesProvider
import tv.belsario.metrics.BelsarioMetricsProvider
import tv.belsario.screen.api.messages.SenderInfo
import tv.belsario.screen.homesso.IBelsarioHomeSSOAdapter
import tv.belsario.screen.homesso.command.SignInInfoCommand
import tv.belsario.screen.homesso.metrics.MetricsKeys.IS_REMOTE_SIGNED_IN
import tv.belsario.screen.homesso.metrics.MetricsKeys.IS_SCREEN_SIGNED_IN
import tv.belsario.screen.homesso.metrics.MetricsKeys.SCREEN_SIGN_IN_STATUS
import tv.belsario.screen.homesso.metrics.MetricsKeys.SDK_VERSION
import tv.belsario.screen.homesso.metrics.MetricsKeys.SIGN_IN_RECEIVED_EVENT
import tv.belsario.screen.homesso.metrics.MetricsKeys.SIGN_IN_STATUS_EVENT
import tv.belsario.screen.homesso.metrics.MetricsKeys.SIGN_IN_TYPE
import tv.belsario.screen.homesso.metrics.MetricsKeys.USER_ADDITIONAL_INFO
import tv.belsario.screen.homesso.metrics.MetricsKeys.USER_ID
import tv.belsario.screen.homesso.metrics.MetricsKeys.USER_INFO
import tv.belsario.screen.homesso.metrics.MetricsKeys.USER_LOGIN
import tv.belsario.screen.homesso.metrics.MetricsKeys.USER_LOGIN_TYPE
import tv.belsario.screen.homesso.metrics.MetricsKeys.USER_NAME
import tv.belsario.screen.homesso.metrics.MetricsKeys.USER_SUBSCRIPTION_RENEWAL_TYPE
import tv.belsario.screen.homesso.metrics.MetricsKeys.USER_SUBSCRIPTION_TYPE
import tv.belsario.screen.homesso.metrics.MetricsKeys.USER_SUBSCRIPTION_VALUE
import tv.belsario.screen.homesso.model.BelsarioSignInInfo
import tv.belsario.screen.homesso.model.BelsarioSignInState
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Metrics adapter for home SSO sign-in tracking.
 * Provides common user properties for all metrics events.
 * 
 * @param adapter The Home SSO integrator's adapter
 */
internal class SignInMetricsAdapter(private val context: Context, private val adapter: IBelsarioHomeSSOAdapter) : BelsarioAttributesProvider {

    companion object {
        private const val TAG = "VZBSSO_MetricsAdapter"
    }

    /**
     * Fetched once per instance and shared by the provider registration and both log methods.
     */
    private val metrics: IMetrics = BelsarioMetricsProvider.getBelsarioMetrics()

    // Sender info added to the common attributes of each event
    var senderInfo: SenderInfo? = null

    init {
        // Initialization runs before addProvider below, so the provider is registered on an
        // initialized metrics object.
        metrics.init(false, context)

        // Register attributes provider for all events
        metrics.addProvider(this, ".*")
    }

    /**
     * Gets the sign-in information and converts it to a list of attributes.
     */
    override fun getAttributes(callback: ICommandCallback<JSONObject>) {
        // A new command is built for each request, so each attributes lookup reads the timeout
        // from the current config.
        SignInInfoCommand(adapter)
            .execute(object : ICommandCallback<List<BelsarioSignInInfo>> {
                override fun onSuccess(belsarioSignInInfo: List<BelsarioSignInInfo>?) {
                    // Only the JSON conversion is guarded here. Its exceptions become a
                    // COMMAND_FAILED failure instead of escaping from onSuccess, and
                    // callback.onSuccess is reached only if conversion completes.
                    try {
                        val signInJson = toSignInListJson(belsarioSignInInfo)
                        callback.onSuccess(signInJson)
                    } catch (e: Exception) {
                        reportException(e, callback)
                    }
                }

                override fun onFailure(error: BelsarioError?) {
                    reportError(error, callback)
                }
            })
    }

    /**
     * Converts a list of sign-in info to a JSON object.
     */
    private fun toSignInListJson(belsarioSignInInfo: List<BelsarioSignInInfo>?): JSONObject {
        val signInListJson = JSONObject()
        val signInInfoArray = JSONArray()

        // A null list and an empty list both give {USER_INFO: []}. Two entries give an array of
        // two objects in list order.
        belsarioSignInInfo?.forEach { signInInfo ->
            signInInfoArray.put(toSignInInfoJson(signInInfo))
        }

        signInListJson.put(USER_INFO, signInInfoArray)

        return signInListJson
    }

    /**
     * Converts a sign-in info to a JSON object.
     */
    private fun toSignInInfoJson(belsarioSignInInfo: BelsarioSignInInfo): JSONObject {
        val signInInfoJson = JSONObject()

        signInInfoJson.put(USER_LOGIN_TYPE, belsarioSignInInfo.signInType)
        signInInfoJson.put(USER_LOGIN, belsarioSignInInfo.userLogin)
        // With org.json, put with a null value removes the key, so a null userName or subscription
        // field is left out of the object rather than written as null.
        signInInfoJson.put(USER_NAME, belsarioSignInInfo.userName)
        signInInfoJson.put(USER_SUBSCRIPTION_TYPE, belsarioSignInInfo.userSubscriptionType)
        signInInfoJson.put(USER_SUBSCRIPTION_VALUE, belsarioSignInInfo.userSubscriptionValue)
        signInInfoJson.put(USER_SUBSCRIPTION_RENEWAL_TYPE, belsarioSignInInfo.userSubscriptionRenewalType)
        // Unlike the string fields, this value is nested as a whole JSON object under
        // USER_ADDITIONAL_INFO.
        belsarioSignInInfo.userAdditionalInfo?.let {
            signInInfoJson.put(USER_ADDITIONAL_INFO, it)
        }
        return signInInfoJson
    }

    private fun reportException(e: Exception, callback: ICommandCallback<JSONObject>) {
        Logger.e(TAG, "Failed to get sign in info for metrics attributes", e)
        // Every conversion failure uses the COMMAND_FAILED code, and the exception message falls
        // back to fixed text when it is null.
        callback.onFailure(
            BelsarioError.newError(
                "COMMAND_FAILED",
                e.message ?: "Unknown error occurred"
            )
        )
    }

    private fun reportError(error: BelsarioError?, callback: ICommandCallback<JSONObject>) {
        Logger.e(TAG, "Failed to get sign in info: ${error?.message}")
        // A null error still produces exactly one onFailure call, with a generic error in its
        // place.
        callback.onFailure(error ?: BelsarioError.newError("Unknown error occurred"))
    }

    /**
     * Report SCREEN_HOMESSO_SIGNIN_RECEIVED event.
     *
     * @param isScreenSignedIn Whether the screen is signed in
     * @param isRemoteSignedIn Whether the remote (sender) is signed in
     * @param signInType Type of sign-in config
     */
    fun logSignInReceived(isScreenSignedIn: Boolean, isRemoteSignedIn: Boolean, signInType: String) {
        val event = JSONObject()
        // Common attributes are added first, then the flags and sign-in type specific to this
        // event.
        addCommonAttributes(event)

        event.put(IS_SCREEN_SIGNED_IN, isScreenSignedIn)
        event.put(IS_REMOTE_SIGNED_IN, isRemoteSignedIn)
        event.put(SIGN_IN_TYPE, signInType)

        metrics.log(SIGN_IN_RECEIVED_EVENT, event)
    }

    /**
     * Report SCREEN_HOMESSO_SIGNIN_STATUS event.
     *
     * @param isRemoteSignedIn Whether the remote (sender) is signed in
     * @param signInState Screen sign-in status (not_started, in_progress, completed, failed, cancelled)
     * @param userId User ID (optional)
     * @param signInType Type of sign-in config
     */
    fun logSignInStatus(
        isRemoteSignedIn: Boolean,
        signInState: BelsarioSignInState,
        userId: String? = null,
        signInType: String
    ) {
        val event = JSONObject()
        addCommonAttributes(event)

        // The screen counts as signed in only for SIGN_IN_COMPLETED. For example,
        // SIGN_IN_IN_PROGRESS logs false with the status "in_progress".
        val isScreenSignedIn = signInState == BelsarioSignInState.SIGN_IN_COMPLETED
        event.put(IS_SCREEN_SIGNED_IN, isScreenSignedIn)
        event.put(IS_REMOTE_SIGNED_IN, isRemoteSignedIn)
        event.put(SCREEN_SIGN_IN_STATUS, signInState.value)
        // USER_ID is left out when userId is null, which is the default.
        userId?.let { event.put(USER_ID, it) }
        event.put(SIGN_IN_TYPE, signInType)

        metrics.log(SIGN_IN_STATUS_EVENT, event)
    }

    private fun addCommonAttributes(json: JSONObject) {
        // This fixed version string goes into both events this class logs, but not into the
        // attributes from getAttributes.
        json.put(SDK_VERSION, "1.0.6-t-play-demo-ad-companion-3")
        // Sender keys are written only while senderInfo is set. Any sender field that is null
        // leaves its key out, because put with null removes it.
        if (senderInfo != null) {
            json.put(MetricsProperties.Key.REMOTE_FRIENDLY_NAME.toString(), senderInfo?.friendlyName)
            json.put(MetricsProperties.Key.REMOTE_DEVICE_ID.toString(), senderInfo?.deviceId)
            json.put(MetricsProperties.Key.REMOTE_DEVICE_TYPE.toString(), senderInfo?.deviceType)
            json.put(MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID.toString(), senderInfo?.sessionId)
        }
    }
}
