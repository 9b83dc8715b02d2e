/*
 * Picks a video status filter from the video info: VideoStatusSanitizer for live video,
 * VideoStatusSanitizer2 otherwise; videoInfo must not be null.
 */
package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoInfo;

public class ScreenControllerSelector {

    public static VideoStatusFilter select(@NonNull VideoInfo videoInfo) {
        if ( videoInfo.isLive() ) {
            return new VideoStatusSanitizer();
        } else {
            return new VideoStatusSanitizer2();
        }
    }
}
