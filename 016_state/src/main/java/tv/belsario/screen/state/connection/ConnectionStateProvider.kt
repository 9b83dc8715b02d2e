/*
 * Turns session state changes and member presence events into continuity states and pushes them to
 * BelsarioContinuityStateManager. The init block registers a session listener when the object is
 * built. On state 3 it takes the session's presence client and subscribes presenceCallback. On
 * state 1 it unsubscribes that client and reports NOT_CONNECTED. Between these two states, each
 * JOIN or LEAVE rebuilds the whole state from the session's current member list, so earlier states
 * are never patched.
 */
package tv.belsario.screen.state.connection

import android.annotation.SuppressLint
import android.util.Log
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.session.common.BelsarioMemberPresenceClient
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.api.session.model.presence.PresenceEvent
import tv.belsario.screen.api.session.model.presence.PresenceEventResult
import tv.belsario.screen.state.api.BelsarioContinuityStateManager
import tv.belsario.screen.state.api.model.BelsarioConnectionState
import tv.belsario.screen.state.api.model.BelsarioContinuityState
import tv.belsario.screen.state.connection.model.BelsarioConnectionStatusInfo
import tv.belsario.screen.state.connection.model.BelsarioDeviceWithConnectionStatus
import tv.belsario.utils.Logger

/**
 * Subscribes to session and presence events to derive a ConnectionState
 */
@SuppressLint("LongLogTag")
internal class ConnectionStateProvider {

    companion object {
        private const val TAG = "ConnectionStatusProvider"
    }

    /**
     * May be null; then init registers no listener, and this provider never reports any state.
     */
    private val sessionManager = Belsario.getInstance().bicastSessionManager

    /**
     * The client subscribed on state 3, kept because the session is already gone when state 1
     * arrives.
     */
    private var presenceClient: BelsarioMemberPresenceClient? = null

    /**
     * Held in a field so that the same function instance passed to subscribe is later passed to
     * unsubscribe.
     */
    private val presenceCallback: (presenceEventResult: PresenceEventResult) -> Unit = { result ->
        Logger.d(TAG, "PRESENCE", "${result.event} - ${result.device.friendlyName}")

        when (result.event) {
            PresenceEvent.JOIN -> {
                // Members come from the live session, not from the event; if the session or client
                // is missing, an empty list yields CONNECTED with no listed devices and only the
                // joining one.
                val members = sessionManager?.session?.memberPresenceClient?.members ?: listOf()
                val device = result.device
                Log.d(TAG, "Members after join: $members, new device: $device")
                updateStatus(createConnectedState(members, device))
            }
            PresenceEvent.LEAVE -> {
                val members = sessionManager?.session?.memberPresenceClient?.members ?: listOf()
                Log.d(TAG, "Members after leave: $members")
                // The last member leaving, like a disconnect, leads back to NOT_CONNECTED.
                if (members.isEmpty()) {
                    updateStatus(createNotConnectedState())
                } else {
                    // No device joined, so none is marked new; for example, two remaining members
                    // give CONNECTED listing those two.
                    updateStatus(createConnectedState(members, null))
                }
            }
            else -> {
                // Nothing to do
            }
        }
    }

    /**
     * Every state this class produces goes through here to the shared manager singleton, logged
     * first.
     */
    private fun updateStatus(newStatus: BelsarioContinuityState) {
        Logger.d(TAG, "STAT_CHG", "-> ${newStatus.connectionState}")
        BelsarioContinuityStateManager.getInstance().updateContinuityState(newStatus)
    }

    private fun createNotConnectedState() : BelsarioContinuityState {
        Logger.d(TAG, "CREATE_NOT_CONNECTED")
        // No status info is attached, so consumers get no device list when not connected.
        return BelsarioContinuityState(BelsarioConnectionState.NOT_CONNECTED, "", null)
    }

    /**
     * The new device is carried separately and is not added to the list, so if the members already
     * include it, it appears in both places.
     */
    private fun createConnectedState(devices: List<BelsarioDevice>, newlyConnectedDevice: BelsarioDevice?): BelsarioContinuityState {
        Logger.d(TAG, "CREATE_CONNECTED", "Devices: ${devices.size}")
        return BelsarioContinuityState(
            BelsarioConnectionState.CONNECTED, "", BelsarioConnectionStatusInfo(
                devices.map {
                    BelsarioDeviceWithConnectionStatus(
                        device = it,
                        connectionStatus = BelsarioConnectionState.CONNECTED
                    )
                },
                newlyConnectedDevice?.let {
                    BelsarioDeviceWithConnectionStatus(
                        device = it,
                        connectionStatus = BelsarioConnectionState.CONNECTED
                    )
                }
            )
        )
    }

    init {
        sessionManager?.addSessionStateListener {
            Logger.d(TAG, "SESSION_STATE", "State changed: $it")

            // 3: session ready, subscribe; 1: session gone, unsubscribe and report not connected
            when (it) {
                3 -> {
                    presenceClient = sessionManager?.session?.memberPresenceClient
                    presenceClient?.subscribe(presenceCallback)
                }
                1 -> {
                    presenceClient?.unsubscribe(presenceCallback)
                    presenceClient = null
                    // Reported even if no client was subscribed, e.g. when 1 arrives before any 3.
                    updateStatus(createNotConnectedState())
                }
            }
        }

    }
}
