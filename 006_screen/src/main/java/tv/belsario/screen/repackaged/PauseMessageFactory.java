/*
 * Creates a new PauseMessage on each call, passes it with the given VideoInfo to the inherited
 * sendVideoInfo, and then returns that same message.
 */
package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.sync.message.PauseMessage;

public class PauseMessageFactory extends VideoInfoMessageSender {

    public PauseMessage createPauseMessage(@NonNull VideoInfo videoInfo) {

        PauseMessage pauseMessage = new PauseMessage();
        sendVideoInfo(pauseMessage, videoInfo);

        return pauseMessage;

    }

}
