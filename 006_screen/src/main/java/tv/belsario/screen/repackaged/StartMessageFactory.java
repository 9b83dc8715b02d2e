package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.sync.message.StartMessage;

/**
 * Builds a START_VIDEO message for a video and a start time.
 */
public class StartMessageFactory extends VideoInfoMessageSender {

    public StartMessage createStartMessageFromVideoInfo(@NonNull VideoInfo videoInfo, long startTime) {
        StartMessage startMessage = new StartMessage(startTime);
        sendVideoInfo(startMessage, videoInfo);
        return startMessage;
    }
}
