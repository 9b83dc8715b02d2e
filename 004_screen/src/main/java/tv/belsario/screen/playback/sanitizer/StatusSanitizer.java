/*
 * Rewrites a player status in place, returning false when the update should be dropped.
 */
package tv.belsario.screen.playback.sanitizer;

import tv.belsario.screen.api.messages.VideoStatus;

public interface StatusSanitizer
{
    String TAG = "a";

    /*
     * Public interface
     */

    boolean sanitize(VideoStatus status, boolean adBreakActive, boolean bufferingAllowed);
}
