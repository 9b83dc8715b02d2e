package tv.belsario.screen.x.api

import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.screen.x.api.model.state.BelsarioXState
import tv.belsario.utils.ICommandCallback

// MARK: - Belsario X
interface IBelsarioX {

    // MARK: - Public Members
    val state: BelsarioXState
    /**
     * Device list of the current session, as reported by the implementation that connect creates.
     */
    val members: List<BelsarioDevice>

    // MARK: - Public Methods
    fun connect(connectionType: BelsarioXConnectionType, namespace: String, onEvent: (BelsarioXConnectionEvent, BelsarioXConnectionEventInfo) -> Unit)
    fun disconnect()
    fun send(message: BelsarioXMessage, callback: ICommandCallback<Unit>)
    /**
     * In BelsarioXCore each call replaces the earlier handler, so only one handler is active at a
     * time.
     */
    fun receive(onReceive: (BelsarioXMessage) -> Unit)
}
