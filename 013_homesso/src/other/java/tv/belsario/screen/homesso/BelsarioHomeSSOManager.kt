/*
 * Bridges a sign-in handshake between sender devices and the TV over one custom event channel.
 * initialize stores the adapter and registers for the event, so it must run before any request can
 * reach the adapter. A start_sign_in event asks the adapter whether the TV is signed in, and only
 * a false answer forwards the sender's sinfo to adapter.onStartSignIn. In the other direction,
 * updateSignInStatus broadcasts a sign_in_status event and then passes the state to the modal
 * manager.
 */
package tv.belsario.screen.homesso

import org.json.JSONObject
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.event.BelsarioEventHandler
import tv.belsario.screen.api.messages.CustomEvent
import tv.belsario.screen.homesso.model.BelsarioSenderSignInInfo
import tv.belsario.screen.homesso.model.BelsarioSignInStatus
import tv.belsario.screen.homesso.ui.SignInModalManager
import tv.belsario.screen.homesso.ui.SignInStateListener
import tv.belsario.screen.homesso.ui.BelsarioModalPreferences
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Singleton, so one adapter and one modal manager serve the whole app. It sends and receives on
 * the "tv.belsario.homesso.signin" event.
 */
object BelsarioHomeSSOManager : BelsarioEventHandler {

  private const val LOG_TAG = "VZBSSO_BelsarioHomeSSOManager"

  /**
   * Null until initialize runs, and onEvent drops start_sign_in requests while it is null.
   */
  private var adapter: IBelsarioHomeSSOAdapter? = null

  /**
   * Remembers the last state it was given, so repeated updateSignInStatus calls with the same
   * state are filtered there.
   */
  private val modalManager: SignInStateListener = SignInModalManager()

  /**
   * This instance defines the UI preferences for displaying modals to the users
   *
   * User can choose to display the preferred modal for the provided modal.
   * If needed, custom message and delay can be provided. If user doesn't specify the
   * modal preferences for success or information, default preferences will be used for these.
   */
  val modalPreferences: BelsarioModalPreferences = BelsarioModalPreferences()

  private fun sendSignInStatusEvent(status: BelsarioSignInStatus) {
    val signInEventData = JSONObject()
    signInEventData.put("sub_type", "sign_in_status")
    // The payload is the output of serialize(), which holds stype, sstate and custom_data.
    signInEventData.put("sstatus", status.serialize())
    val eventManager = Belsario.getInstance().eventManager
    // If the event manager is null, the status is dropped without any log.
    eventManager?.sendEventWithName("tv.belsario.homesso.signin", signInEventData)
  }

  fun initialize(homeSSOAdapter: IBelsarioHomeSSOAdapter) {
    Logger.i(LOG_TAG, "initialize invoked with adapter = $homeSSOAdapter")
    adapter = homeSSOAdapter
    Belsario.getInstance().eventManager?.registerForEvent("tv.belsario.homesso.signin", this)
  }

  fun updateSignInStatus(belsarioSignInStatus: BelsarioSignInStatus) {
    Logger.i(LOG_TAG, "updateSignInStatus invoked with BelsarioSignInStatus is $belsarioSignInStatus")
    sendSignInStatusEvent(belsarioSignInStatus)
    // The event goes out before the modal changes, and the modal reads the shared modalPreferences
    // as they are at this moment.
    modalManager.onSignInStateChanged(belsarioSignInStatus.status, modalPreferences)
  }

  override fun onEvent(event: CustomEvent) {
    Logger.d(LOG_TAG, "onEvent with event = $event")
    val eventType = event.eventType
    val eventData = event.eventData
    if ("tv.belsario.homesso.signin" == eventType) {
      val commandType = eventData.optString("sub_type")
      if ("start_sign_in" == commandType) {
        val senderSignInInfo = eventData.optJSONObject("sinfo");
        // optString returns an empty string for a missing stype, so signInType is null only when
        // sinfo itself is missing.
        val signInType = senderSignInInfo?.optString("stype")
        if (senderSignInInfo == null || signInType == null || adapter == null) {
          Logger.w(LOG_TAG, "Received onEvent with an invalid sign in type = $signInType")
          return
        }
        // The callback keeps sinfo and the type, and the adapter is read again when the callback
        // fires.
        adapter?.isSignedIn(signInType, TvSignInStatusCallback(senderSignInInfo, signInType))
      }
    }
  }

  private class TvSignInStatusCallback(val sinfo: JSONObject, val signInType: String) :
    ICommandCallback<Boolean> {

    override fun onSuccess(isTVSignedIn: Boolean?) {
      Logger.i(LOG_TAG, "TV sign in status fetched - is TV signed in = $isTVSignedIn")
      // Only an explicit false goes on, so true or null forwards nothing.
      if (isTVSignedIn == false) {
        // optBoolean gives false and optString gives an empty string when the sender leaves out
        // the key.
        val isSignedIn = sinfo.optBoolean("is_signed_in")
        val deviceModel = sinfo.optString("device_model")
        val deviceOs = sinfo.optString("device_os")
        val signInInfo = BelsarioSenderSignInInfo(
          isSignedIn,
          signInType,
          deviceOs,
          deviceModel,
          JSONObject()
        )
        Logger.i(LOG_TAG, "Invoking onStartSignIn on adapter")
        adapter?.onStartSignIn(signInInfo)
      }
    }

    override fun onFailure(error: BelsarioError?) {
      Logger.e(LOG_TAG, "Failure fetching TV's sign in status - ignoring")
    }
  }
}
