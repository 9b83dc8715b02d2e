/*
 * Bridges custom events between the app and the sync channel. Outgoing events run the inherited
 * handling, then are wrapped in a SyncMessageEvent and sent. Incoming SyncMessageEvents are turned
 * into CustomEvents for the app's event manager.
 */
package tv.belsario.screen.repackaged

import android.content.Context
import org.json.JSONObject
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.messages.CustomEvent
import tv.belsario.sync.message.SyncMessage
import tv.belsario.sync.message.SyncMessageEvent

class CustomEventSender(context: Context, client: BaseSyncReceiverClient2) : SyncReceiverExtension(context, client) {
    override fun sendEvent(name: String, data: JSONObject) {
        // The inherited handling runs first, before the sync message is built and sent.
        super.sendEvent(name, data)

        val message = SyncMessageEvent().apply {
            eventName = name
            eventData = data
        }

        this.send(message, null)
    }

    override fun onReceive(message: SyncMessage) {
        super.onReceive(message)

        // Only SyncMessageEvent is forwarded to the app; other message types get nothing beyond the
        // super handling.
        when (message) {
            is SyncMessageEvent -> {
                val customEvent = CustomEvent()
                customEvent.fromSyncMessageEvent(message)
                // If the event manager is null, the converted event is dropped without error.
                Belsario.getInstance().eventManager?.onEvent(customEvent)
            }
        }
    }
}
