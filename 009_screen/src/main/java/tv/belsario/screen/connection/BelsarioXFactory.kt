/*
 * Picks the transport for a connection type and wraps it in three layers. A call passes Logging,
 * then StateGuard, then NamespaceFilter before reaching the transport, so every call is logged
 * even when an inner layer rejects it.
 */
package tv.belsario.screen.connection

import tv.belsario.screen.x.api.IBelsarioX
import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType
import tv.belsario.screen.broadcast.connection.BicastBelsarioX
import tv.belsario.screen.broadcast.connection.BroadcastConnection
import tv.belsario.screen.x.filter.NamespaceFilterBelsarioX
import tv.belsario.screen.x.filter.StateGuardBelsarioX
import tv.belsario.screen.x.logging.LoggingBelsarioX

object BelsarioXFactory {

    fun createFor(connectionType: BelsarioXConnectionType): IBelsarioX {
        return when (connectionType) {
            BelsarioXConnectionType.BICAST -> BicastBelsarioX()
            BelsarioXConnectionType.BROADCAST -> BroadcastConnection()
        }.let { LoggingBelsarioX(StateGuardBelsarioX(NamespaceFilterBelsarioX(it))) }

    }
}
