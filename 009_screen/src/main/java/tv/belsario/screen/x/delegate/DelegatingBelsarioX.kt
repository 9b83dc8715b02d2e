/*
 * Holds one wrapped IBelsarioX and maps each property and method one-to-one onto it. A chain of
 * subclasses therefore forms a stack in which each layer sees a call after the layers outside it.
 * State and members are read through the chain on every access, so they reflect the innermost
 * instance unless a layer overrides them.
 */
package tv.belsario.screen.x.delegate

import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.x.api.IBelsarioX
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.screen.x.api.model.state.BelsarioXState
import tv.belsario.utils.ICommandCallback

/**
 * Decorator over [IBelsarioX] that forwards every call to the extended instance;
 * subclasses override only the calls they change.
 */
abstract class DelegatingBelsarioX(extendedBelsarioX: IBelsarioX) : IBelsarioX {

    /**
     * Because this is private, subclasses reach the wrapped instance only through super calls.
     */
    private val extended = extendedBelsarioX

    override val state: BelsarioXState
        get() = extended.state

    override val members: List<BelsarioDevice>
        get() = extended.members

    override fun connect(
        connectionType: BelsarioXConnectionType,
        namespace: String,
        onEvent: (BelsarioXConnectionEvent, BelsarioXConnectionEventInfo) -> Unit,
    ) {
        extended.connect(connectionType, namespace, onEvent)
    }

    override fun disconnect() {
        extended.disconnect()
    }

    override fun send(message: BelsarioXMessage, callback: ICommandCallback<Unit>) {
        extended.send(message, callback)
    }

    override fun receive(onReceive: (BelsarioXMessage) -> Unit) {
        extended.receive(onReceive)
    }
}
