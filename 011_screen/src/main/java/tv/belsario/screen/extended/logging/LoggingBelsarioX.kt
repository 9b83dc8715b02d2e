/*
 * Writes a log entry for each connect, disconnect, send and receive call, then forwards the call
 * through DelegatingBelsarioX. State and members reads pass through without logging. Each entry
 * carries the matching Action name, with a level set per call: INFO for connect and disconnect,
 * VERBOSE for every send, and DEBUG for registering a receiver.
 */
package tv.belsario.screen.extended.logging

import tv.belsario.screen.extended.api.BelsarioXSession
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.screen.extended.delegate.DelegatingBelsarioX
import tv.belsario.screen.protocol.action.Action as BelsarioXAction
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger

class LoggingBelsarioX(
    extendedBelsarioX: BelsarioXSession
) : DelegatingBelsarioX(extendedBelsarioX) {

    companion object {

        private val TAG = "BelsarioX"
    }


    override fun connect(
        connectionType: BelsarioXConnectionType,
        namespace: String,
        onEvent: (BelsarioXConnectionEvent, BelsarioXConnectionEventInfo) -> Unit
    ) {
        // The log is written before forwarding, so a connect that BelsarioX rejects as repeated is
        // still logged.
        Logger.log(
            TAG, null, BelsarioXAction.ActionConnect.toString(),
            "connection type = $connectionType, namespace = $namespace",
            Logger.TYPE.INFO
        )

        super.connect(connectionType, namespace, onEvent)
    }

    override fun disconnect() {
        Logger.log(
            TAG, null, BelsarioXAction.ActionDisconnect.toString(), "",
            Logger.TYPE.INFO
        )

        super.disconnect()
    }

    override fun send(message: BelsarioXMessage, callback: ICommandCallback<Unit>) {
        // The message is written through string interpolation, so the entry shows whatever that
        // message type's toString returns.
        Logger.log(
            TAG, null, BelsarioXAction.ActionSend.toString(),
            "message = $message",
            Logger.TYPE.VERBOSE
        )

        super.send(message, callback)
    }

    override fun receive(onReceive: (BelsarioXMessage) -> Unit) {
        Logger.log(
            TAG, null, BelsarioXAction.ActionAddReceiver.toString(), "",
            Logger.TYPE.DEBUG
        )

        // The delegate receives the wrapper rather than onReceive itself, so the object it holds
        // is not the one the caller passed.
        super.receive(LoggingReceiver(onReceive))
    }

    // Wraps the caller's receiver before it is handed to the delegate.
    private class LoggingReceiver(
        private val onReceive: (BelsarioXMessage) -> Unit
    ) : (BelsarioXMessage) -> Unit {
        /**
         * Passes each message straight on and logs nothing itself, so incoming messages produce no
         * log entry.
         */
        override fun invoke(message: BelsarioXMessage) {
            onReceive(message)
        }
    }
}
