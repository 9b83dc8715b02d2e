/*
 * Defines channel-wide messaging without namespaces: send publishes a payload with an optional
 * Unit callback, and each receiver gets the payload together with the sending device.
 */
package tv.belsario.screen.api.session.broadcast

import org.json.JSONObject
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.utils.ICommandCallback

interface BelsarioBroadcastMessagingClient {
    fun send(payload: JSONObject, callback: ICommandCallback<Unit>?)
    fun addReceiver(onReceive: (payload: JSONObject, sender: BelsarioDevice) -> Unit)
    fun removeReceiver(onReceive: (payload: JSONObject, sender: BelsarioDevice) -> Unit)
}
