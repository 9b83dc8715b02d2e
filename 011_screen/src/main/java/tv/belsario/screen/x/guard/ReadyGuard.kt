package tv.belsario.screen.x.guard

import tv.belsario.screen.extended.api.BelsarioXSession
import tv.belsario.screen.extended.delegate.DelegatingBelsarioX
import tv.belsario.screen.x.api.model.message.BelsarioXMessage
import tv.belsario.screen.x.api.model.state.BelsarioXState
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.BelsarioError

/**
 *
 * Blocks sending messages to session if we are not in [BelsarioXState.READY] state.
 *
 */
class ReadyGuard(extendedBelsarioX: BelsarioXSession) : DelegatingBelsarioX(extendedBelsarioX) {

    /**
     * Send message to the receiver
     *
     * @param message - the {@link BelsarioXMessage} to send it over to the receiver
     * @param callback - to notify if the command was a success or not
     */
    override fun send(
        message: BelsarioXMessage,
        callback: ICommandCallback<Unit>
    ) {
        // In any state other than READY, the callback gets one onFailure and the wrapped session
        // is never called.
        if (state != BelsarioXState.READY) {
            callback.onFailure(BelsarioError.newError("Not Connected!"))
            return
        }
        super.send(message, callback)
    }
}
