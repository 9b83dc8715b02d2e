/*
 * Builds SkipPrevMessage requests that carry a given VideoInfo.
 */
package tv.belsario.screen.repackaged

import tv.belsario.screen.api.messages.VideoInfo
import tv.belsario.sync.message.SkipPrevMessage

class SkipPrevMessageFactory : VideoInfoMessageSender() {

    fun createSkipPrevMessage(videoInfo: VideoInfo): SkipPrevMessage {
        val request = SkipPrevMessage()
        // The new request goes through the inherited sendVideoInfo with the video info before it
        // is returned.
        sendVideoInfo(request, videoInfo)
        return request
    }
}
