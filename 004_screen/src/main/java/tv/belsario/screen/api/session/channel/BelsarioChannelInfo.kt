package tv.belsario.screen.api.session.channel

/**
 * Represents information relevant to a channel session
 */
data class BelsarioChannelInfo(val channelId: String)
