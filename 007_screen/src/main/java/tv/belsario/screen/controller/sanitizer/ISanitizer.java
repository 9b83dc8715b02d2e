/*
 * Contract for rewriting a VideoStatus in place and reporting whether to keep it.
 */
package tv.belsario.screen.controller.sanitizer;

import tv.belsario.screen.api.messages.VideoStatus;

public interface ISanitizer {
    String LOG_TAG = ISanitizer.class.getSimpleName();

    public boolean sanitize(VideoStatus vs, boolean isAdMonitored, boolean inAdBreak);
}
