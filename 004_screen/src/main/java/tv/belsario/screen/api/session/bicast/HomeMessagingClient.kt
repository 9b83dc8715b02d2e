/*
 * Adapts a SyncController to the BelsarioMessagingClient interface. Outgoing payloads are logged
 * and passed to syncController.sendMessage with their namespace. Incoming messages enter through
 * dispatch, which looks up the single receiver stored for that namespace and invokes it. Receivers
 * are keyed by namespace, so a later addReceiver for the same namespace replaces the earlier one.
 * The nested adapter turns the Boolean-result callback that sendMessage takes into the Unit-result
 * callback that callers supply.
 */
package tv.belsario.screen.api.session.bicast

import org.json.JSONObject
import tv.belsario.screen.api.session.common.BelsarioMessagingClient
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.json.SyncController
import tv.belsario.sync.logging.LogActionTag
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class HomeMessagingClient(private val syncController: SyncController) : BelsarioMessagingClient {

    companion object {
        private const val TAG = "VZBSDK_HomeMessagingClient"
    }

    /**
     * Holds at most one handler per namespace, because the map key is the namespace alone.
     */
    private val receivers = HashMap<String, (payload: JSONObject, namespace: String, sender: BelsarioDevice) -> Unit>()

    override fun send(payload: JSONObject, namespace: String, callback: ICommandCallback<Unit>?) {
        Logger.log(TAG, null, LogActionTag.ActionSend.toString(), "namespace = $namespace, payload = $payload", Logger.TYPE.VERBOSE)
        syncController.sendMessage(payload, namespace, UnitCallbackAdapter(callback))
    }

    override fun addReceiver(namespace: String, onReceive: (payload: JSONObject, namespace: String, sender: BelsarioDevice) -> Unit) {
        Logger.log(TAG, null, "RGTR-MSG", "namespace = $namespace", Logger.TYPE.DEBUG)
        // Overwrites any handler already registered for this namespace without notice.
        receivers[namespace] = onReceive
    }

    override fun removeReceiver(namespace: String, onReceive: (payload: JSONObject, namespace: String, sender: BelsarioDevice) -> Unit) {
        Logger.log(TAG, null, "UNRG-MSG", "namespace = $namespace", Logger.TYPE.DEBUG)
        // Drops the receiver for the namespace only if it is the given onReceive.
        if (receivers[namespace] == onReceive) {
            receivers.remove(namespace)
        }
    }

    fun dispatch(namespace: String, payload: JSONObject, device: BelsarioDevice) {
        Logger.log(TAG, null, LogActionTag.ActionReceive.toString(), "namespace = $namespace, payload = $payload device = $device", Logger.TYPE.VERBOSE)
        // If no handler is registered for the namespace, the message is dropped after being
        // logged.
        receivers[namespace]?.invoke(payload, namespace, device)
    }

    private class UnitCallbackAdapter(private val callback: ICommandCallback<Unit>?) : ICommandCallback<Boolean> {
        /**
         * The Boolean value is not inspected, so a success reported as false still reaches the
         * caller as onSuccess(Unit).
         */
        override fun onSuccess(value: Boolean) {
            callback?.onSuccess(Unit)
        }

        override fun onFailure(e: BelsarioError?) {
            // The error is passed through unchanged, including null.
            callback?.onFailure(e)
        }

    }
}
