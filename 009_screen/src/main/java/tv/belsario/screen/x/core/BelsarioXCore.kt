/*
 * Shared base for the connection implementations that holds namespace, state and the two
 * listeners, and turns session state callbacks into connection events. State value 3 moves it to
 * READY, announces READY with the current members, then calls startReceiving and onConnected. Any
 * other value moves it to NOT_READY, announces NOT_READY, then calls onNotReady and
 * onDisconnected. Subclasses supply members and these hooks.
 */
package tv.belsario.screen.x.core

import tv.belsario.screen.api.session.SessionStateListener
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.x.api.IBelsarioX
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.state.BelsarioXState
import tv.belsario.utils.Logger

abstract class BelsarioXCore : IBelsarioX {

    companion object {
        private const val TAG = "BelsarioXCore"
    }

    // MARK: - Public Members
    override var state: BelsarioXState = BelsarioXState.NOT_READY

    override abstract val members: List<BelsarioDevice>

    // MARK: - Protected Fields
    protected var namespace: String = ""

    /**
     * Called with ?.invoke, so events raised while it is null are dropped.
     */
    protected var connectionListener: ((BelsarioXConnectionEvent, BelsarioXConnectionEventInfo) -> Unit)? = null
    protected var messageListener: ((BelsarioXMessage) -> Unit)? = null

    protected val sessionStateListener = object : SessionStateListener {
        override fun onSessionStateChanged(newState: Int) {
            when (newState) {
                // session connected
                3 -> {
                    Logger.d(TAG, "SessionStateListener: CONNECTED, namespace: $namespace, this: ${this@BelsarioXCore}@BelsarioXCore")

                    // Set before notifying, so a listener that reads state already sees READY.
                    state = BelsarioXState.READY

                    connectionListener?.invoke(
                        BelsarioXConnectionEvent.READY,
                        BelsarioXConnectionEventInfo().also { info ->
                            info.members = members
                        }
                    )

                    // startReceiving may run several times: on every state-3 callback and on each
                    // receive call made while READY.
                    startReceiving()
                    onConnected()
                }

                else -> {
                    Logger.d(TAG, "SessionStateListener: NOT_READY, namespace: $namespace, this: ${this@BelsarioXCore}@BelsarioXCore")

                    state = BelsarioXState.NOT_READY

                    connectionListener?.invoke(
                        BelsarioXConnectionEvent.NOT_READY,
                        BelsarioXConnectionEventInfo()
                    )

                    onNotReady()
                    onDisconnected()
                }
            }
        }
    }

    // MARK: - Public Methods
    override fun receive(onReceive: (BelsarioXMessage) -> Unit) {
        this.messageListener = onReceive

        // When not yet READY the handler is only stored; the next state-3 callback starts
        // receiving with it.
        if (state == BelsarioXState.READY) {
            startReceiving()
        }
    }

    // MARK: - Protected Methods
    protected abstract fun startReceiving()

    protected abstract fun onNotReady()
    protected abstract fun onConnected()
    protected abstract fun onDisconnected()
}
