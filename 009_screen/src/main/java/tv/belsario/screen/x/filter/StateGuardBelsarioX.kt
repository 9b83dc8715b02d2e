/*
 * Fails send at once unless the wrapped instance reports READY; all other calls pass through
 * unchanged.
 */
package tv.belsario.screen.x.filter

import tv.belsario.screen.x.api.IBelsarioX
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.state.BelsarioXState
import tv.belsario.screen.x.delegate.DelegatingBelsarioX
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.BelsarioError

class StateGuardBelsarioX(extendedBelsarioX: IBelsarioX) : DelegatingBelsarioX(extendedBelsarioX) {

    override fun send(message: BelsarioXMessage, callback: ICommandCallback<Unit>) {
        // state comes from the wrapped chain, so any value other than READY, including the state
        // before connect, fails the callback, and the message never reaches the inner send.
        if (state != BelsarioXState.READY) {
            callback.onFailure(BelsarioError.newError("Not Connected!"))
            return
        }
        super.send(message, callback)
    }
}
