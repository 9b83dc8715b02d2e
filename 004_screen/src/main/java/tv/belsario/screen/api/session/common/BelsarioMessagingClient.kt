/*
 * Declares a namespaced messaging contract: each sent JSON payload is tagged with a namespace, and
 * receivers are registered per namespace and get the payload, a String and the sending device.
 */
package tv.belsario.screen.api.session.common

import org.json.JSONObject
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.utils.ICommandCallback

interface BelsarioMessagingClient {

    fun send(payload: JSONObject, namespace: String, callback: ICommandCallback<Unit>?)

    fun addReceiver(namespace: String, onReceive: (JSONObject, String, BelsarioDevice) -> Unit)

    fun removeReceiver(namespace: String, onReceive: (JSONObject, String, BelsarioDevice) -> Unit)
}
