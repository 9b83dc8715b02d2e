/*
 * Defers building the real implementation until connect, where BelsarioXFactory picks one from the
 * connection type; state, members, send, receive and disconnect then forward to it. Reading state
 * or members, or calling send or receive, needs connect to have run first, because impl is only
 * assigned there. After disconnect, connect may run again and builds a new implementation.
 */
package tv.belsario.screen.x.api

import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.connection.BelsarioXFactory
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.screen.x.api.model.state.BelsarioXState
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.BelsarioError

// MARK: - Belsario X
class BelsarioX: IBelsarioX {

    // MARK: - Private Fields
    private lateinit var impl: IBelsarioX
    private var connected = false

    // MARK: - Public Members
    override val state: BelsarioXState get() = impl.state
    override val members: List<BelsarioDevice> get() = impl.members

    // MARK: - Public Methods
    override fun connect(connectionType: BelsarioXConnectionType, namespace: String, onEvent: (BelsarioXConnectionEvent, BelsarioXConnectionEventInfo) -> Unit) {

        // A second connect without a disconnect in between reports ERROR through the new onEvent
        // and keeps the existing implementation.
        if (connected) {
            onEvent(BelsarioXConnectionEvent.ERROR, BelsarioXConnectionEventInfo().also { it.error = BelsarioError.newError("Connect is already called") })
            return
        }

        this.connected = true

        /*
         * Create internal implementation
         */
        val belsarioX = BelsarioXFactory.createFor(connectionType).also { this.impl = it }

        belsarioX.connect(connectionType, namespace, onEvent)
    }

    override fun disconnect() {
        // Disconnect before connect is a no-op, so the unassigned impl is never touched here.
        if (!connected) {
            return
        }

        this.connected = false
        impl.disconnect()
    }

    override fun send(message: BelsarioXMessage, callback: ICommandCallback<Unit>) {
        impl.send(message, callback)
    }

    override fun receive(onReceive: (BelsarioXMessage) -> Unit) {
        impl.receive(onReceive)
    }
}
