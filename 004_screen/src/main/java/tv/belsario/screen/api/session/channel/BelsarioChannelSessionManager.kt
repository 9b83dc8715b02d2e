/*
 * Connects to one channel at a time through a single DefaultMessagingClient and mirrors that
 * client's connection state. The connect and disconnect methods forward to the client and pass its
 * callbacks through. State changes come back through an internal listener that is registered at
 * construction. That listener stores the new state, builds or clears the session, and forwards
 * states 3 and 1 to the external listeners. The channel id must be stored before the client
 * reports state 3, so that the session can be built.
 */
package tv.belsario.screen.api.session.channel

import tv.belsario.screen.api.session.SessionStateListener
import tv.belsario.screen.messaging.channel.DefaultMessagingClient
import tv.belsario.sync.logging.LogActionTag
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * A session manager that manages a channel session and messaging client
 */
class BelsarioChannelSessionManager {

  /**
   * Non-null only from a state-3 report that had a known channel id until the next state-1 report.
   */
  var session: BelsarioChannelSession? = null
  private val messagingClient: DefaultMessagingClient = DefaultMessagingClient()
  /**
   * Starts at 1, the disconnected value, and is changed only by the internal listener.
   */
  var sessionState: Int = 1
  private val sessionStateListeners: MutableList<SessionStateListener> = ArrayList()
  private val sessionStateListener: SessionStateListener
  /**
   * Set by connect and read when state 3 arrives to build the session's channel info.
   */
  private var channelId: String? = null

  init {
    sessionStateListener = object : SessionStateListener {
      override fun onSessionStateChanged(newState: Int) {
        sessionState = newState

        if (newState == 3) {
          val currentChannelId = channelId
          // If state 3 arrives with no channel id, the state is still stored, but no session is
          // built and no external listener is told.
          if (currentChannelId != null) {
            Logger.log(
                LOG_TAG, null,
                LogActionTag.ActionConnectSuccess.toString(),
                "channel ID = $currentChannelId", Logger.TYPE.VERBOSE
            )
            session = BelsarioChannelSession(BelsarioChannelInfo(currentChannelId), messagingClient)
            for (listener in sessionStateListeners) {
              listener.onSessionStateChanged(newState)
            }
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

    messagingClient.registerListener(sessionStateListener)
  }

  fun connect(channelId: String, callback: ICommandCallback<BelsarioChannelInfo>) {
    Logger.log(
        LOG_TAG, null,
        LogActionTag.ActionConnect.toString(), "channel ID = $channelId", Logger.TYPE.INFO
    )

    // A call made while connecting returns without invoking either callback method.
    if (isConnecting) {
      Logger.log(
          LOG_TAG, null,
          LogActionTag.ActionConnect.toString(), "already connecting", Logger.TYPE.WARNING
      )
      return
    }

    if (isConnected) {
      // For the same channel, success is reported at once with fresh info, and the client is not
      // asked to connect again.
      if (this.channelId == channelId) {
        Logger.log(
            LOG_TAG, null,
            LogActionTag.ActionConnect.toString(),
            "already connected, duplicate connect request", Logger.TYPE.WARNING
        )
        callback.onSuccess(BelsarioChannelInfo(channelId))
        return
      }
      Logger.log(
          LOG_TAG, null,
          LogActionTag.ActionConnect.toString(),
          "connected to a different channel, disconnecting", Logger.TYPE.VERBOSE
      )
      // The disconnect outcome is ignored, and the new connect below is issued straight away
      // without waiting for it.
      disconnect(object : ICommandCallback<Unit> {
        override fun onSuccess(status: Unit) {
          // Nothing to do; the new connection follows
        }

        override fun onFailure(error: BelsarioError?) {
          // Nothing to do; the new connection follows
        }
      })
    }

    // Stored before the client connects so that the later state-3 report builds the session for
    // this id.
    this.channelId = channelId
    // Only the result is relayed here; the session itself is created by the state listener.
    messagingClient.connect(channelId, object : ICommandCallback<BelsarioChannelInfo> {
      override fun onSuccess(channelInfo: BelsarioChannelInfo) {
        callback.onSuccess(channelInfo)
      }

      override fun onFailure(error: BelsarioError?) {
        callback.onFailure(error)
      }
    })
  }

  fun disconnect(callback: ICommandCallback<Unit>) {
    Logger.log(
        LOG_TAG, null,
        LogActionTag.ActionDisconnect.toString(), "", Logger.TYPE.INFO
    )
    messagingClient.disconnect(object : ICommandCallback<Unit> {
      override fun onSuccess(status: Unit) {
        callback.onSuccess(status)
      }

      override fun onFailure(error: BelsarioError?) {
        callback.onFailure(error)
      }
    })
  }

  /**
   * Allows external classes to register as listeners for this class
   *
   * @param listener Session state listener
   */
  fun addSessionStateListener(listener: SessionStateListener) {
    Logger.log(LOG_TAG, null, "ADD-ST-LSTN", "", Logger.TYPE.VERBOSE)
    // There is no duplicate check, so a listener added twice is notified twice per change.
    sessionStateListeners.add(listener)
  }

  /**
   * Removes an individual session state listener;
   *
   * @param listener Session state listener
   */
  fun removeSessionStateListener(listener: SessionStateListener) {
    Logger.log(LOG_TAG, null, "RMV-ST-LSTN", "", Logger.TYPE.VERBOSE)
    // Removes only the first matching entry.
    sessionStateListeners.remove(listener)
  }

  // State 2 is connecting
  val isConnecting: Boolean
    get() = (sessionState == 2)

  // State 3 is connected
  val isConnected: Boolean
    get() = (sessionState == 3)

  companion object {
    const val LOG_TAG: String = "VZBSDK_BelsarioChannelSessionManager"
  }
}
