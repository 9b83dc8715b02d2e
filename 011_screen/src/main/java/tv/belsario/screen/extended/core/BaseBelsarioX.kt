/*
 * Holds the state and listeners shared by session implementations, and turns each callback from
 * the underlying session into a READY or NOT_READY transition. Each transition runs in a fixed
 * order: state is updated, the connection listener is told, then the subclass hook runs, followed
 * by its Done hook. receive only stores the listener, but if the session is already READY it calls
 * onSessionReady at once. That way a receiver registered after the session became ready still gets
 * the ready handling.
 */
package tv.belsario.screen.extended.core

import tv.belsario.screen.api.session.SessionStateListener
import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.extended.api.BelsarioXSession
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEvent
import tv.belsario.screen.x.api.model.event.BelsarioXConnectionEventInfo
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.state.BelsarioXState
import tv.belsario.utils.Logger

/**
 * state starts NOT_READY and changes in sessionStateListener, or through setState from a subclass.
 * Subclasses must register that listener for it to move.
 */
abstract class BaseBelsarioX : BelsarioXSession {

    companion object {
        private const val TAG = "BelsarioXCore"
    }

    private var state: BelsarioXState = BelsarioXState.NOT_READY

    override fun getState(): BelsarioXState = state

    protected fun setState(state: BelsarioXState) { this.state = state }

    abstract override fun getMembers(): List<BelsarioDevice>

    protected var namespace: String = ""

    /**
     * Both listeners stay null until set, so a state change before then still updates state and
     * runs the hooks but notifies nobody.
     */
    protected var connectionListener: ((BelsarioXConnectionEvent, BelsarioXConnectionEventInfo) -> Unit)? = null

    protected var receiveListener: ((BelsarioXMessage) -> Unit)? = null

    override fun receive(onReceive: (BelsarioXMessage) -> Unit) {
        receiveListener = onReceive
        if (state == BelsarioXState.READY) {
            onSessionReady()
        }
    }

    protected val sessionStateListener = object : SessionStateListener {
        // No previous state is checked, so every callback counts. Any value other than 3 runs the
        // lost sequence, and a repeated 3 runs the whole ready sequence again, event and hooks
        // included.
        override fun onSessionStateChanged(newState: Int) {
            // 3 is the connected session state
            if (newState != 3) {
                Logger.d(
                    TAG,
                    "SessionStateListener: NOT_READY, namespace: $namespace, this: ${this@BaseBelsarioX}@BelsarioXCore"
                )
                state = BelsarioXState.NOT_READY
                connectionListener?.invoke(BelsarioXConnectionEvent.NOT_READY, BelsarioXConnectionEventInfo())
                onSessionLost()
                onSessionLostDone()
            } else {
                Logger.d(
                    TAG,
                    "SessionStateListener: CONNECTED, namespace: $namespace, this: ${this@BaseBelsarioX}@BelsarioXCore"
                )
                state = BelsarioXState.READY
                BelsarioXConnectionEventInfo().apply {
                    // members is read after state became READY, so a subclass getMembers already
                    // sees the ready state here.
                    members = this@BaseBelsarioX.members
                }.also { info ->
                    connectionListener?.invoke(BelsarioXConnectionEvent.READY, info)
                }
                onSessionReady()
                onSessionReadyDone()
            }
        }
    }

    protected abstract fun onSessionReady()

    protected abstract fun onSessionLost()

    protected abstract fun onSessionReadyDone()

    protected abstract fun onSessionLostDone()
}
