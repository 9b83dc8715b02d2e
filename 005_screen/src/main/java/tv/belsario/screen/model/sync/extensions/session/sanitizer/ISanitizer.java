package tv.belsario.screen.model.sync.extensions.session.sanitizer;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoStatus;

/**
 * Sanitizer implementations are used to sanitize the video status being sent to
 * the sender by the top model layer
 *
 */
public interface ISanitizer {

    String LOG_TAG = ISanitizer.class
            .getSimpleName();

    /**
     * Rewrites videoStatus in place and returns false when the update should be dropped, not sent.
     */
    boolean sanitize(@NonNull VideoStatus videoStatus, boolean canMonitorAd, boolean contentPausedForAd);
}
