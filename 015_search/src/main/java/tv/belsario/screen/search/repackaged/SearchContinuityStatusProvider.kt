package tv.belsario.screen.search.repackaged

import tv.belsario.config.api.ConfigManager
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.session.SessionStateListener
import tv.belsario.screen.api.session.bicast.BelsarioBicastSessionManager
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.api.session.model.presence.PresenceEvent
import tv.belsario.screen.api.session.model.presence.PresenceEventResult
import tv.belsario.screen.search.api.BelsarioSearchManager
import tv.belsario.screen.status.R
import tv.belsario.screen.status.api.BelsarioContinuityStatus
import tv.belsario.screen.status.api.BelsarioContinuityStatusManager
import tv.belsario.screen.status.api.BelsarioContinuityStatusProvider
import tv.belsario.screen.status.api.builders.BelsarioContinuityButtonAppearanceBuilder
import tv.belsario.screen.status.api.builders.BelsarioContinuityStatusBuilder
import tv.belsario.screen.status.api.model.DeviceListItem
import tv.belsario.screen.status.api.types.BelsarioConnectionStatus
import tv.belsario.screen.status.api.types.BelsarioIconMode
import tv.belsario.screen.status.api.types.BelsarioModalSize
import tv.belsario.utils.Logger

/**
 * Provides search status updates for the Belsario SDK continuity system.
 * Listens to session state changes and presence events to broadcast
 * appropriate status updates when the user is on the search screen.
 *
 * Status Logic:
 *
 * 1. Mobile Search Inactive & Not Connected:
 *    - Conditions: no members are connected in the bicast session
 *    - Display: Modal with QR code (large modal)
 *
 * 2. Mobile Search Inactive & Connected:
 *    - Conditions: at least one member is connected in the bicast session
 *    - Display: Modal with connected devices + notification when a device joins
 */
class SearchContinuityStatusProvider : BelsarioContinuityStatusProvider {

    companion object {
        private const val TAG = "SearchStatusProvider"
    }

    /**
     * Nullable, and every use goes through ?. calls. With no manager, nothing is ever subscribed
     * and hasMembers stays false, so only the QR status is published.
     */
    private val bicastSessionManager: BelsarioBicastSessionManager? = Belsario.getInstance().bicastSessionManager
    private val continuityStatusManager = BelsarioContinuityStatusManager.instance
    private var currentStatus: BelsarioContinuityStatus? = null
    /**
     * Recomputed from the presence client's member list before each updateStatus call; it alone
     * picks which status is built.
     */
    private var hasMembers = false

    /**
     * Kept as a single instance so the remove call on exit passes the same object that entry
     * added.
     */
    private val sessionStateListener = SessionStateListener { state: Int ->
        onSessionStateChanged(state)
    }

    /**
     * Kept as a single instance so unsubscribe removes exactly what subscribe added.
     */
    private val presenceListener = PresenceListener()

    /**
     * Listens to presence events and updates status accordingly.
     */
    private inner class PresenceListener : (PresenceEventResult) -> Unit {
        override fun invoke(result: PresenceEventResult) {
            logDebug("PRESENCE", "${result.event} - ${result.device.friendlyName}")

            when (result.event) {
                PresenceEvent.JOIN -> {
                    // Update member status first, then update UI
                    val members = bicastSessionManager?.session?.memberPresenceClient?.members ?: emptyList()
                    logDebug("PRESENCE", "Members after join: ${members.size}")
                    // Must be set before updateStatus, which branches on it.
                    hasMembers = members.isNotEmpty()
                    updateStatus(result.device, isDeviceJoined = true)
                }
                PresenceEvent.LEAVE -> {
                    // Update member status first, then update UI
                    val members = bicastSessionManager?.session?.memberPresenceClient?.members ?: emptyList()
                    logDebug("PRESENCE", "Members after leave: ${members.size}")
                    hasMembers = members.isNotEmpty()
                    // If others remain connected, this rebuilds the connected status without a
                    // join notification. An empty list falls back to the QR status.
                    updateStatus(null, isDeviceJoined = false)
                }
                else -> { /* Ignore other events */ }
            }
        }
    }


    /**
     * Updates and publishes status based on current member presence.
     * Single source of truth for all status updates.
     */
    private fun updateStatus(device: BelsarioDevice?, isDeviceJoined: Boolean) {
        val status = if (hasMembers) {
            buildInactiveConnectedStatus(device, isDeviceJoined)
        } else {
            buildInactiveNotConnectedStatus()
        }

        publishStatus(status)
    }

    /**
     * Publishes a status to the continuity status manager.
     */
    private fun publishStatus(status: BelsarioContinuityStatus) {
        logDebug("STATUS_UPDATE", "Updating status: ${status.statusName}")
        // Cached before posting so getCurrentStatus and handleSmartPromptRequest reflect the
        // status just sent.
        currentStatus = status
        continuityStatusManager.post(status)
    }

    /**
     * Builds status for "Mobile Search Inactive & Not Connected" scenario.
     * Shows large modal with QR code to connect mobile device.
     */
    private fun buildInactiveNotConnectedStatus(): BelsarioContinuityStatus {
        val title = ConfigManager.getInstance().getFeatureStringConfig(
            "status.modal.appearance.search.mobileSearchInactiveNotConnected.large.title",
            "Search Easily with Your Phone"
        )
        val description = ConfigManager.getInstance().getFeatureStringConfig(
            "status.modal.appearance.search.mobileSearchInactiveNotConnected.large.description",
            "Type with your phone. Scan the QR code to get started!"
        )

        return BelsarioContinuityStatusBuilder()
            .setConnectionStatus(BelsarioConnectionStatus.NOT_CONNECTED)
            .setExtendedStatus("Mobile Search Inactive & Not Connected")
            .setStatusName("Mobile Search Inactive & Not Connected")
            .setStatusCategory(BelsarioSearchManager.STATUS_CATEGORY_SEARCH)
            .setButtonAppearance(
                BelsarioContinuityButtonAppearanceBuilder()
                    .setMode(BelsarioIconMode.Simple)
                    .setIconResId(R.drawable.vzb_cast_icon_not_connected)
                    .build()
            )
            .addModalBuilder(
                BelsarioModalSize.LARGE,
                SearchModalFactory.createLargeQrModal(
                    title = title,
                    description = description,
                    qrCodeContext = "connect_and_search",
                    mobileAppIcon = R.drawable.omni_app_logo
                )
            )
            .setShouldNotify(false)
            .setTerminal(false)
            .setScopedStatus(true)
            .build()
    }

    /**
     * Builds status for "Mobile Search Inactive & Connected" scenario.
     * Shows large modal with connected devices and notification when a new device joins.
     */
    private fun buildInactiveConnectedStatus(
        device: BelsarioDevice?,
        isDeviceJoined: Boolean
    ): BelsarioContinuityStatus {
        // Get all connected devices
        val members = bicastSessionManager?.session?.memberPresenceClient?.members ?: emptyList()
        // Each member is labeled "Connected". These are the members present at build time, not
        // only the one that just joined.
        val deviceItems = members.map { member ->
            DeviceListItem(member, "Connected")
        }

        // Get modal content from config
        val modalTitle = ConfigManager.getInstance().getFeatureStringConfig(
            "status.modal.appearance.search.mobileSearchInactiveConnected.large.title",
            "Phone Connected - Start Typing!"
        )
        val modalDescription = ConfigManager.getInstance().getFeatureStringConfig(
            "status.modal.appearance.search.mobileSearchInactiveConnected.large.description",
            "Start typing on your phone to search and see results instantly on your TV."
        )

        // Get timeout from config (in seconds, convert to milliseconds)
        val timeoutSeconds = ConfigManager.getInstance().getFeatureIntegerConfig(
            "status.modal.behaviour.search.statuses.mobileSearchInactiveConnected.timeoutInSeconds",
            10 // default 10 seconds
        )
        // Int multiplication, so the default of 10 gives 10000 ms. Values above 2,147,483 seconds
        // overflow.
        val timeoutMs = timeoutSeconds * 1000
        Logger.d(TAG, "Inactive connected status timeout: $timeoutSeconds seconds")

        // Build status
        val builder = BelsarioContinuityStatusBuilder()
            .setConnectionStatus(BelsarioConnectionStatus.CONNECTED)
            .setExtendedStatus("Mobile Search Inactive & Connected")
            .setStatusName("Mobile Search Inactive & Connected")
            .setStatusCategory(BelsarioSearchManager.STATUS_CATEGORY_SEARCH)
            .setButtonAppearance(
                BelsarioContinuityButtonAppearanceBuilder()
                    .setMode(BelsarioIconMode.Simple)
                    .setIconResId(R.drawable.vzb_cast_icon_connected)
                    .build()
            )
            .addModalBuilder(
                BelsarioModalSize.LARGE,
                SearchModalFactory.createLargeDeviceListModal(
                    title = modalTitle,
                    description = modalDescription,
                    deviceItems = deviceItems,
                    castIcon = R.drawable.vzb_cast_icon_connected,
                    timeoutMs = timeoutMs
                )
            )
            .setShouldNotify(true)
            .setTerminal(false)
            .setScopedStatus(true)

        // Add notification if a device just joined
        if (isDeviceJoined && device != null) {
            val notificationDescription = ConfigManager.getInstance().getFeatureStringConfig(
                "status.modal.appearance.search.mobileSearchInactiveConnected.notification.description",
                "Connected! Start typing on your phone to search."
            )
            builder.addNotificationBuilder(
                SearchModalFactory.createDeviceNotification(
                    DeviceListItem(device, notificationDescription),
                    timeoutMs
                )
            )
        }

        return builder.build()
    }


    /**
     * Handles session state changes and subscribes/unsubscribes from presence events.
     */
    private fun onSessionStateChanged(state: Int) {
        logDebug("SESSION_STATE", "State changed: $state")

        when (state) {
            // Only states 1 and 3 are acted on: 1 drops the presence subscription and 3 adds it.
            // Every other state is ignored.
            1 -> {
                bicastSessionManager?.session?.memberPresenceClient?.unsubscribe(presenceListener)
            }
            3 -> {
                bicastSessionManager?.session?.memberPresenceClient?.subscribe(presenceListener)
            }
            else -> { /* Ignore other states */ }
        }
    }

    /**
     * Called when the search screen is entered.
     * Sets up listeners and starts the status scope.
     */
    fun onSearchScreenEntered() {
        logDebug("SEARCH_SCREEN", "Search screen entered ")

        // Setup presence listener
        if (bicastSessionManager?.isConnected == true) {
            bicastSessionManager?.session?.memberPresenceClient?.subscribe(presenceListener)
        } else {
            bicastSessionManager?.addSessionStateListener(sessionStateListener)
        }

        // Check if there are already members connected
        val members = bicastSessionManager?.session?.memberPresenceClient?.members ?: emptyList()
        hasMembers = members.isNotEmpty()

        // Start status scope
        continuityStatusManager.startScope()

        // Set initial status based on whether members are connected
        val lastConnectedDevice = bicastSessionManager?.session?.memberPresenceClient?.members?.lastOrNull()
        // The scope is started just above, before the first post, because the status is scoped.
        // When members exist, the last one is passed as joined, so entering the screen also shows
        // a notification.
        updateStatus(lastConnectedDevice, isDeviceJoined = hasMembers)
    }

    /**
     * Called when the search screen is exited.
     * Removes listeners and stops the status scope.
     */
    fun onSearchScreenExited() {
        logDebug("SEARCH_SCREEN", "Search screen exited")

        // Both listeners are removed no matter which one entry registered.
        bicastSessionManager?.removeSessionStateListener(sessionStateListener)
        bicastSessionManager?.session?.memberPresenceClient?.unsubscribe(presenceListener)

        // Stop status scope
        continuityStatusManager.stopScope()

        // Clear status cache
        currentStatus = null
    }

    // ========== BelsarioContinuityStatusProvider Implementation ==========

    override fun getCurrentStatus(): BelsarioContinuityStatus? {
        // Null outside the search screen, because exit clears it.
        return currentStatus
    }

    /**
     * Only the not-connected QR status is returned for a smart prompt. A connected status or no
     * status returns null.
     */
    override fun handleSmartPromptRequest(): BelsarioContinuityStatus? {
        // Return latest status only if it's not connected
        return if (currentStatus?.connectionStatus == BelsarioConnectionStatus.NOT_CONNECTED) {
            currentStatus
        } else {
            null
        }
    }

    // ========== Logging Helper ==========

    /**
     * Logs a debug message under this component's tag.
     */
    private fun logDebug(action: String, message: String) {
        SearchLogger.logDebug(TAG, action, message)
    }
}
