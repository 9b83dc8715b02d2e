/*
 * Wraps one messaging client, handed in at construction, and returns it unchanged through a
 * getter; nothing else is held.
 */
package tv.belsario.screen.api.session.home

import tv.belsario.screen.api.session.common.BelsarioMessagingClient

/**
 * Represents a home session that manages the MessagingClient
 */
class BelsarioHomeSession(messagingClient: BelsarioMessagingClient) {

    private val messagingClient: BelsarioMessagingClient

    init {
        this.messagingClient = messagingClient

    }

    fun getMessagingClient(): BelsarioMessagingClient {
        return messagingClient
    }
}
