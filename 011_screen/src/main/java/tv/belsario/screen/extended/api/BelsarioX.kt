/*
 * Hands callers one session object whose real implementation is chosen by ConnectionFactory from
 * the connection type when connect runs. Only one connect is accepted until disconnect clears the
 * flag, and a repeated call is reported to that call's own onEvent as an ERROR event. All other
 * calls go straight to impl. Until connect has run, impl is unset, and reading it throws
 * UninitializedPropertyAccessException.
 */
package tv.belsario.screen.extended.api

import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.screen.x.api.model.state.BelsarioXState
import tv.belsario.screen.x.factory.ConnectionFactory
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.BelsarioError

class BelsarioX : BelsarioXSession {
    private lateinit var impl: BelsarioXSession

    private var connected = false

    override fun getState(): BelsarioXState = impl.state

    override fun getMembers(): List<BelsarioDevice> = impl.members

    override fun connect(
        connectionType: BelsarioXConnectionType,
        namespace: String,
        onEvent: (BelsarioXConnectionEvent, BelsarioXConnectionEventInfo) -> Unit
    ) {
        if (connected) {
            BelsarioXConnectionEventInfo().apply {
                error = BelsarioError.newError("Connect is already called")
            }.also { info ->
                onEvent(BelsarioXConnectionEvent.ERROR, info)
            }
            return
        }
        connected = true

        // This is reassigned on every accepted connect, including one after a disconnect, and
        // anything registered on the previous impl stays with that object.
        impl = ConnectionFactory.create(connectionType)
        impl.connect(connectionType, namespace, onEvent)
    }

    override fun disconnect() {
        // Without a prior connect, impl was never set, so this guard also keeps disconnect from
        // touching the uninitialized lateinit.
        if (!connected) return
        connected = false
        impl.disconnect()
    }

    override fun send(message: BelsarioXMessage, callback: ICommandCallback<Unit>) {
        impl.send(message, callback)
    }

    override fun receive(onReceive: (BelsarioXMessage) -> Unit) {
        impl.receive(onReceive)
    }
}
