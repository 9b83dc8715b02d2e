package tv.belsario.screen.x.factory

import tv.belsario.screen.extended.api.BelsarioXSession
import tv.belsario.screen.extended.core.BaseBelsarioX
import tv.belsario.screen.extended.logging.LoggingBelsarioX
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.screen.x.impl.BicastBelsarioX
import tv.belsario.screen.x.impl.DirectBelsarioX
import tv.belsario.screen.x.guard.ConnectionGuard
import tv.belsario.screen.x.guard.ReadyGuard

/**
 * Every session returned is wrapped as LoggingBelsarioX -> ReadyGuard -> ConnectionGuard -> base.
 * Logging is outermost, so it records calls even when a guard rejects them.
 */
object ConnectionFactory {

    /**
     * Creates an instance of {@link BelsarioXSession} based on the given {@link BelsarioXConnectionType}
     *
     * @param connectionType - the connection type to construct the required implementation of {@link BelsarioXSession}
     * @return the implementation of {@link BelsarioXSession}
     */
    fun create(connectionType: BelsarioXConnectionType) : BelsarioXSession {

        // The when over the enum is exhaustive. A new BelsarioXConnectionType will not compile until
        // it gets a branch here.
        val baseIBelsarioX: BaseBelsarioX =

            when (connectionType) {
                BelsarioXConnectionType.BICAST -> {
                    // both sender and receiver in Bicast session
                    BicastBelsarioX()
                }

                BelsarioXConnectionType.BROADCAST -> {
                    DirectBelsarioX()
                }
            }

        // Apply all guards and set ReadyGuard as the top guard, so that all calls
        // still get filtered through the guard, looks a little more readable
        // this way. Ex: ConnectionGuard -> ReadyGuard

        val guardedBelsarioX = ReadyGuard(
            ConnectionGuard(
                baseIBelsarioX
            )
        )

        // Apply the logging delegate so that we can log all the calls made
        return LoggingBelsarioX(guardedBelsarioX)
    }
}
