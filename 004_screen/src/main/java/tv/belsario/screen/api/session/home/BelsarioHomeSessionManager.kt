package tv.belsario.screen.api.session.home

import tv.belsario.screen.api.session.SessionStateListener
import tv.belsario.screen.api.session.bicast.HomeMessagingClient
import tv.belsario.screen.core.SdkContext
import tv.belsario.sync.logging.LogActionTag
import tv.belsario.utils.Logger

class BelsarioHomeSessionManager {

  var session: BelsarioHomeSession? = null
  private val sessionStateListeners: MutableList<SessionStateListener> = ArrayList()
  private val sessionStateListener: SessionStateListener
  var sessionState: Int = 1

  init {
    sessionStateListener = object : SessionStateListener {
      override fun onSessionStateChanged(newState: Int) {
        sessionState = newState

        // Only states 3 and 1 notify listeners; other states just update sessionState.
        if (newState == 3) {
          Logger.log(
              LOG_TAG, null,
              LogActionTag.ActionConnectSuccess.toString(), "", Logger.TYPE.VERBOSE
          )

          // Each connection gets a fresh HomeMessagingClient rather than reusing one.
          session = BelsarioHomeSession(HomeMessagingClient(SdkContext.getInstance().syncController))

          for (listener in sessionStateListeners) {
            listener.onSessionStateChanged(newState)
          }
        } else if (newState == 1) {
          Logger.log(
              LOG_TAG, null,
              LogActionTag.ActionDisconnect.toString(), "", Logger.TYPE.VERBOSE
          )

          session = null

          for (listener in sessionStateListeners) {
            listener.onSessionStateChanged(newState)
          }
        }
      }
    }

    val syncController = SdkContext.getInstance().syncController
    // Seeded from the sync controller so isConnected is right from the start. If already
    // connected, the state listener runs once now and creates the session.
    sessionState =
        syncController.sessionState
    if (sessionState == 3) sessionStateListener.onSessionStateChanged(3)
    syncController.addSessionStateListener(sessionStateListener)
  }

  /**
   * Allows external classes to register as listeners for this class
   *
   * @param listener Session state listener
   */
  fun addSessionStateListener(listener: SessionStateListener) {
    Logger.log(LOG_TAG, null, "ADD-ST-LSTN", "", Logger.TYPE.VERBOSE)
    sessionStateListeners.add(listener)
  }

  /**
   * Removes an individual session state listener;
   *
   * @param listener Session state listener
   */
  fun removeSessionStateListener(listener: SessionStateListener) {
    Logger.log(LOG_TAG, null, "RMV-ST-LSTN", "", Logger.TYPE.VERBOSE)
    sessionStateListeners.remove(listener)
  }

  // State 2 is connecting
  val isConnecting: Boolean
    get() = (sessionState == 2)

  // State 3 is connected
  val isConnected: Boolean
    get() = (sessionState == 3)

  companion object {
    private const val LOG_TAG: String = "VZBSDK_BelsarioHomeSessionManager"
  }
}
