/*
 * Wraps a SyncController and hands out a messaging client and a presence client, each built on
 * first access and then reused for the life of the session.
 */
package tv.belsario.screen.api.session.bicast

import tv.belsario.screen.api.session.common.BelsarioMemberPresenceClient
import tv.belsario.screen.api.session.common.BelsarioMessagingClient
import tv.belsario.screen.json.SyncController

class BelsarioBicastSession(
    val syncController: SyncController
) {
    val messagingClient: BelsarioMessagingClient
        get() = messagingClientLazy.value

    val memberPresenceClient: BelsarioMemberPresenceClient
        get() = memberPresenceClientLazy.value

    /*
     * Clients
     */
    private val messagingClientLazy = lazy {
        HomeMessagingClient(syncController)
    }
    /**
     * Building this client installs a presence callback on the controller, so that happens only
     * when presence is first read.
     */
    private val memberPresenceClientLazy = lazy {
        BicastMemberPresenceClient(syncController)
    }
}
