package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.sync.message.StopMessage;

/**
 * Builds a stop message for a video; the reason goes in the param, where
 * BaseSyncReceiverClientImpl.handleStop reads it.
 */
public class StopMessageFactory extends VideoInfoMessageSender {

    public StopMessage createStopMessage(@NonNull VideoInfo videoInfo, String reason) {
        StopMessage stopMessage = new StopMessage();
        stopMessage.setParam(reason);
        sendVideoInfo(stopMessage, videoInfo);
        return stopMessage;
    }
}
