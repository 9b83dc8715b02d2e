package tv.belsario.screen.api.session.bicast

import tv.belsario.screen.api.session.common.BelsarioMemberPresenceClient
import tv.belsario.screen.repackaged.BaseSyncReceiverClient2
import tv.belsario.screen.repackaged.BicastMemberPresenceClientImpl

/**
 * Represents a bicast session on the TV side, backed by a sync client.
 */
class BelsarioBicastSession(
    val syncClient: BaseSyncReceiverClient2
) {
    /**
     * Returns the BelsarioMemberPresenceClient of this session, created on first use
     * @return BelsarioMemberPresenceClient instance bound to this session's sync client
     */
    val memberPresenceClient: BelsarioMemberPresenceClient by lazy {
        // Built on first access and then reused. Kotlin's default lazy is synchronized, so a
        // session gets one client.
        BicastMemberPresenceClientImpl(syncClient)
    }
}
