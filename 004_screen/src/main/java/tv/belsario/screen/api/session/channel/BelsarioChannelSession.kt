/*
 * Pairs a channel's info with the messaging client that carries its traffic, both fixed at
 * construction and exposed read-only.
 */
package tv.belsario.screen.api.session.channel

import tv.belsario.screen.api.session.common.BelsarioMessagingClient

class BelsarioChannelSession(channelInfo: BelsarioChannelInfo, messagingClient: BelsarioMessagingClient) {

    val channelInfo: BelsarioChannelInfo

    val messagingClient: BelsarioMessagingClient

    init {
        this.channelInfo = channelInfo
        this.messagingClient = messagingClient

    }
}
