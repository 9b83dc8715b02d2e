/*
 * Tracks the bicast connection status and pushes each change to subscribed callbacks. On
 * construction it registers handleSessionState with the session manager. A session state of 3
 * attaches presenceCallback to the session's member presence client. A state of 1 detaches that
 * callback and resets the status to not connected. JOIN and LEAVE events reread the member list
 * and pass a new status to updateStatus, which stores it for currentStatus and notifies each
 * callback.
 */
package tv.belsario.screen.api.session.bicast.status

import android.util.Log
import logging.TaggedLogger
import tv.belsario.screen.api.session.bicast.BelsarioBicastSessionManager
import tv.belsario.screen.api.session.common.IPresenceCallback
import tv.belsario.screen.api.session.model.presence.PresenceEvent
import tv.belsario.screen.api.session.model.presence.PresenceEventResult
import tv.belsario.screen.status.api.BelsarioContinuityStatus
import tv.belsario.screen.status.api.BelsarioContinuityStatusProvider
import tv.belsario.utils.Logger

/**
 * BelsarioContinuityStatusProvider implementation that listens to session state and presence events
 * to derive the current Bicast connection status.
 */
class ConnectionStatusProvider(
    private val sessionManager: BelsarioBicastSessionManager
) : BelsarioContinuityStatusProvider {
    companion object {
        private const val TAG = "ConnectionStatusProvider"
        // log type
        private const val TAG_GET_CURR = "GET_CURR"
        private const val TAG_SESSION_STATE = "SESSION_STATE"
        private const val TAG_PRESENCE = "PRESENCE"
        private const val TAG_STAT_CHG = "STAT_CHG"
        private const val TAG_SUB_ADD = "SUB_ADD"
        private const val TAG_SUB_REM = "SUB_REM"
        private const val TAG_NOTIFY = "NOTIFY"
        private const val TAG_CALLBACK_ERR = "[CALLBACK_ERR]"
    }

    /**
     * Because this is a set, subscribing the same function reference twice keeps one entry, and
     * unsubscribe removes only an equal reference.
     */
    private val callbacks = mutableSetOf<(BelsarioContinuityStatus) -> Unit>()
    private var latestStatus: BelsarioContinuityStatus = BicastNotConnectedStatus()
    override val currentStatus: BelsarioContinuityStatus
        get() {
            TaggedLogger.instance.log(TAG, "", TAG_GET_CURR, latestStatus.status, Logger.TYPE.DEBUG)
            return latestStatus
        }

    init {
        sessionManager.addSessionStateListener(::handleSessionState)
    }

    private fun handleSessionState(state: Int) {
        TaggedLogger.instance.log(TAG, "", TAG_SESSION_STATE, "State changed: $state", Logger.TYPE.DEBUG)

        // Any other state value is logged and leaves the status unchanged.
        when (state) {
            // This only attaches the callback, and the status stays as it is until a presence
            // event arrives. A null session or client means nothing is registered.
            3 -> {
                sessionManager.session?.memberPresenceClient?.addPresenceCallback(presenceCallback)
            }
            // A null session skips the removal but the status is still reset.
            1 -> {
                sessionManager.session?.memberPresenceClient?.removePresenceCallback(presenceCallback)
                updateStatus(BicastNotConnectedStatus())
            }
        }
    }

    private val presenceCallback = object : IPresenceCallback {
        override fun onPresenceChanged(presence: PresenceEventResult) {
            TaggedLogger.instance.log(TAG, "", TAG_PRESENCE, "${presence.event} - ${presence.device.friendlyName}", Logger.TYPE.DEBUG)
            when(presence.event) {
                PresenceEvent.JOIN -> {
                    // The whole member list is reread instead of using the event's device. A null
                    // session or client gives an empty list, which is still reported as connected
                    // here.
                    val members = sessionManager.session?.memberPresenceClient?.members ?: emptyList()
                    Log.d(TAG, "Members after join: $members")
                    updateStatus(BicastConnectedStatus(members))
                }
                PresenceEvent.LEAVE -> {
                    val members = sessionManager.session?.memberPresenceClient?.members ?: emptyList()
                    Log.d(TAG, "Members after leave: $members")
                    // For example, with two members, one leaving leaves one member and the status
                    // stays connected. When the last member leaves, the list is empty and the
                    // status becomes not connected.
                    when {
                        members.isEmpty() -> updateStatus(BicastNotConnectedStatus())
                        else -> updateStatus(BicastConnectedStatus(members))
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Callbacks are notified even when the new status matches the old one, so repeated JOIN events
     * reach every callback each time.
     */
    private fun updateStatus(newStatus: BelsarioContinuityStatus) {
        TaggedLogger.instance.log(TAG, "", TAG_STAT_CHG, "${latestStatus.status} -> ${newStatus.status}", Logger.TYPE.DEBUG)
        latestStatus = newStatus
        notifyCallbacks(newStatus)
    }

    private fun notifyCallbacks(status: BelsarioContinuityStatus) {
        TaggedLogger.instance.log(TAG, "", TAG_NOTIFY, "Notifying ${callbacks.size} callbacks", Logger.TYPE.DEBUG)
        // Each callback runs in its own try block, so an Exception from one is logged and the
        // remaining callbacks still receive the status.
        callbacks.forEach { cb ->
            try {
                cb(status)
            } catch (e: Exception) {
                Logger.e(TAG, "$TAG_CALLBACK_ERR Failed to notify callback", e)
            }
        }
    }

    override fun subscribe(callback: (BelsarioContinuityStatus) -> Unit) {
        TaggedLogger.instance.log(TAG, "", TAG_SUB_ADD, "Adding callback", Logger.TYPE.DEBUG)
        callbacks.add(callback)
    }

    override fun unsubscribe(callback: (BelsarioContinuityStatus) -> Unit) {
        TaggedLogger.instance.log(TAG, "", TAG_SUB_REM, "Removing callback", Logger.TYPE.DEBUG)
        callbacks.remove(callback)
    }
}
