/*
 * Writes one log entry for each public call before delegating it, tagged with the matching Action
 * name. It also logs every delivered message by wrapping the receive listener. Connect and
 * disconnect log at INFO, adding a receiver logs at DEBUG, and message contents log at VERBOSE.
 */
package tv.belsario.screen.x.logging

import tv.belsario.screen.x.api.IBelsarioX
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.screen.x.delegate.DelegatingBelsarioX
import tv.belsario.screen.protocol.action.Action
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger

class LoggingBelsarioX(extendedBelsarioX: IBelsarioX) : DelegatingBelsarioX(extendedBelsarioX) {

    companion object {
        private const val LOG_TAG = "BelsarioX"
    }

    override fun connect(
        connectionType: BelsarioXConnectionType,
        namespace: String,
        onEvent: (BelsarioXConnectionEvent, BelsarioXConnectionEventInfo) -> Unit,
    ) {

        // The entry is written before delegation, so it records the attempt even when an inner
        // layer rejects it or the connection never becomes ready.
        Logger.log(
            LOG_TAG,
            null,
            Action.ActionConnect.toString(),
            "connection type = $connectionType, namespace = $namespace",
            Logger.TYPE.INFO,
        )
        super.connect(connectionType, namespace, onEvent)
    }

    override fun disconnect() {
        Logger.log(
            LOG_TAG,
            null,
            Action.ActionDisconnect.toString(),
            "",
            Logger.TYPE.INFO,
        )
        super.disconnect()
    }

    override fun send(message: BelsarioXMessage, callback: ICommandCallback<Unit>) {
        // The message is rendered through its toString at VERBOSE level.
        Logger.log(
            LOG_TAG,
            null,
            Action.ActionSend.toString(),
            "message = $message",
            Logger.TYPE.VERBOSE,
        )

        super.send(message, callback)
    }

    override fun receive(onReceive: (BelsarioXMessage) -> Unit) {
        Logger.log(
            LOG_TAG,
            null,
            Action.ActionAddReceiver.toString(),
            "",
            Logger.TYPE.DEBUG,
        )
        // The inner layer gets a wrapper rather than onReceive itself, so each message is logged
        // before the caller's listener runs.
        super.receive {
            Logger.log(
                LOG_TAG,
                null,
                Action.ActionReceive.toString(),
                "Received message: $it",
                Logger.TYPE.VERBOSE,
            )
            onReceive.invoke(it)
        }
    }
}
