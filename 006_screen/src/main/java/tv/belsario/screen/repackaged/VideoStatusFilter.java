package tv.belsario.screen.repackaged;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoStatus;

/**
 * Determines whether VideoStatus to a Sender should be updated.
 */
public interface VideoStatusFilter {

    /**
     * Interface fields are implicitly public static final, so every implementation shares this
     * same NAME value.
     */
    public static final String NAME = "x";

    /**
     * Checks if we should send video on the sync channel.
     *
     * @param videoStatus       the video status.
     * @param isAdPlaying       true if ad is playing.
     * @param isSessionActive   true if session is active.
     *
     * @return  true if status should be updated, otherwise false.
     */
    boolean shouldUpdateStatus(@NonNull VideoStatus videoStatus, boolean isAdPlaying, boolean isSessionActive);
}
