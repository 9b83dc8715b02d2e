package tv.belsario.screen.model.sync.extensions.session.sanitizer;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoInfo;

/**
 * Factory to create the right sanitizer implementation based
 * on if a video is a LIVE stream or VOD
 *
 */
public class SanitizerFactory {

    /**
     * Returns a new instance on every call, so each video starts with fresh remembered state.
     */
    public static ISanitizer getSanitizer(@NonNull VideoInfo videoInfo) {
        if (videoInfo.isLive())
            return new LIVESanitizer();
        else
            return new VODSanitizer();
    }
}
