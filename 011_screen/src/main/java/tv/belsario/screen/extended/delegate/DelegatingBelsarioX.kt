/*
 * Forwards every BelsarioXSession call unchanged to the session given to the constructor.
 * Subclasses override only the calls they want to wrap and call super to pass them on. The class
 * is abstract, but it has no abstract members, so it serves only as a base for wrappers such as
 * LoggingBelsarioX.
 */
package tv.belsario.screen.extended.delegate

import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.extended.api.BelsarioXSession
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.screen.x.api.model.state.BelsarioXState
import tv.belsario.utils.ICommandCallback

abstract class DelegatingBelsarioX(
    extendedBelsarioX: BelsarioXSession
) : BelsarioXSession {

    /**
     * Fixed at construction; state and members are read from it on each call and never cached
     * here.
     */
    private val delegate: BelsarioXSession = extendedBelsarioX

    override fun getState(): BelsarioXState = delegate.state

    override fun getMembers(): List<BelsarioDevice> = delegate.members

    override fun connect(
        connectionType: BelsarioXConnectionType,
        namespace: String,
        onEvent: (BelsarioXConnectionEvent, BelsarioXConnectionEventInfo) -> Unit
    ) {
        delegate.connect(connectionType, namespace, onEvent)
    }

    override fun disconnect() {
        delegate.disconnect()
    }

    override fun send(message: BelsarioXMessage, callback: ICommandCallback<Unit>) {
        delegate.send(message, callback)
    }

    override fun receive(onReceive: (BelsarioXMessage) -> Unit) {
        delegate.receive(onReceive)
    }
}
