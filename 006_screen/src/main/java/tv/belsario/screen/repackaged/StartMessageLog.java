package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.sync.message.StartMessage;

/**
 * A START_VIDEO message as the receiver reads it: its video info and its start time. toString
 * gives the video info, for the log.
 */
public class StartMessageLog extends VideoInfoMessageWrapper {

    public StartMessageLog(@NonNull StartMessage startMessage) {
        super(startMessage);
    }

    public VideoInfo getVideoInfo() {
        return toVideoInfo();
    }

    /**
     * The start time that StartMessage carries as decimal text in its param; 0 when the param is
     * missing or not a number.
     */
    public long getStartTime() {
        try {
            return Long.parseLong(message.getParam().trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }
}
