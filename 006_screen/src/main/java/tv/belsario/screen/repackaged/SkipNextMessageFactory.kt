/*
 * Builds SkipNextMessage requests that carry a given VideoInfo.
 */
package tv.belsario.screen.repackaged

import tv.belsario.screen.api.messages.VideoInfo
import tv.belsario.sync.message.SkipNextMessage

class SkipNextMessageFactory : VideoInfoMessageSender() {

    fun createSkipNextMessage(videoInfo: VideoInfo): SkipNextMessage {
        val request = SkipNextMessage()
        // The new request goes through the inherited sendVideoInfo with the video info before it
        // is returned.
        sendVideoInfo(request, videoInfo)
        return request
    }

}
