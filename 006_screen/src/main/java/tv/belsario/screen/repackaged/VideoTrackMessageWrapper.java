package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.sync.message.VideoTrackMessage;

/**
 * Typed wrapper; all behaviour comes from VideoInfoMessageWrapper.
 */
public class VideoTrackMessageWrapper extends VideoInfoMessageWrapper {

    public VideoTrackMessageWrapper(@NonNull VideoTrackMessage videoTrackMessage) {
        super(videoTrackMessage);
    }

}
