/*
 * Tracks whether other devices are present in the bicast session and publishes a matching
 * continuity status. Session state changes reach onSessionStateChanged, which subscribes or
 * unsubscribes presenceListener. Presence JOIN and LEAVE events rebuild the status from the
 * presence client's current member list and hand it to updateStatus. updateStatus stores it in the
 * shared status field and posts it to BelsarioContinuityStatusManager. Text and the modal timeout
 * are read from ConfigManager each time a status is built, with the second argument used as the
 * fallback.
 */
package tv.belsario.screen.status.repackaged

import android.util.Log
import tv.belsario.config.api.ConfigManager
import tv.belsario.config.api.SDKMode
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.session.bicast.BelsarioBicastSessionManager
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.api.session.model.presence.PresenceEvent
import tv.belsario.screen.api.session.model.presence.PresenceEventResult
import tv.belsario.screen.status.R
import tv.belsario.screen.status.api.BelsarioContinuityStatus
import tv.belsario.screen.status.api.BelsarioContinuityStatusManager
import tv.belsario.screen.status.api.BelsarioContinuityStatusProvider
import tv.belsario.screen.status.api.builders.BelsarioContinuityButtonAppearanceBuilder
import tv.belsario.screen.status.api.builders.BelsarioContinuityStatusBuilder
import tv.belsario.screen.status.api.connection.BelsarioConnectionStatusInfo
import tv.belsario.screen.status.api.connection.BelsarioDeviceWithConnectionStatus
import tv.belsario.screen.status.api.model.DeviceListItem
import tv.belsario.screen.status.api.types.BelsarioConnectionStatus
import tv.belsario.screen.status.api.types.BelsarioIconMode
import tv.belsario.screen.status.api.types.BelsarioModalSize
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.BelsarioError

/**
 * Provides connection status based on presence information.
 */
class ConnectionStatusProvider : BelsarioContinuityStatusProvider {
  /**
   * May be null, and every use below goes through a safe call, so without a session manager no
   * listeners are registered and the status stays not connected.
   */
  private val bicastSessionManager: BelsarioBicastSessionManager? = Belsario.getInstance().bicastSessionManager
  /**
   * Shared by every method: getCurrentStatus and handleSmartPromptRequest read it, while
   * updateStatus and the config success callback replace it.
   */
  private var status: BelsarioContinuityStatus = buildNotConnectedStatus()

  init {
    bicastSessionManager?.addSessionStateListener { state ->
      onSessionStateChanged(state)
    }
    // Rebuilding on success lets the not-connected status pick up configured strings that may not
    // have been available when the field was first initialised.
    ConfigManager.getInstance().addConfigFetchCallback(object : ICommandCallback<SDKMode> {
      override fun onSuccess(value: SDKMode) {
        AndroidActionLogger.instance.info(
          TAG,"CONFIG_READY","Config fetch success")
        // This replaces status only while not connected, so a connected status set before the
        // fetch completed is kept.
        if (status.connectionStatus == BelsarioConnectionStatus.NOT_CONNECTED) {
          status = buildNotConnectedStatus()
          BelsarioContinuityStatusManager.instance.post(status)
        }
      }

      override fun onFailure(error: BelsarioError) {
        // A failed fetch leaves the current status untouched, so any fallback text used when
        // building it stays in place.
        AndroidActionLogger.instance.warning(
          TAG,"CONFIG_FAILED", "Config fetch failed: ${error.message}")
      }
    })
  }

  /**
   * Returns the stored status as is; also only adds a debug log and does not change the value.
   */
  override fun getCurrentStatus() = status.also {
    TaggedActionLogger.instance.debug(
      TAG,"GET_CURR", it.toString())
  }

  /**
   * Offers the prompt only while nothing is connected: a NOT_CONNECTED status is returned so it
   * can be shown, and any other status gives null.
   */
  override fun handleSmartPromptRequest(): BelsarioContinuityStatus? {
    return if (status.connectionStatus == BelsarioConnectionStatus.NOT_CONNECTED){
      TaggedActionLogger.instance.debug(
        TAG,"SMART_PROMPT", "Current status is NOT connected, returning current status")
      status
    } else {
      TaggedActionLogger.instance.debug(
        TAG,"SMART_PROMPT", "Current status is connected, returning null")
      null
    }
  }

  /**
   * Build the default (not connected) status.
   */
  fun buildNotConnectedStatus(): BelsarioContinuityStatus {
    // Both strings are looked up on every call, so a status built after the config fetch reflects
    // the configured text.
    val modalTitle = ConfigManager.getInstance().getFeatureStringConfig(
      "status.modal.appearance.connection.notConnected.large.title",
      "Better experience with TV + Mobile"
    )

    val modalDescription = ConfigManager.getInstance().getFeatureStringConfig(
      "status.modal.appearance.connection.notConnected.large.description",
      "Scan the QR code with your phone to easily " +
          "cast videos and control this TV App"
    )

    // Unlike the connected status, this one sets no status info, no timeout and no notification,
    // and shouldNotify is always false.
    return BelsarioContinuityStatusBuilder()
      .setConnectionStatus(BelsarioConnectionStatus.NOT_CONNECTED)
      .setStatusCategory("connection")
      .setButtonAppearance(
        BelsarioContinuityButtonAppearanceBuilder()
          .setMode(BelsarioIconMode.Simple)
          .setIconResId(R.drawable.vzb_cast_icon_not_connected)
          .build()
      )
      .addModalBuilder(
        BelsarioModalSize.LARGE,
        ModalFactory.createQrModal(
          title = modalTitle,
          description = modalDescription,
          qrCodeContext = "connect",
          mobileAppIcon = R.drawable.omni_app_logo
        )
      )
      .setShouldNotify(false)
      .setTerminal(false)
      .build()
  }

  /**
   * Build the connected status with device list.
   */
  private fun buildConnectedStatus(
    devices: List<BelsarioDevice>,
    newDevice: BelsarioDevice?,
    shouldNotify: Boolean
  ): BelsarioContinuityStatus {
    TaggedActionLogger.instance.debug(TAG,"CREATE_CONNECTED", "Devices: ${devices.size}")
    val modalTitle = ConfigManager.getInstance().getFeatureStringConfig(
      "status.modal.appearance.connection.connected.large.title",
      "Better experience with TV + Mobile"
    )
    val modalDesc = ConfigManager.getInstance().getFeatureStringConfig(
      "status.modal.appearance.connection.connected.large.description",
      "Use any connected device to start casting and control playback"
    )

    // Every listed member is marked CONNECTED; the list holds whoever the presence client reports,
    // not only the device that triggered the event.
    val devicesWithStatus = devices.map {
        BelsarioDeviceWithConnectionStatus(it, BelsarioConnectionStatus.CONNECTED)
    }

    // The modal rows use the fixed label "Connected", while the notification below reads its label
    // from config.
    val deviceListItems = devices.map {
        DeviceListItem(it, "Connected")
    }

    // Configured in seconds and converted to milliseconds for both the modal and the notification;
    // the default 10 gives timeoutMs = 10 * 1000 = 10000.
    val modalTimeoutSec = ConfigManager.getInstance().getFeatureIntegerConfig(
      "status.modal.behaviour.connection.statuses.connected.timeoutInSeconds",
      10
    )
    AndroidActionLogger.instance.debug(TAG,"CREATE_CONNECTED",
        "Timeout for connected modal: $modalTimeoutSec seconds")
    return BelsarioContinuityStatusBuilder()
      .setConnectionStatus(BelsarioConnectionStatus.CONNECTED)
      .setStatusCategory("connection")
      .setStatusInfo(BelsarioConnectionStatusInfo(devicesWithStatus))
      .setButtonAppearance(
        BelsarioContinuityButtonAppearanceBuilder()
          .setMode(BelsarioIconMode.Simple)
          .setIconResId(R.drawable.vzb_cast_icon_connected)
          .build()
      )
      .addModalBuilder(
        BelsarioModalSize.LARGE,
        ModalFactory.createDeviceListModal(
          title = modalTitle,
          description = modalDesc,
          deviceItems = deviceListItems,
          castIcon = R.drawable.vzb_cast_icon_connected,
          timeoutMs = modalTimeoutSec * 1000
        )
      )
      .setShouldNotify(shouldNotify)
      .apply {
        // Only a JOIN passes shouldNotify true together with a device, so a leave rebuilds the
        // list without a notification.
        if (shouldNotify && newDevice != null) {
          val deviceDescription = ConfigManager.getInstance().getFeatureStringConfig(
            "status.modal.appearance.connection.connected.notification.description",
            "Connected"
          )
          addNotificationBuilder(
            ModalFactory.createDeviceNotification(
              deviceItem = DeviceListItem(newDevice, deviceDescription),
              timeoutMs = modalTimeoutSec * 1000
            )
          )
        }
      }
      .setTerminal(false)
      .build()
  }

  /**
   * Handle presence events from other devices.
   */
  private val presenceListener: (PresenceEventResult) -> Unit = { result ->
    TaggedActionLogger.instance.debug(TAG,"PRESENCE", "${result.event} - ${result.device.friendlyName}")
    when (result.event) {
      PresenceEvent.JOIN -> {
        // Members come from the presence client at event time rather than from a local list; a
        // missing session or client yields an empty list, which still produces a CONNECTED status
        // here.
        val members = bicastSessionManager?.session?.memberPresenceClient?.members ?: emptyList()
        val newDevice = result.device
        Log.d(TAG, "Members after join: $members, new device: $newDevice")

        updateStatus(buildConnectedStatus(members, newDevice, true))
      }

      PresenceEvent.LEAVE -> {
        val remainingMembers = bicastSessionManager?.session?.memberPresenceClient?.members ?: emptyList()

        Log.d(TAG, "Members after leave: $remainingMembers")

        // An empty remaining list, including one caused by a missing session or client, falls back
        // to the not-connected QR status; otherwise the smaller list is shown without a
        // notification.
        if (remainingMembers.isEmpty()) {
          updateStatus(buildNotConnectedStatus())
        } else {
          updateStatus(buildConnectedStatus(remainingMembers, null, false))
        }
      }

      else -> {}
    }
  }


  /**
   * Handle session state changes.
   * State 3 subscribes to presence events, state 1 unsubscribes and reports not connected.
   */
  private fun onSessionStateChanged(state: Int) {
    TaggedActionLogger.instance.debug(TAG,"SESSION_STATE", "State changed: $state")
    // Any other state value is ignored, leaving the subscription and the current status unchanged.
    when (state) {
      3 -> {
        bicastSessionManager?.session?.memberPresenceClient?.subscribe(presenceListener)
      }
      // Unsubscribing first stops presenceListener from receiving later events through this
      // client, and the status is then reset to not connected whatever the last member list was.
      1 -> {
        bicastSessionManager?.session?.memberPresenceClient?.unsubscribe(presenceListener)
        updateStatus(buildNotConnectedStatus())
      }
    }
  }

  /**
   * Update status and notify listeners.
   */
  private fun updateStatus(newStatus: BelsarioContinuityStatus) {
    TaggedActionLogger.instance.debug(TAG,"STAT_CHG",
        "${status.connectionStatus} -> ${newStatus.connectionStatus}")
    // The field is assigned before posting, so getCurrentStatus already returns the new status
    // when the post happens.
    status = newStatus
    BelsarioContinuityStatusManager.instance.post(newStatus)
  }

  companion object {
    private const val TAG = "ConnectionStatusProvider"
  }
}
