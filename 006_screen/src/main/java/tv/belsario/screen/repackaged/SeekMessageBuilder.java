package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.sync.message.SeekMessage;

/**
 * Helper class used to build a SeekMessage.
 */
public class SeekMessageBuilder extends VideoInfoMessageSender {

    /**
     * Creates a {@link SeekMessage} with the specified position and video information.
     *
     * @param videoInfo  the video info.
     * @param position  the position.
     *
     * @return the new SeekMessage instance, never null.
     */
    public SeekMessage createSeekMessage(@NonNull VideoInfo videoInfo, long position) {
        SeekMessage seekMessage = new SeekMessage(position);

        // The new message is handed to sendVideoInfo together with the video before being
        // returned. The position is used as given, with no range check.
        sendVideoInfo(seekMessage, videoInfo);

        return seekMessage;
    }
}
