/*
 * Builds a new PlayMessage on each call, fills it from the VideoInfo with the inherited
 * sendVideoInfo, and returns it.
 */
package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.sync.message.PlayMessage;

public class PlayMessageBuilder extends VideoInfoMessageSender {

    public PlayMessage buildPlayMessage(@NonNull VideoInfo videoInfo) {
        PlayMessage playMessage = new PlayMessage();
        sendVideoInfo(playMessage, videoInfo);
        return playMessage;
    }
}
