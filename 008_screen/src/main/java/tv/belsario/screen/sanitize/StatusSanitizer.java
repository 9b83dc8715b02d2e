package tv.belsario.screen.sanitize;

import tv.belsario.screen.api.messages.VideoStatus;

/**
 * An interface that specifies how to sanitize video status unavailable during
 * certain situations
 */
public interface StatusSanitizer {
    
    /**
     * Interface fields are implicitly public static final; implementations log with this TAG.
     */
    static final String TAG = StatusSanitizer.class.getSimpleName();

    /**
     * Sanitizes the status message in place before it is sent out.
     * 
     * @param status
     *            the status to sanitize
     */
    public void sanitize(VideoStatus status, boolean userPaused, boolean adBreak);
    
}
