/*
 * Connects a screen-side receiver client to a sync channel built by SyncChannelFactory, tracks its
 * connection state, and wraps outgoing events, hello and namespaced messages into sync message
 * objects before passing them to send. connect discards any earlier channel, builds a new one,
 * registers this object as its receiver and sets CONNECTING; the channel's status callback then
 * sets CONNECTED or NOT_CONNECTED and tells the caller's listener. Presence changes from the
 * channel are relayed to presenceCallback. Each incoming message stamps the last-receive time,
 * which connect resets to null.
 */
package tv.belsario.screen.session.pubnub

import androidx.annotation.VisibleForTesting
import java.util.Date
import org.json.JSONObject
import tv.belsario.config.api.ConfigManager
import tv.belsario.config.api.SyncChannelConfig
import tv.belsario.screen.sync.listener.ConnectionListener
import tv.belsario.screen.sync.receiver.BaseSyncReceiverClient
import tv.belsario.screen.sync.receiver.BaseSyncReceiverClient.ConnectionState
import tv.belsario.sync.IChannelProvider
import tv.belsario.sync.channel.base.BaseChannel
import tv.belsario.sync.channel.factory.SyncChannelFactory
import tv.belsario.sync.channel.model.PresenceEventResult
import tv.belsario.sync.message.HelloMessage
import tv.belsario.sync.message.SyncMessage
import tv.belsario.sync.message.SyncMessageEvent
import tv.belsario.sync.message.SyncMessageX
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Implementation for communicating via Pubnub for Screen side
 */
class PubnubScreenSession() : BaseSyncReceiverClient() {
  override fun getState(): ConnectionState {
    return state
  }

  init {
    // Starting at NOT_CONNECTED gives getState a value before connect is ever called.
    this.state = ConnectionState.NOT_CONNECTED
  }

  @VisibleForTesting
  internal constructor(channel: BaseChannel) : this() {
    this.channel = channel
  }

  override fun connect(
    channelConfig: SyncChannelConfig,
    deviceName: String,
    forceNewChannel: Boolean,
    connectionListener: ConnectionListener
  ) {
    super.connect(channelConfig, deviceName, forceNewChannel, connectionListener)

    // Dispose previously created channel
    if (channel != null) {
      if (channel != null) {
        // Disconnecting before dropping the reference keeps the old channel from staying connected
        // with no owner.
        channel!!.disconnect()
        channel = null
      }
    }

    // Create new channel
    channel = SyncChannelFactory.createPubnubChannelForTV(channelConfig)
    this.alias = deviceName

    // Clearing the time means it reflects only messages received on the new channel.
    setLastReceiveTime(null)

    // Add receivers and connect
    channel!!.addReceiver(this)
    // CONNECTING is set before the channel connects, so getState reports it while the connection
    // is pending until a callback overwrites it.
    this.state = ConnectionState.CONNECTING
    // Each outcome sets state and logs before notifying the listener, so the listener sees the
    // updated getState.
    channel!!.connect(object : IChannelProvider.IChannelStatusCallback {
      override fun onConnectionSuccess() {
        state = ConnectionState.CONNECTED
        logState()
        connectionListener.onConnectionSuccess()
      }

      override fun onConnectionFailure(belsarioError: BelsarioError) {
        state = ConnectionState.NOT_CONNECTED
        logState()
        connectionListener.onConnectionFailure(belsarioError)
      }

      override fun onDisconnection(belsarioError: BelsarioError) {
        // A drop after a successful connection also returns the state to NOT_CONNECTED.
        state = ConnectionState.NOT_CONNECTED
        logState()
        connectionListener.onDisconnection(belsarioError)
      }
    })

    // Register presence callbacks
    channel!!.setPresenceCallback(object : IChannelProvider.IPresenceCallback {
      override fun onPresenceChanged(presenceEventResult: PresenceEventResult?) {
        // If no presenceCallback is set, the change is dropped.
        presenceCallback?.onPresenceChanged(presenceEventResult)
      }
    })
  }

  override fun disconnect() {
    super.disconnect()
    // The reference is kept after disconnecting, so a later connect disconnects it again before
    // replacing it; the state becomes NOT_CONNECTED even when no channel exists.
    if (channel != null) {
      channel!!.disconnect()
    }
    this.state = ConnectionState.NOT_CONNECTED
    logState()
  }

  override fun sendEvent(eventName: String, eventData: JSONObject) {
    super.sendEvent(eventName, eventData)
    // The event name and data go into a SyncMessageEvent, which is sent with no completion
    // callback.
    val eventMessage = SyncMessageEvent()
    eventMessage.setEventName(eventName)
    eventMessage.setEventData(eventData)
    send(eventMessage, null)
    Logger.d(logTag, String.format("[%s] Sent EVENT message %s",
    PubnubScreenSession::class.java.simpleName, eventMessage))
  }

  override fun sayHello(senderId: String?) {
    val helloMessage = HelloMessage()
    // The senderId is stored through setType on the hello message.
    helloMessage.setType(senderId)
    send(helloMessage, null)
    Logger.d(logTag, String.format("[%s] Sent HELLO message %s",
        PubnubScreenSession::class.java.simpleName, helloMessage))
  }
  override fun sendNamespacedMessage(
    payload: JSONObject,
    namespace: String,
    commandCallback: ICommandCallback<Boolean>?
  ) {

    super.sendNamespacedMessage(payload, namespace, commandCallback)

    // With the config flag on, the namespace and payload travel in a SyncMessageX and the caller's
    // callback goes to send; otherwise the namespace becomes the event name.
    if (ConfigManager.getInstance().shouldUseSyncMessageX()) {
      val namespacedMessage = SyncMessageX()
      namespacedMessage.setNamespace(namespace)
      namespacedMessage.setPayload(payload);
      send(namespacedMessage, commandCallback)
      Logger.d(logTag, String.format("[%s] Sent X message %s",
      PubnubScreenSession::class.java.simpleName, namespacedMessage))
    } else {
      // Just send a regular event
      sendEvent(namespace, payload)
      // In the event path, success is reported right after sendEvent returns, not from any send
      // result.
      commandCallback?.onSuccess(true)
    }
  }

  override fun onReceive(syncMessage: SyncMessage?) {
    super.onReceive(syncMessage)
    // Every received message, including a null one, stamps the current time after the base
    // handling.
    setLastReceiveTime(Date())
  }

  fun timeSinceLastReceive(): BaseChannel {
    // Returns the current channel rather than a time, and throws NullPointerException when none is
    // set.
    return channel!!
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  fun setChannel(syncChannel: BaseChannel) {
    // The previous channel is replaced without being disconnected.
    channel = syncChannel
  }
}
